/*
 * Shows an event's feedback questionnaire to the signed-in participant and writes their answers to
 * the realtime database. On view creation it builds database references from the application's
 * current event and user. It then chains single reads: first the event node's
 * is_show_feedback_form flag, then the participant's own response node, and, only if that node has
 * no children, the ordered question list, which fills the adapter. Submitting from the menu checks
 * the answers through the adapter, writes all of them in one update, shows a countdown dialog and
 * increments an analytics counter; when the countdown ends, the host activity is told through
 * OnFeedbackFormSubmittedListener. Each failed or negative check ends in the shared empty-state
 * text and placeholder.
 */
package com.dorvanor.conference.phoenixconvention.fragments.info;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.adapters.recycleradapters.FeedbackQuestionAdapter;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.helpers.UiUtil;
import com.dorvanor.conference.phoenixconvention.models.Event;
import com.dorvanor.conference.phoenixconvention.models.EventFeedbackQuestion;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;
import com.dorvanor.conference.phoenixconvention.views.CountdownDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements CountdownDialogCallbacks so it can serve as the callback for the success dialog it
 * adds as a child fragment.
 */
public class FeedbackFragment extends ThemedFragment implements CountdownDialog.CountdownDialogCallbacks {
  private static final String TAG = FeedbackFragment.class.getSimpleName();

  /**
   * Toolbar title from the arguments; stays null when the fragment has no arguments, and is empty
   * when the "title" key is missing.
   */
  private String title;

  private Event mEvent;
  /**
   * Per-event question node, read once ordered by created_at_timestamp; the load steps skip their
   * read when a reference is null.
   */
  private DatabaseReference mEventFeedbackQuestionsDatabaseReference;
  /**
   * The signed-in participant's answers for the current event: read to detect an earlier
   * submission, and written by updateChildren on submit.
   */
  private DatabaseReference mEventParticipantFeedbackResponsesDatabaseReference;
  /**
   * Current event node, read once for its is_show_feedback_form flag.
   */
  private DatabaseReference mEventsDatabaseReference;

  private FirebaseUser mFirebaseUser;

  /**
   * List handed to the adapter; replaced by a fresh list once the questions load, and read by
   * onCreateOptionsMenu to set the submit item's visibility.
   */
  private ArrayList<EventFeedbackQuestion> mEventFeedbackQuestions;
  private FeedbackQuestionAdapter mAdapter;

  private ProgressBar mProgressBar;
  private TextView mEmptyStateText;
  private View layoutPlaceholder;
  private FragmentActivity fragmentActivity;

  /**
   * Built with the short message in initializeVariables and possibly replaced when the response
   * count read returns; added as a child fragment after a successful write.
   */
  private CountdownDialog mFeedbackSuccessfullySentCountdownDialog;

  private MenuItem mSubmitMenuButton;

  /**
   * True from a submit tap until the write completes or validation fails; a tap in between only
   * shows a toast.
   */
  private boolean mIsSubmissionProcessing;

  private RecyclerView mRecyclerView;


  /**
   * Number of direct children under the event's responses node; stays 0 until
   * getFeedbackFormResponseCount returns, and also if that read is cancelled.
   */
  private int responseCount=0;

  /**
   * The attached context, cast in onAttach; told when the success countdown ends.
   */
  OnFeedbackFormSubmittedListener mCallback;

  /**
   * Stores the toolbar title under the "title" argument, which onCreateView reads back.
   */
  public static FeedbackFragment newInstance(String title) {
    FeedbackFragment fragment = new FeedbackFragment();

    Bundle args = new Bundle();
    args.putString("title", title);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_feedback, container, false);
    layoutPlaceholder = view.findViewById(R.id.layout_placeholder);
    fragmentActivity = getActivity();

    // Lets onCreateOptionsMenu add the submit item to the toolbar.
    setHasOptionsMenu(true);

    if (getArguments() != null) {
      title = getArguments().getString("title", "");
    }

