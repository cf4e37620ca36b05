/*
 * Lets the user give a star rating and written review for one speaker, session or exhibitor and
 * stores it in Firebase. onCreate reads the kind flags, item key and any earlier rating from the
 * intent, pre-fills the form, and builds one database reference per kind ending in item key then
 * current user uid. The write menu item calls sendReview, which builds a new EventRatings from the
 * form and writes it with setValue under the reference for the first flag set, checked as speaker,
 * session, exhibitor. On success showReviewSuccessDialog sets the activity result, shows a dialog
 * and posts finish after three seconds; on failure a toast asks the user to retry.
 */
package com.dorvanor.conference.phoenixconvention.activities.review;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRatingBar;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.helpers.SystemUtils;
import com.dorvanor.conference.phoenixconvention.helpers.ToastUtil;
import com.dorvanor.conference.phoenixconvention.models.EventRatings;
import com.dorvanor.conference.phoenixconvention.themed.ThemedActivity;

public class WriteReviewActivity extends ThemedActivity {

    /**
     * Tag used for the menu logging in onOptionsItemSelected.
     */
    public final static String TAG = WriteReviewActivity.class.getSimpleName();

    /**
     * Extras keys shared by newIntent and onCreate; the rating under EVENT_RATING is only used to
     * pre-fill the form.
     */
    public final static String EVENT_RATING = "event_rating_old";
    public final static String EVENT_ITEM_KEY = "item_key";
    public final static String EVENT_IS_SPEAKER_RATING = "is_speaker_rating_tag";
    public final static String EVENT_IS_SESSION_RATING = "is_session_rating_tag";
    public final static String EVENT_IS_EXHIBITOR_RATING = "is_exhibitor_rating_tag";

    private EditText editTextReview,etSessionReview,etTopicReview;
    private LinearLayout llSessionReview,llTopicReview;
    private AppCompatRatingBar ratingBarReview;
    private ProgressBar progressBar;

    private DatabaseReference writeSpeakerRatingDatabaseRef;
    private DatabaseReference writeSessionRatingDatabaseRef;
    private DatabaseReference writeExhibitorRatingDatabaseRef;

    private Context mContext;

    private String itemKey;
    private EventRatings eventRatings;
    /**
     * isPostingReview is set when a send starts and cleared on success or failure, so the menu
     * item cannot start a second write while one is pending.
     */
    private boolean isSpeakerRating, isSessionRating, isExhibitorRating, isPostingReview = false;

    private TextView mToolbarNormalTitleTextView, mToolbarCenterTitleTextView;

