/*
 * Shows the live questions for one conference session, most-liked first, and lets the current user
 * post questions and like or unlike them. Each question event from the questions listener goes
 * through two chained single reads: the user's like flag, then the author's user record. Only then
 * is the question put into the shared local list, where any older copy is replaced and questions
 * flagged by others are dropped; the list is then sorted and handed to the adapter. A second
 * listener watches a "logs" child under this user's participant node, setting isUserParticipating,
 * which gates writing and liking, and copying it to a parent SessionDetailsFragment. onCreateView
 * builds every reference and listener; onResume attaches the two child listeners and onStop
 * detaches them.
 */
package com.dorvanor.conference.phoenixconvention.fragments.session;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.session.WriteQuestionActivity;
import com.dorvanor.conference.phoenixconvention.adapters.recycleradapters.SessionLiveQuestionsAdapter;
import com.dorvanor.conference.phoenixconvention.helpers.AnimationUtil;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.helpers.UiUtil;
import com.dorvanor.conference.phoenixconvention.models.Event;
import com.dorvanor.conference.phoenixconvention.models.EventSessionQuestion;
import com.dorvanor.conference.phoenixconvention.models.Session;
import com.dorvanor.conference.phoenixconvention.models.User;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;

public class SessionLiveQaFragment extends ThemedFragment implements SessionLiveQuestionsAdapter.OnQuestionInteractionCallbacks {
    private static final String TAG = SessionLiveQaFragment.class.getSimpleName();
    /**
     * Bundle key shared by newInstance, which writes the session, and onCreate, which reads it
     * back.
     */
    private static final String ARG_SESSION = "session";

    /**
     * Passed to startActivityForResult when the write-question screen is opened from the button.
     */
    public static final int REQUEST_CODE_WRITE_QUESTION = 1;

    private Session session;
    private Event event;
    /**
     * Working copy of the questions that is sorted and passed to the adapter. Entries are matched
     * by question id, and callUserDetailsListener removes an older copy before appending, so each
     * id appears at most once.
     */
    private ArrayList<EventSessionQuestion> eventSessionQuestions;

    private View layoutPlaceholder;
    private Button writeQuestionButtonText;
    private RecyclerView sessionQuestionsRecyclerView;

    private SessionLiveQuestionsAdapter eventSessionAdapter;
    private ChildEventListener eventSessionQuestionsChildListener;
    private ChildEventListener eventSessionParticipantsChildListener;
    private ChildEventListener eventSessionQuestionLikesChildListener;

    private DatabaseReference eventSessionQuestionsDatabaseReference;
    private DatabaseReference eventSessionParticipantsDatabaseReference;
    private DatabaseReference eventSessionQuestionLikesDatabaseReference;

    /**
     * Starts true, so writing and liking are allowed until the participants listener reports that
     * the "logs" child was removed.
     */
    private boolean isUserParticipating = true;

    public SessionLiveQaFragment() {
        // Required empty public constructor
    }

    /**
     * Without these arguments session stays null, and onCreateView would throw when it builds the
     * database paths from session.getSessionId().
     */
    public static SessionLiveQaFragment newInstance(Session session) {
        SessionLiveQaFragment fragment = new SessionLiveQaFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SESSION, session);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            session = getArguments().getParcelable(ARG_SESSION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The event id from the application singleton is part of all three database paths built
        // below.
        event = ConferenceApplication.getInstance().getEvent();

        eventSessionQuestions = new ArrayList<>();

        // The path ends in the current Firebase user's uid, so the listener only sees this user's
        // participation children.
        eventSessionParticipantsDatabaseReference = DatabaseTablesHelper.getEventSessionParticipantsDatabaseReference(
            ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), event.getEventId(), session.getSessionId(),
            ConferenceApplication.getInstance().getFirebaseUser().getUid());

        eventSessionParticipantsChildListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Log.d(TAG, "Child added: " + dataSnapshot.toString());
                // Only a child keyed "logs" (case-insensitive) affects participation: added or
                // changed sets it true, removed sets it false. Other children are only logged.
                if (dataSnapshot.getKey().equalsIgnoreCase("logs")){
                    isUserParticipating = true;
                    updateUserParticipationState(isUserParticipating);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                Log.d(TAG, "Child changed: " + dataSnapshot.toString());
                if (dataSnapshot.getKey().equalsIgnoreCase("logs")){
                    isUserParticipating = true;
                    updateUserParticipationState(isUserParticipating);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Log.d(TAG, "Child removed: " + dataSnapshot.toString());
                if (dataSnapshot.getKey().equalsIgnoreCase("logs")) {
                    isUserParticipating = false;
                    updateUserParticipationState(isUserParticipating);
                }
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        eventSessionQuestionsDatabaseReference = DatabaseTablesHelper.getEventSessionQuestionsDatabaseReference(
            ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), event.getEventId(), session.getSessionId());
        // keepSynced(true) keeps the local cache of the questions node updated even while the
        // listener is detached between onStop and onResume.
        eventSessionQuestionsDatabaseReference.keepSynced(true);
        eventSessionQuestionsChildListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Added and changed questions take the same path: nothing is inserted here,
                // because the list is updated only after the like and author reads in
                // checkLikedStatus and callUserDetailsListener finish.
                final EventSessionQuestion eventSessionQuestion = dataSnapshot.getValue(EventSessionQuestion.class);
                // The question id is the node key rather than a field of the stored value, and
                // every later match by id relies on it being set here.
                eventSessionQuestion.setQuestionId(dataSnapshot.getKey());

                checkLikedStatus(eventSessionQuestion);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                final EventSessionQuestion eventSessionQuestion = dataSnapshot.getValue(EventSessionQuestion.class);
                eventSessionQuestion.setQuestionId(dataSnapshot.getKey());

                checkLikedStatus(eventSessionQuestion);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Log.d(TAG, "Child removed: " + dataSnapshot.toString());
                final EventSessionQuestion eventSessionQuestion = dataSnapshot.getValue(EventSessionQuestion.class);
                eventSessionQuestion.setQuestionId(dataSnapshot.getKey());

                // Drops the first local entry with the same id; the adapter is told separately
                // through removeData.
                for (int i = 0; i < eventSessionQuestions.size(); i++) {
                    if (eventSessionQuestion.getQuestionId().equals(eventSessionQuestions.get(i).getQuestionId())) {
                        eventSessionQuestions.remove(i);
                        break;
                    }
                }

                eventSessionAdapter.removeData(eventSessionQuestion);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        // Likes are stored at likes/{questionId}/{uid}. checkLikedStatus reads this path, and
        // likeQuestion and unlikeQuestion write it.
        eventSessionQuestionLikesDatabaseReference = DatabaseTablesHelper.getEventSessionQuestionLikesDatabaseReference(ConferenceApplication.getInstance()
                .getRootFirebaseDatabaseReference(), event.getEventId(), session.getSessionId());
        eventSessionQuestionLikesDatabaseReference.keepSynced(true);

        View view = inflater.inflate(R.layout.fragment_session_live_qa, container, false);

        layoutPlaceholder = view.findViewById(R.id.layout_placeholder);

        writeQuestionButtonText = view.findViewById(R.id.button_write_question_button);
        writeQuestionButtonText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writing is allowed when the user is participating, or when the session is both
                // open to all and ratable. For example, a non-participant in a session that is
                // open but not ratable gets the toast instead.
                if (isUserParticipating || (session.isOpenToAll() && session.isRatable())) {
                    Intent intent = WriteQuestionActivity.newIntent(getContext(), session);
                    startActivityForResult(intent, REQUEST_CODE_WRITE_QUESTION);
                    AnimationUtil.slideToLeftTransition((AppCompatActivity) getActivity());
                } else {
                    // getString needs the fragment to be attached to a context and throws
                    // IllegalStateException otherwise, so the toast is wrapped and a failure is
                    // only printed.
                    try {
                        UiUtil.showToastMessage(getContext(), getString(R.string.error_message_prohibited_interaction_session));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        sessionQuestionsRecyclerView = view.findViewById(R.id.recycler_view_session_questions);
        sessionQuestionsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Passing this as the interaction callbacks lets rows call likeQuestion and unlikeQuestion
        // here.
        eventSessionAdapter = new SessionLiveQuestionsAdapter(getContext(), getParentFragment(), this, mThemeUtil);
        sessionQuestionsRecyclerView.setAdapter(eventSessionAdapter);

        checkIfUserIsParticipating();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null checks cover a resume before onCreateView has created the references and
        // listeners.
        if (eventSessionQuestionsDatabaseReference != null && eventSessionQuestionsChildListener != null) {
            eventSessionQuestionsDatabaseReference.addChildEventListener(eventSessionQuestionsChildListener);
        }

        if (eventSessionParticipantsDatabaseReference != null && eventSessionParticipantsChildListener != null) {
            eventSessionParticipantsDatabaseReference.addChildEventListener(eventSessionParticipantsChildListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detaching here stops list and participation updates while the fragment is not visible;
        // onResume attaches the same listener objects again.
        if (eventSessionQuestionsDatabaseReference != null && eventSessionQuestionsChildListener != null) {
            eventSessionQuestionsDatabaseReference.removeEventListener(eventSessionQuestionsChildListener);
        }

        if (eventSessionParticipantsDatabaseReference != null && eventSessionParticipantsChildListener != null) {
            eventSessionParticipantsDatabaseReference.removeEventListener(eventSessionParticipantsChildListener);
        }
    }

    private void checkLikedStatus(final EventSessionQuestion actualEventSessionQuestion) {
        // First of the two chained reads for one question: the like entry under this question for
        // the current uid.
        Query userLikesQuery = eventSessionQuestionLikesDatabaseReference.child(actualEventSessionQuestion.getQuestionId())
                .child(ConferenceApplication.getInstance().getFirebaseUser().getUid());
        userLikesQuery.keepSynced(true);
        userLikesQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    Log.d(TAG, "Received like list: " + dataSnapshot.toString());
                    // Any Boolean stored at the node counts as liked. unlikeQuestion deletes the
                    // node by writing null, so an absent value reads as not liked.
                    if (dataSnapshot.getValue(Boolean.class) != null) {
                        Log.d(TAG, "User liked");
                        actualEventSessionQuestion.setLiked(true);
                    } else {
                        Log.d(TAG, "User did not like");
                        actualEventSessionQuestion.setLiked(false);
                    }

                    // The author lookup starts only after the like flag is known. If this read is
                    // cancelled, the question never reaches the list.
                    callUserDetailsListener(actualEventSessionQuestion);
                } else {
                    Log.w(TAG, "event-session-question-likes datasnapshot is null");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("User Likes", "DB Error Details: " + databaseError.getDetails());
                Log.e("User Likes", "DB Error Message: " + databaseError.getMessage());
            }
        });
    }

    private void callUserDetailsListener(final EventSessionQuestion actualEventSessionQuestion) {
        // Second read: the user record of the question's askedBy id, used as the displayed author.
        Query userDetailsQuery = DatabaseTablesHelper.getUserDetailsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                actualEventSessionQuestion.getAskedBy());
        userDetailsQuery.keepSynced(true);
        userDetailsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    // getValue returns null when the user record does not exist, and that null is
                    // stored as the author unchanged.
                    final User user = dataSnapshot.getValue(User.class);
                    actualEventSessionQuestion.setAuthor(user);

                    // Delete the original item as it is going to be replaced
                    for (int i = 0; i < eventSessionQuestions.size(); i++) {
                        if (eventSessionQuestions.get(i).getQuestionId().equals(actualEventSessionQuestion.getQuestionId())) {
                            eventSessionQuestions.remove(i);
                            break;
                        }
                    }

                    // Appending and then sorting sets the position. For example, if question q2
                    // changes from 3 to 5 likes, the old q2 is removed and the new one appended,
                    // and the sort moves it ahead of a question with 4 likes.
                    eventSessionQuestions.add(actualEventSessionQuestion);

                    // Hide flagged question
                    for (int i = 0; i < eventSessionQuestions.size(); i++) {
                        if (eventSessionQuestions.get(i).getQuestionId().equals(actualEventSessionQuestion.getQuestionId())) {
                            // A flagged question is hidden only when it was asked by someone other
                            // than the current user's key, so authors still see their own flagged
                            // questions.
                            if (!eventSessionQuestions.get(i).getAskedBy().equals(ConferenceApplication.getInstance().getCurrentUser().getUserKey()) && eventSessionQuestions.get(i).getFlagged()) {
                                eventSessionQuestions.remove(i);
                                break;
                            }
                        }
                    }

                    // Sorting happens before setData, so the adapter always receives the list in
                    // likes order.
                    sortByNumberOfLikes();
                    eventSessionAdapter.setData(eventSessionQuestions);
                }

