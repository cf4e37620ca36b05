/*
 * Shows one participant's event profile, passed in as a parceled User, and shows or hides sections
 * depending on whether it is the signed-in user's own profile, which features the stored
 * preferences enable, and what the profile owner chose to share. onCreate binds views and builds
 * database references, setProfileDetails fills and hides fields from eventUser, and onStart
 * reloads posts and points each time the screen becomes visible. Posts go from a one-shot count
 * query to a child listener, then through a per-post likes lookup into a shared list that is
 * sorted newest first and handed to the adapter. The favorite toggle updates the icon and model
 * first, then writes to the database.
 */
package com.dorvanor.conference.phoenixconvention.activities.profile;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.StorageReference;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.info.EditProfileActivity;
import com.dorvanor.conference.phoenixconvention.activities.networking.WriteNoteActivity;
import com.dorvanor.conference.phoenixconvention.adapters.recycleradapters.ProfileNewsFeedAdapter;
import com.dorvanor.conference.phoenixconvention.helpers.AnimationUtil;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.helpers.ExifUtil;
import com.dorvanor.conference.phoenixconvention.helpers.PermissionUtil;
import com.dorvanor.conference.phoenixconvention.helpers.StorageHelper;
import com.dorvanor.conference.phoenixconvention.helpers.SystemUtils;
import com.dorvanor.conference.phoenixconvention.helpers.ToastUtil;
import com.dorvanor.conference.phoenixconvention.helpers.UiUtil;
import com.dorvanor.conference.phoenixconvention.models.EventNetworking;
import com.dorvanor.conference.phoenixconvention.models.EventParticipantPoints;
import com.dorvanor.conference.phoenixconvention.models.Keyword;
import com.dorvanor.conference.phoenixconvention.models.LeaderboardEntryObject;
import com.dorvanor.conference.phoenixconvention.models.NewsFeedPosts;
import com.dorvanor.conference.phoenixconvention.models.User;
import com.dorvanor.conference.phoenixconvention.views.CountdownDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity for Viewing the Profile of a User
 */
public class ViewProfileActivity extends AppCompatActivity implements CountdownDialog.CountdownDialogCallbacks {

    /**
     * Log tag for the menu, activity-result and favorite-write messages below.
     */
    public static final String TAG = ViewProfileActivity.class.getSimpleName();

    /**
     * Extra key for the parceled User. newIntent and the QR button write it and onCreate reads it,
     * so all three must use this same key.
     */
    public static final String USER_OBJECT = "user_object";
    public static final String IS_TAGGED = "is_tagged";

    /**
     * Request codes that onActivityResult switches on. They must stay distinct so an edit-profile
     * result is never handled as a note result.
     */
    public static final int REQUEST_CODE_UPDATE_PROFILE = 1;
    public static final int REQUEST_WRITE_NOTE = 2;

    /**
     * Holds this activity itself. The many casts to Activity and AppCompatActivity below succeed
     * only because of that.
     */
    private Context mContext;

    private ImageView mProfilePhotoImage;
    private TextView mUserNameText;
    private EditText mPositionEditText;
    private EditText mEmailAddressEditText;
    private EditText mMobileNumberEditText;
    private Button viewEmailButton;
    private Button viewContactNumberButton;
    private TextView mPointsEarnedText;
    private TextView mTopicsInterestedText;
    private Toolbar mToolbar;

    private TextView mToolbarNormalTitleTextView;
    private TextView mToolbarCenterTitleTextView;

    private RecyclerView mProfilePostsRecyclerView;
    private ProfileNewsFeedAdapter newsFeedPostsAdapter;

    private Menu menu;

    private ImageButton mFacebookLinkImageButton;
    private ImageButton mTwitterLinkImageButton;
    private ImageButton mInstagramLinkImageButton;
    private ImageButton mLinkedinLinkImageButton;

    private Button btnAddToDevice;

    private View layoutInterestedTopics;
    private LinearLayout layoutProfilePoints;
    private LinearLayout layoutPosts;
    private LinearLayout mLinearLayoutSocialMediaDetails;
    private LinearLayout layoutAddToDevice;
    private LinearLayout layoutWriteNotes;
    private FrameLayout frameLayoutQR;
    private FrameLayout layoutEmail;
    private FrameLayout layoutContactNumber;
    private FrameLayout layoutWriteNoteButton;
    private TextView textViewEmptyStateText;
    private ProgressBar progressBarPosts;
    private Button btnWriteNote;

    private Button mScanMyQrCodeButton;

    private TextView textViewNote;

    /**
     * The profile on screen and the model almost every method reads. onCreate dereferences it
     * without a null check, so the activity must be started with the USER_OBJECT extra.
     * onActivityResult may replace it after an own-profile edit.
     */
    private User eventUser;

    private StorageReference profilePictureStorageReference;

    //Launch News Feed variables
    private DatabaseReference eventParticipantFavoritesDatabaseReference;
    /**
     * Assigned in getNewsFeedCount. setNewsFeedPostListener builds its query from it, so the count
     * method has to run first.
     */
    private DatabaseReference newsFeedPostsDatabaseReference;
    /**
     * The query and its child listener are created together once. Later starts reattach the same
     * pair, and onStop and onDestroy detach it.
     */
    private Query getNewsFeedPostsQuery;
    private ChildEventListener newsFeedPostsChildListener;
    /**
     * Storage folder for post images, each stored as the post key plus ".jpg". It stays null if
     * setup in onCreate throws, and the image methods then fall into their exception paths.
     */
    private StorageReference storageReference;
    /**
     * Working list shared by every post callback. onStart empties it, entries are replaced by post
     * key, and the adapter only sees it through setData.
     */
    private List<NewsFeedPosts> newsFeedPostsList;
    private Boolean isStop = false;
    /**
     * Number of posts the count query found for this author. It is the threshold for treating the
     * list as complete and showing it. For example, with 3 posts nothing is shown until the third
     * post has been added. onStart resets it to 0.
     */
    long size = 0;

    /**
     * One-shot query that counts this author's posts. It filters on the same author_id condition
     * as the live post query.
     */
    private Query newsFeedPostCountQuery;

    //Points and Leaderboard
    private DatabaseReference eventParticipantPointsDatabaseReference;
    /**
     * Built from the points children in getProfilePoints and read inside the UI runnable that sets
     * the points text.
     */
    private LeaderboardEntryObject leaderboardEntryObject;

    /**
     * Guards the favorite toggle. It is set true before a write starts, and any tap during a
     * pending write is ignored. Every success and failure callback resets it to false. It is a
     * boxed Boolean, so it must be assigned before the first menu tap unboxes it.
     */
    private Boolean isWritingFavorite;

