package com.dorvanor.conference.phoenixconvention.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.dorvanor.conference.phoenixconvention.models.Keyword;
import com.dorvanor.conference.phoenixconvention.repositories.KeywordRepository;

import java.util.List;

public class KeywordViewModel extends ViewModel {

    private KeywordRepository keywordRepository;
    private LiveData<List<Keyword>> eventKeywordList;

    /**
     * A new repository also drops the event keywords read through the previous one.
     */
    public void init(KeywordRepository keywordRepository) {
        this.keywordRepository = keywordRepository;
        this.eventKeywordList = null;
    }

    /**
     * Read once and kept: later calls return the same LiveData, so its value can be taken after
     * it has been observed.
     */
    public LiveData<List<Keyword>> getEventKeywordList() {
        if (eventKeywordList == null) {
            eventKeywordList = keywordRepository.getEventKeywordList();
        }
        return eventKeywordList;
    }

    /**
     * The keywords the user chose for the event, taken from eventKeywords.
     */
    public LiveData<List<Keyword>> getUserKeywordList(String eventId, String userKey, List<Keyword> eventKeywords) {
        return keywordRepository.getUserKeywordList(eventId, userKey, eventKeywords);
    }
}
