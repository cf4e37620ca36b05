/*
 * Shows the signed-in user's own review of one speaker, or a placeholder when there is none, and
 * lets them write or edit it. The speaker arrives through the arguments set in newInstance, and
 * onCreate prepares an EventRatingsViewModel for the event id stored in preferences. Each onStart
 * calls findReview, which observes that user's rating for the speaker and switches between the two
 * layouts. The write button opens WriteReviewActivity for a result, and onActivityResult shows the
 * returned rating and asks the parent to reload its speaker. The eventRatings field is shared by
 * the observer, the click handler and the result handler.
 */
package com.dorvanor.conference.phoenixconvention.fragments.speaker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.review.WriteReviewActivity;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.helpers.UiUtil;
import com.dorvanor.conference.phoenixconvention.models.EventRatings;
import com.dorvanor.conference.phoenixconvention.models.Speaker;
import com.dorvanor.conference.phoenixconvention.repositories.EventRatingsRepository;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;
import com.dorvanor.conference.phoenixconvention.viewmodels.EventRatingsViewModel;
import com.dorvanor.conference.phoenixconvention.viewmodels.ViewModelHelper;

public class SpeakerMyReviewFragment extends ThemedFragment {
    private static final String TAG = SpeakerMyReviewFragment.class.getSimpleName();

    /**
     * Links startActivityForResult to the check in onActivityResult; results with any other
     * request code are passed to super.
     */
    private static final int REQUEST_CODE_WRITE_REVIEW = 100;

    // Fragment arguments
    private static final String SPEAKER_TAG = "speaker_object";
    /**
     * Key under which onActivityResult reads the updated EventRatings from the result extras; it
     * is public so code outside this class can put the rating under the same key.
     */
    public static final String EVENT_RATING_OBJECT = "event_rating_object";

    // Data members
    private Speaker speaker;
    /**
     * Latest rating for this user and speaker, set by the observer in findReview or by
     * onActivityResult; it stays null until one arrives and is passed to WriteReviewActivity as it
     * is.
     */
    private EventRatings eventRatings;
    private Activity mActivity;

    // UI View Components
    private LinearLayout layoutSpeakerReview;
    private View layoutPlaceholder;
    private TextView textViewReviewAuthor;
    private TextView textViewReviewTimestamp;
    private TextView textViewReviewBody;
    private AppCompatRatingBar ratingBarReview;
    private Button buttonWriteReviewButton;

    // Firebase database stuff
    private DatabaseReference eventSpeakerRatingsDatabaseRef;
    private Query findReviewQuery;

    // LiveData stuff
    private LifecycleOwner lifecycleOwner;
    private EventRatingsViewModel eventRatingsViewModel;

    /**
     * The speaker must be non-null, because findReview and the write button both call
     * getSpeakerKey on it.
     */
    public static SpeakerMyReviewFragment newInstance(Speaker speaker) {
        SpeakerMyReviewFragment fragment = new SpeakerMyReviewFragment();
        Bundle args = new Bundle();
        args.putParcelable(SPEAKER_TAG, speaker);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read the Speaker object passed into this fragment
        if (getArguments() != null) {
            speaker = getArguments().getParcelable(SPEAKER_TAG);
        }

        // Initialise the ViewModel for this fragment
        eventRatingsViewModel = ViewModelHelper.getViewModelProvider(getActivity(), null).get(EventRatingsViewModel.class);
        // The repository is keyed by the event id from preferences, while the database reference
        // in onCreateView uses the event held by ConferenceApplication.
        eventRatingsViewModel.init(new EventRatingsRepository(ConstantsHelper.getPrefsEventId(getActivity())));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Set activity and view objects
        mActivity = getActivity();
        // The fragment itself, not its view, owns the observers added in findReview, so LiveData
        // stops delivering to them once the fragment is destroyed.
        lifecycleOwner = this;

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_speaker_my_review, container, false);

        // Initialise the views
        layoutSpeakerReview = view.findViewById(R.id.layout_speaker_review);
        textViewReviewAuthor = view.findViewById(R.id.textview_review_author);
        textViewReviewTimestamp = view.findViewById(R.id.textview_review_timestamp);
        textViewReviewBody = view.findViewById(R.id.textview_review);
        ratingBarReview = view.findViewById(R.id.rating_bar_review);
        layoutPlaceholder = view.findViewById(R.id.layout_placeholder);
        buttonWriteReviewButton = view.findViewById(R.id.button_write_review_button);

