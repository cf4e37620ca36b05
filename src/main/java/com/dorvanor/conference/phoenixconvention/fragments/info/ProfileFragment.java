/*
 * Builds the signed-in attendee's profile screen: personal and social details, leaderboard points
 * with a raffle tier, attendance statistics, and the user's own news feed posts. onCreateView
 * resolves the current user and the Firebase references, asks Storage for the profile photo URL,
 * and fills the details once that task completes. It also shows cached statistics from preferences
 * before refreshing some of them from the database. onStart resets the posts and, when the feature
 * flags allow, counts the user's posts, attaches a child listener, checks likes for each arriving
 * post, then walks the list resolving image URLs one at a time; onStop detaches that listener. All
 * post steps share newsFeedPostsList and size, and each redraw hands the whole sorted list to the
 * adapter.
 */
package com.dorvanor.conference.phoenixconvention.fragments.info;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.info.EditProfileActivity;
import com.dorvanor.conference.phoenixconvention.adapters.recycleradapters.ProfileNewsFeedAdapter;
import com.dorvanor.conference.phoenixconvention.helpers.AnimationUtil;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.helpers.StorageHelper;
import com.dorvanor.conference.phoenixconvention.helpers.UiUtil;
import com.dorvanor.conference.phoenixconvention.models.EventParticipantPoints;
import com.dorvanor.conference.phoenixconvention.models.Keyword;
import com.dorvanor.conference.phoenixconvention.models.LeaderboardEntryObject;
import com.dorvanor.conference.phoenixconvention.models.NewsFeedPosts;
import com.dorvanor.conference.phoenixconvention.models.Session;
import com.dorvanor.conference.phoenixconvention.models.User;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Fragment whose view and Firebase reference fields are all assigned in onCreateView, so onStart,
 * the callbacks and the helpers below rely on onCreateView having run first.
 */
public class ProfileFragment extends ThemedFragment {
    private static final String TAG = ProfileFragment.class.getSimpleName();

    /**
     * Request code passed to startActivityForResult when the edit screen opens; onActivityResult
     * reloads the profile only when it returns with this code and RESULT_OK.
     */
    public static final int REQUEST_CODE_UPDATE_PROFILE = 1;

    private Activity mActivity;
    private ImageView mProfilePhotoImage;
    private TextView mUserNameText;
    private TextView mPointsEarnedText;
    private EditText mPositionEditText;
    private EditText mEmailAddressEditText;
    private EditText mMobileNumberEditText;
    private RecyclerView mProfilePostsRecyclerView;

    private ProfileNewsFeedAdapter newsFeedPostsAdapter;
    private List<NewsFeedPosts> newsFeedPostsList;

    private ImageButton mFacebookLinkImageButton;
    private ImageButton mTwitterLinkImageButton;
    private ImageButton mInstagramLinkImageButton;
    private ImageButton mLinkedinLinkImageButton;

    private TextView mNoSocialMediaMessageText;
    private TextView mTopicsInterestedText;
    /**
     * User being displayed, read from the application singleton; its user key is overwritten with
     * the Firebase uid, and post callbacks compare each post's author key against it.
     */
    private User eventUser;
    private ProgressBar progressBarPosts;
    private TextView textViewEmptyStateText;
    private ProgressDialog updatingProgressDialog;
    private FrameLayout mScanMyQrCodeLayout;

    private LinearLayout layoutProfilePoints;
    private LinearLayout layoutPosts;

    /**
     * Set inside the try block of onCreateView, so it stays null if anything there throws;
     * getProfilePoints checks for null before querying.
     */
    private DatabaseReference eventParticipantPointsDatabaseReference;
    private StorageReference profilePictureStorageReference;
    private ChildEventListener newsFeedPostsChildListener;
    private DatabaseReference eventParticipantSessionDatabaseReference;

    /**
     * Posts list reference used for both the count query and the child listener query; it is built
     * from the event ID in preferences, while the session and feedback references use the
     * application's current event.
     */
    private DatabaseReference newsFeedPostsDatabaseReference;
    /**
     * Feedback responses of this user for the current event; isFeedbackAlreadyAnswered treats any
     * child under it as an answered form.
     */
    private DatabaseReference mEventParticipantFeedbackResponsesDatabaseReference;

    /**
     * One-shot query for the user's posts, used only to learn how many there are.
     */
    private Query getNewsFeedPostCount;
    /**
     * Query with the same filter as getNewsFeedPostCount, kept between starts so onStop can remove
     * the child listener from it.
     */
    private Query getNewsFeedPostsQuery;

    /**
     * Storage folder of post images; each image is read as the child named by the post key plus
     * ".jpg".
     */
    private StorageReference storageReference;
    private LeaderboardEntryObject leaderboardEntryObject;

