/*
 * Drives the dark-themed event information screen: tagline, date range and address, event logo, a
 * looping embedded video, a set of tiles that open other screens, a co-presenter sponsor strip,
 * and two toolbar menu items. onCreateView binds the views and click handlers, resolves the
 * database and storage references, and starts the activity-area download-URL lookup. onStart then
 * loads sponsors when the sponsors preference is on, increments an analytics counter in a
 * transaction, and attaches a live listener to the event's party-feature flag, which onStop
 * detaches. Sponsor loading is a chain: a single-value read fills sponsorsList, then getImageUri
 * walks that list one index at a time, fetching each logo URL before handing the list to the
 * adapter. The activity-area URI is cached in preferences, so one visit's lookup result is ready
 * on the next visit.
 */
package com.dorvanor.conference.phoenixconvention.fragments.info;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.DashboardActivity;
import com.dorvanor.conference.phoenixconvention.activities.info.FeedbackActivity;
import com.dorvanor.conference.phoenixconvention.adapters.recycleradapters.SponsorsAdapter;
import com.dorvanor.conference.phoenixconvention.fragments.DocumentsFragment;
import com.dorvanor.conference.phoenixconvention.fragments.SponsorsListFragment;
import com.dorvanor.conference.phoenixconvention.fragments.exhibitors.ExhibitorsFragment;
import com.dorvanor.conference.phoenixconvention.fragments.faq.FaqFragment;
import com.dorvanor.conference.phoenixconvention.fragments.leaderboards.OptimizedLeaderboardsFragment;
import com.dorvanor.conference.phoenixconvention.fragments.networking.NetworkingAccessFragment;
import com.dorvanor.conference.phoenixconvention.fragments.networking.NetworkingFragment;
import com.dorvanor.conference.phoenixconvention.fragments.nominees.NomineesFragment;
import com.dorvanor.conference.phoenixconvention.fragments.notifications.MainNotificationFragment;
import com.dorvanor.conference.phoenixconvention.fragments.poll.RecyclerPollFragment;
import com.dorvanor.conference.phoenixconvention.fragments.separate_camera.SeparateCameraFragment;
import com.dorvanor.conference.phoenixconvention.fragments.session.schedule.ScheduleFragment;
import com.dorvanor.conference.phoenixconvention.fragments.speaker.SpeakerListFragment;
import com.dorvanor.conference.phoenixconvention.helpers.AnimationUtil;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.helpers.StorageHelper;
import com.dorvanor.conference.phoenixconvention.helpers.UiUtil;
import com.dorvanor.conference.phoenixconvention.models.Event;
import com.dorvanor.conference.phoenixconvention.models.EventFeatures;
import com.dorvanor.conference.phoenixconvention.models.EventPartners;
import com.dorvanor.conference.phoenixconvention.models.User;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;
import com.dorvanor.conference.phoenixconvention.viewmodels.FirebaseStorageImageViewModel;

import java.util.ArrayList;
import java.util.Date;

/**
 * Implementing View.OnClickListener lets every tile registered with setOnClickListener(this) go
 * through the single switch in onClick; the map, activity-area, leaderboards and feedback-button
 * views get their own anonymous listeners and bypass that switch.
 */
public class InfoDarkFragment extends ThemedFragment implements View.OnClickListener {
    private static final String TAG = InfoDarkFragment.class.getSimpleName();

    /**
     * Read from the application singleton on each onCreateView and may be null, so each use of it
     * in this class is null-guarded.
     */
    private Event mEvent;

    /**
     * Read in onCreateView; the Networking tile picks its target screen from whether this user's
     * networking entry is non-null.
     */
    private User mUser;

    private Button mViewLeaderboardsButton;

    private LinearLayout layoutLeaderboard;
    private RelativeLayout layoutSponsors;
    private Button mFeedbackFormButton;

    private LinearLayout mFeedbackFormLinearLayout;
    private FirebaseStorageImageViewModel mFirebaseStorageImageViewModel;