    //Closes the screen a while after the success dialog is shown
    private Handler mHandler;
    /**
     * Posted through mHandler with a 3000 ms delay from showReviewSuccessDialog, so the screen
     * closes on its own after a successful send.
     */
    private Runnable autoDismissTask = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    /**
     * Kept in a field so onDestroy can dismiss it if the activity goes away while it is showing.
     */
    private AlertDialog reviewSuccessDialog;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_write_review);
        mContext = this;
        // Created on the main thread in onCreate, so the delayed autoDismissTask also runs on the
        // main thread.
        mHandler = new Handler();

        // Without extras the flags stay false and itemKey and eventRatings stay null; with extras
        // but no item key, itemKey becomes the empty string.
        if (getIntent().getExtras() != null) {
            isSpeakerRating = getIntent().getExtras().getBoolean(EVENT_IS_SPEAKER_RATING, false);
            isSessionRating = getIntent().getExtras().getBoolean(EVENT_IS_SESSION_RATING, false);
            isExhibitorRating = getIntent().getExtras().getBoolean(EVENT_IS_EXHIBITOR_RATING, false);
            eventRatings = getIntent().getExtras().getParcelable(EVENT_RATING);
            itemKey = getIntent().getExtras().getString(EVENT_ITEM_KEY, "");
        }

        // An exception in any of the three chains leaves that reference and the ones after it
        // null, and sendReview makes no write where the matching reference is null.
        try {

            // Each path ends with the item key and then the user's uid, so a user has one rating
            // per item and a later send replaces it through setValue.
            writeSpeakerRatingDatabaseRef = DatabaseTablesHelper.
                    getEventSpeakerRatingsListDatabaseReference(
                            ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                            ConferenceApplication.getInstance().getEvent().getEventId())
                    .child(itemKey).child(ConferenceApplication.getInstance().getFirebaseUser().getUid());

            writeSessionRatingDatabaseRef = DatabaseTablesHelper.
                    getEventSessionRatingsListDatabaseReference(
                            ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                            ConferenceApplication.getInstance().getEvent().getEventId())
                    .child(itemKey).child(ConferenceApplication.getInstance().getFirebaseUser().getUid());

            writeExhibitorRatingDatabaseRef = DatabaseTablesHelper.
                    getEventExhibitorRatingsListDatabaseReference(
                            ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                            ConferenceApplication.getInstance().getEvent().getEventId())
                    .child(itemKey).child(ConferenceApplication.getInstance().getFirebaseUser().getUid());

        } catch (Exception e) {
            e.printStackTrace();
        }

        progressBar = findViewById(R.id.progress_bar);

        // mToolbar must be assigned here before the navigation click listener below is attached to
        // it.
        mToolbar = SystemUtils.setupToolbar(((AppCompatActivity) mContext), true);
        mToolbarNormalTitleTextView = findViewById(R.id.text_toolbar_normal_title);
        mToolbarCenterTitleTextView = findViewById(R.id.text_toolbar_center_title);

        //Create it the normal way because its the default for the activities in this app that has a toolbar
        setToolbarTitle("Write a Review",false);

        editTextReview = findViewById(R.id.edit_text_review);
        etSessionReview = findViewById(R.id.etReview_Session);
        etTopicReview = findViewById(R.id.etReview_Topic);
        llSessionReview = findViewById(R.id.llReview_Session);
        llTopicReview = findViewById(R.id.llReview_Topic);
        ratingBarReview = findViewById(R.id.rating_bar_review);

        // Only session ratings reveal the extra session and topic fields; for other kinds they
        // keep whatever visibility the layout gives them.
        if(isSessionRating){
            llSessionReview.setVisibility(View.VISIBLE);
            llTopicReview.setVisibility(View.VISIBLE);
        }


        if (eventRatings != null) {

            // Null or empty texts leave the fields as the layout has them; only non-empty earlier
            // values are copied in.
            if (eventRatings.getReview() != null && eventRatings.getReview().length() > 0) {
                editTextReview.setText(eventRatings.getReview());
            }
            if (eventRatings.getReview_session() != null && eventRatings.getReview_session().length() > 0) {
                etSessionReview.setText(eventRatings.getReview_session());
            }
            if (eventRatings.getReview_topic() != null && eventRatings.getReview_topic().length() > 0) {
                etTopicReview.setText(eventRatings.getReview_topic());
            }

            // A null or zero earlier rating leaves the rating bar at its layout default.
            if (eventRatings.getRating() != null && eventRatings.getRating() > 0) {
                ratingBarReview.setRating(eventRatings.getRating());
            }
        }

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Asks the system to rebuild the options menu, which calls onCreateOptionsMenu and
        // inflates the write item.
        invalidateOptionsMenu();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps a dialog still on screen from outliving its window when the
        // activity is destroyed before the auto-dismiss finish.
        if (reviewSuccessDialog != null)
            reviewSuccessDialog.dismiss();
    }

    /**
     * Builds the launching intent with every key onCreate reads; passing a null eventRatings
     * simply leaves the form empty.
     */
    public static Intent newIntent(Context context, boolean isSpeakerRating,boolean isSessionRating,boolean isExhibitorRating,
                                   String itemKey, EventRatings eventRatings) {

        Intent writeReviewIntent = new Intent(context, WriteReviewActivity.class);
        Bundle bundle = new Bundle();

        bundle.putBoolean(EVENT_IS_SPEAKER_RATING, isSpeakerRating);
        bundle.putBoolean(EVENT_IS_SESSION_RATING, isSessionRating);
        bundle.putBoolean(EVENT_IS_EXHIBITOR_RATING, isExhibitorRating);
        bundle.putString(EVENT_ITEM_KEY, itemKey);
        bundle.putParcelable(EVENT_RATING, eventRatings);

        writeReviewIntent.putExtras(bundle);

        return writeReviewIntent;
    }

    /**
     * Only one of the two toolbar title views carries text; the other is cleared so both never
     * show at once.
     */
    public void setToolbarTitle(String title, boolean centerTitle) {
        if (centerTitle) {
            mToolbarCenterTitleTextView.setText(title);
            mToolbarNormalTitleTextView.setText("");
        } else {
            mToolbarNormalTitleTextView.setText(title);
            mToolbarCenterTitleTextView.setText("");
        }
    }

    /**
     * The field eventRatings is the rating sendReview just wrote, so the caller receives the new
     * rating as "event_rating_object".
     */
    private void showReviewSuccessDialog() {

        //Return the Event Rating as the result shown in the Activity for Event Ratings
        if (eventRatings != null) {

            // The rating just written goes back to the caller under this key together with
            // RESULT_OK.
            Intent resultIntent = new Intent();
            resultIntent.putExtra("event_rating_object", eventRatings);

            setResult(RESULT_OK, resultIntent);

        } else {

            setResult(RESULT_OK);

        }

        // Cleared again here so any caller of this method leaves sending unlocked.
        isPostingReview = false;

        // The builder is prepared on the calling thread; creating and showing the dialog happen
        // inside runOnUiThread below.
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(((Activity) mContext).getLayoutInflater().inflate(R.layout.dialog_review_success, null));
        builder.setCancelable(false);

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reviewSuccessDialog = builder.create();

                // The dialog is shown only if it is not already showing and the activity is not
                // finishing.
                if (reviewSuccessDialog != null && !reviewSuccessDialog.isShowing() && !isFinishing()) {
                    reviewSuccessDialog.show();
                }

                // The finish timer is posted even when the dialog was not shown, so the screen
                // still closes after three seconds.
                mHandler.postDelayed(autoDismissTask, 3000);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_write_review, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Log.d(TAG, "Selected item: " + id);
        switch (id) {
            case R.id.item_write_review: {
                // Further taps while a write is pending are ignored but still reported as handled.
                if (!isPostingReview) {
                    isPostingReview = true;
                    sendReview();
                }

                return true;
            }

            case android.R.id.home: {

                onBackPressed();

                return true;
            }

            default: {
                // Unknown items return false so the framework can continue its own handling.
                Log.w(TAG, "No implementation yet for menu item: " + id);
                return false;
            }
        }
    }

    /**
     * Shows the progress bar, copies the form into a new EventRatings and writes it under the
     * reference chosen by the kind flags; if no flag is set, no write is made.
     */
    private void sendReview() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        // A fresh object replaces any earlier rating, so only the fields set below are filled in
        // what is written.
        eventRatings = new EventRatings();
        // The bar's float rating is cast to long, which truncates: 3.5 stars are stored as 3 and
        // 0.5 as 0.
        eventRatings.setRating((long) ratingBarReview.getRating());
        eventRatings.setReview(editTextReview.getText().toString().trim());

        // The flags are checked in order, so if more than one is true the speaker path wins, then
        // session.
        if (isSpeakerRating) {
            if (writeSpeakerRatingDatabaseRef != null) {
                // Speaker and exhibitor ratings are written with toMapRating; session ratings use
                // toMapSessionRating with the extra session and topic texts.
                writeSpeakerRatingDatabaseRef.setValue(eventRatings.toMapRating())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });

                                // The lock is released before the success dialog, which clears it
                                // again.
                                isPostingReview = false;
                                showReviewSuccessDialog();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();

                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });

                        // Clearing the flag on failure lets the user tap the write item again to
                        // retry.
                        isPostingReview = false;

                        ToastUtil.makeToast(mContext, "Sorry an error occurred! Please try sending a review again");
                    }
                });
            }
        } else if (isSessionRating) {
            // Session and topic texts are read only for session ratings; the other kinds never
            // copy those fields.
            eventRatings.setReview_session(etSessionReview.getText().toString().trim());
            eventRatings.setReview_topic(etTopicReview.getText().toString().trim());

            if (writeSessionRatingDatabaseRef != null) {
                writeSessionRatingDatabaseRef.setValue(eventRatings.toMapSessionRating())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                isPostingReview = false;
                                // The success dialog is started before the progress bar is hidden;
                                // both updates run through runOnUiThread.
                                showReviewSuccessDialog();

                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();

                        isPostingReview = false;

                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });

                        ToastUtil.makeToast(mContext, "Sorry an error occurred! Please try sending a review again");
                    }
                });
            }
        } else if (isExhibitorRating) {
            if (writeExhibitorRatingDatabaseRef != null) {
                writeExhibitorRatingDatabaseRef.setValue(eventRatings.toMapRating())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                isPostingReview = false;
                                // Success follows the same dialog path as the other kinds, setting
                                // the result and scheduling the screen to close.
                                showReviewSuccessDialog();
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();

                        // Clearing the flag on failure lets the user retry from the menu after the
                        // toast.
                        isPostingReview = false;

                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                            }
                        });

                        ToastUtil.makeToast(mContext, "Sorry an error occurred! Please try sending a review again");
                    }
                });

            }
        }
    }
}
