package com.dorvanor.conference.phoenixconvention.repositories;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.models.Keyword;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an event's keywords, event-keywords/<eventId>/<keywordId> = {name}, and the keywords a
 * participant chose for the event, event-participant-keywords/<eventId>/<userKey>/<keywordId> =
 * true.
 */
public class KeywordRepository {

    private static final String EVENT_KEYWORDS = "event-keywords";
    private static final String EVENT_PARTICIPANT_KEYWORDS = "event-participant-keywords";
    private static final String NAME = "name";

    private final String eventId;

    public KeywordRepository(String eventId) {
        this.eventId = eventId;
    }

    /**
     * One read of the event's keywords in key order. Emits an empty list when there are none and
     * null when the read fails.
     */
    public MutableLiveData<List<Keyword>> getEventKeywordList() {
        final MutableLiveData<List<Keyword>> data = new MutableLiveData<>();
        ConferenceApplication.getInstance().getRootFirebaseDatabaseReference()
                .child(EVENT_KEYWORDS).child(eventId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        List<Keyword> keywords = new ArrayList<>();
                        for (DataSnapshot keywordSnapshot : dataSnapshot.getChildren()) {
                            Object name = keywordSnapshot.child(NAME).getValue();
                            keywords.add(new Keyword(keywordSnapshot.getKey(), name != null ? name.toString() : ""));
                        }
                        data.setValue(keywords);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        data.setValue(null);
                    }
                });
        return data;
    }

    /**
     * One read of the keyword ids the user chose for the event. Emits the event keywords with
     * those ids, checked, in the event list's order (empty when the user chose none or no event keywords
     * are given), or null when the read fails.
     */
    public MutableLiveData<List<Keyword>> getUserKeywordList(String eventId, String userKey, final List<Keyword> eventKeywords) {
        final MutableLiveData<List<Keyword>> data = new MutableLiveData<>();
        ConferenceApplication.getInstance().getRootFirebaseDatabaseReference()
                .child(EVENT_PARTICIPANT_KEYWORDS).child(eventId).child(userKey)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        List<Keyword> keywords = new ArrayList<>();
                        if (eventKeywords != null) {
                            for (Keyword keyword : eventKeywords) {
                                if (keyword.getKeywordId() != null && dataSnapshot.hasChild(keyword.getKeywordId())) {
                                    keyword.setChecked(true);
                                    keywords.add(keyword);
                                }
                            }
                        }
                        data.setValue(keywords);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        data.setValue(null);
                    }
                });
        return data;
    }
}
