/*
 * Lists the event's polls and marks the ones the user answered. onCreateView builds the polls
 * reference and, with a user, the answers reference. onStart, swipe-to-refresh and the adapter's
 * answer callback all go through startPollQuestions, whose isGettingPolls flag allows one polls
 * read at a time. The polls read replaces pollObjectList; the answers read then marks polls and
 * chosen answers, and showPolls installs a new adapter. Because the flag clears before the answers
 * read finishes, answer callbacks compare against pollObjectList to discard results for an older
 * list.
 */
package com.dorvanor.conference.phoenixconvention.fragments.poll;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.adapters.recycleradapters.PollRecyclerAdapter;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.models.polls.PollAnswers;
import com.dorvanor.conference.phoenixconvention.models.polls.PollObject;
import com.dorvanor.conference.phoenixconvention.models.polls.UserPollTally;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The dashboard's poll screen, the in-dashboard counterpart of RecyclerPollActivity: lists the
 * event's polls and marks the ones the signed-in user has already answered. Reloads on start and
 * on swipe-to-refresh; a poll push while it shows replaces it with a new instance.
 */
public class RecyclerPollFragment extends ThemedFragment implements PollRecyclerAdapter.PollAnswerListener {

    private static final String TAG = RecyclerPollFragment.class.getSimpleName();

    /**
     * Lets other code reach the live instance without keeping it alive; each onCreateView
     * overwrites it.
     */
    public static WeakReference<RecyclerPollFragment> recyclerPollFragmentWeakReference;

    /**
     * Captured in onCreateView and used for the toolbar, the layout manager and each new adapter.
     */
    private Activity mActivity;
    private String title;
    /**
     * A new list on every polls read; its identity tells a late answers callback whether it still
     * belongs to the latest read.
     */
    private List<PollObject> pollObjectList = new ArrayList<>();
    private RecyclerView recyclerView;
    private TextView textViewState;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private DatabaseReference pollDatabaseReference, userPollAnswerReference;
    /**
     * Set when a polls read starts and cleared in both callbacks before the isAdded check, so a
     * detached fragment never leaves it stuck at true.
     */
    private boolean isGettingPolls = false;

    public RecyclerPollFragment() {
        // Required empty public constructor
    }

    /**
     * @param title The title for the Toolbar
     */
    public static RecyclerPollFragment newInstance(String title) {
        RecyclerPollFragment fragment = new RecyclerPollFragment();
        Bundle args = new Bundle();
        // Read back in onCreateView, where it defaults to an empty string.
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycler_poll, container, false);
        mActivity = getActivity();
        recyclerPollFragmentWeakReference = new WeakReference<>(this);

