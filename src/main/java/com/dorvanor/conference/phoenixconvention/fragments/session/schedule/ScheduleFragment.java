/*
 * Lists an event's sessions and lets the user join or leave them. Loading is a chain: the
 * SessionViewModel's LiveData gives the sessions, sorted by start time. One read of the user's
 * agenda node then marks which are joined, and one read of the speakers node attaches speakers.
 * Only then does showSessions hand the list to SessionAdapter and run its filter, whose result
 * count decides the placeholder. Each database step moves on even when cancelled, so the list
 * still appears. getFilterType picks the adapter filter; subclasses override it, and the filter
 * and scan buttons are set up only when it is not the My Agenda filter.
 */
package com.dorvanor.conference.phoenixconvention.fragments.session.schedule;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.adapters.recycleradapters.SessionAdapter;
import com.dorvanor.conference.phoenixconvention.fragments.session.SessionDetailsFragment;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.helpers.UiUtil;
import com.dorvanor.conference.phoenixconvention.models.Event;
import com.dorvanor.conference.phoenixconvention.models.Session;
import com.dorvanor.conference.phoenixconvention.models.Speaker;
import com.dorvanor.conference.phoenixconvention.models.Track;
import com.dorvanor.conference.phoenixconvention.qr.barcode.ScanQrWithToolbarActivity;
import com.dorvanor.conference.phoenixconvention.repositories.SessionsRepository;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;
import com.dorvanor.conference.phoenixconvention.viewmodels.SessionViewModel;
import com.dorvanor.conference.phoenixconvention.viewmodels.ViewModelHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The event's sessions in time order (SessionAdapter). The list is narrowed by the user's saved
 * filters (tracks and "recommended"), chosen in the filter dialog. Joining and leaving write the
 * session id under the user's agenda. The scan button marks attendance of any tracked session.
 */
public class ScheduleFragment extends ThemedFragment implements SessionAdapter.SessionAdapterCallbacks {

    /**
     * Argument key for the toolbar title; onCreate falls back to "" when the key is missing.
     */
    private static final String ARG_TITLE = "title";

    /**
     * Request code for the session-list scanner started from the scan button.
     */
    public static final int REQUEST_CODE_SCAN_SESSION = 106;

    private String title;
    /**
     * Refilled in place by showSessions; this same object is given to the adapter's constructor
     * and to updateSessionList.
     */
    private final ArrayList<Session> sessions = new ArrayList<>();
    /**
     * Copied from the event on each onCreateView; it feeds both the adapter and the entries of the
     * filter dialog.
     */
    private final ArrayList<Track> tracks = new ArrayList<>();

    private SessionAdapter sessionAdapter;
    private SessionViewModel sessionViewModel;

    /**
     * The user's agenda for this event, with children keyed by session id; a present child means
     * joined. Both references are set in onCreateView and must not be used before it.
     */
    private DatabaseReference agendaDatabaseReference;
    private DatabaseReference speakersDatabaseReference;

    private ProgressBar progressBar;
    private TextView placeholderText;

    public ScheduleFragment() {
        // Required empty public constructor
    }

    public static ScheduleFragment newInstance(String title) {
        ScheduleFragment fragment = new ScheduleFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The adapter filter this list shows. My Agenda shows the joined sessions instead.
     */
    @SessionAdapter.SessionFilterType
    protected String getFilterType() {
        // Also used as the constraint string passed to the adapter's filter in applyFilter, and to
        // decide which buttons onCreateView sets up.
        return SessionAdapter.FILTER_SCHEDULE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString(ARG_TITLE, "");
        }

        // Initialised with a repository for the event id saved in preferences; this runs on every
        // onCreate.
        sessionViewModel = ViewModelHelper.getViewModelProvider(getActivity(), null).get(SessionViewModel.class);
        sessionViewModel.init(new SessionsRepository(ConstantsHelper.getPrefsEventId(getActivity())));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule, container, false);

        FragmentNavigationHelper.setToolbarTitle(getActivity(), title, false);

        // The application must already hold the event; null tracks leave the list empty, so the
        // filter dialog then offers only "Recommended".
        Event event = ConferenceApplication.getInstance().getEvent();
        tracks.clear();
        if (event.getEventTracks() != null) {
            tracks.addAll(event.getEventTracks());
        }

