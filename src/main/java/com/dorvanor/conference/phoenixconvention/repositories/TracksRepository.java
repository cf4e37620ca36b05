package com.dorvanor.conference.phoenixconvention.repositories;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.models.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the schedule tracks of one event, kept under event-tracks/<eventId>/<trackId>.
 */
public class TracksRepository {

    private static final String EVENT_TRACKS = "event-tracks";

    private final String eventId;

    public TracksRepository(String eventId) {
        this.eventId = eventId;
    }

    /**
     * One read of the event's tracks in key order, each with its key as track id. Emits an empty
     * list when there are none and null when the read fails.
     */
    public MutableLiveData<List<Track>> getTrackList() {
        final MutableLiveData<List<Track>> data = new MutableLiveData<>();
        ConferenceApplication.getInstance().getRootFirebaseDatabaseReference()
                .child(EVENT_TRACKS).child(eventId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        List<Track> tracks = new ArrayList<>();
                        for (DataSnapshot trackSnapshot : dataSnapshot.getChildren()) {
                            Track track = trackSnapshot.getValue(Track.class);
                            if (track != null) {
                                track.setTrackId(trackSnapshot.getKey());
                                tracks.add(track);
                            }
                        }
                        data.setValue(tracks);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        data.setValue(null);
                    }
                });
        return data;
    }
}
