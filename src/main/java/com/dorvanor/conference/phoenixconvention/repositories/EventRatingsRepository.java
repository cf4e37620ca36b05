package com.dorvanor.conference.phoenixconvention.repositories;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.models.EventRatings;

/**
 * Reads the ratings written for an event's speakers, kept per speaker and then per writer.
 */
public class EventRatingsRepository {

    private final String eventId;

    public EventRatingsRepository(String eventId) {
        this.eventId = eventId;
    }

    /**
     * One read of the user's rating of the speaker. Emits null when the user has not rated the
     * speaker or the read fails.
     */
    public MutableLiveData<EventRatings> getSpeakerEventRating(final String speakerKey, String uid) {
        final MutableLiveData<EventRatings> data = new MutableLiveData<>();
        DatabaseTablesHelper.getEventSpeakerRatingsListDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), eventId)
                .child(speakerKey).child(uid)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        data.setValue(dataSnapshot.exists() ? new EventRatings(dataSnapshot, speakerKey) : null);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        data.setValue(null);
                    }
                });
        return data;
    }
}
