/*
 * Shows conference sessions in a RecyclerView and narrows them through a Filter keyed by the
 * constraint text "My Agenda" or "Schedule". The adapter keeps a master list and a filtered list,
 * and the constructor points both at the same list. performFiltering builds a result from the
 * master list, and publishResults swaps it in as the filtered list, which every bind, item count
 * and attendance update then reads. Each row is bound by TopicViewHolder, which looks at the
 * previous filtered row to decide whether to repeat the start time. Clicks go out through
 * SessionAdapterCallbacks, and join results come back through updateSessionAttendance.
 */
package com.dorvanor.conference.phoenixconvention.adapters.recycleradapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringDef;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.helpers.ConstantsHelper;
import com.dorvanor.conference.phoenixconvention.helpers.DateUtil;
import com.dorvanor.conference.phoenixconvention.helpers.UiUtil;
import com.dorvanor.conference.phoenixconvention.models.Keyword;
import com.dorvanor.conference.phoenixconvention.models.Session;
import com.dorvanor.conference.phoenixconvention.models.Speaker;
import com.dorvanor.conference.phoenixconvention.models.Track;
import com.dorvanor.conference.phoenixconvention.models.User;
import com.dorvanor.conference.phoenixconvention.themed.utils.ThemeUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Implements Filterable so that getFilter().filter(...) can be called with one of the filter
 * constants below to recompute the rows.
 */
public class SessionAdapter extends RecyclerView.Adapter<SessionAdapter.TopicViewHolder> implements Filterable {

    private static final String TAG = SessionAdapter.class.getSimpleName();

    /**
     * Filter constants
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({FILTER_MY_AGENDA, FILTER_SCHEDULE})
    public @interface SessionFilterType {}

    /**
     * Matched literally against the filter constraint in performFiltering and against mFilterType
     * in updateSessionAttendance, so the text must stay identical in both places.
     */
    public static final String FILTER_MY_AGENDA = "My Agenda";

    public static final String FILTER_SCHEDULE = "Schedule";

    /**
     * Compared with the value from DateUtil.getSessionStatus in bindViewHolderItems; the switch
     * there only works while these numbers match the ones that method returns.
     */
    private static final int SESSION_PENDING = 0;

    private static final int SESSION_FINISHED = 1;

    private static final int SESSION_ONGOING = 2;

    private Context mContext;

    /**
     * Full set of sessions: every filter pass reads from it, and the join conflict check compares
     * against it.
     */
    private ArrayList<Session> mSessionsMasterList;

    /**
     * Rows currently displayed; RecyclerView positions index into this list. Right after
     * construction it is the same object as the master list.
     */
    private ArrayList<Session> mSessionsFilteredList;

    /**
     * Searched by track ID on every bind to find a session's track name and color.
     */
    private ArrayList<Track> mEventTracksList;

    /**
     * Called directly in the click handlers with no null check, so a null listener makes those
     * clicks throw.
     */
    private SessionAdapterCallbacks mListener;

    /**
     * Specifies the current filter type that is being implemented in adapter.
     */
    @SessionFilterType
    private String mFilterType;

    /**
     * The adapter does not change join state when the join button is pressed; it waits for the
     * owner to call updateSessionAttendance.
     */
    public interface SessionAdapterCallbacks {
        /**
         * Executed when user clicks on a session item.
         * @param session Session object.
         */
        void onSessionClicked(Session session);

        /**
         * Executed when user clicks on the join button of a session.
         * @param session Session object.
         */
        void onJoinButtonClicked(Session session);

    }