    // Party Feature
    private DatabaseReference eventDatabaseReference;
    /**
     * Built lazily in readyPartyEventListener as the event's "is_party_feature_enabled" child,
     * then kept across starts so later starts reuse it and onStop can detach the listener from it.
     */
    private Query partyFeatureQuery;
    /**
     * Always reset to 0 before the host activity is told to start or reset the party sequence.
     */
    private int sequenceStep = 0;
    /**
     * Seeded from the cached event in setPartyFeatureVariables, then overwritten by each Boolean
     * the live party-feature listener receives.
     */
    private Boolean isPartyFeatureOn = false;


    private TextView textViewEventTagLine, emptyStateText;
    private TextView mEventTimeLocationText;
    private TextView mAboutTheEventDescriptionText;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    private ConstraintLayout llHome;
    private ConstraintLayout llMapVenue;
    private ConstraintLayout llActivityArea;
    private ConstraintLayout llSchedule;
    private ConstraintLayout llSpeakers;
    private ConstraintLayout llSponsors;
    private ConstraintLayout llExhibitors;
    private ConstraintLayout llCamera;
    private ConstraintLayout llNetworking;
    private ConstraintLayout llFAQ;
    private ConstraintLayout llDownloadables;
    private ConstraintLayout llPoll;
    private ConstraintLayout llFeedbackForm;
    private ConstraintLayout llNominees;
    private ConstraintLayout llDataPrivacy;

    private ImageView mEventLogo;
    /**
     * Created together with getAllSponsorsListener by setSponsorsListener; onStart reuses the pair
     * once both exist instead of building new ones.
     */
    private Query getAllSponsorsQuery;
    private ValueEventListener getAllSponsorsListener;
    private DatabaseReference partnersDatabaseReference;
    private DashboardActivity mDashboardActivity;
    private Activity mActivity;
    private ValueEventListener partyFeatureListener;
    /**
     * Owned by this fragment and passed to SponsorsAdapter; the sponsors listener only appends, so
     * onStart clears the list before each reload to avoid duplicates.
     */
    private ArrayList<EventPartners> sponsorsList;
    /**
     * Stays null when no event is loaded or the lookup in onCreateView throws; getImageUri then
     * skips the image fetches and only advances through the list.
     */
    private StorageReference partnersStorageReference;
    private SponsorsAdapter sponsorsAdapter;
    private LinearLayout linearLayoutDetailsLayout;

    private YouTubePlayerView youTubePlayerView;

    public InfoDarkFragment() {
        // Required empty public constructor
    }

