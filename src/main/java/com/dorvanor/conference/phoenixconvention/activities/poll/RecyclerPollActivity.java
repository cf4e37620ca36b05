/*
 * Lists the current event's polls and marks the ones the signed-in user has already answered.
 * Loading is two chained one-shot Firebase reads: the event's polls, ordered by key, fill
 * pollObjectList, then the user's answer node marks matching polls and answers before the adapter
 * is built. startPollQuestions is the single entry point, called from onStart, pull-to-refresh and
 * the adapter's answer callback. isGettingPolls stops a second poll read from starting while one
 * is outstanding. The database references are built only when the application has an event, and
 * the answers reference only when there is also a Firebase user.
 */
package com.dorvanor.conference.phoenixconvention.activities.poll;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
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
import com.dorvanor.conference.phoenixconvention.helpers.SystemUtils;
import com.dorvanor.conference.phoenixconvention.models.polls.PollAnswers;
import com.dorvanor.conference.phoenixconvention.models.polls.PollObject;
import com.dorvanor.conference.phoenixconvention.models.polls.UserPollTally;
import com.dorvanor.conference.phoenixconvention.themed.ThemedActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RecyclerPollActivity extends ThemedActivity implements PollRecyclerAdapter.PollAnswerListener{

  private PollRecyclerAdapter recyclerAdapter;
  private List<PollObject> pollObjectList;
  private RecyclerView recyclerView;
  private TextView textViewState;
  private int currentPos = 0;
  private String title;
  private Menu menu;
  private static final String TAG = RecyclerPollActivity.class.getSimpleName();
  /**
   * pollDatabaseReference stays null without an event, and then every load request only stops the
   * refresh spinner. userPollAnswerReference stays null without a signed-in user.
   */
  private DatabaseReference pollDatabaseReference, userPollAnswerReference;
  /**
   * Set true only after the read has been registered, and cleared in either callback of the poll
   * read.
   */
  private boolean isGettingPolls = false;
  public static WeakReference<RecyclerPollActivity> recyclerPollActivityWeakReference;
  private SwipeRefreshLayout swipeRefreshLayout;
  private ProgressBar progressBar;
  private FragmentActivity fragmentActivity;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_recycler_poll);
    mToolbar = SystemUtils.setupToolbar(this, true);
    mToolbar.setNavigationOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            setResult(Activity.RESULT_CANCELED);
            onBackPressed();
          }
        });
    pollObjectList = new ArrayList<>();
    recyclerPollActivityWeakReference = new WeakReference<>(this);
    swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout_polls);
    recyclerView = findViewById(R.id.recycler_view);
    progressBar = findViewById(R.id.progress_bar);
    textViewState = findViewById(R.id.textview_state_text);
    // Both getInstance() and getEvent() are checked before use, since the references need the
    // event id.
    if (ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getEvent() != null) {
      DatabaseReference rootDatabaseReference = FirebaseDatabase.getInstance().getReference();
      pollDatabaseReference = DatabaseTablesHelper.getEventPollReference(rootDatabaseReference, ConferenceApplication.getInstance().getEvent().getEventId());
      if (ConferenceApplication.getInstance().getFirebaseUser() != null) {
        userPollAnswerReference = DatabaseTablesHelper.getUserPollAnswers(rootDatabaseReference, ConferenceApplication.getInstance().getEvent().getEventId(),
                ConferenceApplication.getInstance().getFirebaseUser().getUid());
      }
    }
    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        startPollQuestions();
      }
    });
  }

  @Override
  public void onStart() {
    super.onStart();
    startPollQuestions();
  }

  /**
   * Reloads everything. The list is cleared first so a refresh does not append duplicates. When no
   * reference exists or a read is in flight, it just ends the pull-to-refresh animation.
   */
  public void startPollQuestions() {
    if (pollDatabaseReference != null && !isGettingPolls) {
      pollObjectList.clear();
      getAllPollQuestions();
      isGettingPolls = true;
    } else {
      swipeRefreshLayout.setRefreshing(false);
    }
  }

  private void getAllPollQuestions() {
    // During a pull-to-refresh the swipe spinner already shows progress, so the centre progress
    // bar is shown only for other loads.
    if (!swipeRefreshLayout.isRefreshing()) {
      progressBar.setVisibility(View.VISIBLE);
    }
    // Keeps the local copy of this node synced, so later one-shot reads can be served from cache.
    pollDatabaseReference.keepSynced(true);
    pollDatabaseReference.orderByKey().addListenerForSingleValueEvent(new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {
        if (dataSnapshot != null && dataSnapshot.getValue() != null) {
          for (DataSnapshot child : dataSnapshot.getChildren()) {
            // Each child snapshot becomes one PollObject, in key order.
            pollObjectList.add(new PollObject(child));
          }
          if (pollObjectList.size() > 0) {
            // The progress bar stays visible until the answers step finishes.
            getAllUserAnsweredPolls();
          } else {
            textViewState.setText("No Polls Found");
            progressBar.setVisibility(View.GONE);
          }
        } else {
          textViewState.setText("No Polls Found");
          progressBar.setVisibility(View.GONE);
        }
        // The flag and refresh control are reset here, as soon as the poll read returns, while an
        // answers read started above may still be pending.
        isGettingPolls = false;
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setEnabled(true);
      }

      @Override
      public void onCancelled(DatabaseError databaseError) {
        // On failure only the flag and the refresh control are reset. The list and the progress
        // bar are left as they were.
        Log.e(TAG, "Error Occurred ", databaseError.toException());
        isGettingPolls = false;
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setEnabled(true);
      }
    });
  }

  private void getAllUserAnsweredPolls() {
    // No signed-in user: show the polls without any answered state
    if (userPollAnswerReference == null) {
      textViewState.setVisibility(View.GONE);
      progressBar.setVisibility(View.GONE);
      setupRecyclerView();
      return;
    }
    userPollAnswerReference.keepSynced(true);
    // Each child of the user's answer node is keyed by a poll key. For example, a child "p2" marks
    // the poll whose key is "p2" as answered and builds its tally from that child. Each key in the
    // tally's answer map that equals a PollAnswers key then flags that answer as chosen.
    userPollAnswerReference.addListenerForSingleValueEvent(new ValueEventListener() {
      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {
        if (dataSnapshot != null && dataSnapshot.getValue() != null) {
          for (DataSnapshot child : dataSnapshot.getChildren()) {
            for (PollObject pollObject : pollObjectList) {
              if (pollObject.getPollObjectKey().equals(child.getKey())) {
                pollObject.setPollAnswered(true);
                pollObject.setUserPollTally(new UserPollTally(child));
                Iterator it = pollObject.getUserPollTally().getPollAnswersMap().entrySet().iterator();
                while (it.hasNext()) {
                  Map.Entry pair = (Map.Entry) it.next();
                  for (PollAnswers pollAnswers : pollObject.getPollAnswersList()) {
                    if (pair.getKey().equals(pollAnswers.getPollAnswerKey())) {
                      pollAnswers.setChosenAnswer(true);
                      // Only the first answer whose key matches is flagged.
                      break;
                    }
                  }
                }
                // A child matches at most one poll, so the scan of the remaining polls is skipped.
                break;
              }
            }
          }
          textViewState.setVisibility(View.GONE);
          progressBar.setVisibility(View.GONE);
          setupRecyclerView();
        } else {
          textViewState.setVisibility(View.GONE);
          progressBar.setVisibility(View.GONE);
          setupRecyclerView();
        }
      }

      @Override
      public void onCancelled(DatabaseError databaseError) {
        // If the answers read fails, the polls are still shown, just without any answered state.
        setupRecyclerView();
        textViewState.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
      }
    });
  }

  /**
   * A new adapter is created on every load and handed the current list. The activity is passed for
   * both constructor arguments.
   */
  private void setupRecyclerView() {
    recyclerAdapter = new PollRecyclerAdapter(this, this);
    recyclerAdapter.setData(pollObjectList);
    recyclerView.setLayoutManager(new LinearLayoutManager(fragmentActivity));
    recyclerView.setAdapter(recyclerAdapter);
  }

  @Override
  public void pollAnswered() {
    startPollQuestions();
  }
}