    private View textViewSocialMediaDetailsHeader;
    private View layoutSocialMediaDetails;
    private View layoutInterestedTopics;
    private TextView tvExhibitorsScanned, tvExhibitorsTotal, tvSessionsAttended, tvSessionsTotal, tvFeedbackForm, tvRaffle;
    /**
     * Initialised from preferences in onCreateView; the session values are later replaced by
     * database results, while the exhibitor values only ever come from preferences.
     */
    private int exhibitorsScanned, exhibitorsTotal, sessionsAttended, sessionsTotal;

    /**
     * Number of the user's posts found by getNewsFeedCount; checkLikedStatus publishes the list
     * only once it holds at least this many posts. Reset to 0 in each onStart.
     */
    long size = 0;

    /**
     * Creates the fragment with no arguments; everything it shows comes from the application
     * singleton and preferences.
     */
    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_profile),false);
        // Needed for onCreateOptionsMenu to be called, which adds the edit profile item.
        setHasOptionsMenu(true);
        mActivity = getActivity();

        // When a Firebase user is signed in, its uid replaces the stored user key so every
        // database and Storage path below points at the signed-in account; with no Firebase user
        // the stored key is kept.
        eventUser = ConferenceApplication.getInstance().getCurrentUser();
        if (ConferenceApplication.getInstance().getFirebaseUser() != null) {
            eventUser.setUserKey(ConferenceApplication.getInstance().getFirebaseUser().getUid());
        }

        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        // Created hidden; only onActivityResult shows it, and setProfileDetails and onStop dismiss
        // it.
        updatingProgressDialog = UiUtil.initializeProgressDialog(mActivity, "Loading Updated Profile...");
        layoutInterestedTopics = view.findViewById(R.id.layout_interested_topics);
        mProfilePhotoImage = view.findViewById(R.id.image_profile_photo);
        mUserNameText = view.findViewById(R.id.text_user_name);
        mPointsEarnedText = view.findViewById(R.id.text_points_earned);

        tvExhibitorsScanned = view.findViewById(R.id.tvStatistics_Exhibitors_Scanned);
        tvExhibitorsTotal = view.findViewById(R.id.tvStatistics_Exhibitors_Total);
        tvSessionsAttended = view.findViewById(R.id.tvStatistics_Sessions_Attended);
        tvSessionsTotal = view.findViewById(R.id.tvStatistics_Sessions_Total);
        tvFeedbackForm = view.findViewById(R.id.tvStatistics_Feedback_Form);
        tvRaffle = view.findViewById(R.id.tvStatistics_Raffle);

        // Cached counts let the statistics appear at once; loadStatistics later refreshes the
        // attended and total session counts from the database.
        sessionsAttended = ConstantsHelper.getAttendedSessions(getActivity());
        sessionsTotal = ConstantsHelper.getTotalSessions(getActivity());
        exhibitorsScanned = ConstantsHelper.getScannedExhibitors(getActivity());
        exhibitorsTotal = ConstantsHelper.getTotalExhibitors(getActivity());

        mPositionEditText = view.findViewById(R.id.edit_text_position);
        mEmailAddressEditText = view.findViewById(R.id.edit_text_email);
        mMobileNumberEditText = view.findViewById(R.id.edit_text_mobile_number);
        textViewSocialMediaDetailsHeader = view.findViewById(R.id.text_social_media_accounts_header);
        layoutSocialMediaDetails = view.findViewById(R.id.linear_layout_social_media_accounts_details);

        mScanMyQrCodeLayout = view.findViewById(R.id.layout_scan_my_qr);
        // The button field is declared further down the class; a click pushes the QR code fragment
        // through the navigation helper.
        mScanMyQrCodeButton = view.findViewById(R.id.button_scan_my_qr_code);
        mScanMyQrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewProfileQrCodeFragment qrCodeFragment = ViewProfileQrCodeFragment.newInstance();
                FragmentNavigationHelper.changeFragment(getActivity(), qrCodeFragment);
            }
        });

        layoutProfilePoints = view.findViewById(R.id.layout_profile_points);
        layoutPosts = view.findViewById(R.id.linear_layout_posts);

        mFacebookLinkImageButton = view.findViewById(R.id.image_button_facebook_link);
        mTwitterLinkImageButton = view.findViewById(R.id.image_button_twitter_link);
        mInstagramLinkImageButton = view.findViewById(R.id.image_button_instagram_link);
        mLinkedinLinkImageButton = view.findViewById(R.id.image_button_linkedin_link);

        mNoSocialMediaMessageText = view.findViewById(R.id.text_empty_social_media_placeholder);
        mTopicsInterestedText = view.findViewById(R.id.text_interested_topics);

        progressBarPosts = view.findViewById(R.id.progress_bar_posts);
        textViewEmptyStateText = view.findViewById(R.id.textview_empty_state_text);
        mProfilePostsRecyclerView = view.findViewById(R.id.recycler_view_profile_posts);
        // Disables nested scrolling so the RecyclerView hands scrolling to its parent instead of
        // consuming nested scroll events.
        mProfilePostsRecyclerView.setNestedScrollingEnabled(false);
        newsFeedPostsAdapter = new ProfileNewsFeedAdapter(mActivity);

        // List owned by this fragment; every redraw passes it whole to the adapter through
        // setData.
        newsFeedPostsList = new ArrayList<>();

        mProfilePostsRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mProfilePostsRecyclerView.setAdapter(newsFeedPostsAdapter);

        // Any exception here, such as from a null event, is printed and leaves the remaining
        // references null. Because the photo lookup sits inside the block, setProfileDetails is
        // then not called from onCreateView.
        try {
            mEventParticipantFeedbackResponsesDatabaseReference = DatabaseTablesHelper.getEventParticipantFeedbackResponsesDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId(), eventUser.getUserKey());

            storageReference = StorageHelper.getStorageRefForReadingPosts(ConferenceApplication.getInstance().getRootFirebaseStorage(), ConferenceApplication.getInstance().getEvent().getEventId());
            newsFeedPostsDatabaseReference = DatabaseTablesHelper.getEventPostsListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(mActivity));
            eventParticipantPointsDatabaseReference = DatabaseTablesHelper.getEventParticipantPoints(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConstantsHelper.getPrefsEventId(mActivity));
            eventParticipantSessionDatabaseReference = DatabaseTablesHelper.getEventParticipantSessions(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId(), eventUser.getUserKey());

            // Set the user's image url stored in Firebase Storage to the displayed user object
            StorageHelper.getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(), eventUser.getUserKey()).getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
                @Override
                public void onComplete(@NonNull Task<Uri> task) {
                    // The details are filled whether or not the lookup succeeds; on failure the
                    // user keeps any image URL it already had.
                    if (task.isSuccessful()) {
                        eventUser.setImageUrl(task.getResult());
                        // Writes the user back so the singleton also carries the resolved image
                        // URL.
                        ConferenceApplication.getInstance().setCurrentUser(eventUser);
                    }

                    setProfileDetails();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs right away, not waiting for the Storage task, so statistics fill in independently
        // of the profile details.
        loadStatistics();

        return view;
    }

    /**
     * Opens the URL in whatever activity handles ACTION_VIEW; the resolveActivity check skips
     * startActivity when nothing can handle it, so no ActivityNotFoundException is thrown.
     */
    public void openWebPage(String url) {
        Uri webpage = Uri.parse(url);

        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    private void setProfileDetails() {
        // Runs of tabs, newlines or carriage returns become one space: first name "Ana\n" and last
        // name "Lee" give "Ana\n Lee", shown as "Ana  Lee" with two spaces because the joining
        // space remains.
        String fullName = eventUser.getFirstName() + " " + eventUser.getLastName();
        mUserNameText.setText(fullName.replaceAll("[\\t\\n\\r]+", " "));
        // Position "Engineer" with company "Acme" shows "Engineer at Acme"; an empty position
        // shows the company alone. getPosition must not return null here.
        if (!eventUser.getPosition().isEmpty())
            mPositionEditText.setText(eventUser.getPosition() + " at " + eventUser.getCompany());
        else
            mPositionEditText.setText(eventUser.getCompany());

        mEmailAddressEditText.setText(eventUser.getEmail());
        mMobileNumberEditText.setText(eventUser.getContactNumber());

        // Each social button is shown only when its value is non-null and non-empty, and is hidden
        // otherwise. The Facebook, Twitter and Instagram values are appended to a profile URL
        // base.
        if (eventUser.getFacebookId() != null && eventUser.getFacebookId().length() > 0) {
            mFacebookLinkImageButton.setVisibility(View.VISIBLE);
            mFacebookLinkImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWebPage("https://www.facebook.com/"+eventUser.getFacebookId());
                }
            });
        } else {
            mFacebookLinkImageButton.setVisibility(View.GONE);
        }

        if (eventUser.getTwitterScreenName() != null && eventUser.getTwitterScreenName().length() > 0) {
            mTwitterLinkImageButton.setVisibility(View.VISIBLE);
            mTwitterLinkImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWebPage("https://twitter.com/"+eventUser.getTwitterScreenName());
                }
            });
        } else {
            mTwitterLinkImageButton.setVisibility(View.GONE);
        }

        if (eventUser.getInstagramUsername() != null && eventUser.getInstagramUsername().length() > 0) {
            mInstagramLinkImageButton.setVisibility(View.VISIBLE);
            mInstagramLinkImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWebPage("https://www.instagram.com/"+eventUser.getInstagramUsername());
                }
            });
        } else {
            mInstagramLinkImageButton.setVisibility(View.GONE);
        }

        if (eventUser.getLinkedinId() != null && eventUser.getLinkedinId().length() > 0) {
            mLinkedinLinkImageButton.setVisibility(View.VISIBLE);
            mLinkedinLinkImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The LinkedIn value is opened as it is, so it must already be a full URL for
                    // Uri.parse to give a browsable link.
                    openWebPage(eventUser.getLinkedinId());
                }
            });
        } else {
            mLinkedinLinkImageButton.setVisibility(View.GONE);
        }

        Log.d(TAG, "Event user chosen keywords: " + String.valueOf(eventUser.getChosenKeywords()));
        // Only checked keywords are joined with ", ": checked A, unchecked B and checked C give
        // "A, C". When none are checked the placeholder text is shown. A null or empty list leaves
        // the text view's previous content.
        if (eventUser.getChosenKeywords() != null && eventUser.getChosenKeywords().size() > 0) {
            mTopicsInterestedText.setText("");
            for (Keyword keyword : eventUser.getChosenKeywords()) {
                Log.e("Profile", "Keyword: " + keyword.getName());
                if (keyword.isChecked()) {
                    // The text view itself serves as the accumulator; its current length decides
                    // whether a separator is needed before the next name.
                    if (mTopicsInterestedText.getText().length() > 0)
                        mTopicsInterestedText.setText(mTopicsInterestedText.getText() + ", " + keyword.getName());
                    else
                        mTopicsInterestedText.setText(keyword.getName());
                }
            }
            if (mTopicsInterestedText.getText().toString().trim().isEmpty()) {
                mTopicsInterestedText.setText("No Interested Topics");
            }
        }
        // The topics section is hidden only when the event exists and its keyword list is null or
        // empty; it is shown in every other case, including when the application or the event is
        // null.
        if(ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getEvent() != null
                && (ConferenceApplication.getInstance().getEvent().getEventKeywords() != null && ConferenceApplication.getInstance().getEvent().getEventKeywords().size() <= 0 || ConferenceApplication.getInstance().getEvent().getEventKeywords() == null))
            layoutInterestedTopics.setVisibility(View.GONE);
        else
            layoutInterestedTopics.setVisibility(View.VISIBLE);
        // Set profile picture
        if (eventUser.getImageUrl() != null)
            UiUtil.loadImageCircle(mActivity, eventUser.getImageUrl(), R.drawable.img_profile_picture_placeholder_small, mProfilePhotoImage, eventUser.getImageOrientation());

        // Closes the dialog that onActivityResult shows; on the first load the dialog was never
        // shown.
        updatingProgressDialog.dismiss();
    }

    /**
     * Assigned in onCreateView before its click listener is set.
     */
    private Button mScanMyQrCodeButton;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the edit profile item, which is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_edit_profile, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The edit screen is started for a result with the flag from_fragment_object set to true,
        // so the reply comes back to onActivityResult. Other items return false, leaving them to
        // other handlers.
        if (itemId == R.id.item_edit_profile) {
            Intent intent = EditProfileActivity.newIntent(getContext());
            Bundle extras = new Bundle();
            extras.putBoolean("from_fragment_object", true);
            intent.putExtras(extras);
            startActivityForResult(intent, REQUEST_CODE_UPDATE_PROFILE);
            // The slide transition is applied after the activity is started, replacing the default
            // animation.
            AnimationUtil.slideToTopTransition(((AppCompatActivity)getActivity()));

            return true;
        } else {
            Log.w(TAG, "No implementation yet for menu item: " + itemId);
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "In onActivityResult(...)");

        // Only RESULT_OK triggers a reload; any other result code just logs.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_UPDATE_PROFILE && ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getFirebaseUser() != null) {
                // Reloads only when the shown user key still matches the signed-in uid. The dialog
                // stays up until setProfileDetails dismisses it, after the photo URL lookup
                // completes.
                if (ConferenceApplication.getInstance().getCurrentUser() != null && eventUser.getUserKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
                    updatingProgressDialog.show();
                    // Re-reads the user from the singleton and reapplies the uid as key, the same
                    // way as in onCreateView.
                    eventUser = ConferenceApplication.getInstance().getCurrentUser();
                    eventUser.setUserKey(ConferenceApplication.getInstance().getFirebaseUser().getUid());

                    // Same photo lookup as in onCreateView: store the URL on success, then redraw
                    // the details either way.
                    StorageHelper.getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(), eventUser.getUserKey()).getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
                        @Override
                        public void onComplete(@NonNull Task<Uri> task) {
                            if (task.isSuccessful()) {
                                eventUser.setImageUrl(task.getResult());
                                ConferenceApplication.getInstance().setCurrentUser(eventUser);
                            }
                            setProfileDetails();
                        }
                    });
                }
            }
        } else {
            Log.i(TAG, "User did not update profile");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each start rebuilds the posts from scratch. size must be zeroed before getNewsFeedCount
        // sets it, because checkLikedStatus compares the list length against it.
        size = 0;
        if (newsFeedPostsList != null)
            newsFeedPostsList.clear();
        if (newsFeedPostsAdapter != null)
            newsFeedPostsAdapter.clearData();

        // With the news feed flag off, the posts section is hidden and no post queries are
        // started.
        if (ConstantsHelper.getPrefsNewsfeedEnabled(mActivity)) {
            getNewsFeedCount();
            layoutPosts.setVisibility(View.VISIBLE);
        } else {
            layoutPosts.setVisibility(View.GONE);
        }

        // Points are loaded only when the leaderboard flag is set; otherwise the points and raffle
        // views keep their layout values.
        if (ConstantsHelper.getPrefsLeaderboardEnabled(mActivity)) {
            getProfilePoints();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detaches the child listener so no post events are delivered while stopped;
        // getNewsFeedCount re-attaches it on the next start.
        if (getNewsFeedPostsQuery != null) {
            if (newsFeedPostsChildListener != null) {
                getNewsFeedPostsQuery.removeEventListener(newsFeedPostsChildListener);
            }
        }

        // Deletes the whole cache directory, unless the activity is being recreated for a
        // configuration change such as rotation.
        if (!mActivity.isChangingConfigurations()) {
            deleteTempFiles(mActivity.getCacheDir());
        }

        if (updatingProgressDialog != null) {
            updatingProgressDialog.dismiss();
        }
    }

    /**
     * Deletes children before their parent, since File.delete fails on a non-empty directory. The
     * returned value is only that of deleting the given file itself; results for children are
     * ignored.
     */
    private boolean deleteTempFiles(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();

            if (children != null) {
                for (File child : children) {
                    if (child.isDirectory()) {
                        deleteTempFiles(child);
                    } else {
                        child.delete();
                    }
                }
            }
        }

        return file.delete();
    }

    /**
     * Reads once the posts whose author_id equals the signed-in uid, only to count them into size,
     * then attaches the child listener, which delivers those posts one by one. keepSynced keeps
     * this query's data in the local cache.
     */
    private void getNewsFeedCount() {
        if (newsFeedPostsDatabaseReference != null) {
            getNewsFeedPostCount = newsFeedPostsDatabaseReference.orderByChild("author_id").equalTo(ConferenceApplication.getInstance().getFirebaseUser().getUid());
            getNewsFeedPostCount.keepSynced(true);
            getNewsFeedPostCount.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(final DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        if (dataSnapshot.getChildrenCount() > 0) {
                            List<NewsFeedPosts> getNewsFeedItemsList = new ArrayList<>();
                            for (DataSnapshot getNewsFeeds : dataSnapshot.getChildren()) {
                                NewsFeedPosts getNewsFeed = new NewsFeedPosts(getNewsFeeds);
                                getNewsFeedItemsList.add(getNewsFeed);
                            }
                            size = getNewsFeedItemsList.size();

                            // When the query and listener survive from an earlier start, the
                            // listener is removed and re-added so it is registered only once;
                            // otherwise they are created first. A missing value, no children, or a
                            // failed read shows the empty state instead.
                            if (size > 0) {
                                if (getNewsFeedPostsQuery != null && newsFeedPostsChildListener != null) {
                                    getNewsFeedPostsQuery.removeEventListener(newsFeedPostsChildListener);
                                    getNewsFeedPostsQuery.addChildEventListener(newsFeedPostsChildListener);
                                } else {
                                    setNewsFeedPostListener();
                                    getNewsFeedPostsQuery.addChildEventListener(newsFeedPostsChildListener);
                                }
                            } else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        textViewEmptyStateText.setVisibility(View.VISIBLE);
                                        progressBarPosts.setVisibility(View.GONE);
                                    }
                                });
                            }
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    textViewEmptyStateText.setVisibility(View.VISIBLE);
                                    progressBarPosts.setVisibility(View.GONE);
                                }
                            });
                        }
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                textViewEmptyStateText.setVisibility(View.VISIBLE);
                                progressBarPosts.setVisibility(View.GONE);
                            }
                        });
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    textViewEmptyStateText.setVisibility(View.VISIBLE);
                    progressBarPosts.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Builds the same author filter as the count query together with the listener, without
     * attaching it; the caller attaches it.
     */
    private void setNewsFeedPostListener() {
        getNewsFeedPostsQuery = newsFeedPostsDatabaseReference.orderByChild("author_id").equalTo(ConferenceApplication.getInstance().getFirebaseUser().getUid());
        newsFeedPostsChildListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    NewsFeedPosts newsFeedPost = new NewsFeedPosts(dataSnapshot);
                    // Posts are kept only when their author key equals the shown user's key, which
                    // is the signed-in uid whenever one was available.
                    if(newsFeedPost.getAuthorKey().equals(eventUser.getUserKey())) {
                        newsFeedPost.setAuthorUser(eventUser);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBarPosts.setVisibility(View.VISIBLE);
                                textViewEmptyStateText.setVisibility(View.GONE);
                            }
                        });
                        // Also hidden outside the runnable, so the empty-state text is gone before
                        // the like check completes.
                        textViewEmptyStateText.setVisibility(View.GONE);

                        checkLikedStatus(newsFeedPost);
                    }
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBarPosts.setVisibility(View.GONE);
                            textViewEmptyStateText.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                final NewsFeedPosts newsFeedPost = new NewsFeedPosts(dataSnapshot);
                if(newsFeedPost.getAuthorKey().equals(eventUser.getUserKey())) {
                    newsFeedPost.setAuthorUser(eventUser);
                    for (int i = 0; i < newsFeedPostsList.size(); i++) {
                        if (newsFeedPostsList.get(i).getNewsFeedKey().equals(newsFeedPost.getNewsFeedKey())) {
                            newsFeedPost.setAuthorUser(newsFeedPostsList.get(i).getAuthorUser());
                            if (newsFeedPostsList.get(i).getImageUri() != null)
                                newsFeedPost.setImageUri(newsFeedPostsList.get(i).getImageUri());
                            newsFeedPostsList.set(i, newsFeedPost);
                            break;
                        }
                    }
                    newsFeedPostsAdapter.changeData(newsFeedPost);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                final NewsFeedPosts newsFeedPost = new NewsFeedPosts(dataSnapshot);
                if(newsFeedPost.getAuthorKey().equals(eventUser.getUserKey())) {
                    for (int i = 0; i < newsFeedPostsList.size(); i++) {
                        if (dataSnapshot.getKey().equals(newsFeedPostsList.get(i).getNewsFeedKey())) {
                            newsFeedPostsList.remove(i);
                            break;
                        }
                    }
                    newsFeedPostsAdapter.removeData(newsFeedPost);
                }
            }

            // Moves are ignored because the display order comes from sortByTimestamp, not from
            // database order.
            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Pfeed Post", "DB Error Details: " + databaseError.getDetails());
                Log.e("Pfeed Post", "DB Error Message: " + databaseError.getMessage());
            }
        };
    }

    /**
     * Reads the post's likes node once; each child key is the uid of a user who liked it, and a
     * match with the signed-in uid marks the post liked. The post then replaces any entry with the
     * same key or is appended.
     */
    private void checkLikedStatus(final NewsFeedPosts actualNewsPost) {
        Query checkIfLiked = DatabaseTablesHelper.getEventPostsLikesDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId()).child(actualNewsPost.getNewsFeedKey());
        checkIfLiked.keepSynced(true);
        checkIfLiked.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null) {
                    if (dataSnapshot.getValue() != null) {
                        // The three branches differ only in the like scan. Each removes an
                        // existing entry with the same key before appending, so repeated callbacks
                        // for one post never duplicate it.
                        if (dataSnapshot.getChildrenCount() > 0) {
                            for (DataSnapshot likes : dataSnapshot.getChildren()) {
                                if (likes.getKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
                                    actualNewsPost.setLiked(true);
                                }
                            }

                            for (int i = 0; i < newsFeedPostsList.size(); i++) {
                                if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsPost.getNewsFeedKey())) {
                                    newsFeedPostsList.remove(i);
                                    break;
                                }
                            }
                            newsFeedPostsList.add(actualNewsPost);

                            // Publishing waits for the expected count: with size 3 the first two
                            // posts only accumulate, and the third sorts the list, hands it to the
                            // adapter and starts the image walk at index 0. Each later arrival
                            // restarts the walk from 0.
                            if (newsFeedPostsList.size() >= size) {
                                sortByTimestamp();
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBarPosts.setVisibility(View.GONE);
                                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                                    }
                                });
                                getNewsfeedImagesUrl(0);
                            }
                        } else {
                            for (int i = 0; i < newsFeedPostsList.size(); i++) {
                                if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsPost.getNewsFeedKey())) {
                                    newsFeedPostsList.remove(i);
                                    break;
                                }
                            }
                            newsFeedPostsList.add(actualNewsPost);
                            if (newsFeedPostsList.size() >= size) {
                                sortByTimestamp();
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBarPosts.setVisibility(View.GONE);
                                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                                    }
                                });
                                getNewsfeedImagesUrl(0);
                            }
                        }
                    } else {
                        for (int i = 0; i < newsFeedPostsList.size(); i++) {
                            if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsPost.getNewsFeedKey())) {
                                newsFeedPostsList.remove(i);
                                break;
                            }
                        }
                        newsFeedPostsList.add(actualNewsPost);
                        if (newsFeedPostsList.size() >= size) {
                            sortByTimestamp();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBarPosts.setVisibility(View.GONE);
                                    newsFeedPostsAdapter.setData(newsFeedPostsList);
                                }
                            });
                            getNewsfeedImagesUrl(0);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("User Likes", "DB Error Details: " + databaseError.getDetails());
                Log.e("User Likes", "DB Error Message: " + databaseError.getMessage());
            }
        });
    }

    /**
     * Resolves post images one at a time: the request for index counter must finish, by success or
     * failure, before the next index is requested. For a list of 3, counters 0, 1 and 2 run; at 2,
     * 2 + 1 < 3 fails, so the final sort and redraw run with no further request.
     */
    private void getNewsfeedImagesUrl(final int counter) {
        try {
            final NewsFeedPosts post = newsFeedPostsList.get(counter);
            StorageReference postImageStorageReference = storageReference.child(post.getNewsFeedKey()+ ".jpg");
            postImageStorageReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    // A successful lookup stores the URI on the post; the failure path below keeps
                    // the post without an image.
                    if (uri != null) {
                        post.setImageUri(uri);
                    }
                    // Removing and re-appending moves the post to the end; the following sort
                    // restores timestamp order for posts that have timestamps.
                    for (int i = 0; i < newsFeedPostsList.size(); i++) {
                        if (newsFeedPostsList.get(i).getNewsFeedKey().equals(post.getNewsFeedKey())) {
                            newsFeedPostsList.remove(i);
                            break;
                        }
                    }
                    newsFeedPostsList.add(post);

                    if (counter + 1 < newsFeedPostsList.size()) {
                        sortByTimestamp();
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBarPosts.setVisibility(View.GONE);
                                newsFeedPostsAdapter.setData(newsFeedPostsList);
                            }
                        });
                        getNewsfeedImagesUrl(counter + 1);
                    } else {
                        sortByTimestamp();
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBarPosts.setVisibility(View.GONE);
                                newsFeedPostsAdapter.setData(newsFeedPostsList);
                            }
                        });
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // A post whose image is missing or unreadable is kept and the walk continues,
                    // so one failed lookup does not stop the remaining images.
                    for (int i = 0; i < newsFeedPostsList.size(); i++) {
                        if (newsFeedPostsList.get(i).getNewsFeedKey().equals(post.getNewsFeedKey())) {
                            newsFeedPostsList.remove(i);
                            break;
                        }
                    }
                    newsFeedPostsList.add(post);

                    if (counter + 1 < newsFeedPostsList.size()) {
                        sortByTimestamp();
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBarPosts.setVisibility(View.GONE);
                                newsFeedPostsAdapter.setData(newsFeedPostsList);
                            }
                        });
                        getNewsfeedImagesUrl(counter + 1);
                    } else {
                        sortByTimestamp();
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBarPosts.setVisibility(View.GONE);
                                newsFeedPostsAdapter.setData(newsFeedPostsList);
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            // An exception while building the request skips the current post and continues with
            // the next index, the same way the callbacks do.
            e.printStackTrace();

            if (counter + 1 < newsFeedPostsList.size()) {
                sortByTimestamp();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBarPosts.setVisibility(View.GONE);
                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                    }
                });
                getNewsfeedImagesUrl(counter + 1);
            } else {
                sortByTimestamp();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBarPosts.setVisibility(View.GONE);
                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                    }
                });
            }
        }
    }

    /**
     * Sorts newest first by comparing rhs with lhs: timestamps 5 and 9 put 9 before 5. Any pair
     * involving a null post or timestamp compares as equal. A ConcurrentModificationException is
     * caught and printed.
     */
    private void sortByTimestamp() {
        try {
            Collections.sort(newsFeedPostsList, new Comparator<NewsFeedPosts>() {
                @Override
                public int compare(NewsFeedPosts lhs, NewsFeedPosts rhs) {
                    if (lhs != null && rhs != null && lhs.getTimestamp() != null && rhs.getTimestamp() != null) {
                        return rhs.getTimestamp().compareTo(lhs.getTimestamp());
                    } else
                        return 0;
                }
            });
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the user's child under the participant points node once; each child becomes an
     * EventParticipantPoints entry and LeaderboardEntryObject totals them. A positive total is
     * shown and sets the raffle tier; otherwise "0" is shown and the raffle text is left
     * unchanged.
     */
    private void getProfilePoints() {

        if (eventParticipantPointsDatabaseReference != null) {
            Query ref = eventParticipantPointsDatabaseReference.child(eventUser.getUserKey());
            ref.keepSynced(true);
            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(final DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        if (dataSnapshot.getChildrenCount() > 0) {
                            final List<EventParticipantPoints> eventParticipantPoints = new ArrayList<>();

                            for (DataSnapshot points : dataSnapshot.getChildren()) {
                                EventParticipantPoints participantPoints = new EventParticipantPoints(points, eventUser.getUserKey());
                                eventParticipantPoints.add(participantPoints);
                            }

                            leaderboardEntryObject = new LeaderboardEntryObject(eventParticipantPoints);
                            leaderboardEntryObject.setEventUser(eventUser);

                            // Only a total above zero updates the raffle text.
                            if (leaderboardEntryObject.getTotalEventUserPoints() > 0) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String points = Long.toString(leaderboardEntryObject.getTotalEventUserPoints());
                                        mPointsEarnedText.setText(points);
                                        setRaffleEligibility(points);
                                    }
                                });
                            } else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mPointsEarnedText.setText("0");
                                    }
                                });
                            }
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mPointsEarnedText.setText("0");
                                }
                            });
                        }
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mPointsEarnedText.setText("0");
                            }
                        });
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e("Points", databaseError.getMessage());
                    Log.e("Points", databaseError.getDetails());
                }
            });
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPointsEarnedText.setText("0");
                }
            });
        }
    }

    /**
     * Tiers by total points: below 50 is "Not Eligible", 50 to 99 is "Minor Raffle", and 100 or
     * more first sets "Minor Raffle" and then overwrites it with "Major Raffle". For example, 120
     * gives "Major Raffle". The string arrives from Long.toString and is parsed as an int.
     */
    private void setRaffleEligibility(String points) {
        int ptCount = Integer.parseInt(points);
        if (ptCount >= 50) {
            tvRaffle.setText("Minor Raffle");
            if (ptCount >= 100) {
                tvRaffle.setText("Major Raffle");
            }
        } else {
            tvRaffle.setText("Not Eligible");
        }
    }

    /**
     * Cached counts are shown first, then attended and total sessions are refreshed. A stored
     * answered flag skips the database check for the feedback form.
     */
    private void loadStatistics() {
        tvExhibitorsScanned.setText(exhibitorsScanned+"");
        tvExhibitorsTotal.setText(exhibitorsTotal+"");
        tvSessionsAttended.setText(sessionsAttended+"");
        tvSessionsTotal.setText(sessionsTotal+"");

        getAttendedSessions();
        getTotalSessions();

        if (ConstantsHelper.getHasAnsweredFeedbackForm(mActivity)) {
            tvFeedbackForm.setText("Answered");
        } else {
            isFeedbackAlreadyAnswered();
        }
    }

    /**
     * The attended count is the number of children under the user's session node. It is saved to
     * preferences so the next onCreateView shows it immediately.
     */
    private void getAttendedSessions() {
        if (eventParticipantSessionDatabaseReference != null) {
            eventParticipantSessionDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    sessionsAttended = (int) dataSnapshot.getChildrenCount();
                    ConstantsHelper.setAttendedSessions(getActivity(), sessionsAttended);
                    tvSessionsAttended.setText(sessionsAttended+"");
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, databaseError.toString());
                }
            });
        }
    }

    /**
     * Counts the event's sessions whose is_tracked is true, setting each session's ID from its
     * key. Only a non-empty result replaces the total and its preference, so an empty result keeps
     * the cached value. A NullPointerException, for example from no loaded event, is printed and
     * also keeps it.
     */
    private void getTotalSessions() {
        try {
            final ArrayList<Session> sessionArrayList = new ArrayList<>();
            DatabaseReference eventSessionsListDatabaseReference = DatabaseTablesHelper.getEventSessionsListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId());
            eventSessionsListDatabaseReference.orderByChild("is_tracked").equalTo(true).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null) {
                        for (DataSnapshot session : dataSnapshot.getChildren()) {
                            Session sessionObject = session.getValue(Session.class);
                            sessionObject.setSessionId(session.getKey());
                            sessionArrayList.add(sessionObject);
                        }
                        if (!sessionArrayList.isEmpty()) {
                            sessionsTotal = sessionArrayList.size();
                            ConstantsHelper.setTotalSessions(mActivity, sessionArrayList.size());
                            tvSessionsTotal.setText(sessionsTotal+"");
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) { }
            });
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * No children under the user's feedback node means "Not Answered", and any child means
     * "Answered". A cancelled read also shows "Not Answered". The result is not written back to
     * preferences.
     */
    private void isFeedbackAlreadyAnswered() {
        if (mEventParticipantFeedbackResponsesDatabaseReference != null) {
            mEventParticipantFeedbackResponsesDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null) {
                        Log.d(TAG, "Data Snapshot: " + dataSnapshot.toString());
                        if (dataSnapshot.getChildrenCount() == 0) {
                            Log.i(TAG, "Feedback hasn't been answered by the user yet. Showing feedback.");
                            tvFeedbackForm.setText("Not Answered");
                        } else {
                            Log.i(TAG, "Feedback has already been answered by the user.");
                            try {
                                tvFeedbackForm.setText("Answered");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Log.d(TAG, "Feedback hasn't been answered by the user yet. Showing feedback.");
                        tvFeedbackForm.setText("Not Answered");
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.e(TAG, "Error connecting to db", databaseError.toException());
                    tvFeedbackForm.setText("Not Answered");
                }
            });
        }
    }
}