                // The placeholder check runs after every author read. For example, if the only
                // question is flagged by another user, it is removed above and the placeholder is
                // shown.
                if (eventSessionQuestions.isEmpty()){
                    layoutPlaceholder.setVisibility(View.VISIBLE);
                } else {
                    layoutPlaceholder.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("User Listener", "DB Error Details: " + databaseError.getDetails());
                Log.e("User Listener", "DB Error Message: " + databaseError.getMessage());
            }
        });
    }

    /**
     * Orders questions newest first by createdAtTimestamp. When either question or either
     * timestamp is null, the comparator reports the pair as equal.
     */
    private void sortByTimestamp() {
        try {
            Collections.sort(eventSessionQuestions, new Comparator<EventSessionQuestion>() {
                public int compare(EventSessionQuestion one, EventSessionQuestion other) {
                    if (one != null && other != null && one.getCreatedAtTimestamp() != null && other.getCreatedAtTimestamp() != null) {
                        return other.getCreatedAtTimestamp().compareTo(one.getCreatedAtTimestamp());
                    } else {
                        return 0;
                    }
                }
            });
        } catch (ConcurrentModificationException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Orders by totalLikes, highest first, so likes of 2, 7 and 5 become 7, 5 and 2.
     * Collections.sort is stable, so questions with equal likes keep their previous relative
     * order, and a newly appended question stays after existing ones with the same count.
     */
    private void sortByNumberOfLikes() {
        try {
            Collections.sort(eventSessionQuestions, new Comparator<EventSessionQuestion>() {
                public int compare(EventSessionQuestion one, EventSessionQuestion other) {
                    Integer oneLikes = one.getTotalLikes();
                    Integer otherLikes = other.getTotalLikes();
                    return otherLikes.compareTo(oneLikes);
                }
            });
        } catch (ConcurrentModificationException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void likeQuestion(EventSessionQuestion eventSessionQuestion) {
        if (isUserParticipating) {
            eventSessionQuestionLikesDatabaseReference.child(eventSessionQuestion.getQuestionId())
                    .child(ConferenceApplication.getInstance().getFirebaseUser().getUid())
                    .setValue(true, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError == null) {
                                Log.i(TAG, "Successfully liked question");
                            } else {
                                Log.e(TAG, "Failed to write to event-session-question-likes db", databaseError.toException());
                            }
                        }
                    });
        } else {
            try {
                UiUtil.showToastMessage(getContext(), "You should confirm your attendance first before you can interact");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void unlikeQuestion(EventSessionQuestion eventSessionQuestion) {
        if (isUserParticipating) {
            eventSessionQuestionLikesDatabaseReference.child(eventSessionQuestion.getQuestionId())
                    .child(ConferenceApplication.getInstance().getFirebaseUser().getUid())
                    .setValue(null, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError == null) {
                                Log.i(TAG, "Successfully unliked question");
                            } else {
                                Log.e(TAG, "Failed to write to event-session-question-likes db", databaseError.toException());
                            }
                        }
                    });
        } else {
            try {
                UiUtil.showToastMessage(getContext(), "You should confirm your attendance first before you can interact");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the flag into the parent's field when the parent is a SessionDetailsFragment; for any
     * other parent only a warning is logged. The caller has already set the local field.
     */
    private void updateUserParticipationState(boolean userParticipation){
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof SessionDetailsFragment) {
            ((SessionDetailsFragment) parentFragment).isUserParticipating = userParticipation;
        } else {
            Log.w(TAG, "Failed to update parent fragment isUserParticipating field");
        }
    }

    private void checkIfUserIsParticipating() {
    }
}
