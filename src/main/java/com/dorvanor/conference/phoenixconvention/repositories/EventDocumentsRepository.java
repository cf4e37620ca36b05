/*
 * Builds the event's documents node reference from the application's root database reference and
 * the event id fixed at construction, then reads it once. The result reaches the caller through
 * the returned LiveData, which holds no value until the database callback sets it. Each child
 * snapshot becomes one EventDocuments through its snapshot constructor.
 */
package com.dorvanor.conference.phoenixconvention.repositories;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.models.EventDocuments;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the documents of an event.
 */
public class EventDocumentsRepository {

    /**
     * Fixed per instance, so every read of this repository targets the same event.
     */
    private final String eventId;

    public EventDocumentsRepository(String eventId) {
        this.eventId = eventId;
    }

    /**
     * One read of the event's documents in key order. Emits an empty list when there are none and
     * null when the read fails.
     */
    public MutableLiveData<List<EventDocuments>> getEventDocumentList() {
        // A new holder on each call, so each call starts its own read.
        final MutableLiveData<List<EventDocuments>> data = new MutableLiveData<>();
        DatabaseTablesHelper.getEventDocumentsDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), eventId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // A missing node has no children, so this list stays empty rather than
                        // null.
                        List<EventDocuments> documents = new ArrayList<>();
                        for (DataSnapshot documentSnapshot : dataSnapshot.getChildren()) {
                            documents.add(new EventDocuments(documentSnapshot));
                        }
                        // setValue needs the main thread, where Firebase delivers these callbacks.
                        data.setValue(documents);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        // Null marks failure apart from an empty list, so observers must check it
                        // before iterating.
                        data.setValue(null);
                    }
                });
        // Returned before the callback runs.
        return data;
    }
}
