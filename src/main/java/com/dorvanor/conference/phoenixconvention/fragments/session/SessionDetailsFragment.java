/*
 * Shows one session, passed in as a Parcelable argument. onCreate unpacks it, and onCreateView
 * fills the title, date and time range, venue, comma-joined speaker names and matching track tag
 * from it. It then wires two buttons and attaches SessionLiveQaFragment as a child fragment. The
 * confirm button starts the QR scanner for this session id, passing the total and attended counts
 * from ConstantsHelper. The rate button shows only for ratable sessions and opens the review
 * screen only while isUserParticipating is true at the moment of the tap.
 */
package com.dorvanor.conference.phoenixconvention.fragments.session;

import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.activities.review.WriteReviewActivity;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.helpers.DateUtil;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.helpers.UiUtil;
import com.dorvanor.conference.phoenixconvention.models.Session;
import com.dorvanor.conference.phoenixconvention.models.Speaker;
import com.dorvanor.conference.phoenixconvention.models.Track;
import com.dorvanor.conference.phoenixconvention.qr.barcode.ScanQrWithToolbarActivity;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;

import java.util.Date;

/**
 * One session: its time, venue, speakers, track and description, a button that scans the
 * session's QR code to confirm attendance, a button to rate the session, and the live Q&A page
 * (SessionLiveQaFragment) as a child fragment.
 */
public class SessionDetailsFragment extends ThemedFragment {

    /**
     * Bundle key under which newInstance stores the session and onCreate reads it back.
     */
    private static final String ARG_SESSION = "session";

    /**
     * Request codes given to startActivityForResult when opening the review screen and the session
     * scanner.
     */
    public static final int REQUEST_CODE_WRITE_REVIEW = 100;
    public static final int REQUEST_CODE_SCAN_SESSION = 105;

    /**
     * Must be non-null before onCreateView runs, since every view is filled through it; only
     * newInstance puts it in the arguments.
     */
    private Session session;

    /**
     * Set by the child SessionLiveQaFragment from the user's attendance logs of this session.
     * Starts true, as in SessionLiveQaFragment; rating the session needs it.
     */
    public boolean isUserParticipating = true;

    public SessionDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * The session goes into the arguments Bundle so it survives re-creation, when the system calls
     * the empty constructor and restores the arguments.
     */
    public static SessionDetailsFragment newInstance(Session session) {
        SessionDetailsFragment fragment = new SessionDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_SESSION, session);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Read again on every creation, including after the fragment is restored.
            session = getArguments().getParcelable(ARG_SESSION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_session_details, container, false);

        // Empty toolbar title; the session title is shown in the layout instead.
        FragmentNavigationHelper.setToolbarTitle(getActivity(), "", false);

        TextView titleText = view.findViewById(R.id.text_session_title);
        TextView timeText = view.findViewById(R.id.text_session_time);
        TextView venueText = view.findViewById(R.id.text_session_venue);
        TextView speakerText = view.findViewById(R.id.text_session_speaker);
        TextView tagText = view.findViewById(R.id.text_session_tag);
        TextView descriptionText = view.findViewById(R.id.text_session_description);

        titleText.setText(session.getTitle());
        // Builds "<medium date>  <start> - <end>", with two spaces before the start time; both
        // times go through DateUtil, while the date uses the system's medium date format.
        timeText.setText(DateFormat.getMediumDateFormat(getContext()).format(new Date(session.getStartTimestamp()))
                + "  " + DateUtil.retrieveDateInSystemTime(getContext(), new Date(session.getStartTimestamp()))
                + " - " + DateUtil.retrieveDateInSystemTime(getContext(), new Date(session.getEndTimestamp())));
        venueText.setText(session.getVenue());

        StringBuilder speakerNames = new StringBuilder();
        for (Speaker speaker : session.getSpeakers()) {
            // The separator goes before every name but the first, so two speakers give "First
            // Last, First Last"; with no speakers the builder stays empty and the view is hidden
            // below.
            if (speakerNames.length() > 0) speakerNames.append(", ");
            speakerNames.append(speaker.getSpeakerUserObject().getFirstName()).append(" ")
                    .append(speaker.getSpeakerUserObject().getLastName());
        }
        speakerText.setText(speakerNames.toString());
        speakerText.setVisibility(speakerNames.length() > 0 ? View.VISIBLE : View.GONE);

        // Either a null track id or a null track list skips the tag, which keeps its layout
        // visibility; the first track with an equal id wins, and its colour code must be a string
        // Color.parseColor accepts, such as "#RRGGBB".
        if (session.getEventTrackId() != null && ConferenceApplication.getInstance().getEvent().getEventTracks() != null) {
            for (Track track : ConferenceApplication.getInstance().getEvent().getEventTracks()) {
                if (session.getEventTrackId().equals(track.getTrackId())) {
                    tagText.setText(track.getName());
                    if (track.getColorCode() != null) tagText.setBackgroundColor(Color.parseColor(track.getColorCode()));
                    tagText.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }

        descriptionText.setText(session.getDescription());

        Button confirmAttendanceButton = view.findViewById(R.id.button_confirm_attendance);
        confirmAttendanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scans with TYPE_QR_SESSION and this session's id, plus the total and attended
                // session counts kept by ConstantsHelper.
                startActivityForResult(ScanQrWithToolbarActivity.newIntentSession(getContext(),
                        ScanQrWithToolbarActivity.TYPE_QR_SESSION, session.getSessionId(),
                        ConstantsHelper.getTotalSessions(getContext()),
                        ConstantsHelper.getAttendedSessions(getContext())), REQUEST_CODE_SCAN_SESSION);
            }
        });

        Button rateSessionButton = view.findViewById(R.id.button_rate_session);
        // The button is hidden for sessions that are not ratable, but its listener is still
        // attached.
        rateSessionButton.setVisibility(session.isRatable() ? View.VISIBLE : View.GONE);
        rateSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read at tap time, so a value changed after the view was built still
                // applies.
                if (isUserParticipating) {
                    startActivityForResult(WriteReviewActivity.newIntent(getContext(), false, true, false,
                            session.getSessionId(), null), REQUEST_CODE_WRITE_REVIEW);
                } else {
                    UiUtil.showToastMessage(getContext(), getString(R.string.sessions_error_prohibited_rating));
                }
            }
        });

        // Uses the child fragment manager so the Q&A fragment is tied to this fragment's
        // lifecycle; replace runs on every onCreateView, so a rebuilt view gets a fresh Q&A
        // instance for the same session.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.layout_session_live_qa, SessionLiveQaFragment.newInstance(session))
                .commit();

        return view;
    }
}