    //This dynamically changes toolbar title based on the title passed by the previous fragment
    FragmentNavigationHelper.setToolbarTitle(getActivity(), title, false);

    // Must run before the two reads below, because they use mEvent, the database references and
    // the views looked up there.
    initializeVariables(view);


    // Starts the visibility check chain; the count read below runs at the same time, and the two
    // callbacks may arrive in either order.
    checkFeedbackFormShow();

    getFeedbackFormResponseCount();



    return view;
  }

  /**
   * Counts the direct children of this event's node under event-participant-feedback-responses;
   * for example, three child entries give a responseCount of 3. The path is built here from the
   * root reference rather than through DatabaseTablesHelper.
   */
  private void getFeedbackFormResponseCount() {
    ConferenceApplication
            .getInstance()
            .getRootFirebaseDatabaseReference()
            .child("event-participant-feedback-responses")
            .child(mEvent.getEventId())
            .addListenerForSingleValueEvent(new ValueEventListener() {
              @Override
              public void onDataChange(DataSnapshot snapshot) {
                responseCount=(int) snapshot.getChildrenCount();
                Log.e(TAG, "onDataChange: "+responseCount );

                // Replaces the short-message dialog built in initializeVariables, so the success
                // text depends on whether this read finished before submission. The text comes
                // from the activity, since the user may have left this screen by now.
                mFeedbackSuccessfullySentCountdownDialog = CountdownDialog.newInstance(null, fragmentActivity.getString(R.string.message_feedback_success_default), true);
              }

              @Override
              public void onCancelled(DatabaseError error) {
                Log.e(TAG, "onCancelled: "+error.getMessage() );
              }
            });
  }

  /**
   * Continues to isFeedbackAlreadyAnswered only when is_show_feedback_form exists and is true. A
   * missing or false flag shows the not-yet-available text, and a cancelled read shows the
   * no-feedback string. When the reference is null, nothing is read and the screen stays as
   * inflated.
   */
  private void checkFeedbackFormShow() {

    if (mEventsDatabaseReference != null) {

      mEventsDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot snapshot) {
          if (snapshot.child("is_show_feedback_form").exists()) {
            // The value is cast straight to Boolean, so the flag is read as a database boolean.
            if ((Boolean)snapshot.child("is_show_feedback_form").getValue()) {
              isFeedbackAlreadyAnswered();

            } else {
              mEmptyStateText.setVisibility(View.VISIBLE);
              layoutPlaceholder.setVisibility(View.VISIBLE);
              mEmptyStateText.setText("Evaluation form is not yet available at the moment.\nPlease Try Again Later");

            }
          } else {
            mEmptyStateText.setVisibility(View.VISIBLE);
            layoutPlaceholder.setVisibility(View.VISIBLE);
            mEmptyStateText.setText("Evaluation form is not yet available at the moment.\nPlease Try Again Later");

          }
        }

        @Override
        public void onCancelled(DatabaseError error) {
          mEmptyStateText.setVisibility(View.VISIBLE);
          layoutPlaceholder.setVisibility(View.VISIBLE);
          mEmptyStateText.setText(R.string.message_no_feedback_available);
        }
      });


    }
  }

  /**
   * This method ensures that the Activity this Fragment is attached to implements the listener
   * interface.
   * @param context
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      mCallback = (OnFeedbackFormSubmittedListener) context;
    } catch (ClassCastException e) {
      // Throwing at attach time means onCountdownFinish can call mCallback without first checking
      // it.
      throw new ClassCastException(context + " must implement OnFeedbackFormSubmittedListener");
    }
  }

  /**
   * This method inflates the appropriate menu for this fragment
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    inflater.inflate(R.menu.menu_submit, menu);
    super.onCreateOptionsMenu(menu, inflater);

    // Takes the item of each new menu. It is hidden until getFeedbackQuestions starts loading the
    // questions, and a menu built after this view's questions loaded shows it.
    mSubmitMenuButton = menu.findItem(R.id.item_submit);
    mSubmitMenuButton.setVisible(!mEventFeedbackQuestions.isEmpty());
  }

  /**
   * This method controls what happens when the item is selected by the user
   * @param item
   * @return
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Get the ID of the item that was selected
    int itemId = item.getItemId();
    // Only the submit item is handled here; any other item, and a submit tap while a submission is
    // running, reach the warning log and return false.
    if (itemId == R.id.item_submit) {
      UiUtil.closeSoftKeyboardFragment(this);
      Log.i(TAG, "User submitted feedback: " + mAdapter.getEventFeedbackQuestions().toString());
      // The flag is set before the asynchronous write, so repeated taps are turned away until
      // onComplete or the validation failure clears it.
      if (!mIsSubmissionProcessing) {
        mProgressBar.setVisibility(View.VISIBLE);
        mIsSubmissionProcessing = true;
        //Checks if Feedback is valid first
        if (mAdapter.areAllQuestionsAnswered()) {
          ArrayList<EventFeedbackQuestion> eventFeedbackQuestions = mAdapter.getEventFeedbackQuestions();

          // Keys are question ids and values are each question's result map, so answered questions
          // q1 and q2 become {q1: ..., q2: ...}; updateChildren writes both children in one atomic
          // update and leaves other children of the node as they are.
          Map<String, Object> feedbackResult = new HashMap<>();
          for (EventFeedbackQuestion eventFeedbackQuestion : eventFeedbackQuestions) {
            feedbackResult.put(eventFeedbackQuestion.getFeedbackQuestionId(),  eventFeedbackQuestion.toFeedbackResultsMap());
          }
          mEventParticipantFeedbackResponsesDatabaseReference
                  .updateChildren(feedbackResult, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                      // Success path: clears the flag and the progress bar, shows the countdown
                      // dialog, then increments the analytics counter.
                      if (databaseError == null) {
                        mIsSubmissionProcessing = false;

                        mProgressBar.setVisibility(View.GONE);

                        try{
                          // When the countdown ends, onCountdownFinish notifies the host. This
                          // callback arrives asynchronously, possibly after the fragment's state
                          // is saved, so the dialog is added allowing state loss; it then shows
                          // once the screen starts again. A detached fragment throws
                          // IllegalStateException.
                          getChildFragmentManager().beginTransaction()
                                  .add(mFeedbackSuccessfullySentCountdownDialog, mFeedbackSuccessfullySentCountdownDialog.getTag())
                                  .commitAllowingStateLoss();
                        }catch (IllegalStateException e){
                          e.printStackTrace();
                        }


                        // Runs only after a confirmed write, so the android counter grows by one
                        // for each stored submission.
                        runTransaction();


                      } else {
                        // After a write error, nothing is marked as submitted and the user can tap
                        // submit again.
                        mIsSubmissionProcessing = false;

                        mProgressBar.setVisibility(View.GONE);

                        Log.e(TAG, "Error writing to feedback database", databaseError.toException());
                        try {
                          // Wrapped because the fragment's getString throws once it is detached,
                          // and this callback may arrive after the user has left.
                          UiUtil.showToastMessage(fragmentActivity,getString(R.string.error_message_feedback_db_error));
                        } catch (Exception e) {
                          e.printStackTrace();
                        }

                      }
                    }
                  });

        } else {
          mIsSubmissionProcessing = false;

          mProgressBar.setVisibility(View.GONE);
          //User must answer all required questions before submitting
          try {
            UiUtil.showToastMessage(fragmentActivity, getString(R.string.message_feedback_submission_requirements));
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        return true;
      } else {
        try {
          UiUtil.showToastMessage(fragmentActivity, "Feedback submission is already being processed...");
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    Log.w(TAG, "No implementation yet for menu item: " + itemId);
    return false;
  }

  /**
   * This method initializes all of the instance variables that will be used for this Fragment's
   * lifecycle.
   */
  private void initializeVariables(View rootView) {
    fragmentActivity = getActivity();

    // Event and user are read once from the application singleton and reused for every path built
    // below.
    mEvent = ConferenceApplication.getInstance().getEvent();

    mFirebaseUser = ConferenceApplication.getInstance().getFirebaseUser();

    mEventFeedbackQuestions = new ArrayList<>();

    mIsSubmissionProcessing = false;

    mFeedbackSuccessfullySentCountdownDialog = CountdownDialog.newInstance(null, getString(R.string.message_feedback_success_short), true);

    // If building a reference throws, the ones after it stay null. For example, a null user leaves
    // both the responses and event references unset, so checkFeedbackFormShow reads nothing.
    try {
      mEventFeedbackQuestionsDatabaseReference = DatabaseTablesHelper.getEventFeedbackQuestionsDatabaseReference(
                      ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                      mEvent.getEventId()
              );


      mEventParticipantFeedbackResponsesDatabaseReference = DatabaseTablesHelper.getEventParticipantFeedbackResponsesDatabaseReference(
              ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
              mEvent.getEventId(),
              mFirebaseUser.getUid());

      mEventsDatabaseReference = DatabaseTablesHelper.getCurrentEventDatabaseReference(
              ConferenceApplication
                      .getInstance()
                      .getRootFirebaseDatabaseReference(),
              mEvent.getEventId()
      );



    } catch (Exception e) {
      e.printStackTrace();
    }




    mRecyclerView = rootView.findViewById(R.id.recycler_view_feedback_questions);
    // Declares that adapter changes do not alter the RecyclerView's own size, so it is not
    // re-measured on each data change.
    mRecyclerView.setHasFixedSize(true);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(fragmentActivity));
    // The adapter starts with the empty list; getFeedbackQuestions later gives it the loaded list
    // through setData.
    mAdapter = new FeedbackQuestionAdapter(fragmentActivity, mEventFeedbackQuestions, mThemeUtil);
    mRecyclerView.setAdapter(mAdapter);

    mProgressBar = rootView.findViewById(R.id.progress_bar);

    mEmptyStateText = rootView.findViewById(R.id.textview_empty_state_text);
  }

  /**
   * Reads the participant's own response node once: zero children means no earlier submission and
   * loads the questions, while any child shows the already-submitted text. The progress bar shown
   * first stays visible through getFeedbackQuestions until the questions arrive or a fallback
   * hides it.
   */
  private void isFeedbackAlreadyAnswered() {

    mProgressBar.setVisibility(View.VISIBLE);
    if (mEventParticipantFeedbackResponsesDatabaseReference != null) {
      mEventParticipantFeedbackResponsesDatabaseReference
              .addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                  if (dataSnapshot != null) {
                    Log.d(TAG, "Data Snapshot: " + dataSnapshot.toString());
                    long childrenCount = dataSnapshot.getChildrenCount();
                    if (childrenCount == 0) {
                      Log.i(TAG, "Feedback hasn't been answered by the user yet. Showing feedback.");
                      getFeedbackQuestions();

                    } else {
                      Log.i(TAG, "Feedback has already been answered by the user.");
                      try {
                        mProgressBar.setVisibility(View.GONE);

                        mEmptyStateText.setVisibility(View.VISIBLE);
                        layoutPlaceholder.setVisibility(View.VISIBLE);
                        mEmptyStateText.setText("Your evaluation has already been submitted.");


                      } catch (Exception e) {
                        e.printStackTrace();
                      }


                    }
                  } else {
                    Log.d(TAG, "Feedback hasn't been answered by the user yet. Showing feedback.");
                    getFeedbackQuestions();

                  }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                  Log.e(TAG, "Error connecting to db", databaseError.toException());
                  mProgressBar.setVisibility(View.GONE);

                  mEmptyStateText.setVisibility(View.VISIBLE);
                  layoutPlaceholder.setVisibility(View.VISIBLE);
                  mEmptyStateText.setText(fragmentActivity.getString(R.string.message_no_feedback_available));
                }
              });
    }

  }

  /**
   * Increments event-analytics/<event id>/feedback-form-responses/android inside a transaction, so
   * concurrent submissions from several devices each add one instead of overwriting each other.
   * The event id comes from preferences, not from mEvent.
   */
  private void runTransaction() {
    try {
      FirebaseDatabase.getInstance().getReference()
              .child("event-analytics")
              .child(ConstantsHelper.getPrefsEventId(fragmentActivity))
              .child("feedback-form-responses")
              .child("android")
              .runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                  if (mutableData == null) {
                    return Transaction.success(mutableData);
                  }
                  Long count = mutableData.getValue() != null ? (long) mutableData.getValue() : 0;
                  mutableData.setValue(count + 1);
                  return Transaction.success(mutableData);

                }

                // The outcome is ignored; a failed increment does not affect the feedback already
                // stored.
                @Override
                public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {

                }
              });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * This method is used to get all of the feedback questions to display to users
   */
  public void getFeedbackQuestions() {
    Log.d(TAG, "Retrieving feedback questions");
    mSubmitMenuButton.setVisible(true);
    if (mEventFeedbackQuestionsDatabaseReference != null) {
      mEventFeedbackQuestionsDatabaseReference.keepSynced(true);
      mEventFeedbackQuestionsDatabaseReference
              .orderByChild("created_at_timestamp")
              .addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                  Log.i(TAG, "Request successful");
                  if (dataSnapshot != null) {
                    Log.i(TAG, "event-feedback-questions table exists");
                    Log.d(TAG, "Number of children: " + dataSnapshot.getChildrenCount());
                    long childrenCount = dataSnapshot.getChildrenCount();
                    // With zero children the fallback hides the list, but the steps below still
                    // run and give the adapter an empty list.
                    if (childrenCount <= 0) {
                      noFeedbackQuestionsFallback();
                    }
                    //Changes data set
                    mEventFeedbackQuestions = new ArrayList<>();
                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                      EventFeedbackQuestion eventFeedbackQuestion = new EventFeedbackQuestion(snapshot);
                      mEventFeedbackQuestions.add(eventFeedbackQuestion);
                    }
                    Log.i(TAG, "Retrieved event feedback questions: " + mEventFeedbackQuestions.toString());
                    mAdapter.setData(mEventFeedbackQuestions);
                    // A cache size equal to the question count keeps each row's view once it is
                    // created, so rows scrolled off screen are reattached without rebinding.
                    mRecyclerView.setItemViewCacheSize(mEventFeedbackQuestions.size());
                    mProgressBar.setVisibility(View.GONE);

                  } else {
                    Log.w(TAG, "event-feedback-questions table doesn't exist");
                    noFeedbackQuestionsFallback();
                  }
              }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                  Log.e(TAG, "Error connecting to database", databaseError.toException());
                  noFeedbackQuestionsFallback();
                }
              });
    }
  }

  /**
   * Shared end state when there are no questions or the read fails; wrapped because getString
   * throws once the fragment is detached.
   */
  private void noFeedbackQuestionsFallback() {
    try {
      mRecyclerView.setVisibility(View.GONE);
      mProgressBar.setVisibility(View.GONE);

      mEmptyStateText.setVisibility(View.VISIBLE);
      layoutPlaceholder.setVisibility(View.VISIBLE);
      mEmptyStateText.setText(getString(R.string.message_no_feedback_questions));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * This method indicates to the Activities/Interfaces/Callbacks that this Fragment depends on
   * that the feedback form has been submitted.
   */
  public interface OnFeedbackFormSubmittedListener {
    /**
     * Implemented by the host activity, which onAttach requires.
     */
    void onFeedbackFormSubmitted();
  }

  /**
   * Forwards the end of the dialog's countdown to the host through the listener cast in onAttach.
   */
  @Override
  public void onCountdownFinish() {
    mCallback.onFeedbackFormSubmitted();
  }
}
