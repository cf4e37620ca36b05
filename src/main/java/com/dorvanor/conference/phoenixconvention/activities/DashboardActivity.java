/*
 * Runs the main conference screen: a navigation drawer whose entries come from the event's feature
 * list, with the chosen feature's fragment placed in one shared container. On creation it reads
 * the event-features node once and then runs a chain of asynchronous loads: event, tracks,
 * keywords, user, networking, profile picture and selected keywords. Each step starts the next
 * from inside its observer and stores its result in mEvent or mUser, the application singleton or
 * shared preferences. The toolbar icon switches between a drawer menu icon and a back arrow,
 * depending on whether the current fragment was pushed onto the back stack. The class also runs a
 * timed full-screen party light sequence through a Handler, and handles the exit and forced-logout
 * dialogs through one shared positive-button callback.
 */
package com.dorvanor.conference.phoenixconvention.activities;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.roughike.bottombar.OnTabSelectListener;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.welcome.EventsListActivity;
import com.dorvanor.conference.phoenixconvention.activities.welcome.SignInActivity;
import com.dorvanor.conference.phoenixconvention.fragments.DocumentsFragment;
import com.dorvanor.conference.phoenixconvention.fragments.GameMechanicsFragment;
import com.dorvanor.conference.phoenixconvention.fragments.PaginatedNewsFeedFragment;
import com.dorvanor.conference.phoenixconvention.fragments.PartyFeatureFragment;
import com.dorvanor.conference.phoenixconvention.fragments.SponsorsListFragment;
import com.dorvanor.conference.phoenixconvention.fragments.exhibitors.ExhibitorsFragment;
import com.dorvanor.conference.phoenixconvention.fragments.faq.FaqFragment;
import com.dorvanor.conference.phoenixconvention.fragments.info.FeedbackFragment;
import com.dorvanor.conference.phoenixconvention.fragments.info.InfoDarkFragment;
import com.dorvanor.conference.phoenixconvention.fragments.networking.NetworkingAccessFragment;
import com.dorvanor.conference.phoenixconvention.fragments.networking.NetworkingFragment;
import com.dorvanor.conference.phoenixconvention.fragments.networking.NetworkingInfoShareFragment;
import com.dorvanor.conference.phoenixconvention.fragments.nominees.NomineesFragment;
import com.dorvanor.conference.phoenixconvention.fragments.notifications.MainNotificationFragment;
import com.dorvanor.conference.phoenixconvention.fragments.poll.RecyclerPollFragment;
import com.dorvanor.conference.phoenixconvention.fragments.separate_camera.SeparateCameraFragment;
import com.dorvanor.conference.phoenixconvention.fragments.session.myagenda.MyAgendaFragment;
import com.dorvanor.conference.phoenixconvention.fragments.session.schedule.ScheduleFragment;
import com.dorvanor.conference.phoenixconvention.fragments.socialmedia.SocialFeedFragment;
import com.dorvanor.conference.phoenixconvention.fragments.speaker.SpeakerListFragment;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.helpers.PermissionUtil;
import com.dorvanor.conference.phoenixconvention.helpers.SystemUtils;
import com.dorvanor.conference.phoenixconvention.helpers.UiUtil;
import com.dorvanor.conference.phoenixconvention.models.Event;
import com.dorvanor.conference.phoenixconvention.models.EventPartners;
import com.dorvanor.conference.phoenixconvention.models.FeaturesObject;
import com.dorvanor.conference.phoenixconvention.models.Keyword;
import com.dorvanor.conference.phoenixconvention.models.Session;
import com.dorvanor.conference.phoenixconvention.models.Track;
import com.dorvanor.conference.phoenixconvention.models.User;
import com.dorvanor.conference.phoenixconvention.repositories.EventsRepository;
import com.dorvanor.conference.phoenixconvention.repositories.FirebaseStorageImageRepository;
import com.dorvanor.conference.phoenixconvention.repositories.KeywordRepository;
import com.dorvanor.conference.phoenixconvention.repositories.TracksRepository;
import com.dorvanor.conference.phoenixconvention.repositories.UserRepository;
import com.dorvanor.conference.phoenixconvention.themed.utils.ThemeUtil;
import com.dorvanor.conference.phoenixconvention.viewmodels.EventsViewModel;
import com.dorvanor.conference.phoenixconvention.viewmodels.FirebaseStorageImageViewModel;
import com.dorvanor.conference.phoenixconvention.viewmodels.KeywordViewModel;
import com.dorvanor.conference.phoenixconvention.viewmodels.TracksViewModel;
import com.dorvanor.conference.phoenixconvention.viewmodels.UserViewmodel;
import com.dorvanor.conference.phoenixconvention.views.NegativeCustomDialog;
import com.dorvanor.conference.phoenixconvention.views.PositiveCustomDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Receives drawer item clicks, bottom-bar tab selections, custom dialog button presses and
 * feedback-form submission. mToolbar and mThemeUtil are used here without being declared in this
 * class, so they are inherited from PointsNotificationActivity. That superclass also receives the
 * event id, points user id and snackbar parent through the overrides near the end of the class.
 */
public class DashboardActivity extends PointsNotificationActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        OnTabSelectListener, NegativeCustomDialog.NegativeCustomDialogCallbacks, FeedbackFragment.OnFeedbackFormSubmittedListener {

    /**
     * The three party-sequence steps read by moveSequence. STEP_A is a black pause of 2000 ms,
     * STEP_B is cyan with the text and bulb shown for 5000 ms, and STEP_C hides the overlay and
     * sets the step back to 0.
     */
    private static final int STEP_A = 0;
    private static final int STEP_B = 1;
    private static final int STEP_C = 2;

    /**
     * Assigned in onCreate so other code can reach the live dashboard without keeping it from
     * being garbage collected. Callers must handle get() returning null once the activity is gone.
     */
    public static WeakReference<DashboardActivity> dashboardActivityWeakReference;

