/*
 * Resolves the event's node from the root database reference and the constructor's event id, reads
 * it once and maps it to an Event by the database's bean mapping. The id is taken from the
 * snapshot key afterwards. The caller gets the result through the returned LiveData once the
 * callback fires.
 */
package com.dorvanor.conference.phoenixconvention.repositories;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.models.Event;

/**
 * Reads the event node of one event.
 */
public class EventsRepository {

    private final String eventId;

    public EventsRepository(String eventId) {
        this.eventId = eventId;
    }

    /**
     * One read of events/<eventId>. Emits the event with its id set, or null when the node is
     * missing or the read fails.
     */
    public MutableLiveData<Event> getMainEvent() {
        final MutableLiveData<Event> data = new MutableLiveData<>();
        DatabaseTablesHelper.getCurrentEventDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), eventId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // A missing node gives null without any mapping.
                        Event event = dataSnapshot.exists() ? dataSnapshot.getValue(Event.class) : null;
                        // A read of events/abc sets eventId "abc"; skipped when mapping gave null.
                        if (event != null) event.setEventId(dataSnapshot.getKey());
                        data.setValue(event);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        // A failed read and a missing node both emit null, so observers cannot
                        // tell them apart.
                        data.setValue(null);
                    }
                });
        return data;
    }
}
