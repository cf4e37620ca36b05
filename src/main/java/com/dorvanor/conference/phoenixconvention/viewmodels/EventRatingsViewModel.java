package com.dorvanor.conference.phoenixconvention.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.dorvanor.conference.phoenixconvention.models.EventRatings;
import com.dorvanor.conference.phoenixconvention.repositories.EventRatingsRepository;

public class EventRatingsViewModel extends ViewModel {

    private EventRatingsRepository eventRatingsRepository;

    public void init(EventRatingsRepository eventRatingsRepository) {
        this.eventRatingsRepository = eventRatingsRepository;
    }

    /**
     * The user's rating of the speaker, or null when there is none; read again on each call.
     */
    public LiveData<EventRatings> getSpeakerEventRating(String speakerKey, String uid) {
        return eventRatingsRepository.getSpeakerEventRating(speakerKey, uid);
    }
}
