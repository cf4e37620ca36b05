package com.dorvanor.conference.phoenixconvention.viewmodels;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.dorvanor.conference.phoenixconvention.models.EventDocuments;
import com.dorvanor.conference.phoenixconvention.repositories.EventDocumentsRepository;

import java.util.List;

public class EventDocumentsViewModel extends ViewModel {

    private EventDocumentsRepository eventDocumentsRepository;
    private LiveData<List<EventDocuments>> eventDocumentList;

    public void init(EventDocumentsRepository eventDocumentsRepository) {
        this.eventDocumentsRepository = eventDocumentsRepository;
    }

    /**
     * Each call reads the documents again and emits them once.
     */
    public LiveData<List<EventDocuments>> getEventDocumentList() {
        eventDocumentList = eventDocumentsRepository.getEventDocumentList();
        return eventDocumentList;
    }

    /**
     * Removes the owner's observers from the LiveData that the last call returned.
     */
    public void removeAllObservers(LifecycleOwner owner) {
        if (eventDocumentList != null) eventDocumentList.removeObservers(owner);
    }
}
