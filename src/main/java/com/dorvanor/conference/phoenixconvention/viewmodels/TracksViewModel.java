/*
 * Gives a screen the event's tracks by forwarding to the repository that init stores, so init must
 * run before getTrackList or the repository field is still null.
 */
package com.dorvanor.conference.phoenixconvention.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.dorvanor.conference.phoenixconvention.models.Track;
import com.dorvanor.conference.phoenixconvention.repositories.TracksRepository;

import java.util.List;

public class TracksViewModel extends ViewModel {

    private TracksRepository tracksRepository;

    public void init(TracksRepository tracksRepository) {
        this.tracksRepository = tracksRepository;
    }

    /**
     * Each call reads the event's tracks again.
     */
    public LiveData<List<Track>> getTrackList() {
        return tracksRepository.getTrackList();
    }
}
