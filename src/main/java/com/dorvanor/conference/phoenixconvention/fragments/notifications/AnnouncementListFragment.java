/*
 * Displays an event's announcements from the Firebase Realtime Database, newest first, fetching
 * PAGE_SIZE records per query as the user scrolls. onStart clears the accumulated lists and the
 * cursor, then requests the first page. Each query callback turns the children into
 * ConferenceNotifications, sorts them newest first and filters them. It appends the survivors to
 * conferenceNotificationsList and hands that whole list to the adapter. The oldest record of each
 * page becomes the key-and-timestamp cursor for the next query, and the scroll listener keeps
 * asking for pages until a short page marks the end, while isLoadingNotifs keeps two queries from
 * running at once.
 */
package com.dorvanor.conference.phoenixconvention.fragments.notifications;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.adapters.recycleradapters.NotificationsRecyclerAdapter;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.models.ConferenceNotifications;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Shows the list of announcements, loaded page by page.
 */
public class AnnouncementListFragment extends ThemedFragment {

    //recyclerview variables
    private FragmentActivity fragmentActivity;
    private RecyclerView recyclerView;
    private LinearLayout llEmptyState;
    private NotificationsRecyclerAdapter notificationsRecyclerAdapter;
    private LinearLayoutManager layoutManager;
    private ProgressBar progressBar;

    //Notifications Data variables
    private DatabaseReference eventNotificationsDatabaseReference;
    /**
     * Every notification shown so far, across all pages; after each page the whole list, not just
     * the new items, is passed to the adapter.
     */
    private List<ConferenceNotifications> conferenceNotificationsList;
    /**
     * Keys already added to the list, checked before each add so a record returned twice is shown
     * once, such as the cursor record that the inclusive endAt query brings back.
     */
    private List<String> conferenceKeys;
    /**
     * Records requested per query; a query answering with fewer than this marks the last page.
     */
    public static final int PAGE_SIZE = 5;
    /**
     * Key and timestamp of the oldest record of the last fetched page, taken before filtering; a
     * null key means nothing has been fetched yet, which selects the first-page query.
     */
    private String lastConferenceKey;
    private Long lastConferenceTimestamp;
    /**
     * Set only by the first-page callback once it receives data; until then the scroll listener
     * never requests more.
     */
    private boolean isFragmentInstantiated = false;
    /**
     * True while a query is pending and cleared in every callback, including onCancelled, so
     * scroll events cannot start a second query meanwhile.
     */
    private boolean isLoadingNotifs = false;
    private boolean isLoadingImages = false;
    /**
     * Set when a query returns fewer than PAGE_SIZE children or no data at all; it stops further
     * loads until onStart resets it.
     */
    private boolean isLastPage = false;

