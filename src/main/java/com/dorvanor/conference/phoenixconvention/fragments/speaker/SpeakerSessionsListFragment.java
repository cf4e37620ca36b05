/*
 * Lists the sessions of one speaker, picked out of the event's full session list rather than
 * loaded one by one. onCreate reads the speaker from the arguments and prepares the session view
 * model, and onCreateView builds the list. onViewCreated then observes the view model. Each time a
 * session list is published, it is filtered to the speaker's session ids, sorted by start time and
 * redrawn. The adapter draws from the same sessions list that the observer refills.
 */
package com.dorvanor.conference.phoenixconvention.fragments.speaker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.fragments.session.SessionDetailsFragment;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.helpers.DateUtil;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.models.Session;
import com.dorvanor.conference.phoenixconvention.models.Speaker;
import com.dorvanor.conference.phoenixconvention.repositories.SessionsRepository;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;
import com.dorvanor.conference.phoenixconvention.viewmodels.SessionViewModel;
import com.dorvanor.conference.phoenixconvention.viewmodels.ViewModelHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The sessions of one speaker (the keys of Speaker.getSessionIdList) in time order. A tap opens
 * the session's details.
 */
public class SpeakerSessionsListFragment extends ThemedFragment {

    /**
     * Argument key for the Parcelable speaker.
     */
    private static final String SPEAKER_TAG = "speaker_object";

    /**
     * Read in onCreate and used on every list update, so the fragment relies on newInstance having
     * set it.
     */
    private Speaker speaker;
    /**
     * Rebuilt from scratch on each update; the adapter reads it directly.
     */
    private final ArrayList<Session> sessions = new ArrayList<>();

    private SessionViewModel sessionViewModel;
    private SpeakerSessionAdapter sessionAdapter;
    private ProgressBar progressBar;
    private View placeholderLayout;

    public SpeakerSessionsListFragment() {
        // Required empty public constructor
    }

    /**
     * The speaker travels in the arguments bundle, so Speaker has to be Parcelable and the
     * fragment can be rebuilt from its arguments.
     */
    public static SpeakerSessionsListFragment newInstance(Speaker speaker) {
        SpeakerSessionsListFragment fragment = new SpeakerSessionsListFragment();
        Bundle args = new Bundle();
        args.putParcelable(SPEAKER_TAG, speaker);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            speaker = getArguments().getParcelable(SPEAKER_TAG);
        }

        // The view model comes from the provider that ViewModelHelper builds for the host
        // activity, and it is given a repository for the event id stored in preferences.
        sessionViewModel = ViewModelHelper.getViewModelProvider(getActivity(), null).get(SessionViewModel.class);
        sessionViewModel.init(new SessionsRepository(ConstantsHelper.getPrefsEventId(getActivity())));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_speaker_sessions_list, container, false);

        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.speakers_label_sessions), false);

        progressBar = view.findViewById(R.id.progress_bar);
        placeholderLayout = view.findViewById(R.id.layout_placeholder);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view_sessions);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        sessionAdapter = new SpeakerSessionAdapter();
        recyclerView.setAdapter(sessionAdapter);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The spinner stays until the observer delivers the first list.
        progressBar.setVisibility(View.VISIBLE);
        // Observing with the view's lifecycle owner stops delivery when the view is destroyed, so
        // the callback only touches views of the current view.
        sessionViewModel.getSessionList().observe(getViewLifecycleOwner(), new Observer<List<Session>>() {
            @Override
            public void onChanged(List<Session> sessionList) {
                // Each delivery replaces the previous result instead of adding to it.
                sessions.clear();
                // A null list counts as empty, which leaves the placeholder showing.
                if (sessionList != null) {
                    for (Session session : sessionList) {
                        // Only the keys of the speaker's session id map matter: a session is kept
                        // when its id is one of them.
                        if (speaker.getSessionIdList().containsKey(session.getSessionId())) {
                            // Adds this speaker to the matched session's speaker list before the
                            // session is kept.
                            session.getSpeakers().add(speaker);
                            sessions.add(session);
                        }
                    }
                }
                // Earliest start first, e.g. starts 9000 and 3000 come out as 3000, 9000.
                // Long.compare needs no subtraction that could overflow an int, and
                // Collections.sort is stable, so sessions with equal starts keep the view model's
                // order.
                Collections.sort(sessions, new Comparator<Session>() {
                    @Override
                    public int compare(Session one, Session other) {
                        return Long.compare(one.getStartTimestamp(), other.getStartTimestamp());
                    }
                });
                sessionAdapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
                // No matching session shows the placeholder in place of an empty list.
                placeholderLayout.setVisibility(sessions.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Binds rows straight from the outer sessions list.
     */
    private class SpeakerSessionAdapter extends RecyclerView.Adapter<SpeakerSessionAdapter.SessionViewHolder> {

        @NonNull
        @Override
        public SessionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new SessionViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_speaker_session, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull SessionViewHolder holder, int position) {
            final Session session = sessions.get(position);

            holder.nameText.setText(session.getTitle());
            // Reads as the medium date, two spaces, then the start and end times in the device's
            // 12 or 24 hour format, e.g. a date followed by "10:00 - 11:30". Only the start's date
            // is shown, so a session that ends on a later day shows just its end time.
            holder.timeText.setText(android.text.format.DateFormat.getMediumDateFormat(getContext())
                    .format(new Date(session.getStartTimestamp()))
                    + "  " + DateUtil.retrieveDateInSystemTime(getContext(), new Date(session.getStartTimestamp()))
                    + " - " + DateUtil.retrieveDateInSystemTime(getContext(), new Date(session.getEndTimestamp())));
            holder.venueText.setText(session.getVenue());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The session captured at bind time is passed, and the listener is reset on
                    // every bind, so a recycled row opens the session it shows.
                    FragmentNavigationHelper.changeFragment(getActivity(), SessionDetailsFragment.newInstance(session));
                }
            });
        }

        @Override
        public int getItemCount() {
            return sessions.size();
        }

        /**
         * Finds the row's three text views once per inflated row.
         */
        class SessionViewHolder extends RecyclerView.ViewHolder {
            private final TextView nameText;
            private final TextView timeText;
            private final TextView venueText;

            SessionViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.text_session_name);
                timeText = itemView.findViewById(R.id.text_session_time);
                venueText = itemView.findViewById(R.id.text_session_venue);
            }
        }
    }
}
