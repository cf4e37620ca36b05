/*
 * Shows the user's activity notifications for one event, newest first. onCreateView builds the
 * reference from the event id stored in preferences and the Firebase uid. Every onStart does a
 * single read of that node. Each child is wrapped as a non-push ConferenceNotifications, sorted by
 * timestamp and handed to the adapter; the empty state shows when nothing is found.
 */
package com.dorvanor.conference.phoenixconvention.fragments.notifications;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.adapters.recycleradapters.NotificationsRecyclerAdapter;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.models.ConferenceNotifications;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows the signed-in user's activity notifications for the event (news-feed activity about a
 * post), newest first. They are the non-push rows of NotificationsRecyclerAdapter, so a tap opens
 * the post's comments.
 */
public class ActivitiesListFragment extends ThemedFragment {
    /**
     * Tag for the log message written when the read is cancelled.
     */
    private static final String TAG = ActivitiesListFragment.class.getSimpleName();

    /**
     * event-participant-notifications/<event id>/<uid>/<key> = {message, send_by_timestamp, post_id}
     */
    private static final String EVENT_PARTICIPANT_NOTIFICATIONS = "event-participant-notifications";

    private RecyclerView recyclerView;
    private LinearLayout llEmptyState;
    private ProgressBar progressBar;
    private NotificationsRecyclerAdapter notificationsRecyclerAdapter;
    /**
     * Built once per view in onCreateView; onStart relies on it already being set.
     */
    private DatabaseReference userNotificationsDatabaseReference;

    /**
     * The arguments bundle is empty; the event and user come from preferences and the application.
     */
    public static ActivitiesListFragment newInstance() {
        ActivitiesListFragment fragment = new ActivitiesListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ActivitiesListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_announcement_list, container, false);
        llEmptyState = view.findViewById(R.id.layout_empty_state);
        progressBar = view.findViewById(R.id.progress_bar);
        recyclerView = view.findViewById(R.id.recycler_view_list);
        notificationsRecyclerAdapter = new NotificationsRecyclerAdapter(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(notificationsRecyclerAdapter);

        userNotificationsDatabaseReference = ConferenceApplication.getInstance().getRootFirebaseDatabaseReference()
                .child(EVENT_PARTICIPANT_NOTIFICATIONS)
                .child(ConstantsHelper.getPrefsEventId(getActivity()))
                .child(ConferenceApplication.getInstance().getFirebaseUser().getUid());
        return view;
    }

    /**
     * The list is read again on every start.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The query delivers children oldest first, so the list is sorted again in memory into
        // newest-first order.
        userNotificationsDatabaseReference.orderByChild("send_by_timestamp").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                List<ConferenceNotifications> activities = new ArrayList<>();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    // The false flag selects the non-push form of the notification.
                    activities.add(new ConferenceNotifications(false, child));
                }
                // Newest first
                Collections.sort(activities, new Comparator<ConferenceNotifications>() {
                    @Override
                    public int compare(ConferenceNotifications first, ConferenceNotifications second) {
                        // Comparing the second against the first reverses the natural order, so
                        // the largest timestamp comes first.
                        return second.getConferenceNotificationTimestamp().compareTo(first.getConferenceNotificationTimestamp());
                    }
                });
                progressBar.setVisibility(View.GONE);
                // The empty state is decided on every successful read, so it clears once
                // activities appear.
                llEmptyState.setVisibility(activities.isEmpty() ? View.VISIBLE : View.GONE);
                notificationsRecyclerAdapter.setData(activities);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e(TAG, "Activities read cancelled: " + databaseError.getMessage());
                // On cancel the adapter keeps whatever it showed before and the empty state is
                // left unchanged.
                progressBar.setVisibility(View.GONE);
            }
        });
    }
}