    /**
     * Builds the fragment with an empty argument Bundle; nothing is read back from the arguments
     * here.
     */
    public static AnnouncementListFragment newInstance() {
        AnnouncementListFragment fragment = new AnnouncementListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public AnnouncementListFragment() {
        // Required empty public constructor
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_announcement_list, container, false);
        fragmentActivity = getActivity();
        //initialize views
        llEmptyState = view.findViewById(R.id.layout_empty_state);
        progressBar = view.findViewById(R.id.progress_bar);
        recyclerView = view.findViewById(R.id.recycler_view_list);
        //initializes adapter
        notificationsRecyclerAdapter = new NotificationsRecyclerAdapter(getActivity());
        layoutManager = new LinearLayoutManager(fragmentActivity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(notificationsRecyclerAdapter);
        //initialize empty dataset
        conferenceNotificationsList = new ArrayList<>();
        conferenceKeys = new ArrayList<>();
        //initializes the recyclerView so that get more data once scroll down till the end of the list
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A dy of zero passes too, so a callback without vertical movement still runs the
                // check; scrolling up never loads.
                if (dy >= 0) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
                    if (!isLoadingNotifs && !isLastPage && isFragmentInstantiated) {
                        // With fewer than PAGE_SIZE items shown, the end-of-list position check
                        // is skipped and a load is requested directly.
                        if (notificationsRecyclerAdapter.getData().size() > 0 && notificationsRecyclerAdapter.getData().size() >= PAGE_SIZE) {
                            // Loads when the last item is on screen: with 10 items, the first
                            // visible at position 6 and 4 visible, 6 + 4 = 10 reaches the total
                            // and the next page is requested. The pastVisibleItems check excludes
                            // the -1 that findFirstVisibleItemPosition returns when nothing is
                            // visible.
                            if ((visibleItemCount + pastVisibleItems) >= totalItemCount && pastVisibleItems >= 0 && totalItemCount >= PAGE_SIZE) {
                                getNotifications();
                            }
                        } else {
                            Log.e("Notifs", "Should be getting notif list again");
                            getNotifications();
                        }
                    } else {
                        Log.e("Notifs", "Not getting notifs list");
                    }
                }
            }
        });
        // The reference is built from the event id stored in preferences, so every query targets
        // the event stored when the view is created.
        eventNotificationsDatabaseReference = DatabaseTablesHelper.getEventNotificationsDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(fragmentActivity));
        return view;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();
        // Fresh empty lists and no cursor make getNotifications take the first-page branch again
        // each time the fragment starts, with paging open again.
        conferenceNotificationsList = new ArrayList<>();
        conferenceKeys = new ArrayList<>();
        lastConferenceKey = null;
        isLastPage = false;
        getNotifications();
    }

    /**
     * Get notifications from firebase database in pages of PAGE_SIZE items,
     * continuing from the last retrieved item so the user can keep scrolling
     * down the list getting more items in chunks
     */
    private void getNotifications() {
        // No cursor means nothing is loaded yet. A page whose items were all filtered out still
        // sets the cursor, so the next load goes on past it.
        if (lastConferenceKey == null) {
            // Set before the query is sent so scroll events arriving while it is pending do not
            // start another.
            isLoadingNotifs = true;
            // Ordering by send_by_timestamp and keeping the last PAGE_SIZE selects the newest
            // records.
            Query mQueryRef =
                    eventNotificationsDatabaseReference
                            .orderByChild("send_by_timestamp")
                            .limitToLast(PAGE_SIZE);
            // keepSynced(true) asks the Firebase client to keep this query's data current in its
            // local cache.
            mQueryRef.keepSynced(true);
            mQueryRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        // A short page means no older records remain; for example, 3 children with
                        // PAGE_SIZE 5 sets isLastPage.
                        if (dataSnapshot.getChildrenCount() < PAGE_SIZE || dataSnapshot.getChildrenCount() == 0) {
                            isLastPage = true;
                        }
                        if (dataSnapshot.getChildrenCount() > 0) {
                            List<ConferenceNotifications> conferenceNotificationsTempList = new ArrayList<>();
                            for (DataSnapshot children : dataSnapshot.getChildren()) {
                                conferenceNotificationsTempList.add(new ConferenceNotifications(true, children));
                            }
                            // After sorting, the newest record is first and the oldest last, which
                            // the cursor below depends on.
                            sortByTimestamp(conferenceNotificationsTempList);
                            for (ConferenceNotifications conferenceNotifications : conferenceNotificationsTempList) {
                                // Keeps only records whose push flag is set, whose key is not yet
                                // in the list and whose timestamp is not later than now, so
                                // announcements scheduled for the future stay hidden until their
                                // time.
                                if (conferenceNotifications.getPushNotif() &&
                                        !conferenceKeys.contains(conferenceNotifications.getConferenceNotificationKey())
                                        && conferenceNotifications.getConferenceNotificationTimestamp() <= System.currentTimeMillis()) {
                                    conferenceNotificationsList.add(conferenceNotifications);
                                    conferenceKeys.add(conferenceNotifications.getConferenceNotificationKey());
                                }
                            }
                            // The cursor comes from the unfiltered sorted page, so it moves on
                            // even when every record was filtered out. Example: page timestamps
                            // 50, 40, 30, 20, 10 leave the cursor at timestamp 10 with that
                            // record's key.
                            lastConferenceKey = conferenceNotificationsTempList.get(
                                    conferenceNotificationsTempList.size() - 1).getConferenceNotificationKey();
                            lastConferenceTimestamp = conferenceNotificationsTempList.get(
                                    conferenceNotificationsTempList.size() - 1).getConferenceNotificationTimestamp();
                            isLoadingNotifs = false;
                            progressBar.setVisibility(View.GONE);
                            if (conferenceNotificationsList.size() > 0) {
                                llEmptyState.setVisibility(View.GONE);
                                // The adapter receives the full accumulated list, so earlier pages
                                // stay on screen.
                                notificationsRecyclerAdapter.setData(conferenceNotificationsList);
                            } else {
                                llEmptyState.setVisibility(View.VISIBLE);
                                // Nothing shown means no scroll can ask for the older page.
                                if (!isLastPage) getNotifications();
                            }
                        } else {
                            lastConferenceKey = "";
                            lastConferenceTimestamp = 0l;
                            isLoadingNotifs = false;
                            progressBar.setVisibility(View.GONE);
                            if (conferenceNotificationsList.size() > 0) {
                                notificationsRecyclerAdapter.setData(conferenceNotificationsList);
                            } else {
                                llEmptyState.setVisibility(View.VISIBLE);
                            }
                        }
                        // Only this first-page callback turns on scroll loading, and only when
                        // data arrived.
                        isFragmentInstantiated = true;
                    } else {
                        // No data at all: paging stops and the empty state shows.
                        isLoadingNotifs = false;
                        isLastPage = true;
                        llEmptyState.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // Only the loading flag is cleared here; the progress bar and empty state keep
                    // their visibility, and isLastPage is left as it was.
                    isLoadingNotifs = false;
                }
            });
        } else {
            isLoadingNotifs = true;
            // endAt with timestamp and key is inclusive, so the result holds the cursor record
            // itself plus up to PAGE_SIZE - 1 older ones. Example: a cursor at timestamp 10
            // returns that record and four older ones, and conferenceKeys drops the repeat.
            Query mQueryRef =
                    eventNotificationsDatabaseReference
                            .orderByChild("send_by_timestamp")
                            .limitToLast(PAGE_SIZE)
                            .endAt(lastConferenceTimestamp, lastConferenceKey);
            mQueryRef.keepSynced(true);
            mQueryRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        if (dataSnapshot.getChildrenCount() < PAGE_SIZE || dataSnapshot.getChildrenCount() == 0) {
                            // Because the repeated cursor record is counted, a full page still has
                            // PAGE_SIZE children though only PAGE_SIZE - 1 of them are new.
                            isLastPage = true;
                        }
                        if (dataSnapshot.getChildrenCount() > 0) {
                            List<ConferenceNotifications> conferenceNotificationsTempList = new ArrayList<>();
                            for (DataSnapshot children : dataSnapshot.getChildren()) {
                                conferenceNotificationsTempList.add(new ConferenceNotifications(true, children));
                            }
                            sortByTimestamp(conferenceNotificationsTempList);
                            for (ConferenceNotifications conferenceNotifications : conferenceNotificationsTempList) {
                                if (conferenceNotifications.getPushNotif() &&
                                        !conferenceKeys.contains(conferenceNotifications.getConferenceNotificationKey()) &&
                                        conferenceNotifications.getConferenceNotificationTimestamp() <= System.currentTimeMillis()) {
                                    conferenceNotificationsList.add(conferenceNotifications);
                                    conferenceKeys.add(conferenceNotifications.getConferenceNotificationKey());
                                }
                            }
                            // Moves the cursor to this page's oldest record for the next
                            // scroll-triggered load.
                            lastConferenceKey = conferenceNotificationsTempList.get(
                                    conferenceNotificationsTempList.size() - 1).getConferenceNotificationKey();
                            lastConferenceTimestamp = conferenceNotificationsTempList.get(
                                    conferenceNotificationsTempList.size() - 1).getConferenceNotificationTimestamp();
                            isLoadingNotifs = false;
                            progressBar.setVisibility(View.GONE);
                            if (conferenceNotificationsList.size() > 0) {
                                llEmptyState.setVisibility(View.GONE);
                                notificationsRecyclerAdapter.setData(conferenceNotificationsList);
                            } else {
                                llEmptyState.setVisibility(View.VISIBLE);
                                // Nothing shown means no scroll can ask for the older page.
                                if (!isLastPage) getNotifications();
                            }
                        } else {
                            lastConferenceKey = "";
                            lastConferenceTimestamp = 0l;
                            isLoadingNotifs = false;
                            progressBar.setVisibility(View.GONE);
                            if (conferenceNotificationsList.size() > 0) {
                                notificationsRecyclerAdapter.setData(conferenceNotificationsList);
                            } else {
                                llEmptyState.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // As in the first-page branch, a snapshot without data ends paging and
                        // shows the empty state.
                        isLoadingNotifs = false;
                        isLastPage = true;
                        llEmptyState.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    isLoadingNotifs = false;
                }
            });
        }
    }

    // Sorts notifications by timestamp, newest first.
    private void sortByTimestamp(List<ConferenceNotifications> conferenceNotificationsTempList) {
        try {
            Collections.sort(conferenceNotificationsTempList, new Comparator<ConferenceNotifications>() {
                @Override
                public int compare(ConferenceNotifications conferenceNotifications, ConferenceNotifications t1) {
                    if (conferenceNotifications != null && t1 != null &&
                            conferenceNotifications.getConferenceNotificationTimestamp() != null &&
                            t1.getConferenceNotificationTimestamp() != null) {
                        // Comparing the second argument to the first reverses the natural order:
                        // for timestamps 30 and 50, 50.compareTo(30) is positive, so 30 sorts
                        // after 50.
                        return t1.getConferenceNotificationTimestamp().compareTo(
                                conferenceNotifications.getConferenceNotificationTimestamp());
                    }
                    // Null entries and entries with a null timestamp compare equal to anything.
                    return 0;
                }
            });
        } catch (ConcurrentModificationException e) {
            // If the sort throws, the trace is printed and the caller continues with the list in
            // whatever order it is in.
            e.printStackTrace();
        }
    }
}
