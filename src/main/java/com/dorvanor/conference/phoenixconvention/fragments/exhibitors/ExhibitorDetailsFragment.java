/*
 * Shows one event partner's details: name, photo, average rating and description, plus either the
 * exhibitor or the installation buttons, chosen from the partner's type. The partner and the two
 * scan counters come in through the arguments bundle that newInstance builds; onCreate reads them
 * back before onCreateView uses them. The buttons start the review, QR and AR screens, each with
 * its own request code. onActivityResult sorts the results by that code: a saved review refreshes
 * the user's review card, and a QR or AR success raises the scanned count, hides the scan buttons
 * and runs checkIfScannedBooth. Each view creation adds one to a view counter in the database
 * through a transaction, and onStart reloads the user's own review.
 */
package com.dorvanor.conference.phoenixconvention.fragments.exhibitors;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.browser.customtabs.CustomTabsIntent;

import com.google.ar.core.ArCoreApk;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.review.WriteReviewActivity;
import com.dorvanor.conference.phoenixconvention.ar.ArActivity;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.helpers.UiUtil;
import com.dorvanor.conference.phoenixconvention.models.EventPartners;
import com.dorvanor.conference.phoenixconvention.models.EventRatings;
import com.dorvanor.conference.phoenixconvention.qr.barcode.ScanQrWithToolbarActivity;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;
import com.dorvanor.conference.phoenixconvention.views.CountdownDialog;
import com.dorvanor.conference.phoenixconvention.views.PositiveCustomDialog;

public class ExhibitorDetailsFragment extends ThemedFragment implements CountdownDialog.CountdownDialogCallbacks{

    public static final String TAG = ExhibitorDetailsFragment.class.getSimpleName();
    /**
     * Bundle key for the partner parcelable, shared by newInstance and onCreate.
     */
    private static final String ARG_EVENT_PARTNER = "event_partner_object";
    private EventPartners eventPartners;
    private Activity mActivity;
    private Menu menu;

    private ImageView mExhibitorPhoto;
    private TextView mExhibitorName;
    private RatingBar mExhibitorRatingBar;
    private TextView mExhibitorRatingCount;
    private TextView goToWebsiteButton;
    private TextView writeReviewButton, writeReviewInstallation;
    private Button btnAR,btnQR;
    private LinearLayout layoutExhibitorButtons, layoutInstallationButtons;
    private LinearLayout layoutBoothsDescription;
    private TextView textViewBoothsDescription;
    private PositiveCustomDialog positiveCustomDialog;

    private LinearLayout layoutExhibitorReview;
    private TextView textViewReviewAuthor;
    private TextView textViewReviewTimestamp;
    private TextView textViewReviewBody;
    private AppCompatRatingBar ratingBarReview;
    private DatabaseReference eventParticipantExhibitorsDatabaseReference;
    /**
     * Both counts come from the caller. Only totalExhibitorsScanned changes here: it goes up by
     * one on each successful QR or AR result and is compared for equality with totalExhibitors.
     */
    private int totalExhibitors, totalExhibitorsScanned;

    public static final String EVENT_RATING_OBJECT = "event_rating_object";
    private EventRatings eventRatings;
    private Query findReviewQuery;
    private DatabaseReference exhibitorDatabaseRef;
    /**
     * These request codes tell onActivityResult which screen returned, so each one has to stay
     * distinct from the other two.
     */
    private static final int REQUEST_CODE_WRITE_REVIEW = 100;
    private static final int REQUEST_CODE_SCAN_QR = 101;
    private static final int REQUEST_CODE_SCAN_AR= 102;

    public ExhibitorDetailsFragment() {
    }