        // Needs a signed-in Firebase user, since its uid names the agenda node.
        agendaDatabaseReference = DatabaseTablesHelper.getEventParticipantAgendaDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), event.getEventId(),
                ConferenceApplication.getInstance().getFirebaseUser().getUid());
        speakersDatabaseReference = DatabaseTablesHelper.getEventSpeakersListDatabaseReference(
                ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(), event.getEventId());

        progressBar = view.findViewById(R.id.progress_bar);
        placeholderText = view.findViewById(R.id.layout_placeholder);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view_sessions);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The fragment passes itself as the callbacks, so session taps and join taps come back to
        // onSessionClicked and onJoinButtonClicked.
        sessionAdapter = new SessionAdapter(getContext(), sessions, tracks, getFilterType(), this);
        recyclerView.setAdapter(sessionAdapter);

        // My Agenda hides the whole action bar and swaps the placeholder text for its own empty
        // message.
        if (SessionAdapter.FILTER_MY_AGENDA.equals(getFilterType())) {
            view.findViewById(R.id.layout_schedule_actions).setVisibility(View.GONE);
            placeholderText.setText(R.string.sessions_empty_my_agenda);
        } else {
            Button filterButton = view.findViewById(R.id.button_filter_sessions);
            filterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFilterDialog();
                }
            });

            Button scanSessionButton = view.findViewById(R.id.button_scan_session);
            scanSessionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the details screen, this scan has no session id, only the type and
                    // the two counts.
                    startActivityForResult(ScanQrWithToolbarActivity.newIntentSessionList(getContext(),
                            ScanQrWithToolbarActivity.TYPE_QR_SESSION_LIST,
                            ConstantsHelper.getTotalSessions(getContext()),
                            ConstantsHelper.getAttendedSessions(getContext())), REQUEST_CODE_SCAN_SESSION);
                }
            });
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts here rather than in onCreateView because loadSessions observes with
        // getViewLifecycleOwner, which is only available once onCreateView has returned.
        loadSessions();
    }

    /**
     * Reads the sessions, then which of them the user joined, then their speakers, and shows them.
     */
    private void loadSessions() {
        progressBar.setVisibility(View.VISIBLE);
        // The observer is bound to the view lifecycle, so it stops when the view is destroyed;
        // every new emission re-runs the whole chain, including both single database reads.
        sessionViewModel.getSessionList().observe(getViewLifecycleOwner(), new Observer<List<Session>>() {
            @Override
            public void onChanged(List<Session> sessionList) {
                // A null list counts as a failed load: the spinner stops and the placeholder shows
                // its current text.
                if (sessionList == null) {
                    progressBar.setVisibility(View.GONE);
                    placeholderText.setVisibility(View.VISIBLE);
                    return;
                }
                // Sorting a copy leaves the list held by the LiveData in its original order.
                ArrayList<Session> loadedSessions = new ArrayList<>(sessionList);
                Collections.sort(loadedSessions, new Comparator<Session>() {
                    @Override
                    public int compare(Session one, Session other) {
                        // Ascending start time, so a session at 900 comes before one at 1000;
                        // Long.compare avoids the overflow a subtraction of timestamps could
                        // cause.
                        return Long.compare(one.getStartTimestamp(), other.getStartTimestamp());
                    }
                });
                readJoinedSessions(loadedSessions);
            }
        });
    }

    private void readJoinedSessions(final ArrayList<Session> loadedSessions) {
        // A single read, not a lasting listener, so joins made elsewhere show only on the next
        // load.
        agendaDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (Session session : loadedSessions) {
                    // Joined only when a child with the session id exists; its value is not
                    // checked, and leaving deletes the child by writing null.
                    session.setJoined(dataSnapshot.hasChild(session.getSessionId()));
                }
                readSessionSpeakers(loadedSessions);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On cancel the joined flags stay as the repository gave them.
                readSessionSpeakers(loadedSessions);
            }
        });
    }

    private void readSessionSpeakers(final ArrayList<Session> loadedSessions) {
        speakersDatabaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each speaker is added to every loaded session whose id is a key in the speaker's
                // session map, so a session with two speakers gets both, in snapshot order.
                for (DataSnapshot speakerSnapshot : dataSnapshot.getChildren()) {
                    Speaker speaker = new Speaker(speakerSnapshot);
                    for (Session session : loadedSessions) {
                        if (speaker.getSessionIdList().containsKey(session.getSessionId())) {
                            session.getSpeakers().add(speaker);
                        }
                    }
                }
                showSessions(loadedSessions);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                showSessions(loadedSessions);
            }
        });
    }

    private void showSessions(ArrayList<Session> loadedSessions) {
        sessions.clear();
        sessions.addAll(loadedSessions);
        // The adapter gets the full list first; the filter then narrows what is shown.
        sessionAdapter.updateSessionList(sessions);
        applyFilter();
    }

    private void applyFilter() {
        // Filter.filter works asynchronously and reports back through the listener; count is the
        // number of rows left after filtering, and zero shows the placeholder.
        sessionAdapter.getFilter().filter(getFilterType(), new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                progressBar.setVisibility(View.GONE);
                placeholderText.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * "Recommended" and one entry per track; the checked ones are saved as the user's filters.
     */
    private void showFilterDialog() {
        // Entries already saved decide which boxes start checked.
        ArrayList<String> selectedFilters = ConstantsHelper.getPrefsUserSelectedFilters(getContext());

        // Index 0 is "Recommended" and track i sits at index i + 1; with two tracks, the arrays
        // hold three entries.
        final String[] filterKeys = new String[tracks.size() + 1];
        String[] filterLabels = new String[tracks.size() + 1];
        final boolean[] checkedFilters = new boolean[tracks.size() + 1];

        filterKeys[0] = ConstantsHelper.IS_FILTER_RECOMMENDED_ON;
        filterLabels[0] = getString(R.string.sessions_filter_recommended);
        for (int i = 0; i < tracks.size(); i++) {
            filterKeys[i + 1] = tracks.get(i).getTrackId();
            filterLabels[i + 1] = tracks.get(i).getName();
        }
        for (int i = 0; i < filterKeys.length; i++) {
            checkedFilters[i] = selectedFilters.contains(filterKeys[i]);
        }

        new AlertDialog.Builder(getContext())
                .setTitle(R.string.sessions_filter_title)
                .setMultiChoiceItems(filterLabels, checkedFilters, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // The dialog writes into the same array it was given, so Apply reads the
                        // current ticks; Cancel saves nothing, and the next opening rebuilds the
                        // array from preferences.
                        checkedFilters[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.sessions_filter_apply, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Joined with "," and no spaces, as the adapter matches the entries as they are.
                        StringBuilder filters = new StringBuilder();
                        for (int i = 0; i < filterKeys.length; i++) {
                            if (checkedFilters[i]) {
                                if (filters.length() > 0) filters.append(",");
                                filters.append(filterKeys[i]);
                            }
                        }
                        // With "Recommended" and the second of two tracks checked, this saves
                        // "<recommended key>,<second track id>"; with nothing checked it saves an
                        // empty string.
                        ConstantsHelper.setPrefsUserSelectedFilters(getContext(), filters.toString());
                        applyFilter();
                    }
                })
                .setNegativeButton(R.string.sessions_filter_cancel, null)
                .show();
    }

    @Override
    public void onSessionClicked(Session session) {
        // Opens the details screen for the tapped session through the navigation helper.
        FragmentNavigationHelper.changeFragment(getActivity(), SessionDetailsFragment.newInstance(session));
    }

    /**
     * Joins a session not yet joined, else leaves it, then updates the row.
     */
    @Override
    public void onJoinButtonClicked(final Session session) {
        // Decided from the session's flag at tap time: joined means leave, not joined means join.
        final boolean isJoining = !session.isJoined();
        // Writing null deletes the child, so leaving removes exactly the node readJoinedSessions
        // looks for.
        agendaDatabaseReference.child(session.getSessionId()).setValue(isJoining ? Boolean.TRUE : null,
                new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        if (databaseError == null) {
                            // The row changes only after the write succeeds; on failure
                            // notifyDataSetChanged redraws the rows so the button shows the
                            // unchanged state.
                            sessionAdapter.updateSessionAttendance(session.getSessionId(), isJoining);
                        } else {
                            UiUtil.showToastMessage(getContext(), getString(R.string.sessions_error_join));
                            sessionAdapter.notifyDataSetChanged();
                        }
                        // Checked after the update because in My Agenda leaving removes the row,
                        // and the last one removed shows the placeholder.
                        placeholderText.setVisibility(sessionAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                    }
                });
    }
}
