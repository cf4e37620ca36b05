/*
 * Reads the event's partners once, keeps those whose type names them as sponsors, and orders them
 * by their order value. Then one logo lookup is started per sponsor. A shared counter tracks the
 * lookups, and the sorted list reaches the adapter only after every lookup has answered. An empty
 * result, or a cancelled read, shows the placeholder instead of the list.
 */
package com.dorvanor.conference.phoenixconvention.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.adapters.recycleradapters.SponsorsAdapter;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.helpers.StorageHelper;
import com.dorvanor.conference.phoenixconvention.models.EventPartners;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists the event's sponsors (partners whose type is "sponsor"), in their set order, each with its
 * logo from the event's partners folder in storage.
 */
public class SponsorsListFragment extends ThemedFragment {

    private static final String TAG = SponsorsListFragment.class.getSimpleName();

    /**
     * Captured in onCreateView and passed to the adapter and layout manager.
     */
    private Activity mActivity;
    private String title;

    /**
     * The same list object is given to the adapter when it is built, and it is later refilled in
     * place.
     */
    private ArrayList<EventPartners> sponsorsList = new ArrayList<>();
    private SponsorsAdapter sponsorsAdapter;
    private ProgressBar progressBar;
    private View emptyStateView;

    /**
     * Logo lookups still running; the list is shown when the last one has answered.
     */
    private int pendingLogoLookups;

    public SponsorsListFragment() {
    }

    public static SponsorsListFragment newInstance(String title) {
        SponsorsListFragment fragment = new SponsorsListFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sponsors_list, container, false);
        mActivity = getActivity();

        if (getArguments() != null) {
            title = getArguments().getString("title", "");
        }
        FragmentNavigationHelper.setToolbarTitle(getActivity(), title, false);

        progressBar = view.findViewById(R.id.progress_bar);
        emptyStateView = view.findViewById(R.id.layout_placeholder);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view_list);
        sponsorsAdapter = new SponsorsAdapter(mActivity, sponsorsList);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(sponsorsAdapter);

        // Runs on every view creation, so the list is read again each time the view is rebuilt.
        loadSponsors();
        return view;
    }

    private void loadSponsors() {
        progressBar.setVisibility(View.VISIBLE);
        DatabaseTablesHelper.getEventPartnersDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                ConferenceApplication.getInstance().getEvent().getEventId())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // The list is cleared before refilling so a repeated read does not
                        // duplicate sponsors.
                        sponsorsList.clear();
                        for (DataSnapshot partnerSnapshot : dataSnapshot.getChildren()) {
                            EventPartners partner = new EventPartners(partnerSnapshot);
                            // The type is trimmed first. The first test accepts "sponsor" in any
                            // case. The second accepts any type containing lowercase "sponsor", so
                            // "Gold sponsor" is kept while "Gold Sponsor" is not.
                            if (partner.getType().trim().equalsIgnoreCase("sponsor") || partner.getType().trim().contains("sponsor")) {
                                sponsorsList.add(partner);
                            }
                        }
                        // Ascending by each partner's order value, in that value's natural
                        // ordering.
                        Collections.sort(sponsorsList, new Comparator<EventPartners>() {
                            @Override
                            public int compare(EventPartners o1, EventPartners o2) {
                                return o1.getOrder().compareTo(o2.getOrder());
                            }
                        });

                        // With no sponsors, no logo lookup starts, and the counter would never
                        // count down to reach the point where the progress bar is hidden. That is
                        // why this case is handled here.
                        if (sponsorsList.isEmpty()) {
                            progressBar.setVisibility(View.GONE);
                            emptyStateView.setVisibility(View.VISIBLE);
                        } else {
                            emptyStateView.setVisibility(View.GONE);
                            loadLogos();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Log.e(TAG, "DB Error Message: " + databaseError.getMessage());
                        progressBar.setVisibility(View.GONE);
                        // A failed read shows the placeholder, and the list stays empty.
                        emptyStateView.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Each logo is "<partner key>.jpg"; a sponsor without one keeps the adapter's placeholder.
     */
    private void loadLogos() {
        StorageReference partnersStorageReference = StorageHelper.getStorageRefForEventPartners(
                ConferenceApplication.getInstance().getRootFirebaseStorage(),
                ConferenceApplication.getInstance().getEvent().getEventId());

        // The counter is set before any lookup starts, so an early answer cannot bring it to zero
        // too soon.
        pendingLogoLookups = sponsorsList.size();
        for (final EventPartners sponsor : sponsorsList) {
            partnersStorageReference.child(sponsor.getKey() + ".jpg").getDownloadUrl()
                    .addOnCompleteListener(new OnCompleteListener<Uri>() {
                        @Override
                        public void onComplete(@NonNull Task<Uri> task) {
                            // A failed lookup still counts down below, so one missing logo cannot
                            // hold back the whole list.
                            if (task.isSuccessful()) {
                                sponsor.setImageUrl(task.getResult());
                            }
                            pendingLogoLookups--;
                            // With 3 sponsors the counter goes 3, 2, 1, 0. Only the answer that
                            // reaches 0 hides the progress bar and hands the list to the adapter.
                            if (pendingLogoLookups == 0) {
                                progressBar.setVisibility(View.GONE);
                                sponsorsAdapter.setData(sponsorsList);
                            }
                        }
                    });
        }
    }
}