        eventSpeakerRatingsDatabaseRef = DatabaseTablesHelper.getEventSpeakerRatingsListDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                ConferenceApplication.getInstance().getEvent().getEventId());

        // Add a listener to the button for writing a review
        buttonWriteReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writing is allowed only when this fragment is nested in a SpeakerDetailsFragment
                // whose isUserParticipating is true; a non-participant gets a toast, and any other
                // parent only produces a log line.
                if (getParentFragment() instanceof SpeakerDetailsFragment) {
                    if (((SpeakerDetailsFragment) getParentFragment()).isUserParticipating) {
                        // Start a new activity for user to write their review
                        Intent intent = WriteReviewActivity.newIntent(mActivity, true, false, false,
                                speaker.getSpeakerKey(), eventRatings);
                        // Started from the fragment, so the result comes back to this fragment's
                        // onActivityResult with REQUEST_CODE_WRITE_REVIEW.
                        startActivityForResult(intent, REQUEST_CODE_WRITE_REVIEW);
                    } else {
                        UiUtil.showToastMessage(getContext(),
                                getString(R.string.error_message_prohibited_write_speaker_review));
                    }
                } else {
                    Log.w(TAG, "Parent fragment isn't SpeakerDetailsFragment");
                }

            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Check whether the user has reviewed this speaker
        findReview();
    }

    // Hides the review
    private void hideReviewLayout() {
        Log.d(TAG, "Hiding review layout");

        // runOnUiThread runs the block at once on the main thread and posts it otherwise;
        // mActivity is set in onCreateView, so this must not be called before the view exists.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                layoutSpeakerReview.setVisibility(View.GONE);
                layoutPlaceholder.setVisibility(View.VISIBLE);
            }
        });
    }

    // Shows the review
    private void showReviewLayout() {
        Log.d(TAG, "Showing review layout");

        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                // getRating is passed through longValue, so a stored rating with a fractional part
                // loses it, and 4.5 would show as 4 stars.
                layoutPlaceholder.setVisibility(View.GONE);
                layoutSpeakerReview.setVisibility(View.VISIBLE);

                // Format the rating title
                String fullName = ConferenceApplication.getInstance().getCurrentUser().getFirstName() + " "
                        + ConferenceApplication.getInstance().getCurrentUser().getLastName();
                // Each run of tabs, newlines or carriage returns becomes one space, so
                // "Ann\n\nLee" shows as "by Ann Lee".
                textViewReviewAuthor.setText("by " + fullName.replaceAll("[\\t\\n\\r]+"," "));

                // Add the review body
                if (eventRatings.getReview().length() > 0) {
                    textViewReviewBody.setText(eventRatings.getReview());
                } else {
                    textViewReviewBody.setText("");
                }

                // Add the rating to the rating bar
                ratingBarReview.setRating(eventRatings.getRating().longValue());
            }
        });
    }

    // Find the user's review
    public void findReview() {

        // If the user has reviewed the speaker show it
        eventRatingsViewModel.getSpeakerEventRating(speaker.getSpeakerKey(),
                ConferenceApplication.getInstance().getFirebaseUser().getUid()).observe(lifecycleOwner, new
                        Observer<EventRatings>() {
            @Override
            public void onChanged(EventRatings eventRatings) {
                // A null value means this user has no rating for the speaker; a non-null one is
                // kept in the field before showing, so the write button can pass it on.
                if (eventRatings != null) {
                    Log.e(TAG, "Has Ratings");
                    // If the speaker has a rating we should show the review layout
                    SpeakerMyReviewFragment.this.eventRatings = eventRatings;
                    showReviewLayout();
                } else {
                    Log.e(TAG, "Has no rating?");
                    // If the speaker does not have a rating hide the review layout
                    hideReviewLayout();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        Log.d(TAG, "In onActivityResult(...)");

        // Check which request we're responding to
        if (requestCode == REQUEST_CODE_WRITE_REVIEW) {
            // Make sure that the request was successful
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK the parent SpeakerDetailsFragment is asked to reload its speaker
                // through findSpeaker, whatever the intent holds.
                Log.i(TAG, "User updated review");

                // Get the updated rating from the intent
                if (intent != null) {
                    if (intent.getExtras() != null) {
                        // If the extras hold no rating under EVENT_RATING_OBJECT, the field
                        // becomes null and the review layout is hidden; an intent with no extras
                        // leaves both the field and the layout unchanged.
                        eventRatings = intent.getExtras().getParcelable(EVENT_RATING_OBJECT);
                        if (eventRatings != null) {
                            showReviewLayout();
                        } else {
                            hideReviewLayout();
                        }
                    }
                } else {
                    Log.i(TAG, "No filter data received");
                }

                // Refresh the speaker in the parent fragment
                if (getParentFragment() != null && getParentFragment() instanceof SpeakerDetailsFragment) {
                    ((SpeakerDetailsFragment) getParentFragment()).findSpeaker();
                }
            } else {
                // A cancelled or other non-OK result leaves the view as the observer last set it,
                // and the parent is not refreshed.
                Log.i(TAG, "User did not the review. Doing nothing");
            }
        } else {
            // Other request codes are not handled here and go to the default handling.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
