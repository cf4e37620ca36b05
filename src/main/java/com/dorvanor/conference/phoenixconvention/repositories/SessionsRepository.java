package com.dorvanor.conference.phoenixconvention.repositories;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.models.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the sessions of an event.
 */
public class SessionsRepository {

    private final String eventId;

    public SessionsRepository(String eventId) {
        this.eventId = eventId;
    }

    /**
     * One read of the session node that decides whether the user counts as attending it for
     * reviews: the caller maps it to a Session and checks its open-to-all and ratable flags.
     * Emits null when the session is missing or the read fails.
     */
    public MutableLiveData<DataSnapshot> getSessionAttendanceDetails(String eventId, String sessionId, String uid) {
        final MutableLiveData<DataSnapshot> data = new MutableLiveData<>();
        DatabaseTablesHelper.getEventSessionsListDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), eventId)
                .child(sessionId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        data.setValue(dataSnapshot.exists() ? dataSnapshot : null);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        data.setValue(null);
                    }
                });
        return data;
    }

    /**
     * One read of the event's sessions in start-time order, each with its key as session id.
     * Emits an empty list when there are none and null when the read fails.
     */
    public MutableLiveData<List<Session>> getSessionList() {
        final MutableLiveData<List<Session>> data = new MutableLiveData<>();
        DatabaseTablesHelper.getEventSessionsListDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), eventId)
                .orderByChild(Session.START_TIMESTAMP)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        List<Session> sessions = new ArrayList<>();
                        for (DataSnapshot sessionSnapshot : dataSnapshot.getChildren()) {
                            Session session = sessionSnapshot.getValue(Session.class);
                            if (session != null) {
                                session.setSessionId(sessionSnapshot.getKey());
                                sessions.add(session);
                            }
                        }
                        data.setValue(sessions);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        data.setValue(null);
                    }
                });
        return data;
    }
}
