package com.dorvanor.conference.phoenixconvention.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.dorvanor.conference.phoenixconvention.models.Event;
import com.dorvanor.conference.phoenixconvention.repositories.EventsRepository;

public class EventsViewModel extends ViewModel {

    private EventsRepository eventsRepository;

    public void init(EventsRepository eventsRepository) {
        this.eventsRepository = eventsRepository;
    }

    /**
     * Each call reads the event again, so a retry after a failed read gets a fresh answer.
     */
    public LiveData<Event> getMainEvent() {
        return eventsRepository.getMainEvent();
    }
}
