package com.dorvanor.conference.phoenixconvention.viewmodels;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.dorvanor.conference.phoenixconvention.models.Faq;
import com.dorvanor.conference.phoenixconvention.repositories.FaqRepository;

import java.util.List;

public class FaqViewModel extends ViewModel {

    private FaqRepository faqRepository;
    private LiveData<List<Faq>> faqList;

    public void init(FaqRepository faqRepository) {
        this.faqRepository = faqRepository;
    }

    /**
     * Each call reads the questions again; the list delivered is an ArrayList.
     */
    public LiveData<List<Faq>> getFaqList() {
        faqList = faqRepository.getFaqList();
        return faqList;
    }

    /**
     * Removes the owner's observers from the LiveData that the last call returned.
     */
    public void removeObservers(LifecycleOwner owner) {
        if (faqList != null) faqList.removeObservers(owner);
    }
}
