/*
 * Shows one conference speaker's header (name, photo, average rating, review count) above a
 * two-tab pager of detail and my-review child fragments. The Speaker arrives through newInstance's
 * argument bundle and is read back in onCreate, so every later step depends on that bundle.
 * onCreateView binds the header and starts a session-attendance walk through the SessionViewModel.
 * onStart rebuilds the pager and adds one to a per-speaker Android view counter in the Firebase
 * Realtime Database. findSpeaker re-reads the speaker node to refresh the rating and review count.
 */
package com.dorvanor.conference.phoenixconvention.fragments.speaker;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.adapters.pageadapters.SpeakerDetailsPageAdapter;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.helpers.UiUtil;
import com.dorvanor.conference.phoenixconvention.models.Session;
import com.dorvanor.conference.phoenixconvention.models.Speaker;
import com.dorvanor.conference.phoenixconvention.repositories.SessionsRepository;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;
import com.dorvanor.conference.phoenixconvention.viewmodels.SessionViewModel;
import com.dorvanor.conference.phoenixconvention.viewmodels.ViewModelHelper;

import java.util.Locale;
import java.util.Set;

public class SpeakerDetailsFragment extends ThemedFragment
{
    /**
     * Bundle key under which newInstance stores the Speaker and onCreate reads it back; the inner
     * details fragment uses the same literal.
     */
    private static final String SPEAKER_TAG = "speaker_object";

    private Speaker speaker;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private SpeakerDetailsPageAdapter speakerDetailsPageAdapter;

    private ImageView mPersonProfilePhoto;
    private TextView mPersonName;
    private RatingBar mPersonRatingBar;
    private TextView mPersonRatingCountText;

    /**
     * Points at the event's speakers list, and findSpeaker reads the child named by the speaker
     * key; it is only set in onCreateView, so findSpeaker needs the view to have been created
     * first.
     */
    private DatabaseReference eventSpeakerDatabaseRef;
    private DatabaseReference eventSessionParticipantsDatabaseReference;
    private DatabaseReference eventSessionDatabaseReference;

    private ChildEventListener eventSessionParticipantsChildListener;

    private FragmentActivity fragmentActivity;
    private SessionViewModel sessionViewModel;
    private LifecycleOwner lifecycleOwner;
    /**
     * Starts true and is public; determineSpeakerSessionsAttending only queries attendance while
     * it is false, and sets it to true once a session open to all and ratable is found.
     */
    public boolean isUserParticipating = true;

    /**
     * Log tag: the simple class name.
     */
    public static final String SPEAKER_FRAG_TAG = SpeakerDetailsFragment.class.getSimpleName();

    /**
     * The speaker goes into the argument bundle, not a constructor, so a fragment recreated by the
     * framework gets the same speaker back.
     */
    public static SpeakerDetailsFragment newInstance(Speaker speaker) {
        SpeakerDetailsFragment fragment = new SpeakerDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable(SPEAKER_TAG, speaker);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            speaker = getArguments().getParcelable(SPEAKER_TAG);
        }