    public static InfoDarkFragment newInstance() {
        return new InfoDarkFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without this, the framework would not call onCreateOptionsMenu or onOptionsItemSelected
        // for this fragment.
        setHasOptionsMenu(true);
        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_info), false);
        mEvent = ConferenceApplication.getInstance().getEvent();
        mActivity = getActivity();

        // Left null for any other host, in which case onClick ignores every tile registered with
        // this fragment as listener.
        if (getActivity() instanceof DashboardActivity) {
            mDashboardActivity = (DashboardActivity) getActivity();
        }

        sponsorsList = new ArrayList<>();

        // The view model is scoped to the activity, so the logo URI is shared with its other
        // fragments and survives this fragment's recreation. Observing with the view as owner
        // stops updates once this view is destroyed, e.g. when the fragment goes to the back stack.
        mFirebaseStorageImageViewModel = ViewModelProviders.of(getActivity()).get(FirebaseStorageImageViewModel.class);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_info_dark, container, false);

        textViewEventTagLine = view.findViewById(R.id.text_event_tagline);
        if (mEvent != null) textViewEventTagLine.setText(mEvent.getEventTagLine());
        mEventTimeLocationText = view.findViewById(R.id.text_digicon_time_location);
        mAboutTheEventDescriptionText = view.findViewById(R.id.text_about_the_event_description);

        if (mEvent != null) mAboutTheEventDescriptionText.setText(mEvent.getEventStringDescription());

        mUser = ConferenceApplication.getInstance().getCurrentUser();

        llHome = view.findViewById(R.id.llInfo_Home);
        llMapVenue = view.findViewById(R.id.llInfo_MapVenue);
        llActivityArea = view.findViewById(R.id.llInfo_ActivityArea);
        // These tiles all route to onClick, which switches on the view id; the map and
        // activity-area tiles get their own listeners instead.
        view.findViewById(R.id.llInfo_Schedule).setOnClickListener(this);
        view.findViewById(R.id.llInfo_Speakers).setOnClickListener(this);
        view.findViewById(R.id.llInfo_Sponsors).setOnClickListener(this);
        view.findViewById(R.id.llInfo_Exhibitors).setOnClickListener(this);
        view.findViewById(R.id.llInfo_Camera).setOnClickListener(this);
        view.findViewById(R.id.llInfo_Networking).setOnClickListener(this);
        view.findViewById(R.id.llInfo_FAQ).setOnClickListener(this);
        view.findViewById(R.id.llInfo_Downloadables).setOnClickListener(this);
        view.findViewById(R.id.llInfo_Poll).setOnClickListener(this);
        view.findViewById(R.id.llInfo_FeedbackForm).setOnClickListener(this);
        view.findViewById(R.id.llInfo_Nominees).setOnClickListener(this);
        view.findViewById(R.id.llInfo_DataPrivacy).setOnClickListener(this);

        llMapVenue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Create and start the Map to Venue fragment
                MapToVenueFragment mapToVenueFragment = MapToVenueFragment.newInstance();
                FragmentNavigationHelper.changeFragment(getActivity(), mapToVenueFragment);
            }
        });

        mEventLogo = view.findViewById(R.id.image_event_logo);
        // LiveData delivers the current logo URI at once if one has been set, then each later one;
        // each delivery reloads the image with the banner placeholder shown until it arrives.
        mFirebaseStorageImageViewModel.getEventLogoImage().observe(getViewLifecycleOwner(), new Observer<Uri>() {
            @Override
            public void onChanged(Uri uri) {
                Log.i(TAG, "Retrieved banner uri: " + uri);
                UiUtil.loadImageCenterInside(mActivity, uri,
                        R.drawable.img_banner_placeholder, mEventLogo);
            }
        });

        youTubePlayerView = view.findViewById(R.id.youtube_player_view);

        // Ties the player view to the view's lifecycle, so playback pauses and the player is
        // released along with this view.
        getViewLifecycleOwner().getLifecycle().addObserver(youTubePlayerView);

        // The ready callback loads one fixed video; the two callbacks after it both send playback
        // back to 0, so the clip repeats for as long as the view lives.
        youTubePlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(@NonNull YouTubePlayer youTubePlayer) {
                // The second argument is the start position in seconds, so playback begins at the
                // very start.
                youTubePlayer.loadVideo("1TdE3dkF6aE", 0);
            }


            @Override
            public void onCurrentSecond(@NonNull YouTubePlayer youTubePlayer, float second) {
                super.onCurrentSecond(youTubePlayer, second);
                // Only the first 18 seconds ever play: for example, a progress callback reporting
                // 18.3 seeks back to 0 and resumes, so the rest of the video is never reached.
                if (second >= 18) {
                    youTubePlayer.seekTo(0);
                    youTubePlayer.play();
                }
            }


            @Override
            public void onStateChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerState state) {
                super.onStateChange(youTubePlayer, state);
                // Covers a video that ends before the 18-second check can fire; without it a short
                // clip would stop on its last frame.
                if (state == PlayerConstants.PlayerState.ENDED) {
                    youTubePlayer.seekTo(0);
                    youTubePlayer.play();
                }
            }
        });

        // Leaderboards
        layoutLeaderboard = view.findViewById(R.id.layout_leaderboards_info);
        mViewLeaderboardsButton = view.findViewById(R.id.button_view_leaderboards);
        mViewLeaderboardsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Create and start the Leaderboards fragment
                OptimizedLeaderboardsFragment leaderboardsFragment = OptimizedLeaderboardsFragment.newInstance();
                FragmentNavigationHelper.changeFragment(getActivity(), leaderboardsFragment);
            }
        });

        // Feedback form
        mFeedbackFormLinearLayout = view.findViewById(R.id.linear_layout_feedback_form);

        mFeedbackFormButton = view.findViewById(R.id.button_feedback_form);
        mFeedbackFormButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Open the feedback form only from the last event day on
                if (mEvent != null && mEvent.getTimestampList().size() > 0) {
                    long currentTimestamp = (new Date()).getTime();
                    // The list's last entry is the threshold, compared against the current time in
                    // milliseconds, so entries must be in milliseconds too. For example, with
                    // entries [1000, 2000], a tap at 1500 shows the toast and a tap at 2000 or
                    // later opens the form.
                    if (currentTimestamp >= mEvent.getTimestampList().get(mEvent.getTimestampList().size() - 1)) {
                        Intent intent = FeedbackActivity.newIntent(getContext());
                        startActivity(intent);
                        // The cast requires the host to be an AppCompatActivity, which the
                        // transition helper receives as its argument.
                        AnimationUtil.slideToTopTransition((AppCompatActivity) getContext());
                    } else {
                        try {
                            UiUtil.showToastMessage(mActivity, "Evaluation form will be available on the last day");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        });


        layoutSponsors = view.findViewById(R.id.layout_sponsors);
        new EventFeatures(mActivity);
        // Hidden until onStart reads the sponsors preference and decides whether to show the
        // strip.
        layoutSponsors.setVisibility(View.GONE);

        emptyStateText = view.findViewById(R.id.textview_empty_state_text);
        emptyStateText.setText("No Sponsors Found");
        progressBar = view.findViewById(R.id.progress_bar);
        // The spinner stays visible until the sponsor chain hands its list to the adapter, or
        // finds no matching sponsors.
        progressBar.setVisibility(View.VISIBLE);


        // Both references stay null when no event is loaded or either lookup throws; the exception
        // is only printed, so the rest of the view still builds.
        if (ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getEvent() != null) {
            try {
                partnersDatabaseReference = DatabaseTablesHelper.getEventPartnersDatabaseReference(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), ConferenceApplication.getInstance().getEvent().getEventId());
                partnersStorageReference = StorageHelper.getStorageRefForEventPartners(ConferenceApplication.getInstance().getRootFirebaseStorage(), ConferenceApplication.getInstance().getEvent().getEventId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        recyclerView = view.findViewById(R.id.recycler_view_list);

        // The adapter holds the same list instance that the sponsors listener fills; getImageUri
        // later passes that list to setData once the logo URLs are set.
        sponsorsAdapter = new SponsorsAdapter(mActivity, sponsorsList);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.setAdapter(sponsorsAdapter);


        // Has to run here, before onStart, because readyPartyEventListener builds
        // partyFeatureQuery from the eventDatabaseReference set by this call.
        setPartyFeatureVariables();

        if (mEvent != null) {
            Log.d(TAG, "Event is not null");
            // DateUtils.formatDateRange below takes millisecond timestamps; FORMAT_SHOW_YEAR adds
            // the year to the range, and the address follows on a new line after "@".
            Log.d(TAG, "Details: " +
                    mEvent.getEventStartTimestamp() + "|" +
                    mEvent.getEventEndTimestamp() + "|" +
                    mEvent.getEventAddress());
            //@formatter:off
            String formattedDateTimeRange = DateUtils.formatDateRange(
                    mActivity,
                    mEvent.getEventStartTimestamp(),
                    mEvent.getEventEndTimestamp(),
                    DateUtils.FORMAT_SHOW_YEAR);
            //@formatter:on
            mEventTimeLocationText.setText(formattedDateTimeRange + " \n@ " + mEvent.getEventAddress());
        }

        // Until the download URL lookup in checkActivityArea succeeds, and with no cached URI, the
        // tile opens the activity area with an empty URI, where it shows its failure text.
        llActivityArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ActivityAreaFragment newFragment = ActivityAreaFragment.newInstance(Uri.EMPTY);
                FragmentNavigationHelper.changeFragment(getActivity(), newFragment);
            }
        });

        // Registered after the listener above, so a cached URI replaces it at once.
        checkActivityArea();

        return view;
    }

    @Override
    public void onClick(View view) {
        // Navigation uses mActivity, but every tile is ignored unless the host is a
        // DashboardActivity.
        if (mDashboardActivity != null) {
            // Each case builds a fresh fragment and replaces the current screen through
            // FragmentNavigationHelper; a view id matching no case does nothing.
            switch (view.getId()) {
                case R.id.llInfo_Speakers:
                    // Create and start the Speakers fragment
                    SpeakerListFragment speakersFragment = SpeakerListFragment.newInstance(getString(R.string.label_speakers));
                    FragmentNavigationHelper.changeFragment(mActivity, speakersFragment);
                    break;
                case R.id.llInfo_Schedule:
                    // Create and start the Schedules fragment
                    ScheduleFragment scheduleFragment = ScheduleFragment.newInstance(getString(R.string.label_schedule));
                    FragmentNavigationHelper.changeFragment(mActivity, scheduleFragment);
                    break;

                case R.id.llInfo_Nominees:
                    // Create and start the Nominees fragment
                    NomineesFragment nomineesFragment = NomineesFragment.newInstance();
                    FragmentNavigationHelper.changeFragment(mActivity, nomineesFragment);
                    break;
                case R.id.llInfo_Networking:
                    // Create and start the Networking fragment

                    if (mUser.getEventNetworking() != null) {
                        NetworkingFragment networkingFragment = NetworkingFragment.newInstance(getString(R.string.label_networking));
                        FragmentNavigationHelper.changeFragment(mActivity, networkingFragment);
                    } else {
                        NetworkingAccessFragment networkingAccessFragment = NetworkingAccessFragment.newInstance();
                        FragmentNavigationHelper.changeFragment(mActivity, networkingAccessFragment);
                    }
                    break;
                case R.id.llInfo_Downloadables:
                    // Create and start the Downloadables fragment
                    DocumentsFragment documentsFragment = DocumentsFragment.newInstance(getString(R.string.label_downloadables));
                    FragmentNavigationHelper.changeFragment(mActivity, documentsFragment);
                    break;
                case R.id.llInfo_FeedbackForm:
                    // Create and start the Feedback fragment
                    FeedbackFragment feedbackFragment = FeedbackFragment.newInstance(getString(R.string.label_feedback_form));
                    FragmentNavigationHelper.changeFragment(mActivity, feedbackFragment);
                    break;
                case R.id.llInfo_Poll:
                    // Create and start the Poll fragment
                    RecyclerPollFragment recyclerPollFragment = RecyclerPollFragment.newInstance(getString(R.string.label_poll));
                    FragmentNavigationHelper.changeFragment(mActivity, recyclerPollFragment);
                    break;
                case R.id.llInfo_Exhibitors:
                    // Create and start the Exhibitors fragment
                    ExhibitorsFragment exhibitorsFragment = ExhibitorsFragment.newInstance(getString(R.string.label_exhibitors));
                    FragmentNavigationHelper.changeFragment(mActivity, exhibitorsFragment);
                    break;
                case R.id.llInfo_Sponsors:
                    // Create and start the Sponsors fragment
                    SponsorsListFragment sponsorsListFragment = SponsorsListFragment.newInstance(getString(R.string.label_sponsors));
                    FragmentNavigationHelper.changeFragment(mActivity, sponsorsListFragment);
                    break;
                case R.id.llInfo_FAQ:
                    // Create and start the FAQ fragment
                    FaqFragment faqFragment = FaqFragment.newInstance(getString(R.string.label_faqs));
                    FragmentNavigationHelper.changeFragment(mActivity, faqFragment);
                    break;
                case R.id.llInfo_Camera:
                    // To View Separate Camera
                    SeparateCameraFragment separateCameraFragment = SeparateCameraFragment.newInstance();
                    FragmentNavigationHelper.changeFragment(mActivity, separateCameraFragment);
                    break;
                case R.id.llInfo_DataPrivacy:
                    // Opens the privacy policy URL from string resources in a Custom Tab whose
                    // toolbar takes the app's darkest background colour.
                    Uri uri = Uri.parse(getString(R.string.privacy_policy_url));
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    builder.setToolbarColor(mActivity.getResources().getColor(R.color.colorBackgroundDarkest));
                    CustomTabsIntent customTabsIntent = builder.build();
                    customTabsIntent.launchUrl(mActivity, uri);
                    break;
            }
        }
    }

    /**
     * Builds the event node reference from the event id stored in preferences rather than from
     * mEvent, then seeds the flag from the cached event when one is loaded.
     */
    private void setPartyFeatureVariables() {
        // Party Feature
        eventDatabaseReference = DatabaseTablesHelper.getCurrentEventDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                ConstantsHelper.getPrefsEventId(mActivity)
        );

        if (ConferenceApplication.getInstance() != null && ConferenceApplication.getInstance().getEvent() != null) {
            isPartyFeatureOn = ConferenceApplication.getInstance().getEvent().getEventIsPartyFeatureEnabled();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read on every start, so a change to the sponsors preference takes effect the next time
        // this screen becomes visible.
        if (ConstantsHelper.getPrefsSponsorsEnabled(mActivity)) {
            layoutSponsors.setVisibility(View.VISIBLE);
            // Second and later starts: the list is cleared first because onDataChange appends to
            // it, and the existing listener is detached before a new single-value read is
            // registered.
            if (getAllSponsorsQuery != null && getAllSponsorsListener != null) {
                if (sponsorsList != null) sponsorsList.clear();
                getAllSponsorsQuery.removeEventListener(getAllSponsorsListener);
                // keepSynced(true) keeps the partners node in the local cache and updates it even
                // while no listener is attached.
                getAllSponsorsQuery.keepSynced(true);
                getAllSponsorsQuery.addListenerForSingleValueEvent(getAllSponsorsListener);
            } else {
                if (sponsorsList != null) sponsorsList.clear();
                // First start: setSponsorsListener creates both the query and the listener, which
                // the next two lines then use.
                setSponsorsListener();
                getAllSponsorsQuery.keepSynced(true);
                getAllSponsorsQuery.addListenerForSingleValueEvent(getAllSponsorsListener);
            }
        } else {
            layoutSponsors.setVisibility(View.GONE);
        }

        // Runs on every start, so returning from the back stack or from the background each counts
        // as one more view.
        runTransaction();
        // Must run after setPartyFeatureVariables, which onCreateView has already called to set
        // eventDatabaseReference.
        readyPartyEventListener();
    }

    /**
     * Increments the counter at event-analytics/<event id>/info-views/android. The database may
     * call doTransaction several times, each with the freshest stored value, so concurrent
     * increments from several devices are not lost.
     */
    private void runTransaction() {
        FirebaseDatabase.getInstance().getReference().child("event-analytics")
                .child(ConstantsHelper.getPrefsEventId(mActivity))
                .child("info-views").child("android")
                .runTransaction(new Transaction.Handler() {
                    @NonNull
                    @Override
                    public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                        // Returns the data unchanged instead of writing when no data object is
                        // passed in.
                        if (currentData == null) {
                            return Transaction.success(currentData);
                        }

                        // A missing node reads as null and counts as 0, so the first view writes
                        // 1; otherwise a stored 41 becomes 42. The cast requires the stored value
                        // to come back as a Long, which is how the database returns whole numbers.
                        long infoViewCount = currentData.getValue() != null ? (long) currentData.getValue() : 0;
                        infoViewCount = infoViewCount + 1;
                        Log.e(TAG, "Value is: " + infoViewCount);
                        // Set value and report transaction success
                        currentData.setValue(infoViewCount);
                        return Transaction.success(currentData);
                    }

                    // The outcome is ignored: a failed or aborted increment is neither logged nor
                    // retried.
                    @Override
                    public void onComplete(@Nullable DatabaseError error, boolean committed, @Nullable DataSnapshot currentData) {

                    }
                });
    }

    /**
     * Builds the activity-area storage reference, installs a tile listener for any cached URI at
     * once, then asks storage for a fresh download URL. On success that URL replaces the tile
     * listener and the cache; on failure the cache is cleared.
     */
    private void checkActivityArea() {
        // The try also covers a null event here, whose getEventId call would throw; the catch
        // clears the cached URI so no later visit reuses it.
        try {
            final StorageReference storageRefForReadingActivityArea =
                    StorageHelper.getStorageRefForReadingActivityArea(
                            ConferenceApplication.getInstance().getRootFirebaseStorage(),
                            ConferenceApplication.getInstance().getEvent().getEventId()
                    );

            final Uri activityAreaUri = ConstantsHelper.getPrefsActivityAreaUri(mActivity);

            // A URI cached by an earlier successful lookup; when present the tile opens it
            // immediately instead of waiting for the lookup below.
            if (activityAreaUri != null) {
                final ActivityAreaFragment newFragment = ActivityAreaFragment.newInstance(activityAreaUri);

                llActivityArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ActivityAreaFragment newFragment = ActivityAreaFragment.newInstance(activityAreaUri);
                        FragmentNavigationHelper.changeFragment(getActivity(), newFragment);
                    }
                });
            }

            // Asynchronous: until one of these callbacks runs, the tile keeps the listener
            // installed above, or the empty-URI listener from onCreateView.
            storageRefForReadingActivityArea.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    llActivityArea.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final ActivityAreaFragment newFragment = ActivityAreaFragment.newInstance(uri);
                            FragmentNavigationHelper.changeFragment(getActivity(), newFragment);
                        }
                    });
                    // Cached so that the next visit can open the activity area before its own
                    // lookup completes.
                    ConstantsHelper.setPrefsActivityAreaUri(mActivity, uri);
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.e(TAG, "Failed to get activity area", e);
                    // Clearing the cache means the next visit starts with the empty-URI listener;
                    // this visit keeps whichever listener is already set.
                    ConstantsHelper.setPrefsActivityAreaUri(mActivity, null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            ConstantsHelper.setPrefsActivityAreaUri(mActivity, null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the party listener needs detaching here; the sponsors listener was registered for a
        // single value and stops after its one delivery.
        if (partyFeatureQuery != null) {
            if (partyFeatureListener != null) {
                partyFeatureQuery.removeEventListener(partyFeatureListener);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Menu items are added before calling super, and only appear because onCreateView called
        // setHasOptionsMenu(true).
        inflater.inflate(R.menu.menu_info_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Notifications and profile each replace the current screen; any other item id is only
        // logged.
        switch (item.getItemId()) {
            case R.id.item_view_notifications:
                // Create and start the Notification fragment
                MainNotificationFragment mainNotificationFragment = MainNotificationFragment.newInstance();
                FragmentNavigationHelper.changeFragment(getActivity(), mainNotificationFragment);
                break;
            case R.id.item_view_profile:
                // Create and start the Profile fragment
                ProfileFragment profileFragment = ProfileFragment.newInstance();
                FragmentNavigationHelper.changeFragment(getActivity(), profileFragment);
                break;
            default:
                Log.w(TAG, "No implementation yet for menu item: " + item.getItemId());
                break;
        }
        // Returns false for every item, handled or not, so the framework goes on offering the
        // selection to other handlers.
        return false;
    }

    /**
     * The query is the partners node itself, with no ordering or filter, so the listener sees
     * every partner and filters the children on the client.
     */
    private void setSponsorsListener() {
        getAllSponsorsQuery = partnersDatabaseReference;
        getAllSponsorsListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Loops over each child partner, keeps the matches by appending to sponsorsList,
                // then either starts the logo chain or shows the empty state.
                if (dataSnapshot != null) {
                    for (DataSnapshot partnerSnapshot :
                            dataSnapshot.getChildren()) {
                        EventPartners partner = new EventPartners(partnerSnapshot);
                        // Only sponsors in the co-presenter category are listed
                        if (partner.getType().trim().equalsIgnoreCase("sponsor") || partner.getType().trim().contains("sponsor")) {
                            // The category is lower-cased before an exact comparison, so
                            // "Co-Presenter" matches but "co-presenter sponsor" does not.
                            if (partner.getCategory() != null && partner.getCategory().toLowerCase().equals("co-presenter")) {
                                // Appends a second EventPartners built from the same snapshot, not
                                // the one just tested.
                                sponsorsList.add(new EventPartners(partnerSnapshot));
                            }
                        }
                    }
                    // With matches, only the empty-state text is hidden here; the spinner keeps
                    // running until getImageUri reaches the last sponsor. With none, the spinner
                    // goes and the empty text shows.
                    if (sponsorsList.size() > 0) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                emptyStateText.setVisibility(View.GONE);
                            }
                        });
                        getImageUri(0);
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                emptyStateText.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("Speaker Listener", "DB Error Details: " + databaseError.getDetails());
                Log.e("Speaker Listener", "DB Error Message: " + databaseError.getMessage());
            }
        };
    }

    /**
     * Fetches logo URLs one sponsor at a time: each step asks storage for "<key>.jpg" under the
     * partners folder and moves to count + 1 only after its callback runs. With 3 sponsors, index
     * 0 then 1 then 2 are fetched, after which the spinner hides and the list goes to the adapter.
     * Any other exception thrown while starting a step is printed and ends the chain there.
     */
    private void getImageUri(final int count) {
        try {
            // With no storage reference, the chain skips fetching and jumps to the else branch,
            // which only advances.
            if (partnersStorageReference != null) {
                StorageReference sReference = partnersStorageReference.child(sponsorsList.get(count).getKey() + ".jpg");
                sReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                    @Override
                    public void onSuccess(Uri uri) {
                        try {
                            if (uri != null) {
                                // Re-checks the index because the list may have shrunk, for
                                // example when a later onStart cleared it, while this fetch was
                                // pending.
                                if (count < sponsorsList.size()) {
                                    if (sponsorsList.get(count) != null) {
                                        sponsorsList.get(count).setImageUrl(uri);
                                    }
                                }
                            }

                            // This recursion runs from an asynchronous callback, so the stack does
                            // not grow with the number of sponsors.
                            if (count + 1 < sponsorsList.size()) {
                                getImageUri(count + 1);
                            } else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                                sponsorsAdapter.setData(sponsorsList);
                            }
                        } catch (NullPointerException e) {
                            if (count + 1 < sponsorsList.size()) {
                                getImageUri(count + 1);
                            } else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                                sponsorsAdapter.setData(sponsorsList);
                            }

                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A failed fetch, such as a sponsor with no image file, leaves that entry
                        // without an image URL and moves on.
                        if (count + 1 < sponsorsList.size()) {
                            getImageUri(count + 1);
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                            sponsorsAdapter.setData(sponsorsList);
                        }
                    }
                });
            } else {
                // Here each call recurses directly, so the stack depth grows by one for each
                // sponsor in the list.
                if (count + 1 < sponsorsList.size()) {
                    getImageUri(count + 1);
                } else {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                    sponsorsAdapter.setData(sponsorsList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Listens live to the event's party-feature flag: true starts the host's sequence at step 0,
     * false resets it. Each Boolean is also written into the cached event so other readers of the
     * application's event see it.
     */
    private void readyPartyEventListener() {
        partyFeatureListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    // Values that are not Booleans, such as the string "true", are ignored,
                    // leaving both the flag and the host untouched.
                    if (dataSnapshot.getValue() instanceof Boolean) {
                        isPartyFeatureOn = (Boolean) dataSnapshot.getValue();
                        if (ConferenceApplication.getInstance() != null
                                && ConferenceApplication.getInstance().getEvent() != null) {
                            ConferenceApplication.getInstance().getEvent().setEventIsPartyFeatureEnabled(isPartyFeatureOn);
                        }
                        if (isPartyFeatureOn) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the UI thread; the cast beneath requires the host
                                    // activity to be a DashboardActivity.
                                    sequenceStep = 0;
                                    ((DashboardActivity) getActivity())
                                            .startSequence(sequenceStep);
                                }
                            });

                        } else {
                            // The reset call just below casts the host to DashboardActivity too,
                            // without moving to the UI thread.
                            sequenceStep = 0;
                            ((DashboardActivity) getActivity())
                                    .resetPartyFeature();
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e("DS", databaseError.getMessage());
                Log.e("DS", databaseError.getDetails());
            }
        };

        // A query kept from an earlier start is reused; onStop has already detached the previous
        // start's listener from it.
        if (partyFeatureQuery != null) {
            partyFeatureQuery.removeEventListener(partyFeatureListener);
            partyFeatureQuery.addValueEventListener(partyFeatureListener);
        } else {
            // First start only: the query is the flag node under the event reference built in
            // setPartyFeatureVariables.
            partyFeatureQuery = eventDatabaseReference.child("is_party_feature_enabled");
            partyFeatureQuery.addValueEventListener(partyFeatureListener);

        }
    }

}