    /**
     * The string keys written here must match the ones onCreate reads. A fragment built without
     * this method has no partner, and onCreateView reads the partner without a null check from the
     * name line onward.
     */
    public static ExhibitorDetailsFragment newInstance(EventPartners eventPartners, int totalExhibitors, int totalExhibitorsScanned) {
        ExhibitorDetailsFragment fragment = new ExhibitorDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_EVENT_PARTNER, eventPartners);
        args.putInt("total_exhibitors", totalExhibitors);
        args.putInt("total_exhibitors_scanned", totalExhibitorsScanned);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.eventPartners = getArguments().getParcelable(ARG_EVENT_PARTNER);
            this.totalExhibitors = getArguments().getInt("total_exhibitors");
            this.totalExhibitorsScanned = getArguments().getInt("total_exhibitors_scanned");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_exhibitor_details, container, false);
        this.mActivity = getActivity();
        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);

        FragmentNavigationHelper.setToolbarTitle(getActivity(), "", false);

        this.mExhibitorPhoto = view.findViewById(R.id.image_exhibitor_photo);
        this.mExhibitorName = view.findViewById(R.id.text_exhibitor_name);
        this.mExhibitorRatingBar = view.findViewById(R.id.rating_bar_exhibitor);
        this.mExhibitorRatingCount = view.findViewById(R.id.text_exhibitor_ratings_count);
        this.layoutExhibitorButtons = view.findViewById(R.id.layout_exhibitor_buttons);
        this.layoutInstallationButtons = view.findViewById(R.id.layout_installation_buttons);
        this.layoutBoothsDescription = view.findViewById(R.id.layout_booth_details);
        this.textViewBoothsDescription = view.findViewById(R.id.text_booths_description);

        // The dialog is built once for each view creation and reused by checkIfScannedBooth, which
        // checks isAdded first so that one instance is never shown twice.
        this.positiveCustomDialog = PositiveCustomDialog.newInstance("", "Congratulations! You are now officially part of the Lucky Draw!" , null, "Dismiss");
        // The path is keyed by event id and the signed-in user's uid, so getFirebaseUser() must
        // return non-null here or getUid() throws.
        this.eventParticipantExhibitorsDatabaseReference = DatabaseTablesHelper.getEventParticipantExhibitorsDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                ConferenceApplication.getInstance().getEvent().getEventId(),
                ConferenceApplication.getInstance().getFirebaseUser().getUid());

        if (this.eventPartners != null) {

            // Both branches make the description block visible; a null or empty description shows
            // placeholder text instead.
            if(this.eventPartners.getDescription() != null && this.eventPartners.getDescription().length() > 0)
            {
                this.layoutBoothsDescription.setVisibility(View.VISIBLE);
                this.textViewBoothsDescription.setText(this.eventPartners.getDescription());
            } else {
                this.layoutBoothsDescription.setVisibility(View.VISIBLE);
                this.textViewBoothsDescription.setText("No Description Found...");
            }

            // getType must be non-null. Any type containing "exhibitor" in any case, such as "Main
            // Exhibitor", gets the exhibitor buttons.
            if (this.eventPartners.getType().trim().equalsIgnoreCase("exhibitor") || this.eventPartners.getType().trim().toLowerCase().contains("exhibitor"))
            {
                // The exhibitor row and the installation row are mutually exclusive: one is always
                // VISIBLE and the other GONE.
                this.layoutExhibitorButtons.setVisibility(View.VISIBLE);
                this.layoutInstallationButtons.setVisibility(View.GONE);

            } else
            {
                this.layoutExhibitorButtons.setVisibility(View.GONE);
                this.layoutInstallationButtons.setVisibility(View.VISIBLE);

            }
        }

        this.mExhibitorName.setText(this.eventPartners.getName());
        this.mExhibitorRatingBar.setRating(this.eventPartners.getAverageRating().floatValue());
        // The count is shown in parentheses, so a total of 12 displays as "(12)".
        this.mExhibitorRatingCount.setText("("+this.eventPartners.getTotalRatingCount()+")");

        // A null URL shows the placeholder directly; otherwise the loader is given the same
        // placeholder to display while loading.
        if (this.eventPartners.getImageUrl()!= null) {
            UiUtil.loadImageCenterInside(mActivity,
                    this.eventPartners.getImageUrl(),
                    R.drawable.img_profile_picture_placeholder_small,
                    this.mExhibitorPhoto);
        } else {
            this.mExhibitorPhoto.setImageResource(R.drawable.img_profile_picture_placeholder_small);
        }

        this.goToWebsiteButton = view.findViewById(R.id.textview_go_to_website_button);

        this.layoutExhibitorReview = view.findViewById(R.id.layout_exhibitor_review);
        this.textViewReviewAuthor = view.findViewById(R.id.textview_review_author);
        this.textViewReviewTimestamp = view.findViewById(R.id.textview_review_timestamp);
        this.textViewReviewBody = view.findViewById(R.id.textview_review);
        this.ratingBarReview = view.findViewById(R.id.rating_bar_review);
        this.writeReviewButton = view.findViewById(R.id.textview_write_review_button);
        this.writeReviewInstallation = view.findViewById(R.id.textview_write_review_button_installation);

        //init the database reference
        try{
            exhibitorDatabaseRef = DatabaseTablesHelper.getEventExhibitorRatingsListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId());
        } catch (Exception e){
            e.printStackTrace();
        }


        // Both review buttons send the same intent. eventRatings is still null here until
        // findReview or a review result has filled it.
        writeReviewInstallation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = WriteReviewActivity.newIntent(mActivity, false, false, true, eventPartners.getKey(), eventRatings);
                startActivityForResult(intent, REQUEST_CODE_WRITE_REVIEW);

            }
        });

        // The exhibitor review button is hidden from the start, so in this layout only the
        // installation review button can be reached.
        this.writeReviewButton.setVisibility(View.GONE);
        this.writeReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //Open the write review activity
                Intent intent = WriteReviewActivity.newIntent(mActivity, false, false, true, eventPartners.getKey(), eventRatings);
                startActivityForResult(intent, REQUEST_CODE_WRITE_REVIEW);

            }
        });

        this.goToWebsiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A null or empty website URL makes the tap do nothing.
                if (eventPartners.getWebsiteUrl() != null && eventPartners.getWebsiteUrl().length() > 0) {

                    openWebPage(eventPartners.getWebsiteUrl());

                }

            }
        });

        this.btnAR = view.findViewById(R.id.button_scan_ar);
        this.btnQR = view.findViewById(R.id.button_scan_qr);

        // Partners already marked as scanned get neither scan button.
        if (this.eventPartners.getScanned())
        {
            this.btnAR.setVisibility(View.GONE);
            this.btnQR.setVisibility(View.GONE);
        }

        // check for ar is supported
        boolean arSupported = ConstantsHelper.getPrefsArSupported(getContext());

        // The AR button is hidden when the stored preference says AR is unsupported, and also on
        // API levels below 18 (JELLY_BEAN_MR2).
        if (!arSupported) {
            btnAR.setVisibility(View.GONE);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            btnAR.setVisibility(View.GONE);
        }

        // AR and QR taps disable their own button so a second tap cannot start another screen;
        // onResume enables them again.
        this.btnAR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = ArActivity.newIntent(getContext(), eventPartners.getKey(), eventPartners.getName(), eventPartners.getArText());
                startActivityForResult(intent, REQUEST_CODE_SCAN_AR);

                //disable button until response is received to avoid opening activity without action
                btnAR.setEnabled(false);
            }
        });

        this.btnQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //Open the scan qr activity in fragment
                Intent intent = ScanQrWithToolbarActivity.newIntentBooth(getContext(), ScanQrWithToolbarActivity.TYPE_QR_EXHIBITOR, eventPartners.getKey(), totalExhibitors, totalExhibitorsScanned);

                startActivityForResult(intent, REQUEST_CODE_SCAN_QR);

                //disable button until response is received to avoid opening activity without action
                btnQR.setEnabled(false);
            }
        });

        runTransaction();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        inflater.inflate(R.menu.menu_scan_booth,menu);
        // Both items of the booth menu are hidden when it is inflated, so the scan actions start
        // out only on the buttons.
        if(menu != null && menu.getItem(0) != null)
            menu.getItem(0).setVisible(false);
        if(menu != null && menu.getItem(1) != null)
            menu.getItem(1).setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // The menu actions start the same screens as the buttons but do not disable them, so a
        // quick double tap can start two screens.
        switch (id) {

            case R.id.item_ar:

                Intent intent = ArActivity.newIntent(getContext(), eventPartners.getKey(), eventPartners.getName(), eventPartners.getArText());
                startActivityForResult(intent, REQUEST_CODE_SCAN_AR);

                return true;

            case R.id.item_scan_qr:

                //Open the scan qr activity in fragment
                Intent intentQr = ScanQrWithToolbarActivity.newIntentBooth(getContext(), ScanQrWithToolbarActivity.TYPE_QR_EXHIBITOR, eventPartners.getKey(), totalExhibitors, totalExhibitorsScanned);

                startActivityForResult(intentQr, REQUEST_CODE_SCAN_QR);

                return true;

            default:
                // Unknown ids return false so that the host activity or other fragments can handle
                // the item.
                Log.w(TAG, "No implementation yet for menu item: "+id);
                return false;
        }

    }

    /**
     * The URL opens in a Chrome Custom Tab whose toolbar uses the app's darkest background color;
     * Uri.parse does not check the string.
     */
    public void openWebPage(String url) {
        Uri webpage = Uri.parse(url);

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

        builder.setToolbarColor(mActivity.getResources().getColor(R.color.colorBackgroundDarkest));

        CustomTabsIntent customTabIntent = builder.build();
        customTabIntent.launchUrl(mActivity, webpage);
    }

    @Override
    public void onResume() {
        super.onResume();
        // re-enable button after processing ends
        if (btnAR != null) {
            // The null checks cover onResume running before onCreateView has assigned the buttons.
            btnAR.setEnabled(true);
        }
        if (btnQR != null) {
            btnQR.setEnabled(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart also runs on return from the review, QR and AR screens, so each return
        // reloads the review; the view is counted once, in onCreateView.
        findReview();
    }

    /**
     * Checks ARCore availability once. While the result is transient, the method posts itself
     * again every 200 ms for as long as the fragment is attached. The values those repeat calls
     * return are dropped, so the caller only gets the first check's isSupported().
     */
    private boolean isARsupported() {

        ArCoreApk.Availability availability = ArCoreApk.getInstance().checkAvailability(getContext());

        if (availability.isTransient()) {
            // Re-query at 5Hz while we check for compatibility.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) isARsupported();
                }
            }, 200);
        }

        return availability.isSupported();
    }

    /**
     * Adds one to event-partners/<eventId>/<partnerKey>/views/android. A transaction is used so
     * that views from several devices at once are not lost, because Firebase reruns doTransaction
     * when the server value has changed. A missing node counts as 0, so the first view writes 1.
     */
    private void runTransaction() {
        try {

            FirebaseDatabase.getInstance().getReference().child("event-partners").child(ConstantsHelper.getPrefsEventId(mActivity)).child(eventPartners.getKey()).child("views").child("android").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {

                    if (mutableData != null) {

                        long value = 0;
                        if (mutableData.getValue() != null) {
                            // Firebase hands back whole numbers as Long, so the cast works only
                            // while this node holds an integer.
                            value = (long) mutableData.getValue();
                        }
                        mutableData.setValue(value + 1);

                        return Transaction.success(mutableData);
                    }

                    return Transaction.success(mutableData);
                }

                // The outcome is ignored, so a failed or aborted increment goes unnoticed.
                @Override
                public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {

                }
            });

        } catch (Exception e) {
            // Exceptions thrown while building the path, such as a null partner key, are only
            // printed, and the screen loads without counting.
            e.printStackTrace();
        }
    }

    /**
     * Visibility changes are posted to the UI thread because these helpers are called from
     * database callbacks and from onActivityResult.
     */
    private void hideReviewLayout() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutExhibitorReview.setVisibility(View.GONE);
            }
        });
    }

    private void showReviewLayout() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutExhibitorReview.setVisibility(View.VISIBLE);

                // The author line uses the current user's name, with each run of tabs or line
                // breaks turned into one space, so "first\r\nlast" becomes "by first last".
                String name = ConferenceApplication.getInstance().getCurrentUser().getFirstName() + " " + ConferenceApplication.getInstance().getCurrentUser().getLastName();
                textViewReviewAuthor.setText("by "+name.replaceAll("[\\t\\n\\r]+"," "));

                // getReview() has to be non-null here, because length() is called on it without a
                // check.
                if (eventRatings.getReview().length() > 0)
                    textViewReviewBody.setText(eventRatings.getReview());
                else textViewReviewBody.setText("");

                // longValue() cuts off the fraction before the bar shows it, so a stored 3.5
                // displays as 3 stars.
                ratingBarReview.setRating(eventRatings.getRating().longValue());
            }
        });
    }

    /**
     * Reads ratings/<partnerKey>/<uid> once. keepSynced keeps that path cached on the device, so
     * the read also answers offline. If a value exists, it is turned into eventRatings and the
     * card is shown; an empty node hides the card. Nothing runs if exhibitorDatabaseRef could not
     * be built.
     */
    public void findReview() {

        if(exhibitorDatabaseRef != null) {

            findReviewQuery = exhibitorDatabaseRef.child(eventPartners.getKey()).child(ConferenceApplication.getInstance().getFirebaseUser().getUid());
            findReviewQuery.keepSynced(true);

            findReviewQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {

                        eventRatings = new EventRatings(dataSnapshot, eventPartners.getKey());

                        showReviewLayout();
                    }
                    else
                    {
                        hideReviewLayout();

                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // On a cancelled read the error is only logged, and the card keeps whatever
                    // state it had before.
                    Log.e("Speaker Rating", "DB Error Details: " + databaseError.getDetails());
                    Log.e("Speaker Rating", "DB Error Message: " + databaseError.getMessage());

                }
            });
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "In onActivityResult(...)");

        if (requestCode == REQUEST_CODE_WRITE_REVIEW) {
            if (resultCode == Activity.RESULT_OK) {

                Log.i(TAG, "User updated review");

                // A review result carries the rating parcelable under EVENT_RATING_OBJECT. Null
                // data only logs, null extras change nothing, and a missing parcelable hides the
                // card.
                if (data != null)
                {
                    if (data.getExtras() != null)
                    {
                        this.eventRatings = data.getExtras().getParcelable(EVENT_RATING_OBJECT);
                        if(this.eventRatings !=null)
                        {
                            showReviewLayout();
                        }
                        else
                        {
                            hideReviewLayout();

                        }

                    }
                } else {
                    Log.i(TAG,"No filter data received");
                }
            }
            else {
                Log.i(TAG,"User did not update the filter list. Doing nothing");
            }
        } else if (requestCode == REQUEST_CODE_SCAN_QR) {

            if (resultCode == Activity.RESULT_OK) {

                // A QR success adds to the count and hides both scan buttons without showing the
                // progress dialog that the AR path shows.
                totalExhibitorsScanned += 1;
                btnAR.setVisibility(View.GONE);
                btnQR.setVisibility(View.GONE);

                checkIfScannedBooth();
            }
        } else if (requestCode == REQUEST_CODE_SCAN_AR) {

            if (resultCode == Activity.RESULT_OK) {

                // As on the QR path, the all-scanned preference and the lucky-draw dialog follow.
                totalExhibitorsScanned += 1;

                showExhibitorScannedAR();
                checkIfScannedBooth();
            }
        }

        else {
            // Only unknown request codes reach the superclass, which can then pass them to child
            // fragments.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Only exact equality sets the preference to true. For example, 5 scanned of 5 sets true,
     * while 4 of 5 (or more than 5) sets false. The lucky-draw dialog shows only when all booths
     * are scanned and the feedback form has been answered.
     */
    private void checkIfScannedBooth() {
        if(totalExhibitorsScanned == totalExhibitors){

            //remember in preferences that all booths have been scanned
            ConstantsHelper.setPrefsScannedAllExhibitors(mActivity, true);

            if (ConstantsHelper.getHasAnsweredFeedbackForm(mActivity)){
                //start the Dialog...
                if (!this.positiveCustomDialog.isAdded())
                    this.positiveCustomDialog.show(getChildFragmentManager(), this.positiveCustomDialog.getTag());
            }
        }
        else{
            ConstantsHelper.setPrefsScannedAllExhibitors(mActivity, false);
        }
    }

    /**
     * Left empty; it is also called by hand when the countdown dialog cannot be shown.
     */
    @Override
    public void onCountdownFinish() {

    }

    /**
     * Shows a progress dialog after an AR scan. With 3 of 5 scanned, the text reads "You have
     * scanned 3 out of 5 booths!", and at 5 of 5 a thank-you message is shown instead.
     * hasNoMoreExhibitors is always false here.
     */
    private void showExhibitorScannedAR() {

        String message = "";
        Boolean hasNoMoreExhibitors = false;

        CountdownDialog countdownDialog = null;

        if(totalExhibitorsScanned == totalExhibitors)
            countdownDialog = CountdownDialog.newInstance("Success!", "Thank you for visiting all the booths!", hasNoMoreExhibitors);
        else {
            message = totalExhibitorsScanned + " out of " + totalExhibitors;

            countdownDialog = CountdownDialog.newInstance("Success!", "You have scanned " + message + " booths! Continue scanning all the other booths!", hasNoMoreExhibitors);
        }

        try{
            // show() throws IllegalStateException once the fragment's state has been saved; the
            // catch drops any half-added dialog and runs the finish callback. In both cases the
            // scan buttons are hidden afterwards.
            countdownDialog.show(getChildFragmentManager(), countdownDialog.getTag());
        } catch (IllegalStateException e) {
            Log.e(TAG, "Error in showing dialog");
            if (countdownDialog != null && countdownDialog.isAdded())
                countdownDialog.dismissAllowingStateLoss();
            onCountdownFinish();
        }

        btnAR.setVisibility(View.GONE);
        btnQR.setVisibility(View.GONE);
    }

}