        //create view models
        sessionViewModel = ViewModelHelper.getViewModelProvider(getActivity(), null).get(SessionViewModel.class);
        // The view model comes from the provider ViewModelHelper builds for the host activity,
        // bound to a repository for the event id held in preferences; the attendance walk started
        // in onCreateView needs it ready.
        sessionViewModel.init(new SessionsRepository(ConstantsHelper.getPrefsEventId(getActivity())));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_speaker_details, container, false);

        // Kept so runTransaction and the attendance walk can read the event id from preferences
        // later.
        fragmentActivity = getActivity();

        eventSpeakerDatabaseRef = DatabaseTablesHelper.getEventSpeakersListDatabaseReference
                (ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                        ConferenceApplication.getInstance().getEvent().getEventId());

        viewPager = rootView.findViewById(R.id.viewpager);
        tabLayout = rootView.findViewById(R.id.tabs);

        mPersonProfilePhoto = rootView.findViewById(R.id.image_person_profile_photo);
        mPersonName = rootView.findViewById(R.id.text_person_name);
        mPersonRatingBar = rootView.findViewById(R.id.rating_bar_person);
        mPersonRatingCountText = rootView.findViewById(R.id.text_person_ratings_count);

        FragmentNavigationHelper.setToolbarTitle(getActivity(), "", false);

        // Joins first and last name with one space; Java string concatenation prints a null part
        // as "null".
        mPersonName.setText(speaker.getSpeakerUserObject().getFirstName() + " " + speaker.getSpeakerUserObject().getLastName());
        mPersonRatingBar.setRating(speaker.getAverageRating().floatValue());
        // Shows the count as "(n)", e.g. 12 reviews gives "(12)"; findSpeaker later replaces this
        // with the format_total_reviews string.
        mPersonRatingCountText.setText("(" + speaker.getTotalReviews() + ")");

        // Attendance observers are tied to this fragment's lifecycle, not to the view's.
        lifecycleOwner = this;

        // Without an image URL the placeholder is set directly; with one, the stored orientation
        // string must parse as an integer for Integer.valueOf.
        if (this.speaker.getSpeakerUserObject().getImageUrl() != null) {
            UiUtil.loadImageCircle(getContext(),
                    this.speaker.getSpeakerUserObject().getImageUrl(),
                    R.drawable.img_profile_picture_placeholder_small,
                    mPersonProfilePhoto,
                    Integer.valueOf(this.speaker.getSpeakerUserObject().getImageOrientation())
            );

        } else {
            mPersonProfilePhoto.setImageResource(R.drawable.img_profile_picture_placeholder_small);
        }

        // Starts the attendance walk at the first session key.
        determineSpeakerSessionsAttending(0);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so each return to this screen builds a new adapter with new child
        // fragments and adds one more view to the counter.
        setupViewPager(viewPager);
        runTransaction();
    }

    /**
     * One-time read of the speaker node; when it holds data, only the average rating and total
     * reviews are copied into the held Speaker and shown. A missing node or a cancelled read
     * leaves the header unchanged.
     */
    public void findSpeaker() {
        eventSpeakerDatabaseRef.child(speaker.getSpeakerKey()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    Speaker latestSpeakerObj = new Speaker(dataSnapshot);
                    speaker.setAverageRating(latestSpeakerObj.getAverageRating());
                    speaker.setTotalReviews(latestSpeakerObj.getTotalReviews());

                    mPersonRatingBar.setRating(speaker.getAverageRating().floatValue());
                    mPersonRatingCountText.setText(String.format(Locale.getDefault(),
                            getString(R.string.format_total_reviews), speaker.getTotalReviews()));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {}
        });
    }

    /**
     * Atomically adds one to event-speakers/<event id>/<speaker key>/views/android. Firebase may
     * re-run the handler if the value changes concurrently, so the increment is always made on the
     * MutableData passed in.
     */
    private void runTransaction() {
        try {
            FirebaseDatabase.getInstance().getReference().
                    child("event-speakers").child(ConstantsHelper.getPrefsEventId(fragmentActivity)).
                    child(speaker.getSpeakerKey()).child("views").child("android").runTransaction(new Transaction.Handler() {
                @NonNull
                @Override
                public Transaction.Result doTransaction(@Nullable MutableData data) {
                    // A null MutableData is committed unchanged, without counting.
                    if (data == null) {
                        return Transaction.success(data);
                    }

                    // An absent value counts from 0, so the first view stores 1 and a stored 41
                    // becomes 42; a present value must be an integer that unboxes to long.
                    long curVal = data.getValue() != null ? (long) data.getValue() : 0;
                    curVal++;
                    data.setValue(curVal);

                    return Transaction.success(data);
                }

                // The outcome is ignored, including errors and uncommitted results.
                @Override
                public void onComplete(@Nullable DatabaseError databaseError, boolean committed, @Nullable DataSnapshot dataSnapshot) {

                }
            });
        } catch (Exception e) {
            // Any exception thrown while building the path or starting the transaction is only
            // printed.
            e.printStackTrace();
        }
    }

    /**
     * Tab order follows addFragment order, Details first and My Review second, with the title
     * passed alongside each fragment.
     */
    private void setupViewPager(ViewPager viewPager) {
        speakerDetailsPageAdapter = new SpeakerDetailsPageAdapter(getChildFragmentManager());

        speakerDetailsPageAdapter.addFragment(SpeakerInnerDetailsFragment.newInstance(speaker), "Details");
        speakerDetailsPageAdapter.addFragment(SpeakerMyReviewFragment.newInstance(speaker), "My Review");

        speakerDetailsPageAdapter.notifyDataSetChanged();

        viewPager.setAdapter(speakerDetailsPageAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Walks the speaker's session keys one per call, with count as the index of the key to check.
     * A step only queries when isUserParticipating is false: it clears the view model's observers
     * for this fragment, then observes the current user's attendance details for that session, and
     * the callback calls the next index. The walk ends when the index reaches the key count, when
     * the flag is true (so with its initial value the first step logs and returns), or when there
     * is no session list.
     */
    private void determineSpeakerSessionsAttending(final int count)
    {
        try
        {
            if (speaker.getSessionIdList() != null) {
                Set<String> sessions = speaker.getSessionIdList().keySet();
                // An index equal to the size means every key has been visited, e.g. three keys end
                // at count 3.
                if (sessions.size() == count) {
                    Log.d(SPEAKER_FRAG_TAG, "Count has already exceeded session list size. Ending.");
                    return;
                }

                // A Set has no index, so the loop counts through it and keeps the key at position
                // count; with keys a, b, c and count 1 the session is b. The set's iteration order
                // fixes the positions, so it must stay the same between calls.
                int c = 0;
                String session = "";

                for (String key : sessions) {
                    if (c == count) {
                        session = key;
                    }

                    c++;
                }

                Log.d(SPEAKER_FRAG_TAG, "Processing session for count " + count + ": " + session);

                if (session != null && !session.trim().isEmpty()) {
                    if (!isUserParticipating) {
                        // Called before each new observe so that the previous step's observer,
                        // whose callback recurses, is cleared before the next one is added.
                        sessionViewModel.removeAllObservers(lifecycleOwner);
                        sessionViewModel.
                                getSessionAttendanceDetails(ConstantsHelper.getPrefsEventId(fragmentActivity),
                                        session, ConferenceApplication.getInstance().getFirebaseUser().getUid()).
                                observe(lifecycleOwner, new Observer<DataSnapshot>() {
                                    @Override
                                    public void onChanged(@Nullable DataSnapshot dataSnapshot) {
                                        if (dataSnapshot != null) {
                                            // The snapshot is mapped to a Session; only one that
                                            // is both open to all and ratable sets the flag, and
                                            // the next step then stops.
                                            Session session = dataSnapshot.getValue(Session.class);
                                            if (session != null && session.isOpenToAll() && session.isRatable()) {
                                                isUserParticipating = true;
                                            }
                                        }

                                        // Advances even when the snapshot is null or the session
                                        // does not qualify, so keys are tried in turn until one
                                        // qualifies.
                                        determineSpeakerSessionsAttending(count + 1);
                                    }
                                });
                    } else {
                        Log.d(SPEAKER_FRAG_TAG, "User is already participating. Ignoring check on session " + session);
                    }
                } else {
                    //session is empty. do nothing.
                    Log.d(SPEAKER_FRAG_TAG, "Session is empty. Doing nothing.");
                }
            } else {
                Log.w(SPEAKER_FRAG_TAG, "Speaker list is null. Unable to determine speaker session attendance");
            }
        } catch (Exception e) {
            // Any exception ends the walk after being printed.
            e.printStackTrace();
        }
    }
}