        if (getArguments() != null) {
            title = getArguments().getString("title", "");
        }
        // title stays null when there are no arguments.
        FragmentNavigationHelper.setToolbarTitle(mActivity, title, false);

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout_polls);
        recyclerView = view.findViewById(R.id.recycler_view);
        progressBar = view.findViewById(R.id.progress_bar);
        textViewState = view.findViewById(R.id.textview_state_text);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

        // Both references stay null without a loaded event; the answers reference also needs a
        // Firebase user.
        if (ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getEvent() != null) {
            DatabaseReference rootReference = FirebaseDatabase.getInstance().getReference();
            String eventId = ConferenceApplication.getInstance().getEvent().getEventId();
            pollDatabaseReference = DatabaseTablesHelper.getEventPollReference(rootReference, eventId);
            if (ConferenceApplication.getInstance().getFirebaseUser() != null) {
                userPollAnswerReference = DatabaseTablesHelper.getUserPollAnswers(rootReference, eventId,
                        ConferenceApplication.getInstance().getFirebaseUser().getUid());
            }
        }
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Keeps the spinner showing, so getAllPollQuestions skips the progress bar for
                // this load.
                swipeRefreshLayout.setRefreshing(true);
                startPollQuestions();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        startPollQuestions();
    }

    /**
     * Drops a request while a poll read is pending, so overlapping refreshes don't list the same
     * polls twice.
     */
    public void startPollQuestions() {
        // A missing reference or a read already in flight only stops the swipe spinner; for
        // example, a swipe during a pending read is dropped and that read fills the list.
        if (pollDatabaseReference != null && !isGettingPolls) {
            isGettingPolls = true;
            getAllPollQuestions();
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    private void getAllPollQuestions() {
        // Only one loading indicator shows: the progress bar appears only when the swipe spinner
        // is not already running.
        if (!swipeRefreshLayout.isRefreshing()) {
            progressBar.setVisibility(View.VISIBLE);
        }
        // Keeps the local copy of the polls node synced, so later single reads can be served from
        // the cache.
        pollDatabaseReference.keepSynced(true);
        // Polls are listed in key order.
        pollDatabaseReference.orderByKey().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                isGettingPolls = false;
                if (!isAdded()) {
                    return;
                }
                pollObjectList = new ArrayList<>();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    pollObjectList.add(new PollObject(child));
                }
                // With no polls an empty adapter is still installed, so polls from an earlier load
                // disappear.
                if (pollObjectList.isEmpty()) {
                    progressBar.setVisibility(View.GONE);
                    textViewState.setText("No Polls Found");
                    textViewState.setVisibility(View.VISIBLE);
                    setupRecyclerView();
                } else {
                    // The progress bar stays visible until the answers read calls showPolls.
                    getAllUserAnsweredPolls(pollObjectList);
                }
                // The swipe spinner stops here even while the answers read is still pending.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "Error Occurred ", databaseError.toException());
                isGettingPolls = false;
                if (!isAdded()) {
                    return;
                }
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Marks each poll the user answered, and its chosen answers, from
     * event-participant-poll-answers/<event>/<uid> = {<pollKey>: {<answerKey>: true}}.
     */
    private void getAllUserAnsweredPolls(final List<PollObject> polls) {
        // No signed-in user: show the polls without any answered state
        if (userPollAnswerReference == null) {
            showPolls();
            return;
        }
        userPollAnswerReference.keepSynced(true);
        userPollAnswerReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A newer polls read has replaced pollObjectList, so marking this older list would
                // change nothing on screen.
                if (!isAdded() || polls != pollObjectList) {
                    return;
                }
                // Each answered child is matched to a poll by key, then each stored answer key to
                // that poll's answers; for example, child p2 = {a1: true} marks poll p2 as
                // answered and its answer a1 as chosen.
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    for (PollObject pollObject : polls) {
                        if (pollObject.getPollObjectKey().equals(child.getKey())) {
                            pollObject.setPollAnswered(true);
                            pollObject.setUserPollTally(new UserPollTally(child));
                            for (String answerKey : pollObject.getUserPollTally().getPollAnswersMap().keySet()) {
                                for (PollAnswers pollAnswers : pollObject.getPollAnswersList()) {
                                    if (answerKey.equals(pollAnswers.getPollAnswerKey())) {
                                        pollAnswers.setChosenAnswer(true);
                                        break;
                                    }
                                }
                            }
                            // Keys in the snapshot are unique, so the search stops at the first
                            // matching poll.
                            break;
                        }
                    }
                }
                showPolls();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On failure the polls are still shown, just without any answered state.
                Log.e(TAG, "Error Occurred ", databaseError.toException());
                if (isAdded() && polls == pollObjectList) {
                    showPolls();
                }
            }
        });
    }

    private void showPolls() {
        textViewState.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        setupRecyclerView();
    }

    /**
     * A new adapter on every load, holding the current list.
     */
    private void setupRecyclerView() {
        // Passing this as the listener routes pollAnswered back to this fragment.
        PollRecyclerAdapter recyclerAdapter = new PollRecyclerAdapter(mActivity, this);
        recyclerAdapter.setData(pollObjectList);
        recyclerView.setAdapter(recyclerAdapter);
    }

    /**
     * Adapter callback after the user answers; reloading shows the new answered state.
     */
    @Override
    public void pollAnswered() {
        // Goes through the same guard, so it does nothing while a polls read is still pending.
        startPollQuestions();
    }
}
