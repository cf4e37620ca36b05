package com.dorvanor.conference.phoenixconvention.repositories;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.models.Faq;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the frequently asked questions of an event, kept under event-faqs/<eventId>/<faqKey>.
 */
public class FaqRepository {

    private static final String EVENT_FAQS = "event-faqs";

    private final String eventId;

    public FaqRepository(String eventId) {
        this.eventId = eventId;
    }

    /**
     * One read of the event's questions in key order, delivered as an ArrayList. Emits an empty
     * list when there are none and null when the read fails.
     */
    public MutableLiveData<List<Faq>> getFaqList() {
        final MutableLiveData<List<Faq>> data = new MutableLiveData<>();
        ConferenceApplication.getInstance().getRootFirebaseDatabaseReference()
                .child(EVENT_FAQS).child(eventId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        ArrayList<Faq> faqs = new ArrayList<>();
                        for (DataSnapshot faqSnapshot : dataSnapshot.getChildren()) {
                            Faq faq = faqSnapshot.getValue(Faq.class);
                            if (faq != null) faqs.add(faq);
                        }
                        data.setValue(faqs);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        data.setValue(null);
                    }
                });
        return data;
    }
}