    /**
     * The sessions list is kept by reference as both the master and the filtered list, so until a
     * filter result is published, changes to one are changes to the other. filterType only decides
     * how updateSessionAttendance reacts; rows are not filtered until getFilter() is used.
     */
    public SessionAdapter(Context context, ArrayList<Session> sessions, ArrayList<Track> tracks,
                           @SessionFilterType String filterType, SessionAdapterCallbacks listener) {
        Log.d(TAG, "Sessions: " + sessions);
        mContext = context;
        mSessionsMasterList = sessions;
        mSessionsFilteredList = sessions;
        mEventTracksList = tracks;
        mFilterType = filterType;
        mListener = listener;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is created on each call. Android runs its performFiltering on a worker
        // thread, reading the master list, and runs publishResults on the main thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults result = new FilterResults();

                // A null or empty constraint skips filtering and publishes the whole master list.
                if (charSequence != null && charSequence.length() != 0) {
                    ArrayList<Session> filteredSessions = new ArrayList<>();

                    Log.i(TAG, "Filtering for: " + mFilterType);

                    // The constraint text picks the branch, not mFilterType; the log line above
                    // only prints mFilterType.
                    switch (charSequence.toString()) {
                        case FILTER_MY_AGENDA:
                            // My Agenda keeps sessions the user has joined plus sessions open to
                            // all, which have no join step.
                            for (Session session : mSessionsMasterList) {
                                if (session.isJoined() || session.isOpenToAll()) {
                                    filteredSessions.add(session);
                                }
                            }
                            break;

                        case FILTER_SCHEDULE:
                            // Saved filter choices: entries are compared with each session's track
                            // ID, so they are expected to be track IDs, optionally plus the entry
                            // "isRecommended".
                            ArrayList<String> userSelectedFiltersList = ConstantsHelper
                                    .getPrefsUserSelectedFilters(mContext);

                            // With no saved choices the schedule shows everything, and the result
                            // is the master list object itself rather than a copy.
                            if (userSelectedFiltersList.size() > 0) {
                                // The literal entry "isRecommended" asks for keyword matching and
                                // never matches a track ID.
                                boolean isRecommendedFlag = userSelectedFiltersList.contains("isRecommended");

                                // The user's chosen keywords drive the c check; the user is read
                                // once per filter pass.
                                User currentUser = ConferenceApplication.getInstance().getCurrentUser();

                                Log.d("FilterTest", "Interested keywords: " + currentUser.getChosenKeywords().toString());
                                Log.d("FilterTest", "Masterlist size: " + mSessionsMasterList.size());

                                for (Session session : mSessionsMasterList) {

                                    Log.d("FilterTest", "Session keywords: " + session.getKeywords());

                                    /* Condition A: Does session track exist in filters?
                                        Condition B: Flag if recommended tag exists in filter.
                                        Condition C: Is single user's interests matched with session keywords?
                                        Condition Y: Is session open to all?

                                        SHOW SESSION IF:
                                            1. Session is open to all.
                                            2. Only "Recommended" tag is filtered and session keywords
                                               match any user's keywords.
                                            3. "Recommended" tag and tracks are filtered
                                               AND session keywords match any user's keywords
                                               AND session tracks match filtered track list.
                                            4. Tracks are filtered AND session tracks match
                                               filtered track list.
                                     */
                                    boolean a = userSelectedFiltersList.contains((session.getEventTrackId()));
                                    // Worked cases for the chain below. Choices
                                    // ["isRecommended","T1"] keep a non-open session only if its
                                    // track is T1 and it shares a keyword with the user.
                                    // ["isRecommended"] alone keeps any keyword match, whatever
                                    // the track. ["T1","T2"] keep sessions on either track,
                                    // regardless of keywords. Sessions open to all pass in every
                                    // case.
                                    boolean b = isRecommendedFlag;
                                    boolean c = false;
                                    boolean y = session.isOpenToAll();

                                    // A session with a null or empty keyword list never sets c, so
                                    // it can only pass through y or the track-only branch.
                                    if (session.getKeywords() != null && !session.getKeywords().isEmpty()) {
                                        for (Keyword userKeyword : currentUser.getChosenKeywords()) {
                                            Log.d("FilterTest", "Session with keyword: " + session.toString());
                                            // Looks up each of the user's keyword IDs in the
                                            // session's keyword list and stops at the first hit.
                                            if (session.getKeywords().contains(userKeyword.getKeywordId())) {
                                                c = true;
                                                break;
                                            }
                                        }
                                    } else {
                                        Log.w("FilterTest", "No keywords for session: " + session.getSessionId());
                                    }

                                    // The checks run in order, so an open-to-all session is added
                                    // before any filter condition is looked at.
                                    if (y) {
                                        Log.d("FilterTest"   , "A - " + session.getSessionId());
                                        filteredSessions.add(session);
                                    } else if (b && userSelectedFiltersList.size() > 1) {
                                        Log.d("FilterTest"   , "B - " + session.getSessionId());
                                        // More than one choice with "isRecommended" among them
                                        // means at least one other entry, treated as a track ID,
                                        // so both the track and a keyword must match.
                                        if (a && c) {
                                            filteredSessions.add(session);
                                        }
                                    } else if (b) {
                                        Log.d("FilterTest"   , "C - " + session.getSessionId());
                                        if (c) {
                                            Log.d("FilterTest", "C-1");
                                            filteredSessions.add(session);
                                        }
                                    } else if (userSelectedFiltersList.size() > 0) {
                                        // Reached only when "isRecommended" is absent, so only the
                                        // track has to match.
                                        Log.d("FilterTest"   , "D - " + session.getSessionId());
                                        if (a) {
                                            filteredSessions.add(session);
                                        }
                                    }
                                }

                            } else {
                                filteredSessions = mSessionsMasterList;
                            }
                            Log.d(TAG, "Filtered results data: " + filteredSessions.toString());
                            break;
                        // Any other non-empty constraint leaves filteredSessions empty, so an
                        // empty list is published and no rows show.
                        default:
                            Log.w(TAG, "No implementation yet for filter type: "
                                    + charSequence.toString());
                    }
                    result.values = filteredSessions;
                    result.count = filteredSessions.size();
                } else {
                    Log.d(TAG, "Empty search constraint");
                    result.values = mSessionsMasterList;
                    result.count = mSessionsMasterList.size();
                }
                return result;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The cast holds because performFiltering always stores an ArrayList<Session> in
                // values, either a new list or the master list.
                mSessionsFilteredList = (ArrayList<Session>) filterResults.values;
                Log.d(TAG, "Filtered results size: " + mSessionsFilteredList.size());
                // A whole-list refresh is needed because rows can be added or removed anywhere in
                // the new result.
                notifyDataSetChanged();
            }


        };
    }
    /**
     * Inflates item_session without attaching it, since RecyclerView attaches the view itself.
     */
    @Override
    public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_session, parent, false);
        return new TopicViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TopicViewHolder holder, int position) {
        // Rows are read from the filtered list, so position refers to the last published filter
        // result.
        holder.bindViewHolderItems(mSessionsFilteredList.get(position));
    }

    @Override
    public int getItemCount() {
        return mSessionsFilteredList.size();
    }

    /**
     * Changes the join status of a session in the filtered list.
     * @param sessionId Session ID.
     * @param joinStatus New join status.
     */
    public void updateSessionAttendance(String sessionId, boolean joinStatus) {
        // Searches only the filtered list; a session that is not currently shown keeps its old
        // joined flag.
        for (int i = 0; i < mSessionsFilteredList.size(); i++) {
            Session session = mSessionsFilteredList.get(i);
            if (session.getSessionId().equals(sessionId)) {
                Log.d(TAG, joinStatus + " session: " + sessionId.toString());
                // The Session object is changed in place. Filter results hold the same objects as
                // the master list, so the master list sees the new flag too.
                session.setJoined(joinStatus);
                // mFilterType is the constructor value; if it is null, the String switch throws a
                // NullPointerException.
                switch (mFilterType) {
                    case FILTER_MY_AGENDA:
                        // In My Agenda mode only an un-join changes the row set. A join sets the
                        // flag without redrawing the row.
                        if (!joinStatus) {
                            // When the filtered list is still the same object as the master list,
                            // this also removes the session from the master list.
                            mSessionsFilteredList.remove(i);
                            notifyItemRemoved(i);
                            // The row that moves up into position i is redrawn because its
                            // start-time visibility depends on the row before it. For example,
                            // with two 10:00 rows where the second's time is hidden, removing the
                            // first leaves the second at position 0, which must show 10:00 again.
                            // The size check skips this when the removed row was last.
                            if(i < mSessionsFilteredList.size()) notifyItemChanged(i);
                        }
                        break;

                    default:
                        Log.w(TAG, "No implementation yet for filter type: " + mFilterType);
                        // Other modes keep the row and redraw it, which hides its progress bar and
                        // refreshes the join button image.
                        notifyItemChanged(i);
                }
                break;
            }
        }
    }

    /**
     * Replaces the master list of sessions.
     * @param sessions Master list of sessions
     */
    public void updateSessionList(ArrayList<Session> sessions) {
        // Only the master list changes. Rows come from the filtered list, so new sessions appear
        // only after the filter runs again; this notify just redraws the current filtered rows.
        mSessionsMasterList = sessions;
        notifyDataSetChanged();
    }

    /**
     * Returns the live filtered list, not a copy, so changing it changes what the adapter shows
     * without notifying RecyclerView.
     */
    public ArrayList<Session> getFilteredSessions() {
        return mSessionsFilteredList;
    }

    /**
     * A non-static inner class, so it reads the adapter's context, lists and listener directly.
     */
    class TopicViewHolder extends RecyclerView.ViewHolder {
        private TextView
                mSessionTimeText, mSessionNameText, mSessionVenueText, mSessionSpeakerText,
                mSessionTagText, mSessionOnGoingText;
        private ImageButton mViewSessionDetailsImageButton, mSessionJoinImageButton;
        private ConstraintLayout mSessionMainContainer;
        private ProgressBar mProgressBar;

        /**
         * Looks up every child view once, so binding does not repeat findViewById.
         */
        public TopicViewHolder(View itemView) {
            super(itemView);

            mSessionTimeText = itemView.findViewById(R.id.text_session_time);
            mSessionNameText = itemView.findViewById(R.id.text_session_name);
            mSessionVenueText = itemView.findViewById(R.id.text_session_venue);
            mSessionSpeakerText = itemView.findViewById(R.id.text_session_speaker);
            mSessionTagText = itemView.findViewById(R.id.text_session_tag);
            mSessionOnGoingText = itemView.findViewById(R.id.text_session_ongoing);
            mViewSessionDetailsImageButton =
                    itemView.findViewById(R.id.image_button_view_session_details);
            mSessionJoinImageButton = itemView.findViewById(R.id.image_button_join_session);
            mProgressBar = itemView.findViewById(R.id.progress_bar);
            mSessionMainContainer = itemView.findViewById(R.id.llSessionMainContainer);
        }

        /**
         * Sets or resets each view it touches on every call, because holders are reused for
         * different sessions.
         */
        public void bindViewHolderItems(final Session session) {

            // The tint color comes from ThemeUtil's saved event primary color, the same color used
            // for the ongoing label.
            ThemeUtil.tintDrawableColor(mSessionJoinImageButton.getDrawable(),
                    ThemeUtil.getInstance(mContext).getPrefsEventPrimaryColor());

            mSessionOnGoingText.setTextColor(
                    ThemeUtil.getInstance(mContext).getPrefsEventPrimaryColor());

            // The formatted start time is kept to compare with the previous row's start time
            // below.
            final String startHour = DateUtil.retrieveDateInSystemTime(mContext,
                    new Date(session.getStartTimestamp()));
            String endHour = DateUtil.retrieveDateInSystemTime(mContext,
                    new Date(session.getEndTimestamp()));
            mSessionTimeText.setText(startHour + " - " + endHour);

            // Hidden on every bind and shown only after a join click, so the next rebind of this
            // row, such as the notifyItemChanged in updateSessionAttendance, clears it.
            mProgressBar.setVisibility(View.GONE);

            // Finished sessions are dimmed to 40% opacity, while pending and ongoing ones stay
            // fully opaque; the ongoing label shows only for ongoing sessions.
            switch (DateUtil.getSessionStatus(session.getStartTimestamp(),
                    session.getEndTimestamp())) {
                case SESSION_PENDING:
                    mSessionOnGoingText.setVisibility(View.GONE);
                    mSessionMainContainer.setAlpha(1);
                    break;

                case SESSION_FINISHED:
                    mSessionOnGoingText.setVisibility(View.GONE);
                    mSessionMainContainer.setAlpha(0.4f);
                    break;

                case SESSION_ONGOING:
                    mSessionOnGoingText.setVisibility(View.VISIBLE);
                    mSessionMainContainer.setAlpha(1);
                default:
                    break;
            }

            // Check if session is not first item AND
            // If session start time is the same as its preceding session, hide the start time view.
            if (getAdapterPosition() > 0 &&
                    startHour.equals(DateUtil.retrieveDateInSystemTime(mContext, new Date(
                            mSessionsFilteredList.get(getAdapterPosition() - 1).getStartTimestamp())))
            ) {
                mSessionTimeText.setVisibility(View.GONE);
            } else {
                mSessionTimeText.setVisibility(View.VISIBLE);
            }

            mSessionNameText.setText(session.getTitle());
            mSessionVenueText.setText(session.getVenue());

            final ArrayList<Speaker> sessionSpeakers = session.getSpeakers();
            if (sessionSpeakers != null && !sessionSpeakers.isEmpty()) {
                mSessionSpeakerText.setVisibility(View.VISIBLE);
                StringBuilder speakerName = new StringBuilder();
                // Builds a comma-separated list of "first last" names with no separator after the
                // final speaker; for example, speakers Ann Lee and Bo Chan give "Ann Lee, Bo
                // Chan". Null speakers and speakers without a user object are skipped.
                for (int i = 0; i < sessionSpeakers.size(); i++) {
                    Speaker speaker = sessionSpeakers.get(i);
                    if (i == sessionSpeakers.size()-1) {
                        if (speaker != null && speaker.getSpeakerUserObject() != null) {
                            speakerName.append(speaker.getSpeakerUserObject().getFirstName() + " " +
                                    speaker.getSpeakerUserObject().getLastName());
                        }
                    } else {
                        if (speaker != null && speaker.getSpeakerUserObject() != null) {
                            speakerName.append(speaker.getSpeakerUserObject().getFirstName() + " " +
                                    speaker.getSpeakerUserObject().getLastName() + ", ");
                        }
                    }
                }
                mSessionSpeakerText.setText(speakerName.toString());
            } else {
                mSessionSpeakerText.setVisibility(View.GONE);
            }

            // Set tag info
            if (session.getEventTrackId() != null) {
                mSessionTagText.setVisibility(View.VISIBLE);

                // Pair the track name with its color by performing a search in event tracks list.
                for (Track track : mEventTracksList) {
                    // A linear search through all tracks that stops at the first track whose ID
                    // matches.
                    if (session.getEventTrackId().equals(
                            track.getTrackId())) {
                        mSessionTagText.setText(track.getName());
                        // Without a color code the background is left as it was. A code that
                        // Color.parseColor cannot read throws IllegalArgumentException during
                        // binding.
                        if (track.getColorCode() != null)
                            mSessionTagText.setBackgroundColor(
                                    Color.parseColor(track.getColorCode()));

                        break;
                    }
                }

            } else { // Session has no track
                mSessionTagText.setVisibility(View.GONE);
            }

            // Details are disabled when the session is not ratable and has no description.
            if (!session.isRatable() &&
                    (session.getDescription() == null || session.getDescription().trim().isEmpty())) {
                mViewSessionDetailsImageButton.setEnabled(false);
            } else {
                // The click listener is attached only in this branch, when details are enabled.
                mViewSessionDetailsImageButton.setEnabled(true);
                mViewSessionDetailsImageButton
                        .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onSessionClicked(session);
                    }
                });
            }

            // Session attendance buttons
            if (!session.isOpenToAll()) {
                mSessionJoinImageButton.setVisibility(View.VISIBLE);
                // The selected state mirrors isJoined and picks the un-join or the join image.
                mSessionJoinImageButton.setSelected(session.isJoined());
                if (mSessionJoinImageButton.isSelected()) {
                    mSessionJoinImageButton.setImageDrawable(ContextCompat
                            .getDrawable(mContext, R.drawable.btn_unjoin_yellow));
                } else {
                    mSessionJoinImageButton.setImageDrawable(ContextCompat
                            .getDrawable(mContext, R.drawable.btn_join_purple));
                }
                mSessionJoinImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        /* Before allowing user to join session, ensure that there is no session
                            conflict within user agenda. */
                        if (Session.isSessionConflict(session, mSessionsMasterList)) {
                            // The conflict check is given the full master list, not just the rows
                            // shown under the current filter.
                            try {
                                UiUtil.showToastMessage(mContext,
                                        mContext.getString(R.string.error_message_session_time_conflict));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Joining and un-joining is not allowed once the joining period has expired.
                            if (Session.isSessionJoiningPeriodExpired(session)) {
                                try {
                                    UiUtil.showToastMessage(mContext,
                                            mContext.getString(R.string.error_message_session_joining_expired));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // The join is not applied here. The listener receives the session,
                                // and the progress bar stays visible until this row is rebound.
                                mListener.onJoinButtonClicked(session);
                                mProgressBar.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
            else { // Open to all, no joining needed
                // Open-to-all sessions have no join button; both filters already include them
                // without a join.
                mSessionJoinImageButton.setVisibility(View.GONE);
            }
        }
    }


}