    private static final String TAG = DashboardActivity.class.getSimpleName();
    /**
     * Delay in milliseconds between a startSequence call and the first moveSequence run.
     */
    private static int SEQUENCE_START_DELAY = 100;
    private Context mContext;
    private FragmentManager mFragmentManager;
    private TextView mToolbarNormalTitleTextView, mToolbarCenterTitleTextView;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private NavigationView mNavigationView;
    /**
     * True while the toolbar icon is the menu icon that opens the drawer; false while it is the
     * back arrow. Only showDrawerNavigation and showHomeNavigation change it, and the toolbar
     * click listener, onOptionsItemSelected and onBackPressed all branch on it.
     */
    private boolean mIsDrawerShown;
    /**
     * Both dialogs report to the same onPositivePressed, which tells them apart by checking which
     * one is currently added.
     */
    private NegativeCustomDialog mExitAppDialog, mForceLogOutDialog;
    private PositiveCustomDialog positiveCustomDialog;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Assigned in getEventQuery only after the event passes the company check. The tracks and
     * keywords steps then add their lists to this same object.
     */
    private Event mEvent;
    private ProgressDialog mRetrievingEventDetailsProgressDialog;
    private UserViewmodel userViewmodel;
    private EventsViewModel eventsViewModel;
    private KeywordViewModel keywordViewModel;

    private DatabaseReference mUserDatabaseReference;
    private DatabaseReference mEventParticipantFeedbackResponsesDatabaseReference;
    private DatabaseReference exhibitorsListDataReference;
    private Query eventFeaturesQuery;
    private DatabaseReference sessionsListDataReference;
    private DatabaseReference eventParticipantExhibitorsDatabaseReference;
    private DatabaseReference eventFeaturesQueryDatabaseReference;
    private FirebaseStorageImageViewModel firebaseStorageImageViewModel;
    private User mUser;
    /**
     * Holds this activity; every observer registered in the loading chain is bound to its
     * lifecycle.
     */
    private LifecycleOwner lifecycleOwner;
    private TracksViewModel eventTracksViewModel;
    /**
     * Index 0 holds an empty placeholder FeaturesObject, followed by the event's features. A
     * drawer item's getOrder() is used as the index into this list, so the menu built from it by
     * ThemeUtil.updateDrawerUI must keep the same positions.
     */
    private List<FeaturesObject> featuresObjectList;

    /**
     * Filled by getExhibitorsList. checkIfScannedBooth compares its size with the number of booths
     * the participant has scanned.
     */
    private List<EventPartners> exhibitorsList;
    private ImageButton mExitDrawerButton;
    private DrawerLayout nestedScrollViewInfoDetails;
    private ValueEventListener partyFeatureValueEventListener;

    private TextView textIlluminate;
    private ImageView imageViewLightBulb;
    private RelativeLayout layoutPartyFeature;

    /**
     * The next party step that moveSequence will run; 0 means the sequence is idle or at its
     * start.
     */
    private int sequenceStep = 0;
    private Boolean isWhite = true;
    /**
     * Created lazily by the first call to startSequence or resetPartyFeature, on the thread that
     * makes that call.
     */
    private Handler mHandler;