    /**
     * Inherited method. Loads UI.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_profile);
        // Initialised here so the unboxing check in onOptionsItemSelected never meets a null
        // value.
        isWritingFavorite = false;
        mContext = this;

        // With no extras, eventUser stays null and the first dereference further down throws.
        if (getIntent().getExtras() != null) {
            eventUser = getIntent().getExtras().getParcelable(USER_OBJECT);
        }

        // Any exception while building the favorites path leaves the reference null.
        // writeToFavorites checks for null and then skips only the database write, while the icon
        // and model still change.
        try {
            eventParticipantFavoritesDatabaseReference = DatabaseTablesHelper
                    .getEventParticipantFavoritesDatabaseReference(
                            ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                            ConferenceApplication.getInstance().getEvent().getEventId(),
                            ConferenceApplication.getInstance().getFirebaseUser().getUid());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The cast is valid because mContext was just set to this activity.
        mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);

        mToolbarNormalTitleTextView = findViewById(R.id.text_toolbar_normal_title);
        mToolbarCenterTitleTextView = findViewById(R.id.text_toolbar_center_title);
        // Starts with no title text. setToolbarTitle always blanks the other title view, so at
        // most one of the two views shows text.
        setToolbarTitle("", false);

        layoutInterestedTopics = findViewById(R.id.layout_interested_topics);
        layoutProfilePoints = findViewById(R.id.layout_profile_points);
        layoutPosts = findViewById(R.id.linear_layout_posts);

        mPointsEarnedText = findViewById(R.id.text_points_earned);
        mProfilePhotoImage = findViewById(R.id.image_profile_photo);
        mUserNameText = findViewById(R.id.text_user_name);
        mPositionEditText = findViewById(R.id.edit_text_position);
        mEmailAddressEditText = findViewById(R.id.edit_text_email);
        mMobileNumberEditText = findViewById(R.id.edit_text_mobile_number);
        frameLayoutQR = findViewById(R.id.layout_qr);

        mScanMyQrCodeButton = findViewById(R.id.button_scan_my_qr_code);
        // Opens the QR screen for the same user, reusing the USER_OBJECT extra key.
        mScanMyQrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent viewProfileQrCodeIntent = new Intent(mContext, ViewProfileQrCodeActivity.class);
                Bundle extras = new Bundle();
                extras.putParcelable(USER_OBJECT, eventUser);
                viewProfileQrCodeIntent.putExtras(extras);
                startActivity(viewProfileQrCodeIntent);
            }
        });

        layoutEmail = findViewById(R.id.layout_email);
        layoutContactNumber = findViewById(R.id.layout_mobile_number);

        layoutAddToDevice = findViewById(R.id.linear_layout_add_to_device);
        btnAddToDevice = findViewById(R.id.button_add_to_device);

        mLinearLayoutSocialMediaDetails = findViewById(R.id.linear_layout_social_media_accounts_details);

        mFacebookLinkImageButton = findViewById(R.id.image_button_facebook_link);
        mTwitterLinkImageButton = findViewById(R.id.image_button_twitter_link);
        mInstagramLinkImageButton = findViewById(R.id.image_button_instagram_link);
        mLinkedinLinkImageButton = findViewById(R.id.image_button_linkedin_link);

        layoutWriteNotes = findViewById(R.id.layout_write_notes);
        layoutWriteNoteButton = findViewById(R.id.layout_write_note_button);
        btnWriteNote = findViewById(R.id.button_write_note);
        textViewNote = findViewById(R.id.text_user_notes);

        viewContactNumberButton = findViewById(R.id.button_view_contact_number);
        viewEmailButton = findViewById(R.id.button_view_email);

        // The note button and the note text both open the note editor with the current notes and
        // user key. The result comes back under REQUEST_WRITE_NOTE. Without a networking record,
        // taps do nothing.
        btnWriteNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (eventUser.getEventNetworking() != null) {
                    startActivityForResult(WriteNoteActivity.newIntent(mContext,
                            eventUser.getEventNetworking().getUserNetworkingNotes(),
                            eventUser.getUserKey()),
                            REQUEST_WRITE_NOTE);
                }
            }
        });

        textViewNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (eventUser.getEventNetworking() != null) {
                    startActivityForResult(WriteNoteActivity.newIntent(mContext,
                            eventUser.getEventNetworking().getUserNetworkingNotes(),
                            eventUser.getUserKey()),
                            REQUEST_WRITE_NOTE);
                }
            }
        });

        progressBarPosts = findViewById(R.id.progress_bar_posts);
        textViewEmptyStateText = findViewById(R.id.textview_empty_state_text);

        mTopicsInterestedText = findViewById(R.id.text_interested_topics);

        mProfilePostsRecyclerView = findViewById(R.id.recycler_view_profile_posts);
        // With nested scrolling disabled, the posts list scrolls with its parent instead of
        // handling scroll gestures itself.
        mProfilePostsRecyclerView.setNestedScrollingEnabled(false);

        // The adapter starts empty and the list is kept separately. Rows only appear once a
        // callback passes the list to setData.
        newsFeedPostsAdapter = new ProfileNewsFeedAdapter(mContext);
        newsFeedPostsList = new ArrayList<>();

        mProfilePostsRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mProfilePostsRecyclerView.setAdapter(newsFeedPostsAdapter);

        // If this throws, storageReference stays null. getNewsfeedImagesUrl then catches the
        // resulting exception and moves on to the next index.
        try {
            storageReference = StorageHelper.getStorageRefForReadingPosts(
                    ConferenceApplication.getInstance().getRootFirebaseStorage(),
                    ConferenceApplication.getInstance().getEvent().getEventId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Contact, email and social sections appear either when the user has a networking record
        // and networking is enabled, or when this is the signed-in user's own profile. Otherwise
        // all of them, plus notes and QR, are hidden. setProfileDetails refines these choices
        // later using the owner's share flags.
        if ((eventUser.getEventNetworking() != null && ConstantsHelper.getPrefsNetworkingEnabled(mContext))
                || eventUser.getUserKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
            mLinearLayoutSocialMediaDetails.setVisibility(View.VISIBLE);
            frameLayoutQR.setVisibility(View.VISIBLE);
            layoutContactNumber.setVisibility(View.VISIBLE);
            layoutEmail.setVisibility(View.VISIBLE);

            // On another user's profile the QR frame is hidden, and the notes row ends up visible
            // only when that user is already a favorite. On the signed-in user's own profile, QR
            // and notes are both hidden.
            if (!eventUser.getUserKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
                frameLayoutQR.setVisibility(View.GONE);
                layoutWriteNotes.setVisibility(View.VISIBLE);

                if (eventUser.getEventNetworking() != null && eventUser.getEventNetworking().getUserIsFavorite()) {
                    layoutWriteNotes.setVisibility(View.VISIBLE);
                } else {
                    layoutWriteNotes.setVisibility(View.GONE);
                }
            } else {
                frameLayoutQR.setVisibility(View.GONE);
                layoutWriteNotes.setVisibility(View.GONE);
            }
        } else {
            mLinearLayoutSocialMediaDetails.setVisibility(View.GONE);
            frameLayoutQR.setVisibility(View.GONE);
            layoutEmail.setVisibility(View.GONE);
            layoutContactNumber.setVisibility(View.GONE);
            layoutWriteNotes.setVisibility(View.GONE);
        }

        // When the leaderboard is enabled, the points row shows a loading placeholder. The
        // getProfilePoints callback later replaces it with a total or "0".
        if (ConstantsHelper.getPrefsLeaderboardEnabled(mContext)) {
            layoutProfilePoints.setVisibility(View.VISIBLE);
            mPointsEarnedText.setText("Loading...");
        } else {
            layoutProfilePoints.setVisibility(View.GONE);
        }

        try {
            eventParticipantPointsDatabaseReference = DatabaseTablesHelper.getEventParticipantPoints(
                    ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                    ConferenceApplication.getInstance().getEvent().getEventId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs last because it writes into every view bound above.
        setProfileDetails();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Resets the counter, list and adapter so that returning to the screen rebuilds the posts
        // from scratch instead of appending duplicates. size stays 0 until the count query
        // answers.
        size = 0;
        if (newsFeedPostsList != null) newsFeedPostsList.clear();
        if (newsFeedPostsAdapter != null) newsFeedPostsAdapter.clearData();

        // The posts section is loaded only when the newsfeed preference is on. Otherwise it stays
        // hidden and no post queries run.
        if (ConstantsHelper.getPrefsNewsfeedEnabled(mContext)) {
            layoutPosts.setVisibility(View.VISIBLE);
            getNewsFeedCount();
        } else {
            layoutPosts.setVisibility(View.GONE);
        }

        // Points are re-read on every start, so a total that changed while the screen was hidden
        // is shown on return.
        if (ConstantsHelper.getPrefsLeaderboardEnabled(mContext)) {
            getProfilePoints();
        }
    }

    /**
     * Deletes temporary files recursively.
     *
     * @param file
     * @return
     */
    private boolean deleteTempFiles(File file) {
        // Children are deleted before the directory because File.delete fails on a non-empty
        // directory. Results of child deletes are ignored, so the return value only reports
        // whether the passed file itself was removed. A null listing, such as an unreadable
        // directory, skips straight to that final delete.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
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
     * Builds the launch intent with the user under USER_OBJECT, the same layout the QR button uses
     * and onCreate expects.
     */
    public static Intent newIntent(Context context, User eventUser) {

        Intent viewProfileIntent = new Intent(context, ViewProfileActivity.class);

        Bundle extras = new Bundle();
        extras.putParcelable(USER_OBJECT, eventUser);
        viewProfileIntent.putExtras(extras);

        return viewProfileIntent;
    }

    /**
     * The toolbar has a left-aligned and a centred title view. Whichever is chosen gets the text,
     * and the other is cleared.
     */
    public void setToolbarTitle(String title, boolean centerAligned) {
        if (centerAligned) {
            mToolbarCenterTitleTextView.setText(title);
            mToolbarNormalTitleTextView.setText("");
        } else {
            mToolbarNormalTitleTextView.setText(title);
            mToolbarCenterTitleTextView.setText("");
        }
    }

    /**
     * Inherited method.
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Kept in a field so writeToFavorites can swap the icon later. The signed-in user's own
        // profile gets the edit menu. Other profiles get the favorite menu, whose first item must
        // be the favorite item for the icon logic to apply.
        this.menu = menu;
        if (eventUser.getUserKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
            getMenuInflater().inflate(R.menu.menu_edit_profile, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_networking_favorite, menu);

            if (eventUser.getEventNetworking() != null) {
                if (menu != null && menu.getItem(0) != null
                        && menu.getItem(0).getItemId() == R.id.item_favorite) {
                    // A favorited user gets the heart icon tinted with the primary colour.
                    // Otherwise the unfavorite icon is shown. Without a networking record, the
                    // item's visibility is left as inflated.
                    if (eventUser.getEventNetworking().getUserIsFavorite()) {
                        Drawable drawable = getResources().getDrawable(R.drawable.ic_heart_favorite_large);
                        DrawableCompat.setTint(drawable, getResources().getColor(R.color.colorPrimary));
                        menu.getItem(0).setIcon(drawable);
                    } else {
                        menu.getItem(0).setIcon(R.drawable.ic_heart_unfavorite_large);
                    }
                    menu.getItem(0).setVisible(true);
                } else {
                    menu.getItem(0).setVisible(false);
                }
            }
        }
        return true;
    }

    /**
     * Inherited method. Handles toolbar menu item clicks
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Unknown items return false so the framework can still handle them.
        boolean returnValue = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            // The edit screen returns under REQUEST_CODE_UPDATE_PROFILE. The transition call right
            // after startActivityForResult sets the slide animation for the screen being opened.
            case R.id.item_edit_profile:
                startActivityForResult(EditProfileActivity.newIntent(mContext), REQUEST_CODE_UPDATE_PROFILE);
                AnimationUtil.slideToTopTransition((AppCompatActivity) mContext);
                break;

            case R.id.item_favorite:

                // The argument is the inverse of the current state. For example, if the user is
                // currently a favorite, writeToFavorites(false) runs and removes the entry. The
                // flag is raised first, so a second tap before the write finishes is dropped.
                if (eventUser.getEventNetworking() != null) {
                    if (!isWritingFavorite) {
                        isWritingFavorite = true;
                        writeToFavorites(!eventUser.getEventNetworking().getUserIsFavorite());
                    }
                }

                break;

            default:
                returnValue = false;
                Log.w(TAG, "No implementation yet for menu item: " + item.getItemId());
                break;
        }

        return returnValue;
    }

    /**
     * Inherited method.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Detaching stops post callbacks while the screen is hidden. onStart later reattaches the
        // same listener through getNewsFeedCount.
        if (getNewsFeedPostsQuery != null
                && newsFeedPostsChildListener != null) {
            getNewsFeedPostsQuery.removeEventListener(newsFeedPostsChildListener);
        }
    }

    /**
     * Inherited method.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (getNewsFeedPostsQuery != null
                && newsFeedPostsChildListener != null) {
            getNewsFeedPostsQuery.removeEventListener(newsFeedPostsChildListener);
        }

        // isChangingConfigurations is true on recreation such as rotation, so the cache directory
        // is cleared only when the activity is really finishing.
        if (!isChangingConfigurations()) {
            deleteTempFiles(getCacheDir());
        }
    }

    /**
     * Inherited method.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "In onActivityResult(...)");

        // Only RESULT_OK results are handled. Cancelled edits and notes just log and leave the
        // screen unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_UPDATE_PROFILE:
                    // The refresh applies only when the shown profile is the signed-in user's own
                    // and the application holds a current user. Other profiles cannot be edited
                    // from here.
                    if (ConferenceApplication.getInstance() != null &&
                            ConferenceApplication.getInstance().getFirebaseUser() != null &&
                            ConferenceApplication.getInstance().getCurrentUser() != null &&
                            eventUser.getUserKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
                        eventUser = ConferenceApplication.getInstance().getCurrentUser();
                        // The key is set again from the signed-in uid so later equality checks
                        // against the uid keep matching for the replaced object.
                        eventUser.setUserKey(ConferenceApplication.getInstance().getFirebaseUser().getUid());

                        StorageReference userProfilePictureStorageReference = StorageHelper
                                .getStorageRefForUsers(ConferenceApplication.getInstance().getRootFirebaseStorage(),
                                        eventUser.getUserKey());
                        userProfilePictureStorageReference.getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
                            @Override
                            public void onComplete(@NonNull Task<Uri> task) {
                                if (task.isSuccessful()) {
                                    eventUser.setImageUrl(task.getResult());
                                    ConferenceApplication.getInstance().setCurrentUser(eventUser);
                                }

                                // Runs after both success and failure, so edited text fields
                                // appear even when the picture URL cannot be fetched. The new URL
                                // is also stored back as the application's current user.
                                setProfileDetails();
                            }
                        });
                    }
                    break;

                case REQUEST_WRITE_NOTE:
                    // The edited text arrives under the "notes" extra. The editor only opens when
                    // a networking record exists, so getEventNetworking is expected to be non-null
                    // here.
                    if (data.getExtras() != null) {
                        String notes = data.getExtras().getString("notes");
                        eventUser.getEventNetworking().setUserNetworkingNotes(notes);
                        setProfileDetails();
                    }
                    break;

                default:

                    break;
            }
        } else {
            Log.i(TAG, "User did not update profile");
        }
    }

    public void openWebPage(String url) {
        // When no installed app can open the URL, resolveActivity returns null and the tap does
        // nothing, instead of throwing ActivityNotFoundException.
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Method to update UI with user details from Firebase
     */
    private void setProfileDetails() {

        String userFullName = eventUser.getFirstName() + " " + eventUser.getLastName();
        // Collapses tabs and line breaks into one space. For example, first name "Ann\n" and last
        // name "Lee" give "Ann\n Lee", which becomes "Ann  Lee".
        userFullName = userFullName.replaceAll("[\\t\\n\\r]+", " ");

        mUserNameText.setText(userFullName);

        // An empty position shows only the company. Otherwise the text reads position, then " at
        // ", then company, for example "Engineer at C". getPosition must not be null here.
        if (eventUser.getPosition().isEmpty()) {
            mPositionEditText.setText(eventUser.getCompany());
        } else {
            mPositionEditText.setText(eventUser.getPosition() + " at " + eventUser.getCompany());
        }

        mEmailAddressEditText.setText(eventUser.getEmail());
        mMobileNumberEditText.setText(eventUser.getContactNumber());

        // The dial listener is attached only on other users' profiles that have a non-blank
        // number. Listeners are set but never cleared, so one attached earlier stays active across
        // later refreshes.
        if (mMobileNumberEditText.getText().toString().trim().length() > 0 &&
                !eventUser.getUserKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
            viewContactNumberButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + eventUser.getContactNumber()));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        ToastUtil.makeToast(mContext, "Sorry, seems you cannot use this device to call this number");
                    }
                }
            });
        }

        // ACTION_SENDTO with a bare "mailto:" URI limits the chooser to email apps. The address
        // goes in EXTRA_EMAIL, which expects a String array.
        if (eventUser.getEmail() != null && eventUser.getEmail().length() > 0 &&
                !eventUser.getUserKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
            viewEmailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{eventUser.getEmail()});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                    if (emailIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(Intent.createChooser(emailIntent, "Send e-mail using..."));
                    }
                }
            });
        }

        // Each social button shows only when its value is non-empty, and its click opens a fixed
        // base address with the value appended. These defaults are narrowed later by the owner's
        // share flags.
        if (eventUser.getFacebookId() != null && eventUser.getFacebookId().length() > 0) {
            mFacebookLinkImageButton.setVisibility(View.VISIBLE);

            mFacebookLinkImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openWebPage("https://www.facebook.com/" + eventUser.getFacebookId());
                }
            });
        } else {
            mFacebookLinkImageButton.setVisibility(View.GONE);
        }

        if (eventUser.getTwitterScreenName() != null && eventUser.getTwitterScreenName().length() > 0) {
            mTwitterLinkImageButton.setVisibility(View.VISIBLE);

            mTwitterLinkImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openWebPage("https://twitter.com/" + eventUser.getTwitterScreenName());
                }
            });
        } else {
            mTwitterLinkImageButton.setVisibility(View.GONE);
        }

        if (eventUser.getInstagramUsername() != null && eventUser.getInstagramUsername().length() > 0) {
            mInstagramLinkImageButton.setVisibility(View.VISIBLE);

            mInstagramLinkImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openWebPage("https://www.instagram.com/" + eventUser.getInstagramUsername());
                }
            });
        } else {
            mInstagramLinkImageButton.setVisibility(View.GONE);
        }

        if (eventUser.getLinkedinId() != null && eventUser.getLinkedinId().length() > 0) {
            mLinkedinLinkImageButton.setVisibility(View.VISIBLE);

            mLinkedinLinkImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Unlike the three other links, getLinkedinId is passed to openWebPage
                    // unchanged, so it has to hold a complete address.
                    openWebPage(eventUser.getLinkedinId());
                }
            });
        } else {
            mLinkedinLinkImageButton.setVisibility(View.GONE);
        }

        // Joins keyword names with a comma and space, using the TextView's own text as the
        // accumulator. For example, "AI" and "Cloud" give "AI, Cloud". A null or empty list shows
        // the fallback text.
        if (eventUser.getChosenKeywords() != null &&
                eventUser.getChosenKeywords().size() > 0) {
            mTopicsInterestedText.setText("");
            for (Keyword keyword : eventUser.getChosenKeywords()) {
                if (mTopicsInterestedText.getText().length() > 0) {
                    mTopicsInterestedText.setText(mTopicsInterestedText.getText() + ", " + keyword.getName());
                } else {
                    mTopicsInterestedText.setText(keyword.getName());
                }
            }
        } else {
            mTopicsInterestedText.setText("No Interested Topics");
        }

        // The topics section is hidden when the current event's keyword list is null or empty. It
        // is shown otherwise, including when the application or event is unavailable.
        if (ConferenceApplication.getInstance() != null
                && ConferenceApplication.getInstance().getEvent() != null
                && ((ConferenceApplication.getInstance().getEvent().getEventKeywords() != null
                && ConferenceApplication.getInstance().getEvent().getEventKeywords().size() <= 0)
                || ConferenceApplication.getInstance().getEvent().getEventKeywords() == null)) {
            layoutInterestedTopics.setVisibility(View.GONE);
        } else {
            layoutInterestedTopics.setVisibility(View.VISIBLE);
        }

        // Existing notes replace the write button with the note text, which is itself tappable to
        // edit. getUserNetworkingNotes must be non-null when a networking record exists.
        if (eventUser.getEventNetworking() != null &&
                ConstantsHelper.getPrefsNetworkingEnabled(mContext) &&
                eventUser.getEventNetworking().getUserNetworkingNotes().length() > 0) {
            layoutWriteNoteButton.setVisibility(View.GONE);
            textViewNote.setVisibility(View.VISIBLE);

            textViewNote.setText(eventUser.getEventNetworking().getUserNetworkingNotes());
        } else {
            layoutWriteNoteButton.setVisibility(View.VISIBLE);
            textViewNote.setVisibility(View.GONE);
        }

        // Without an image URL, the view keeps whatever it showed before. The stored orientation
        // lets the image be loaded upright.
        if (eventUser.getImageUrl() != null) {
            UiUtil.loadImageCircle(
                    mContext,
                    eventUser.getImageUrl(),
                    R.drawable.img_profile_picture_placeholder_small,
                    mProfilePhotoImage,
                    eventUser.getImageOrientation());
        }

        // For other users with networking enabled, each share flag can hide a section. The
        // contact-number flag also decides whether the add-to-device row appears.
        if (eventUser.getEventNetworking() != null &&
                ConstantsHelper.getPrefsNetworkingEnabled(mContext) &&
                !eventUser.getUserKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
            EventNetworking eventNetworking = eventUser.getEventNetworking();

            // Check if user wants to be contacted
            if (eventNetworking.getWillShowContactNumber()) {
                layoutContactNumber.setVisibility(View.VISIBLE);
                loadAddToDevice();
            } else {
                layoutContactNumber.setVisibility(View.GONE);
                layoutAddToDevice.setVisibility(View.GONE);
            }

            // Check if user wants to show his email
            if (eventNetworking.getWillShowEmail()) {
                layoutEmail.setVisibility(View.VISIBLE);
            } else {
                layoutEmail.setVisibility(View.GONE);
            }

            // Check if user wants to show social media accounts
            if (eventNetworking.getWillShowFacebook()
                    || eventNetworking.getWillShowInstagram()
                    || eventNetworking.getWillShowTwitter()
                    || eventNetworking.getWillShowLinkedIn()) {
                mLinearLayoutSocialMediaDetails.setVisibility(View.VISIBLE);

                // A false flag hides its button. A true flag re-shows it only when a value exists,
                // so a button already hidden for an empty value stays hidden.
                if (eventNetworking.getWillShowFacebook()) {
                    if (eventUser.getFacebookId() != null && eventUser.getFacebookId().length() > 0) {
                        mFacebookLinkImageButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    mFacebookLinkImageButton.setVisibility(View.GONE);
                }

                if (eventNetworking.getWillShowTwitter()) {
                    if (eventUser.getTwitterScreenName() != null && eventUser.getTwitterScreenName().length() > 0) {
                        mTwitterLinkImageButton.setVisibility(View.VISIBLE);

                    }
                } else {
                    mTwitterLinkImageButton.setVisibility(View.GONE);
                }

                if (eventNetworking.getWillShowLinkedIn()) {
                    if (eventUser.getLinkedinId() != null && eventUser.getLinkedinId().length() > 0) {
                        mLinkedinLinkImageButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    mLinkedinLinkImageButton.setVisibility(View.GONE);
                }

                if (eventNetworking.getWillShowInstagram()) {
                    if (eventUser.getInstagramUsername() != null && eventUser.getInstagramUsername().length() > 0) {
                        mInstagramLinkImageButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    mInstagramLinkImageButton.setVisibility(View.GONE);
                }
            } else {
                mLinearLayoutSocialMediaDetails.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A grant for either contacts request retries loadAddToDevice. Only the first result in
        // grantResults is checked.
        switch (requestCode) {
            // Read and write contacts permission requests
            case PermissionUtil.PERMISSION_REQUEST_READ_CONTACT:
            case PermissionUtil.PERMISSION_REQUEST_WRITE_CONTACT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadAddToDevice();
                }
            default:
                break;
        }
    }

    private void loadAddToDevice() {
        // The row is shown unless an identical contact already exists. Without READ_CONTACTS,
        // isContactAlreadyAdded returns false, so the row appears and the write is attempted on
        // tap.
        if (!isContactAlreadyAdded(eventUser.getFirstName(), eventUser.getLastName(), eventUser.getContactNumber())) {
            layoutAddToDevice.setVisibility(View.VISIBLE);
            btnAddToDevice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    writeContact(eventUser.getFirstName(),
                            eventUser.getLastName(), eventUser.getContactNumber());
                }
            });
        } else {
            layoutAddToDevice.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true only when a device contact's display name equals "first last" exactly and one
     * of that contact's numbers equals contactNumber as an exact string. Differently formatted
     * numbers, such as with and without spaces, do not match.
     */
    private boolean isContactAlreadyAdded(String firstName, String lastName, String contactNumber) {

        boolean isContactNameMatched = false;
        boolean isContactNumberMatched = false;

        String userFullName = firstName + " " + lastName;

        PermissionUtil permissionUtil = new PermissionUtil(mContext, Manifest.permission.READ_CONTACTS);

        if (permissionUtil.isPermissionGranted()) {
            ContentResolver contentResolver = getContentResolver();

            Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null,
                    null, null);

            // A null cursor is treated as zero contacts, so the loop is skipped and the result is
            // false.
            int count;
            if (cursor != null) {
                count = cursor.getCount();
            } else {
                count = 0;
            }

            if (count > 0) {

                while (cursor != null && cursor.moveToNext()) {
                    // The contact row id is the CONTACT_ID value used below to fetch that
                    // contact's phone rows.
                    String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                    // A name match on its own is not enough, because the result also requires
                    // isContactNumberMatched.
                    if (userFullName.equals(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)))) {
                        isContactNameMatched = true;
                    }

                    // The phone table is queried only for contacts of that name that report at
                    // least one number, so name and number must match on the same contact. Every
                    // number of that contact is compared, and the inner cursor is closed before
                    // moving to the next contact.
                    if (userFullName.equals(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)))
                            && cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                        Cursor phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);

                        while (phoneCursor.moveToNext()) {
                            if (contactNumber.equals(phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)))) {
                                isContactNumberMatched = true;
                            }
                        }

                        phoneCursor.close();
                    }
                }
            }

            if (cursor != null) {
                cursor.close();
            }
        }
        //return true if both name and phone matched
        return isContactNameMatched && isContactNumberMatched;
    }

    /**
     * Inserts a new contact as a batch of three operations. Operation 0 creates the raw contact
     * with null account type and name. Operations 1 and 2 take its new id through a back-reference
     * to index 0, so the raw-contact insert must stay first. Without WRITE_CONTACTS permission
     * nothing is written.
     */
    private void writeContact(String firstName, String lastName, String contactNumber) {

        String userFullName = firstName + " " + lastName;

        PermissionUtil permissionUtil = new PermissionUtil(mContext, Manifest.permission.WRITE_CONTACTS);

        if (permissionUtil.isPermissionGranted()) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null).withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, userFullName).build());
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE).withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, contactNumber).withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());

            try {
                getApplicationContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);

                // The confirmation dialog calls back onCountdownFinish when it ends, and that
                // hides the add-to-device row.
                CountdownDialog dialog = CountdownDialog
                        .newInstance("Add to Device", "Contact successfully added to device", true);
                dialog.show(getSupportFragmentManager(), dialog.getTag());

            } catch (RemoteException e) {
                // A failed batch only logs. No dialog appears and the row stays visible.
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCountdownFinish() {
        // Hides the row once the dialog finishes, since the contact now exists on the device.
        layoutAddToDevice.setVisibility(View.GONE);
    }

    private void getNewsFeedCount() {
        // The posts path uses the event id from stored preferences, while the other references in
        // this class use the application's current event.
        newsFeedPostsDatabaseReference =
                DatabaseTablesHelper.getEventPostsListDatabaseReference(
                        ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                        ConstantsHelper.getPrefsEventId(mContext));

        // Filters posts whose author_id equals the shown user's key. keepSynced keeps this query's
        // local cache updated, so repeated reads can be answered from it.
        newsFeedPostCountQuery = newsFeedPostsDatabaseReference.orderByChild("author_id").equalTo(eventUser.getUserKey());
        newsFeedPostCountQuery.keepSynced(true);
        newsFeedPostCountQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    if (dataSnapshot.getChildrenCount() > 0) {
                        List<NewsFeedPosts> tempList = new ArrayList<>();
                        for (DataSnapshot newsfeedDataSnapshot : dataSnapshot.getChildren()) {
                            NewsFeedPosts newsFeedPosts = new NewsFeedPosts(newsfeedDataSnapshot);
                            tempList.add(newsFeedPosts);
                        }
                        // size is the number of matching children, for example 3. The posts list
                        // is shown only once it holds that many entries.
                        size = tempList.size();

                        if (size > 0) {
                            // Removing the listener before adding it avoids registering the same
                            // listener twice. On first use, setNewsFeedPostListener builds the
                            // pair before it is attached. Once attached, the child listener
                            // receives onChildAdded for each existing post.
                            if (getNewsFeedPostsQuery != null && newsFeedPostsChildListener != null) {
                                getNewsFeedPostsQuery.removeEventListener(newsFeedPostsChildListener);
                                getNewsFeedPostsQuery.addChildEventListener(newsFeedPostsChildListener);
                            } else {
                                setNewsFeedPostListener();
                                getNewsFeedPostsQuery.addChildEventListener(newsFeedPostsChildListener);
                            }
                        } else {
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    textViewEmptyStateText.setVisibility(View.VISIBLE);
                                    progressBarPosts.setVisibility(View.GONE);
                                }
                            });
                        }
                    } else {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                textViewEmptyStateText.setVisibility(View.VISIBLE);
                                progressBarPosts.setVisibility(View.GONE);
                            }
                        });
                    }
                } else {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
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
                // A cancelled count read ends in the same empty state as no posts.
                textViewEmptyStateText.setVisibility(View.VISIBLE);
                progressBarPosts.setVisibility(View.GONE);
            }
        });
    }

    private void setNewsFeedPostListener() {
        // Uses the same author filter as the count query, so the listener delivers exactly the
        // posts that were counted, plus any added later.
        getNewsFeedPostsQuery = newsFeedPostsDatabaseReference.orderByChild("author_id").equalTo(eventUser.getUserKey());
        newsFeedPostsChildListener = new ChildEventListener() {
            @Override
            public void onChildAdded(final DataSnapshot dataSnapshot, String previousChild) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    final NewsFeedPosts actualNewsPost = new NewsFeedPosts(dataSnapshot);
                    // Each post is given this profile's User as its author, so the adapter can
                    // show the name and picture without another lookup.
                    if (actualNewsPost.getAuthorKey().equals(eventUser.getUserKey())) {
                        actualNewsPost.setAuthorUser(eventUser);
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBarPosts.setVisibility(View.VISIBLE);
                                textViewEmptyStateText.setVisibility(View.GONE);
                            }
                        });
                        textViewEmptyStateText.setVisibility(View.GONE);
                        // The post is not added here. checkLikedStatus adds it once the likes read
                        // returns.
                        checkLikedStatus(actualNewsPost);
                    }
                } else {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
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
                // Rebuilds the changed post but keeps the author and any image URI already fetched
                // for the old entry, so an edit does not blank the picture. The adapter receives
                // the change even when no list entry matched.
                NewsFeedPosts newsFeedPosts = new NewsFeedPosts(dataSnapshot);
                if (newsFeedPosts.getAuthorKey().equals(eventUser.getUserKey())) {
                    newsFeedPosts.setAuthorUser(eventUser);
                    for (int i = 0; i < newsFeedPostsList.size(); i++) {
                        if (newsFeedPostsList.get(i).getNewsFeedKey().equals(newsFeedPosts.getNewsFeedKey())) {
                            newsFeedPosts.setAuthorUser(newsFeedPostsList.get(i).getAuthorUser());
                            if (newsFeedPostsList.get(i).getImageUri() != null) {
                                newsFeedPosts.setImageUri(newsFeedPostsList.get(i).getImageUri());
                            }
                            newsFeedPostsList.set(i, newsFeedPosts);
                            break;
                        }
                    }
                    newsFeedPostsAdapter.changeData(newsFeedPosts);
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

                // Removes by database key from both the list and the adapter, and only for posts
                // by this author.
                NewsFeedPosts newsFeedPosts = new NewsFeedPosts(dataSnapshot);
                if (newsFeedPosts.getAuthorKey().equals(eventUser.getUserKey())) {
                    for (int i = 0; i < newsFeedPostsList.size(); i++) {
                        if (dataSnapshot.getKey().equals(newsFeedPostsList.get(i).getNewsFeedKey())) {
                            newsFeedPostsList.remove(i);
                            break;
                        }
                    }

                    newsFeedPostsAdapter.removeData(newsFeedPosts);
                }
            }

            // Moves are ignored because display order comes from sortByTimestamp.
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
     * Reads the post's likes once and marks the post liked when the signed-in uid is one of the
     * child keys. Every branch then replaces any entry with the same post key, appends the post,
     * and, once the list holds at least size posts, sorts it, shows it and starts the image chain
     * at index 0.
     */
    private void checkLikedStatus(final NewsFeedPosts actualNewsPost) {
        Query postLikesQuery;
        postLikesQuery =
                DatabaseTablesHelper.getEventPostsLikesDatabaseReference(
                        ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                        ConferenceApplication.getInstance().getEvent().getEventId())
                        .child(actualNewsPost.getNewsFeedKey());

        postLikesQuery.keepSynced(true);
        postLikesQuery
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null) {
                            if (dataSnapshot.getValue() != null) {
                                if (dataSnapshot.getChildrenCount() > 0) {
                                    for (DataSnapshot likesDataSnapshot : dataSnapshot.getChildren()) {
                                        // Like entries are keyed by user id, so only the keys are
                                        // compared and the values are not read.
                                        if (likesDataSnapshot.getKey().equals(ConferenceApplication.getInstance().getFirebaseUser().getUid())) {
                                            actualNewsPost.setLiked(true);
                                        }
                                    }
                                    // Removing an existing entry with the same key first means a
                                    // re-delivered post replaces its old entry instead of adding a
                                    // second row.
                                    for (int i = 0; i < newsFeedPostsList.size(); i++) {
                                        if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsPost.getNewsFeedKey())) {
                                            newsFeedPostsList.remove(i);
                                            break;
                                        }
                                    }
                                    newsFeedPostsList.add(actualNewsPost);
                                    // Until the list reaches the counted size, posts are collected
                                    // without display. A post added later, once the list is full,
                                    // shows it again and restarts the image chain from 0.
                                    if (newsFeedPostsList.size() >= size) {
                                        sortByTimestamp();

                                        ((Activity) mContext).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBarPosts.setVisibility(View.GONE);
                                                newsFeedPostsAdapter.setData(newsFeedPostsList);
                                            }
                                        });

                                        getNewsfeedImagesUrl(0);
                                    }
                                } else {
                                    // No like children means the post stays unliked but is still
                                    // added through the same steps.
                                    for (int i = 0; i < newsFeedPostsList.size(); i++) {
                                        if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsPost.getNewsFeedKey())) {
                                            newsFeedPostsList.remove(i);
                                            break;
                                        }
                                    }
                                    newsFeedPostsList.add(actualNewsPost);
                                    if (newsFeedPostsList.size() >= size) {
                                        sortByTimestamp();

                                        ((Activity) mContext).runOnUiThread(new Runnable() {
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
                                // A likes node with no value also means no likes.
                                for (int i = 0; i < newsFeedPostsList.size(); i++) {
                                    if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsPost.getNewsFeedKey())) {
                                        newsFeedPostsList.remove(i);
                                        break;
                                    }
                                }
                                newsFeedPostsList.add(actualNewsPost);
                                if (newsFeedPostsList.size() >= size) {
                                    sortByTimestamp();

                                    ((Activity) mContext).runOnUiThread(new Runnable() {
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
                            // The null-snapshot case is handled the same way, so the post is never
                            // lost.
                            for (int i = 0; i < newsFeedPostsList.size(); i++) {
                                if (newsFeedPostsList.get(i).getNewsFeedKey().equals(actualNewsPost.getNewsFeedKey())) {
                                    newsFeedPostsList.remove(i);
                                    break;
                                }
                            }
                            newsFeedPostsList.add(actualNewsPost);
                            if (newsFeedPostsList.size() >= size) {
                                sortByTimestamp();

                                ((Activity) mContext).runOnUiThread(new Runnable() {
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

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e("User Likes", "DB Error Details: " + databaseError.getDetails());
                        Log.e("User Likes", "DB Error Message: " + databaseError.getMessage());
                    }
                });
    }

    /**
     * Image URLs are fetched one post at a time. Each success, failure or exception moves on to
     * index + 1, so with 3 posts the calls run for 0, 1 and 2. The chain stops once index + 1
     * reaches the list size. The index refers to the list as re-sorted after each step.
     */
    private void getNewsfeedImagesUrl(final int index) {
        try {
            // An index beyond the list throws here and is handled by the catch block, which still
            // refreshes the display.
            final NewsFeedPosts newsFeedPosts = newsFeedPostsList.get(index);
            storageReference.child(newsFeedPosts.getNewsFeedKey() + ".jpg")
                    .getDownloadUrl()
                    .addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri imageUri) {
                            // The URI is stored only when present. The post is re-added either way
                            // so the list keeps one entry per key.
                            if (imageUri != null) {
                                newsFeedPosts.setImageUri(imageUri);
                            }
                            // The post is taken out and appended. The sort below then moves it
                            // back to its timestamp position, and the next index refers to that
                            // sorted order.
                            for (int i = 0; i < newsFeedPostsList.size(); i++) {
                                if (newsFeedPostsList.get(i).getNewsFeedKey().equals(newsFeedPosts.getNewsFeedKey())) {
                                    newsFeedPostsList.remove(i);
                                    break;
                                }
                            }
                            newsFeedPostsList.add(newsFeedPosts);

                            // Showing the list before each next fetch lets images appear
                            // progressively instead of all at the end.
                            if ((index + 1) < newsFeedPostsList.size()) {
                                sortByTimestamp();

                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBarPosts.setVisibility(View.GONE);
                                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                                    }
                                });

                                getNewsfeedImagesUrl(index + 1);
                            } else {
                                sortByTimestamp();

                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBarPosts.setVisibility(View.GONE);
                                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                                    }
                                });
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            // Failure, for example when no image exists under that key, keeps the
                            // post without an image and still moves on to the next index.
                            for (int i = 0; i < newsFeedPostsList.size(); i++) {
                                if (newsFeedPostsList.get(i).getNewsFeedKey().equals(newsFeedPosts.getNewsFeedKey())) {
                                    newsFeedPostsList.remove(i);
                                    break;
                                }
                            }
                            newsFeedPostsList.add(newsFeedPosts);

                            if ((index + 1) < newsFeedPostsList.size()) {
                                sortByTimestamp();

                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBarPosts.setVisibility(View.GONE);
                                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                                    }
                                });

                                getNewsfeedImagesUrl(index + 1);
                            } else {
                                sortByTimestamp();

                                ((Activity) mContext).runOnUiThread(new Runnable() {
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
            // This covers a null storageReference or an index beyond the list. The list is shown,
            // and the chain continues while index + 1 is less than its size.
            e.printStackTrace();
            if ((index + 1) < newsFeedPostsList.size()) {
                sortByTimestamp();

                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBarPosts.setVisibility(View.GONE);
                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                    }
                });

                getNewsfeedImagesUrl(index + 1);
            } else {
                sortByTimestamp();

                ((Activity) mContext).runOnUiThread(new Runnable() {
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
     * Downloads the image of a newsfeed post to read its EXIF orientation, then adds the post to the list.
     *
     * @param actualNewsFeedPost the newsfeed post object
     */
    private void getNewsfeedPhotoStreamData(final NewsFeedPosts actualNewsFeedPost) {
        try {
            // The temporary file is created in the cache directory, using the post key as its name
            // prefix. Any such files still there are removed by deleteTempFiles when the activity
            // is finally destroyed. When storageReference is null, no download starts and the post
            // is not added.
            final File file = File.createTempFile(actualNewsFeedPost.getNewsFeedKey(), null, mContext.getCacheDir());
            if (storageReference != null) {
                storageReference.child(actualNewsFeedPost.getNewsFeedKey() + ".jpg").getFile(file)
                        .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                if (file != null) {
                                    try {
                                        // Reads the downloaded image's EXIF orientation tag, and
                                        // ExifUtil converts it into a rotation stored on the post.
                                        Metadata metadata = ImageMetadataReader.readMetadata(file);
                                        ExifIFD0Directory directory
                                                = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                                        if (directory != null) {
                                            // getInt throws when the orientation tag is absent.
                                            // The catch below still deletes the file and adds the
                                            // post, just without an orientation.
                                            int orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                                            actualNewsFeedPost.setOrientation(ExifUtil.getRotation(orientation));
                                            if (file.exists()) {
                                                file.delete();
                                            }
                                            // Unlike checkLikedStatus, this path appends without
                                            // first removing an entry with the same key.
                                            newsFeedPostsList.add(actualNewsFeedPost);
                                            if (newsFeedPostsList.size() >= size) {
                                                sortByTimestamp();

                                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressBarPosts.setVisibility(View.GONE);
                                                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                                                    }
                                                });
                                            }
                                        } else {
                                            if (file.exists()) {
                                                file.delete();
                                            }
                                            newsFeedPostsList.add(actualNewsFeedPost);
                                            if (newsFeedPostsList.size() >= size) {
                                                sortByTimestamp();

                                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressBarPosts.setVisibility(View.GONE);
                                                        newsFeedPostsAdapter.setData(newsFeedPostsList);
                                                    }
                                                });
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                        newsFeedPostsList.add(actualNewsFeedPost);
                                        if (newsFeedPostsList.size() >= size) {
                                            sortByTimestamp();

                                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressBarPosts.setVisibility(View.GONE);
                                                    newsFeedPostsAdapter.setData(newsFeedPostsList);
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    newsFeedPostsList.add(actualNewsFeedPost);
                                    if (newsFeedPostsList.size() >= size) {
                                        sortByTimestamp();

                                        ((Activity) mContext).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBarPosts.setVisibility(View.GONE);
                                                newsFeedPostsAdapter.setData(newsFeedPostsList);
                                            }
                                        });
                                    }
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        // A failed download still adds the post, so the size threshold can be
                        // reached.
                        newsFeedPostsList.add(actualNewsFeedPost);
                        if (newsFeedPostsList.size() >= size) {
                            sortByTimestamp();

                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBarPosts.setVisibility(View.GONE);
                                    newsFeedPostsAdapter.setData(newsFeedPostsList);
                                }
                            });
                        }
                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
            // If the temporary file cannot be created, the post is added without any download.
            newsFeedPostsList.add(actualNewsFeedPost);
            if (newsFeedPostsList.size() >= size) {
                sortByTimestamp();

                ((Activity) mContext).runOnUiThread(new Runnable() {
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
     * Sorts the posts from latest to oldest.
     */
    private void sortByTimestamp() {
        try {
            // Sorts in descending order by comparing o2 to o1. For example, timestamps 100, 300
            // and 200 end up as 300, 200, 100. Pairs where either post or timestamp is null
            // compare as equal.
            Collections.sort(newsFeedPostsList, new Comparator<NewsFeedPosts>() {
                @Override
                public int compare(NewsFeedPosts o1, NewsFeedPosts o2) {
                    if (o1 != null && o2 != null && o1.getTimestamp() != null && o2.getTimestamp() != null) {
                        return o2.getTimestamp().compareTo(o1.getTimestamp());
                    } else {
                        return 0;
                    }
                }
            });
        } catch (ConcurrentModificationException e) {
            // If the list changes during sorting, the exception is logged and the list is left as
            // it is.
            e.printStackTrace();
        }
    }

    private void writeToFavorites(Boolean isFavorite) {

        // The model and icon change before the write, so the tap shows at once. The notes row
        // appears only after the write succeeds. On failure, the icon, model and guard flag all
        // revert.
        if (isFavorite) {
            eventUser.getEventNetworking().setUserIsFavorite(true);
            if (menu != null && menu.getItem(0) != null
                    && menu.getItem(0).getItemId() == R.id.item_favorite) {
                Drawable drawable = getResources().getDrawable(R.drawable.ic_heart_favorite_large);
                DrawableCompat.setTint(drawable, getResources().getColor(R.color.colorPrimary));
                menu.getItem(0).setIcon(drawable);
            }

            if (eventParticipantFavoritesDatabaseReference != null) {
                // The favorites reference already points at the signed-in user's node, so each
                // favorite is stored under the shown user's key.
                eventParticipantFavoritesDatabaseReference.child(eventUser.getUserKey())
                        .setValue(toWriteFavorites())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        layoutWriteNotes.setVisibility(View.VISIBLE);
                                        isWritingFavorite = false;
                                    }
                                });
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.e(TAG, "Error on Write", e);

                                //Set icon back to previous state
                                if (menu != null && menu.getItem(0) != null &&
                                        menu.getItem(0).getItemId() == R.id.item_favorite) {
                                    menu.getItem(0).setIcon(R.drawable.ic_heart_unfavorite_large);
                                }
                                //Set data back to previous data
                                isWritingFavorite = false;
                                eventUser.getEventNetworking().setUserIsFavorite(false);
                            }
                        });
            }
        } else {
            // Unfavoriting hides the notes row immediately. Writing null removes the favorite
            // entry in the Realtime Database.
            eventUser.getEventNetworking().setUserIsFavorite(false);

            if (menu != null && menu.getItem(0) != null
                    && menu.getItem(0).getItemId() == R.id.item_favorite) {
                menu.getItem(0).setIcon(R.drawable.ic_heart_unfavorite_large);
            }

            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    layoutWriteNotes.setVisibility(View.GONE);
                }
            });

            if (eventParticipantFavoritesDatabaseReference != null) {
                eventParticipantFavoritesDatabaseReference.child(eventUser.getUserKey())
                        .setValue(null)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        layoutWriteNotes.setVisibility(View.GONE);
                                        isWritingFavorite = false;
                                    }
                                });
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // On failure, the notes row and the favorited state come back. The
                                // restored icon is the heart drawable without the tint applied on
                                // the favorite path.
                                Log.e(TAG, "Error on Write", e);

                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        layoutWriteNotes.setVisibility(View.VISIBLE);

                                        //Set icon back to previous state
                                        if (menu != null && menu.getItem(0) != null &&
                                                menu.getItem(0).getItemId() == R.id.item_favorite) {
                                            menu.getItem(0).setIcon(R.drawable.ic_heart_favorite_large);
                                        }
                                    }
                                });
                                //Set data back to previous data
                                isWritingFavorite = false;
                                eventUser.getEventNetworking().setUserIsFavorite(true);
                            }
                        });
            }
        }
    }

    @Exclude
    public Map<String, Object> toWriteFavorites() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("method", "tapped");
        // ServerValue.TIMESTAMP is a placeholder that the database replaces with its own clock
        // time on write, so the device clock plays no part.
        result.put("created_at_timestamp", ServerValue.TIMESTAMP);
        return result;
    }

    private void getProfilePoints() {
        if (eventParticipantPointsDatabaseReference != null) {
            // Reads all point records under the shown user's key once. keepSynced keeps that
            // path's local cache current.
            Query profileQuery = eventParticipantPointsDatabaseReference.child(eventUser.getUserKey());
            profileQuery.keepSynced(true);
            profileQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        if (dataSnapshot.getChildrenCount() > 0) {
                            List<EventParticipantPoints> tempList = new ArrayList<>();
                            for (DataSnapshot profileDataSnapshot : dataSnapshot.getChildren()) {
                                // Each child becomes one points record tied to this user.
                                // LeaderboardEntryObject adds them up into the displayed total.
                                EventParticipantPoints points = new EventParticipantPoints(profileDataSnapshot, eventUser.getUserKey());
                                tempList.add(points);
                            }

                            leaderboardEntryObject = new LeaderboardEntryObject(tempList);
                            leaderboardEntryObject.setEventUser(eventUser);

                            // A total of zero or less shows "0". A missing or empty node also
                            // shows "0".
                            if (leaderboardEntryObject.getTotalEventUserPoints() > 0) {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mPointsEarnedText.setText(Long.toString(leaderboardEntryObject.getTotalEventUserPoints()));
                                    }
                                });
                            } else {
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mPointsEarnedText.setText("0");
                                    }
                                });
                            }
                        } else {
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mPointsEarnedText.setText("0");
                                }
                            });
                        }
                    } else {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mPointsEarnedText.setText("0");
                            }
                        });
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled read leaves the loading placeholder from onCreate in place.
                    Log.e("Points", databaseError.getMessage());
                    Log.e("Points", databaseError.getDetails());
                }
            });
        }
    }
}