    /**
     * NEW_TASK together with CLEAR_TASK removes every other activity in the task, so the dashboard
     * becomes the root and Back at the root cannot return to an earlier screen.
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, DashboardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }


    /**
     * The order of steps matters. The view models get repositories keyed by the stored event id
     * before anything observes them, and the toolbar and drawer exist before
     * startEventFeaturesQuery, whose callbacks end up styling the navigation view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        mContext = this;
        mFragmentManager = getSupportFragmentManager();
        featuresObjectList = new ArrayList<>();
        dashboardActivityWeakReference = new WeakReference<>(this);
        coordinatorLayout = findViewById(R.id.activity_coordinator_layout);
        mRetrievingEventDetailsProgressDialog = UiUtil.initializeProgressDialog(mContext, getString(R.string.prompt_retrieving_event_details));
        lifecycleOwner = this;

        // ViewModelProviders.of(this) scopes each view model to this activity, so the same
        // instances come back after a configuration change.
        eventsViewModel = getViewModelProvider(this, null).get(EventsViewModel.class);
        userViewmodel = getViewModelProvider(this, null).get(UserViewmodel.class);
        eventTracksViewModel = getViewModelProvider(this, null).get(TracksViewModel.class);
        keywordViewModel = getViewModelProvider(this, null).get(KeywordViewModel.class);
        firebaseStorageImageViewModel = getViewModelProvider(this, null).get(FirebaseStorageImageViewModel.class);
        firebaseStorageImageViewModel.init(new FirebaseStorageImageRepository(ConstantsHelper.getPrefsEventId(mContext), null));
        keywordViewModel.init(new KeywordRepository(ConstantsHelper.getPrefsEventId(mContext)));
        eventTracksViewModel.init(new TracksRepository(ConstantsHelper.getPrefsEventId(mContext)));
        eventsViewModel.init(new EventsRepository(ConstantsHelper.getPrefsEventId(mContext)));
        // Assumes a signed-in Firebase user, because getUid() is called on the result of
        // getFirebaseUser().
        userViewmodel.init(new UserRepository(ConferenceApplication.getInstance().getFirebaseUser().getUid()));

        mUserDatabaseReference = DatabaseTablesHelper.getCurrentUserLoggedInDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference());
        // The features live under event-features/<stored event id>. keepSynced(true) keeps that
        // node cached locally by the Firebase client, so the single-value read can be answered
        // from the cache.
        eventFeaturesQueryDatabaseReference = FirebaseDatabase.getInstance().getReference().child("event-features").child(ConstantsHelper.getPrefsEventId(mContext));
        eventFeaturesQuery = eventFeaturesQueryDatabaseReference;
        eventFeaturesQuery.keepSynced(true);

        // The returned toolbar must exist before setupDrawer, because the drawer toggle is built
        // around it.
        mToolbar = SystemUtils.setupToolbar((AppCompatActivity) mContext, true);
        mToolbarNormalTitleTextView = findViewById(R.id.text_toolbar_normal_title);
        mToolbarCenterTitleTextView = findViewById(R.id.text_toolbar_center_title);

        setupDrawer();

        mExitAppDialog = NegativeCustomDialog.newInstance("Exit", "Are you sure you want to exit the application?", "No", "Yes");

        // Single-event mode only changes the dialog text: logging out versus going back to the
        // events list. onPositivePressed checks the same preference to choose what the button
        // does.
        if (ConstantsHelper.getPrefsSingleEventOnly(mContext)) {
            mForceLogOutDialog = NegativeCustomDialog.newInstance("No Valid Event Found", "You are not a participant in any event hosted by this company. Please ask the organizers regarding your registration for this event.", null, "Log-Out");
        } else {
            mForceLogOutDialog = NegativeCustomDialog.newInstance("Not a Valid Event", "This event is not part of the company's list of events.", null, "Back to Events List");
        }

        // Shown from onFeedbackFormSubmitted once both the feedback flag and the
        // scanned-all-exhibitors flag are true.
        positiveCustomDialog = PositiveCustomDialog.newInstance("", "Congratulations! You are now officially part of the Lucky Draw!", null, "Dismiss");

        // Looks up the overlay views once, so startSequence, resetPartyFeature and moveSequence
        // can use them directly.
        setPartyFeatureVariables();

        // Starts the loading chain; every outcome of the features read, including failure, goes on
        // to getEventQuery.
        startEventFeaturesQuery();
    }

    /**
     * Connects the toggle to the drawer and toolbar. Because showDrawerNavigation turns the
     * toggle's own indicator off, toolbar navigation clicks reach the listener set below instead
     * of the toggle's default behaviour.
     */
    private void setupDrawer() {
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(((Activity) mContext), mDrawerLayout, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is closed first so it does not stay open over the drawer or over
                // the screen Back returns to.
                UiUtil.closeSoftKeyboardActivity(DashboardActivity.this);
                // With the menu icon showing, the click opens the drawer; with the back arrow, it
                // behaves like Back.
                if (mIsDrawerShown) mDrawerLayout.openDrawer(GravityCompat.START);
                else onBackPressed();
            }
        });

        mNavigationView = findViewById(R.id.navigation_view);
        mNavigationView.setNavigationItemSelectedListener(this);

        // Header view 0 holds the exit button. Clicking it goes through onBackPressed, which
        // closes the drawer when the drawer is open.
        mExitDrawerButton = mNavigationView.getHeaderView(0).findViewById(R.id.button_exit_drawer);
        mExitDrawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The dashboard starts at the root level, so it shows the tinted menu icon.
        showDrawerNavigation();
    }

    /**
     * A null factory uses the default provider; every call in this class passes null.
     */
    private ViewModelProvider getViewModelProvider(FragmentActivity activity, ViewModelProvider.Factory factory) {
        if (factory != null) return ViewModelProviders.of(activity, factory);
        else return ViewModelProviders.of(activity);
    }


    /**
     * Empties the local list and the features cached by ConstantsHelper before each read, so
     * running it again does not duplicate entries. The read is single-shot, and the no-data, data
     * and error paths all continue to getEventQuery.
     */
    private void startEventFeaturesQuery() {
        if (eventFeaturesQuery != null) {
            featuresObjectList.clear();
            ConstantsHelper.clearEventFeatures();

            eventFeaturesQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot eventFeaturesDataSnapshot) {
                    // An event with no features node still loads; the list stays empty, and
                    // onNavigationItemSelected then ignores drawer clicks.
                    if (!eventFeaturesDataSnapshot.exists() || eventFeaturesDataSnapshot.getValue() == null) {
                        getEventQuery();
                    } else {
                        // The placeholder is added before the real features so it sits at index 0,
                        // ahead of the first real drawer feature.
                        FeaturesObject infoDark = new FeaturesObject();
                        featuresObjectList.add(infoDark);
                        for (DataSnapshot child : eventFeaturesDataSnapshot.getChildren()) {
                            FeaturesObject featuresObject = child.getValue(FeaturesObject.class);
                            if (featuresObject != null) {
                                // The feature key is taken from the child node's name, and the
                                // navigation switch later branches on it.
                                featuresObject.setFeatureKey(child.getKey());
                                featuresObject.setFeatureAvailability(mContext);
                                featuresObjectList.add(featuresObject);
                            }
                            try {
                                // The sort runs again after each child is added, giving the same
                                // result as one sort at the end. Features are ordered by ascending
                                // order value, for example orders 3, 1, 2 become 1, 2, 3. The
                                // comparator returns 0 whenever either element has no order, as
                                // the placeholder does.
                                Collections.sort(featuresObjectList, new Comparator<FeaturesObject>() {
                                    @Override
                                    public int compare(FeaturesObject o1, FeaturesObject o2) {
                                        if (o1 != null && o2 != null && o1.getOrder() != null && o2.getOrder() != null) {
                                            Long o1Order = o1.getOrder();
                                            Long o2Order = o2.getOrder();
                                            return o1Order.compareTo(o2Order);
                                        }
                                        return 0;
                                    }
                                });
                            } catch (ConcurrentModificationException e) {
                                e.printStackTrace();
                            }
                        }
                        getEventQuery();
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    Log.e(TAG, "DB error on event features", databaseError.toException());
                    getEventQuery();
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UiUtil.showToastMessage(mContext, "Sorry an error occurred while fetching the event's available features");
                            if (mForceLogOutDialog != null && !mForceLogOutDialog.isAdded()) {
                                mForceLogOutDialog.show(getSupportFragmentManager(), mForceLogOutDialog.getTag());
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Dismisses any open custom dialog when the activity stops. isAdded keeps dismiss from being
     * called on a dialog that is not showing, and the catch stops a failed dismiss, such as one
     * after the state has been saved, from crashing onStop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (mExitAppDialog != null && mExitAppDialog.isAdded()) mExitAppDialog.dismiss();
            if (mForceLogOutDialog != null && mForceLogOutDialog.isAdded())
                mForceLogOutDialog.dismiss();
            if (positiveCustomDialog != null && positiveCustomDialog.isAdded())
                positiveCustomDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cache folder is cleared only when the activity is really finishing, not when it is
        // rebuilt for a configuration change.
        if (!isChangingConfigurations()) deleteTempFiles(getCacheDir());
    }

    /**
     * Deletes depth first: files directly, subdirectories through recursion, then the given file
     * or folder itself. Only the final delete's result is returned; failures on children are
     * ignored. listFiles returns null on an I/O error, and the null check skips the loop in that
     * case.
     */
    private boolean deleteTempFiles(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    if (child.isDirectory())
                        deleteTempFiles(child);
                    else child.delete();
                }
            }
        }
        return file.delete();
    }

    /**
     * Back is handled in this order: close an open drawer, pop one pushed fragment, ask for exit
     * confirmation at the root, otherwise use the default. popBackStackImmediate runs the pop now,
     * so the count checked after it is already updated, and the menu icon is restored when the
     * last pushed fragment is gone.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) closeDrawer();
        else if (mFragmentManager.getBackStackEntryCount() > 0) {
            mFragmentManager.popBackStackImmediate();
            if (mFragmentManager.getBackStackEntryCount() == 0) showDrawerNavigation();
        } else if (mIsDrawerShown) {
            try {
                if (mExitAppDialog != null && !mExitAppDialog.isAdded()) {
                    mExitAppDialog.show(getSupportFragmentManager(), mExitAppDialog.getTag());
                }
            } catch (Exception e) {
                super.onBackPressed();
            }
        } else super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button uses the same rule as the toggle click listener: back arrow
        // means Back, menu icon opens the drawer.
        if (item.getItemId() == android.R.id.home) {
            if (!mIsDrawerShown) onBackPressed();
            else mDrawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        Log.e(TAG, "No Implementation for Menu Item: " + item.getTitle());
        return super.onOptionsItemSelected(item);
    }

    /**
     * Turns a drawer item into a fragment. The item's order selects an entry in
     * featuresObjectList, and the entry's key picks the fragment. Every branch calls
     * changeFragment with false, which clears the back stack and shows the fragment at root level.
     * When the list is empty nothing happens, yet true is still returned, so the item is still
     * marked as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        if (featuresObjectList != null && !featuresObjectList.isEmpty()) {
            closeDrawer();
            showDrawerNavigation();
            // For example, an item with order 2 reads featuresObjectList.get(2), which is the
            // second real feature after the placeholder at index 0.
            String key = featuresObjectList.get(menuItem.getOrder()).getFeatureKey();
            String title = featuresObjectList.get(menuItem.getOrder()).getFeatureTitle();
            Log.e("TAG", "Key and title is: "+ key + " " + title);
            switch (key) {
                case "Home":
                    InfoDarkFragment infoDarkFragment = InfoDarkFragment.newInstance();
                    changeFragment(infoDarkFragment, infoDarkFragment.getTag(), false);
                    break;
                case "speakers":
                    SpeakerListFragment speakerListFragment = SpeakerListFragment.newInstance(title);
                    changeFragment(speakerListFragment, speakerListFragment.getTag(), false);
                    break;
                case "schedule":
                    ScheduleFragment scheduleFragment = ScheduleFragment.newInstance(title);
                    changeFragment(scheduleFragment, scheduleFragment.getTag(), false);
                    break;
                case "my-agenda":
                    MyAgendaFragment myAgendaFragment = MyAgendaFragment.newInstance(title);
                    changeFragment(myAgendaFragment, myAgendaFragment.getTag(), false);
                    break;
                case "news-feed":
                    PaginatedNewsFeedFragment newsFragment = PaginatedNewsFeedFragment.newInstance(title);
                    changeFragment(newsFragment, newsFragment.getTag(), false);
                    break;
                case "social-feed":
                    SocialFeedFragment socialFeedFragment = SocialFeedFragment.newInstance();
                    changeFragment(socialFeedFragment, socialFeedFragment.getTag(), false);
                    break;
                // Several keys lead to the same screen: both of these open ExhibitorsFragment, and
                // the two camera keys below both open SeparateCameraFragment.
                case "Infinity Awards Winners":
                case "exhibitors":
                    ExhibitorsFragment exhibitorsFragment = ExhibitorsFragment.newInstance(title);
                    changeFragment(exhibitorsFragment, exhibitorsFragment.getTag(), false);
                    break;
                case "Camera":
                case "camera-filters":
                    SeparateCameraFragment separateCameraFragment = SeparateCameraFragment.newInstance();
                    changeFragment(separateCameraFragment, separateCameraFragment.getTag(), false);
                    break;
                // A trade-x item closes the drawer and resets the icon but opens no fragment.
                case "trade-x":
                    break;
                case "sponsors":
                    SponsorsListFragment sponsorsListFragment = SponsorsListFragment.newInstance(title);
                    changeFragment(sponsorsListFragment, sponsorsListFragment.getTag(), false);
                    break;
                case "documents":
                    DocumentsFragment documentsFragment = DocumentsFragment.newInstance(title);
                    changeFragment(documentsFragment, documentsFragment.getTag(), false);
                    break;
                case "networking":
                    // Reads mUser, which is only set once getUserLoggedInDetails has run. Users
                    // with networking data get the networking screen, and the rest get the access
                    // screen.
                    if (mUser.getEventNetworking() != null) {
                        NetworkingFragment networkingFragment = NetworkingFragment.newInstance(title);
                        changeFragment(networkingFragment, networkingFragment.getTag(), false);
                    } else {
                        NetworkingAccessFragment networkingAccessFragment = NetworkingAccessFragment.newInstance();
                        changeFragment(networkingAccessFragment, networkingAccessFragment.getTag(), false);
                    }
                    break;
                case "game-mechanics":
                    GameMechanicsFragment gameMechanicsFragment = GameMechanicsFragment.newInstance();
                    changeFragment(gameMechanicsFragment, gameMechanicsFragment.getTag(), false);
                    break;
                case "poll":
                    RecyclerPollFragment recyclerPollFragment = RecyclerPollFragment.newInstance(title);
                    changeFragment(recyclerPollFragment, recyclerPollFragment.getTag(), false);
                    break;
                case "nominees":
                    NomineesFragment nomineesFragment = NomineesFragment.newInstance();
                    changeFragment(nomineesFragment, nomineesFragment.getTag(), false);
                    break;
                case "faqs":
                    FaqFragment faqFragment = FaqFragment.newInstance(title);
                    changeFragment(faqFragment, faqFragment.getTag(), false);
                    break;
                case "feedback-form":
                case "Evaluation Form":
                    // The feedback screen opens only after getEventQuery has accepted an event;
                    // before that the click is only logged.
                    if (mEvent != null) {
                        FeedbackFragment feedbackFragment = FeedbackFragment.newInstance(title);
                        changeFragment(feedbackFragment, feedbackFragment.getTag(), false);
                    } else Log.d(TAG, "Event is null");
                    break;
                case "party":
                    Log.d(TAG, "Drawer game mechanics is selected");
                    PartyFeatureFragment partyFeatureFragment = PartyFeatureFragment.newInstance();

                    changeFragment(partyFeatureFragment, partyFeatureFragment.getTag(), false);
                    break;
                default:
                    Log.w(TAG, "No implementation yet for item " + key);
                    break;
            }
        }
        return true;
    }

    /**
     * Choosing a bottom-bar tab removes the check mark from every drawer item, so the drawer does
     * not show a stale selection.
     */
    @Override
    public void onTabSelected(@IdRes int tabId) {
        unselectDrawerItems();
    }

    private void unselectDrawerItems() {
        for (int i = 0; i < mNavigationView.getMenu().size(); i++)
            mNavigationView.getMenu().getItem(i).setChecked(false);
    }

    /**
     * Reconnect runs getEventQuery again. That shows the progress dialog and adds another observer
     * to the main event data.
     */
    private void showRetryConnectionDialog() {
        new AlertDialog.Builder(mContext)
                .setTitle("Network Error")
                .setMessage("Unable to connect to the internet. Please try again later.")
                .setPositiveButton("Reconnect", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getEventQuery();
                    }
                })
                .create()
                .show();
    }

    /**
     * With false, the fragment replaces the container at root level: every back-stack entry is
     * popped and the menu icon is restored. popBackStack only queues a pop, so the count does not
     * change during the loop and one pop is queued per entry. With true, the fragment is pushed
     * with slide animations and the back arrow is shown. If commit throws after the state has been
     * saved, the exception is caught and the fragment is not shown.
     */
    public void changeFragment(Fragment fragment, String tag, boolean showHomeNavigation) {
        if (!showHomeNavigation) {
            for (int i = 0; i < mFragmentManager.getBackStackEntryCount(); i++)
                mFragmentManager.popBackStack();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDrawerNavigation();
                }
            });
            try {
                mFragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, fragment, tag)
                        .commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showHomeNavigation();
                }
            });
            try {
                mFragmentManager.beginTransaction()
                        .setCustomAnimations( R.anim.slide_left, R.anim.fade_out_instant, R.anim.fade_out_instant, R.anim.slide_right)
                        .replace(R.id.fragment_container, fragment, tag)
                        .addToBackStack(null)
                        .commit();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Animates the toggle's slide offset from 0 to 1 over 500 ms with a decelerating curve. On
     * every frame it sets the tinted back drawable as the home indicator again. mIsDrawerShown
     * becomes false at once, not when the animation ends.
     */
    private void showHomeNavigation() {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float slideOffset = (Float) valueAnimator.getAnimatedValue();
                mDrawerToggle.onDrawerSlide(mDrawerLayout, slideOffset);
                Drawable drawable = DrawableCompat.wrap(ResourcesCompat.getDrawable(getResources(), R.drawable.btn_back_purple_24px, getTheme()));
                DrawableCompat.setTint(drawable, mThemeUtil.getPrefsEventPrimaryColor());
                mDrawerToggle.setHomeAsUpIndicator(drawable);
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(500);
        valueAnimator.start();
        mIsDrawerShown = false;
    }

    /**
     * Turning the toggle's own indicator off makes the toolbar show the custom tinted menu
     * drawable, and sends toolbar clicks to the listener set in setupDrawer.
     */
    private void showDrawerNavigation() {
        mIsDrawerShown = true;
        Drawable drawable = DrawableCompat.wrap(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu_black_24dp, getTheme()));
        DrawableCompat.setTint(drawable, mThemeUtil.getPrefsEventPrimaryColor());
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mDrawerToggle.setHomeAsUpIndicator(drawable);
    }

    private void closeDrawer() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Only one of the two title views holds text at a time; the other is set to empty so the two
     * titles never overlap.
     */
    public void setToolbarTitle(String title, boolean isCenterTitle) {
        if (isCenterTitle) {
            mToolbarCenterTitleTextView.setText(title);
            mToolbarNormalTitleTextView.setText("");
        } else {
            mToolbarNormalTitleTextView.setText(title);
            mToolbarCenterTitleTextView.setText("");
        }
    }

    /**
     * After the default handling, the result is passed to a NetworkingInfoShareFragment found by
     * its tag, if one is attached; other fragments do not receive it here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(NetworkingInfoShareFragment.TAG);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows the progress dialog and observes the main event. The observer stays registered, so
     * every new non-null event runs the colours, dashboard styling and tracks loading again. A
     * null event dismisses the dialog and offers a retry. The dialog is otherwise dismissed at the
     * end of the chain or when the user fails to load.
     */
    private void getEventQuery() {
        mRetrievingEventDetailsProgressDialog.show();
        eventsViewModel.getMainEvent().observe(this, new Observer<Event>() {
            @Override
            public void onChanged(@Nullable Event event) {
                if (event != null) {
                    // only events of this app's company are accepted
                    if (event.getCompanyId().equals("NZ81h5fz3iNiHMqEG5vNfBtes5w2")) {
                        Log.d(TAG, "Event received onChange: " + event.toString());
                        mEvent = event;
                        ConferenceApplication.getInstance().setEvent(mEvent);
                        // The colours are saved before styleDashboard runs, because styling reads
                        // the primary colour back through mThemeUtil.
                        initializeEventColors(mEvent.getEventAppPrimaryColor(), mEvent.getEventAppAccentColor());
                        styleDashboard();
                        getEventTracksList();
                    } else if (mForceLogOutDialog != null && !mForceLogOutDialog.isAdded()) {
                        mForceLogOutDialog.show(getSupportFragmentManager(), mForceLogOutDialog.getTag());
                    }
                } else {
                    mRetrievingEventDetailsProgressDialog.dismiss();
                    showRetryConnectionDialog();
                }
            }
        });
    }

    /**
     * Both colours must be present for either to be stored. If only one is present, the earlier
     * stored colours stay in use.
     */
    private void initializeEventColors(String eventPrimaryColor, String eventAccentColor) {
        if (eventPrimaryColor != null && eventAccentColor != null) {
            Log.d(TAG, "Setting event colors: " + eventPrimaryColor + ":" + eventAccentColor);
            ThemeUtil.setPrefsEventPrimaryColor(mContext, eventPrimaryColor);
            ThemeUtil.setPrefsEventAccentColor(mContext, eventAccentColor);
        } else {
            Log.w(TAG, "No event colors initialized for this event. Using default colors.");
        }
    }

    /**
     * Builds and tints the drawer from featuresObjectList, then opens the first drawer item as the
     * starting screen. A pending notification flag opens the notifications screen as a pushed
     * fragment, and a pending poll flag opens the poll screen at root level. Each flag is cleared
     * before its screen opens, so it fires only once.
     */
    private void styleDashboard() {
        ThemeUtil.updateDrawerUI(mThemeUtil, mContext, mNavigationView, featuresObjectList);

        Drawable unwrappedDrawable = mExitDrawerButton.getDrawable();
        ThemeUtil.tintDrawableColor(unwrappedDrawable, mThemeUtil.getPrefsEventPrimaryColor());
        mExitDrawerButton.setImageDrawable(unwrappedDrawable);

        // Selecting item 0 through code loads the fragment for that item just as a user tap would,
        // and the next line marks it as checked.
        onNavigationItemSelected(mNavigationView.getMenu().getItem(0));
        mNavigationView.getMenu().getItem(0).setChecked(true);
        // Tints the toolbar navigation icon in place, so it must not be null at this point.
        Drawable drawable = mToolbar.getNavigationIcon();
        drawable.setColorFilter(mThemeUtil.getPrefsEventPrimaryColor(), PorterDuff.Mode.SRC_ATOP);

        if (ConstantsHelper.getPrefsHasNotifs(mContext)) {
            Log.d(TAG, "Notif: Opening notif fragment from startup");
            ConstantsHelper.setPrefsHasNotifs(mContext, false);
            MainNotificationFragment mainNotificationFragment = MainNotificationFragment.newInstance();
            changeFragment(mainNotificationFragment, mainNotificationFragment.getTag(), true);
        } else Log.d(TAG, "Notif: is false");

        if (ConstantsHelper.getPrefsHasPollNotif(mContext)) {
            Log.d(TAG, "Notif: Opening poll fragment from startup");
            ConstantsHelper.setPrefsHasPollNotif(mContext, false);
            RecyclerPollFragment recyclerPollFragment = RecyclerPollFragment.newInstance("Poll");
            changeFragment(recyclerPollFragment, recyclerPollFragment.getTag(), false);
        } else Log.d(TAG, "Notif: is false");
    }

    /**
     * When tracks arrive, a copy of the list is stored on mEvent. The chain goes on to the
     * keywords step whether or not tracks were returned.
     */
    private void getEventTracksList() {
        eventTracksViewModel.getTrackList().observe(lifecycleOwner, new Observer<List<Track>>() {
            @Override
            public void onChanged(@Nullable List<Track> tracks) {
                if (tracks != null) {
                    mEvent.setEventTracks(new ArrayList<>(tracks));
                    getEventKeywordsList();
                } else getEventKeywordsList();
            }
        });
    }

    /**
     * Stores a copy of the event keywords on mEvent when present. In both branches the event is
     * published to the application before the user is loaded.
     */
    private void getEventKeywordsList() {
        keywordViewModel.getEventKeywordList().observe(lifecycleOwner, new Observer<List<Keyword>>() {
            @Override
            public void onChanged(@Nullable List<Keyword> keywords) {
                if (keywords != null) {
                    mEvent.setEventKeywords(new ArrayList<>(keywords));
                    ConferenceApplication.getInstance().setEvent(mEvent);

                    getUserLoggedInDetails();
                } else {
                    ConferenceApplication.getInstance().setEvent(mEvent);

                    getUserLoggedInDetails();
                }
            }
        });
    }

    /**
     * Loads the signed-in user's record. When it exists, the per-event database references are
     * built from the event id and four loads start. The exhibitor, session and feedback loads only
     * write preferences; the networking load continues the chain. A missing user dismisses the
     * progress dialog and offers a retry.
     */
    private void getUserLoggedInDetails() {
        userViewmodel.getUserData(ConferenceApplication.getInstance().getFirebaseUser().getUid()).observe(lifecycleOwner, new Observer<User>() {
            @Override
            public void onChanged(@Nullable User user) {
                if (user != null) {
                    mUser = user;

                    mEventParticipantFeedbackResponsesDatabaseReference = DatabaseTablesHelper.getEventParticipantFeedbackResponsesDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), mEvent.getEventId(), ConferenceApplication.getInstance().getFirebaseUser().getUid());
                    // getEvent() returns the mEvent published by the keywords step, so these
                    // references use the same event id as the feedback reference above.
                    exhibitorsListDataReference = DatabaseTablesHelper.getEventPartnersDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId());
                    sessionsListDataReference = DatabaseTablesHelper.getEventSessionsListDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId());
                    eventParticipantExhibitorsDatabaseReference = DatabaseTablesHelper.getEventParticipantExhibitorsDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId(), ConferenceApplication.getInstance().getFirebaseUser().getUid());
                    getExhibitorsList();
                    getSessionsList();
                    isFeedbackAlreadyAnswered();
                    getUserNetworking();
                } else {
                    mRetrievingEventDetailsProgressDialog.dismiss();
                    showRetryConnectionDialog();
                }
            }
        });
    }

    /**
     * mUser is replaced by whatever the networking check returns. getUserProfilePicture then calls
     * mUser.getUserKey(), so it needs that result to be non-null.
     */
    private void getUserNetworking() {
        userViewmodel.checkUserNetworking(mUser.getUserKey(), ConstantsHelper.getPrefsEventId(mContext)).observe(lifecycleOwner, new Observer<User>() {
            @Override
            public void onChanged(@Nullable User user) {
                mUser = user;
                userViewmodel.removeObservers(lifecycleOwner);
                getUserProfilePicture();
            }
        });
    }

    /**
     * A found profile image URI is stored on the user, and the chain continues to the keywords
     * step whether or not one was found.
     */
    private void getUserProfilePicture() {
        firebaseStorageImageViewModel.getUserProfileUri(mUser.getUserKey()).observe(lifecycleOwner, new Observer<Uri>() {
            @Override
            public void onChanged(@Nullable Uri uri) {
                if (uri != null) {
                    mUser.setImageUrl(uri);
                }
                getEventUserSelectedKeywordsList();
            }
        });
    }

    /**
     * Gives the repository the event keyword list that the view model already holds, which the
     * earlier keywords step has loaded. This is the last step: it publishes the user, dismisses
     * the progress dialog, and starts listening for points only when the leaderboard is enabled.
     */
    private void getEventUserSelectedKeywordsList() {
        keywordViewModel.getUserKeywordList(ConstantsHelper.getPrefsEventId(mContext), mUser.getUserKey(), keywordViewModel.getEventKeywordList().getValue()).observe(lifecycleOwner, new Observer<List<Keyword>>() {
            @Override
            public void onChanged(@Nullable List<Keyword> keywords) {
                if (keywords != null) {
                    mUser.setChosenKeywords(new ArrayList<>(keywords));
                    ConferenceApplication.getInstance().setCurrentUser(mUser);
                    mRetrievingEventDetailsProgressDialog.dismiss();
                    if (ConstantsHelper.getPrefsLeaderboardEnabled(mContext)) startListeningForPoints();
                } else {
                    mRetrievingEventDetailsProgressDialog.dismiss();
                    ConferenceApplication.getInstance().setCurrentUser(mUser);
                    if (ConstantsHelper.getPrefsLeaderboardEnabled(mContext)) startListeningForPoints();
                }
            }
        });
    }

    private void handleDatabaseError(DatabaseError databaseError) {
        if (mRetrievingEventDetailsProgressDialog != null && mRetrievingEventDetailsProgressDialog.isShowing()) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mRetrievingEventDetailsProgressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        Log.e(TAG, "Error in retrieving User in db", databaseError.toException());
        showRetryConnectionDialog();
    }

    /**
     * Gives the superclass the event id stored in preferences.
     */
    @Override
    protected String getEventId() {
        return ConstantsHelper.getPrefsEventId(this);
    }

    /**
     * Returns an empty string instead of failing when the application instance or the signed-in
     * user is missing.
     */
    @Override
    protected String getPointsUserId() {
        if (ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getFirebaseUser() != null)
            return ConferenceApplication.getInstance().getFirebaseUser().getUid();
        return "";
    }

    public void showSnackbar(String message) {
    }

    /**
     * The superclass shows its snackbars inside this view.
     */
    @Override
    protected View getSnackBarParentView() {
        return findViewById(R.id.coordinator_layout_snackbar);
    }

    @Override
    public void onNegativePressed() {

    }

    /**
     * These views belong to the full-screen overlay that startSequence shows and moveSequence
     * changes.
     */
    private void setPartyFeatureVariables() {
        layoutPartyFeature = findViewById(R.id.layout_party_feature);
        textIlluminate = findViewById(R.id.text_illuminate);
        imageViewLightBulb = findViewById(R.id.image_light_bulb);
    }

    /**
     * Shows the black party overlay and runs the sequence from the given step after
     * SEQUENCE_START_DELAY ms. A pending step is cancelled first, so calling again restarts the
     * sequence. new Handler() binds to the calling thread's looper, and moveSequence touches
     * views, so the first call here or in resetPartyFeature must come from the main thread.
     */
    public void startSequence(int step) {
        layoutPartyFeature.setBackgroundColor(ContextCompat.getColor(this, R.color.color_black));
        layoutPartyFeature.setVisibility(View.VISIBLE);
        isWhite = true;

        // The step picks where the sequence begins. For example, startSequence(STEP_B) skips the
        // black pause: after 100 ms the cyan screen shows for 5000 ms, and then STEP_C hides it.
        sequenceStep = step;

        // The first call creates the handler and posts right away. Later calls remove any queued
        // run and post a new one, so only one run is ever pending.
        if (mHandler == null) {
            mHandler = new Handler();
            mHandler.postDelayed(blinkRunnable, SEQUENCE_START_DELAY);
        } else {
            if (blinkRunnable != null) {
                mHandler.removeCallbacks(blinkRunnable);
                mHandler.postDelayed(blinkRunnable, SEQUENCE_START_DELAY);
            }
        }
    }

    /**
     * Stops the sequence: the step goes back to 0, the overlay views are hidden on the UI thread,
     * and any queued run is cancelled so it cannot show the overlay again. The handler is created
     * here if needed, so the next startSequence takes its cancel-and-repost branch.
     */
    public void resetPartyFeature() {
        sequenceStep = 0;
        isWhite = true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textIlluminate.setVisibility(View.GONE);
                imageViewLightBulb.setVisibility(View.GONE);
                layoutPartyFeature.setVisibility(View.GONE);
            }
        });

        if (mHandler == null) {
            mHandler = new Handler();
        } else {
            if (blinkRunnable != null) {
                mHandler.removeCallbacks(blinkRunnable);
            }
        }
    }

    /**
     * One shared instance is used for every post, so removeCallbacks(blinkRunnable) cancels
     * whichever run is queued.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            moveSequence();
        }
    };

    /**
     * Each run applies the current step and, except at the last step, queues the next run.
     * Starting at 0 the timeline is: black at 100 ms, cyan with the text and bulb at 2100 ms, and
     * everything hidden at 7100 ms with the step back at 0. A step outside 0 to 2 does nothing and
     * queues nothing, so the sequence stops.
     */
    private void moveSequence() {
        textIlluminate.setVisibility(View.GONE);

        switch (sequenceStep) {
            case STEP_A:
                layoutPartyFeature.setBackgroundColor(ContextCompat.getColor(mContext, R.color.color_black));
                textIlluminate.setVisibility(View.GONE);
                imageViewLightBulb.setVisibility(View.GONE);

                mHandler.postDelayed(blinkRunnable, 2000);

                sequenceStep++;
                break;
            case STEP_B:
                layoutPartyFeature.setBackgroundColor(ContextCompat.getColor(mContext, R.color.color_cyan));
                textIlluminate.setVisibility(View.VISIBLE);
                imageViewLightBulb.setVisibility(View.VISIBLE);

                mHandler.postDelayed(blinkRunnable, 5000);

                sequenceStep++;
                break;
            case STEP_C:
                textIlluminate.setVisibility(View.GONE);
                imageViewLightBulb.setVisibility(View.GONE);
                layoutPartyFeature.setVisibility(View.GONE);

                sequenceStep = 0;
                break;
            default:
                break;
        }
    }

    /**
     * The dialog whose button was pressed is the one still added. Exit finishes the activity.
     * Forced logout in single-event mode removes the push token and signs out through
     * deletePushNotifTokenFromFirebase, or signs out directly when there is no uid. In multi-event
     * mode it drops the stored event id and opens the events list.
     */
    @Override
    public void onPositivePressed() {
        if (mExitAppDialog.isAdded()) {
            finish();
        } else if (mForceLogOutDialog.isAdded()) {
            if (ConstantsHelper.getPrefsSingleEventOnly(mContext)) {
                if (ConferenceApplication.getInstance().getFirebaseUser().getUid()!= null)
                    deletePushNotifTokenFromFirebase(ConferenceApplication.getInstance().getFirebaseUser().getUid());
                else {
                ConferenceApplication.getInstance().logout(mContext);
                startActivity(SignInActivity.newIntent(mContext));

                }
            }
            else {
                ConstantsHelper.removeEventId();
                startActivity(EventsListActivity.newIntent(mContext));
            }
        }
    }

    /**
     * Records the form as answered, returns to the first drawer item and tints the toolbar icon
     * again. Because the answered flag was just set to true, the check below depends only on the
     * scanned-all-exhibitors flag.
     */
    @Override
    public void onFeedbackFormSubmitted() {
        ConstantsHelper.setPrefsAnsweredFeedbackForm(mContext, true);
        onNavigationItemSelected(mNavigationView.getMenu().getItem(0));
        mNavigationView.getMenu().getItem(0).setChecked(true);
        Drawable drawable = mToolbar.getNavigationIcon();
        drawable.setColorFilter(mThemeUtil.getPrefsEventPrimaryColor(), PorterDuff.Mode.SRC_ATOP);

        if (ConstantsHelper.getHasAnsweredFeedbackForm(mContext) && ConstantsHelper.getHasScannedAllExhibitors(mContext)) {
            if (positiveCustomDialog != null && !positiveCustomDialog.isAdded())
                positiveCustomDialog.show(getSupportFragmentManager(), positiveCustomDialog.getTag());
        }
    }

    /**
     * Deletes this device's node under user-company-registration-tokens/<uid>/<fixed company id>;
     * writing null removes the node in Firebase. The device key is the hardware serial, or
     * ANDROID_ID when the serial is null or the text "null". Every path then signs out and opens
     * the sign-in screen.
     */
    public void deletePushNotifTokenFromFirebase(String currentUserID) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the serial comes from Build.getSerial(), which needs READ_PHONE_STATE.
            // Without that permission no node is removed, but the sign-out still happens.
            PermissionUtil permissionUtil = new PermissionUtil(DashboardActivity.this, Manifest.permission.READ_PHONE_STATE);
            if (permissionUtil.isPermissionGranted()) {
                String deviceID = Build.getSerial();
                if (deviceID == null || deviceID.equals("null"))
                    FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens").child(currentUserID).child("NZ81h5fz3iNiHMqEG5vNfBtes5w2").child(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)).setValue(null);
                else
                    FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens").child(currentUserID).child("NZ81h5fz3iNiHMqEG5vNfBtes5w2").child(deviceID).setValue(null);
            }
            ConferenceApplication.getInstance().logout(mContext);
            startActivity(SignInActivity.newIntent(mContext));
        } else {
            // Below API 26 the serial is read from the Build.SERIAL field, without a permission
            // check.
            String deviceID = Build.SERIAL;
            if (deviceID == null || deviceID.equals("null"))
                FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens").child(currentUserID).child("NZ81h5fz3iNiHMqEG5vNfBtes5w2").child(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)).setValue(null);
            else
                FirebaseDatabase.getInstance().getReference().child("user-company-registration-tokens").child(currentUserID).child("NZ81h5fz3iNiHMqEG5vNfBtes5w2").child(deviceID).setValue(null);

            ConferenceApplication.getInstance().logout(mContext);
            startActivity(SignInActivity.newIntent(mContext));
        }
    }

    /**
     * Passes permission results on only to fragments that are visible now, so hidden fragments in
     * the manager do not receive them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        FragmentManager fragmentManager = getSupportFragmentManager();

        if (fragmentManager != null) {
            List<Fragment> fragmentList = fragmentManager.getFragments();
            for (Fragment fragment : fragmentList) {
                if (fragment.isVisible()) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }

    /**
     * Stores whether the form counts as answered. When the form feature is disabled it counts as
     * answered, so it never blocks the check in onFeedbackFormSubmitted. When enabled, the answer
     * is true only if the user's response node has at least one child, so three responses give
     * true and none give false. A read error leaves the stored value unchanged.
     */
    private void isFeedbackAlreadyAnswered() {

        if (ConstantsHelper.getPrefsFeedbackformEnabled(mContext)) {
            if (mEventParticipantFeedbackResponsesDatabaseReference != null) {
                mEventParticipantFeedbackResponsesDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null) {
                            if (dataSnapshot.getChildrenCount() == 0) {
                                ConstantsHelper.setPrefsAnsweredFeedbackForm(mContext, false);
                            } else {
                                ConstantsHelper.setPrefsAnsweredFeedbackForm(mContext, true);
                            }
                        } else ConstantsHelper.setPrefsAnsweredFeedbackForm(mContext, false);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        Log.e(TAG, "Error connecting to db", databaseError.toException());
                    }
                });
            } else ConstantsHelper.setPrefsAnsweredFeedbackForm(mContext, false);
        } else ConstantsHelper.setPrefsAnsweredFeedbackForm(mContext, true);

    }

    /**
     * Queries the event partners whose type equals "exhibitor". When there are exhibitors and
     * trade-x is enabled, the scan check decides the flag; otherwise every exhibitor counts as
     * scanned. The total is stored only when the list is non-empty, so an empty result keeps any
     * earlier stored total. A null reference throws inside the try and is caught, so nothing is
     * stored.
     */
    private void getExhibitorsList() {
        try {
            exhibitorsList = new ArrayList<>();
            exhibitorsListDataReference.orderByChild("type").equalTo("exhibitor").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null) {
                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            exhibitorsList.add(new EventPartners(child));
                        }
                        if (exhibitorsList.size() > 0) {
                            if (ConstantsHelper.getPrefsTradeXEnabled(mContext)) {
                                checkIfScannedBooth();
                            } else {
                                ConstantsHelper.setPrefsScannedAllExhibitors(mContext, true);
                            }
                        } else ConstantsHelper.setPrefsScannedAllExhibitors(mContext, true);

                        if (!exhibitorsList.isEmpty()) {
                            ConstantsHelper.setTotalExhibitors(mContext, exhibitorsList.size());
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts sessions whose is_tracked field equals true and stores that total, but only when the
     * result is non-empty, so zero tracked sessions keeps the earlier stored total.
     */
    private void getSessionsList() {
        try {
            List<Session> sessionList = new ArrayList<>();

            sessionsListDataReference.orderByChild("is_tracked").equalTo(true).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null) {
                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            Session session = child.getValue(Session.class);
                            session.setSessionId(child.getKey());
                            sessionList.add(session);
                        }

                        if (!sessionList.isEmpty()) {
                            ConstantsHelper.setTotalSessions(mContext, sessionList.size());
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the keys under the participant's scanned-exhibitors node and compares the count with
     * the number of exhibitors. With 5 exhibitors, 5 keys set the flag true and 4 keys set it
     * false. Only the counts are compared; the keys are not matched against exhibitor ids. A
     * missing node sets the flag false.
     */
    private void checkIfScannedBooth() {
        if (eventParticipantExhibitorsDatabaseReference != null) {
            // Keeps this node cached locally by the Firebase client, so later single-value reads
            // can be answered without a network round trip.
            eventParticipantExhibitorsDatabaseReference.keepSynced(true);
            eventParticipantExhibitorsDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                        List<String> userExhibitorKeys = new ArrayList<>();
                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            userExhibitorKeys.add(child.getKey());
                        }
                        if (userExhibitorKeys.size() == exhibitorsList.size()) {
                            ConstantsHelper.setPrefsScannedAllExhibitors(mContext, true);
                        } else ConstantsHelper.setPrefsScannedAllExhibitors(mContext, false);

                    } else ConstantsHelper.setPrefsScannedAllExhibitors(mContext, false);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });
        }
    }
}
