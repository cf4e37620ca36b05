/*
 * Builds the leaderboards from one read of the event's participant points, followed by one profile
 * read per participant. getParticipantPoints turns each participant node into an entry whose
 * points are tagged with their event day. getParticipantUsers adds names and, once the last
 * profile read answers, calls showLeaderboards. That method stores the entries and winners in
 * fields and builds the tabs. Selecting a tab runs showTab, which ranks fresh copies of the stored
 * entries and names the day's winner. Results that arrive after the fragment is detached are
 * dropped.
 */
package com.dorvanor.conference.phoenixconvention.fragments.leaderboards;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.dorvanor.conference.phoenixconvention.ConferenceApplication;
import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.helpers.DatabaseTablesHelper;
import com.dorvanor.conference.phoenixconvention.helpers.FragmentNavigationHelper;
import com.dorvanor.conference.phoenixconvention.models.Event;
import com.dorvanor.conference.phoenixconvention.models.EventParticipantPoints;
import com.dorvanor.conference.phoenixconvention.models.LeaderboardEntryObject;
import com.dorvanor.conference.phoenixconvention.models.User;
import com.dorvanor.conference.phoenixconvention.themed.ThemedFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The event's participants ranked by points: an "Overall" tab, then one tab per event day. Points
 * are read once from event-participant-points/<event>/<uid>/<pointKey>; a participant node that
 * also holds won_at_timestamp is a winner, and the winners are given their day by
 * LeaderboardEntryObject. A day tab ranks by the points earned up to and including that day.
 */
public class OptimizedLeaderboardsFragment extends ThemedFragment {

    private static final String TAG = OptimizedLeaderboardsFragment.class.getSimpleName();

    private TabLayout mTabLayout;
    private TextView mWinnerText;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private View mPlaceholder;
    private LeaderboardAdapter mAdapter;

    /**
     * Read once in onCreateView. The points read starts only when it is non-null, and getDayNumber
     * and the tab count rely on it afterwards.
     */
    private Event mEvent;
    /**
     * Every participant with their full points list. showTab builds its rows from these entries
     * rather than filtering the stored entries themselves.
     */
    private ArrayList<LeaderboardEntryObject> mEntries = new ArrayList<>();
    /**
     * The participants that filterLeaderboardList selects as winners, arranged by day for
     * retrieveWinnerForSpecificDay.
     */
    private ArrayList<LeaderboardEntryObject> mWinners = new ArrayList<>();

    public OptimizedLeaderboardsFragment() {
        // Required empty public constructor
    }

    public static OptimizedLeaderboardsFragment newInstance() {
        OptimizedLeaderboardsFragment fragment = new OptimizedLeaderboardsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_leaderboards, container, false);
        FragmentNavigationHelper.setToolbarTitle(getActivity(), getString(R.string.label_leaderboards), false);

        mTabLayout = view.findViewById(R.id.tabs_leaderboards);
        mWinnerText = view.findViewById(R.id.text_leaderboard_winner);
        mRecyclerView = view.findViewById(R.id.recycler_view_leaderboard);
        mProgressBar = view.findViewById(R.id.progress_bar);
        mPlaceholder = view.findViewById(R.id.layout_placeholder);

        mAdapter = new LeaderboardAdapter();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(mAdapter);
        // The listener is added before any tab exists. The select call at the end of
        // showLeaderboards is what first triggers it.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        mEvent = ConferenceApplication.getInstance().getEvent();
        // Without a loaded event there is nothing to read, so the placeholder is shown and no tabs
        // are built.
        if (mEvent != null) {
            getParticipantPoints();
        } else {
            mProgressBar.setVisibility(View.GONE);
            mPlaceholder.setVisibility(View.VISIBLE);
        }
        return view;
    }

    private void getParticipantPoints() {
        mProgressBar.setVisibility(View.VISIBLE);
        DatabaseTablesHelper.getEventParticipantPoints(ConferenceApplication.getInstance().getRootFirebaseDatabaseReference(),
                mEvent.getEventId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A detached fragment cannot reach its resources, which getString needs, so a late
                // answer is ignored.
                if (!isAdded()) {
                    return;
                }
                ArrayList<LeaderboardEntryObject> entries = new ArrayList<>();
                // Each child of the points node is one participant, keyed by user id.
                for (DataSnapshot participant : dataSnapshot.getChildren()) {
                    entries.add(toLeaderboardEntry(participant));
                }
                getParticipantUsers(entries);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG, "Points read cancelled: " + databaseError.getMessage());
                if (isAdded()) {
                    showLeaderboards(new ArrayList<LeaderboardEntryObject>());
                }
            }
        });
    }

    /**
     * One participant's row: each child with children is a points entry, given the event day it
     * was earned on; won_at_timestamp marks a winner.
     */
    private LeaderboardEntryObject toLeaderboardEntry(DataSnapshot participant) {
        List<EventParticipantPoints> points = new ArrayList<>();
        for (DataSnapshot child : participant.getChildren()) {
            // Children that hold a plain value, such as won_at_timestamp, have no children and are
            // not treated as points.
            if (child.getChildrenCount() > 0) {
                EventParticipantPoints participantPoints = new EventParticipantPoints(child, participant.getKey());
                participantPoints.setParticipantKey(participant.getKey());
                participantPoints.setDayNumber(getDayNumber(participantPoints.getCreatedAtTimestamp()));
                points.add(participantPoints);
            }
        }
        // The winner state is read from the whole participant node, while the points row is built
        // from the list. The two are then merged into one entry.
        LeaderboardEntryObject winnerState = new LeaderboardEntryObject(participant);
        LeaderboardEntryObject entry = new LeaderboardEntryObject(points);
        entry.setEventuserKey(participant.getKey());
        entry.setAlreadyAWinner(winnerState.getAlreadyAWinner());
        entry.setWonAtTimestamp(winnerState.getWonAtTimestamp());
        return entry;
    }

    /**
     * The 1-based event day of a timestamp from the event's day starts; null before the first day.
     */
    private Integer getDayNumber(Long timestamp) {
        Integer dayNumber = null;
        if (timestamp != null && mEvent.getTimestampList() != null) {
            for (int i = 0; i < mEvent.getTimestampList().size(); i++) {
                // The loop keeps the last index whose start is not after the timestamp. With day
                // starts 1000, 2000 and 3000, a timestamp of 2500 matches days 1 and 2 and gives
                // 2, while 500 matches none and gives null.
                if (timestamp >= mEvent.getTimestampList().get(i)) {
                    dayNumber = i + 1;
                }
            }
        }
        return dayNumber;
    }

    /**
     * Reads each participant's profile for the name, then shows the leaderboards.
     */
    private void getParticipantUsers(final ArrayList<LeaderboardEntryObject> entries) {
        if (entries.isEmpty()) {
            showLeaderboards(entries);
            return;
        }
        // A one-element array lets the anonymous listeners count down a shared value. With 3
        // entries it goes 3, 2, 1, 0, and the answer that reaches 0 shows the board.
        final int[] pending = {entries.size()};
        DatabaseReference root = ConferenceApplication.getInstance().getRootFirebaseDatabaseReference();
        for (final LeaderboardEntryObject entry : entries) {
            DatabaseTablesHelper.getUserDatabaseReference(root, entry.getEventuserKey())
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // If a profile is missing or its read is cancelled, the entry keeps no
                            // user and getName falls back to the user id.
                            if (dataSnapshot.exists()) {
                                User user = dataSnapshot.getValue(User.class);
                                if (user != null) {
                                    user.setUserKey(dataSnapshot.getKey());
                                }
                                entry.setEventUser(user);
                            }
                            onUserRead();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            onUserRead();
                        }

                        private void onUserRead() {
                            pending[0]--;
                            if (pending[0] == 0 && isAdded()) {
                                showLeaderboards(entries);
                            }
                        }
                    });
        }
    }

    private void showLeaderboards(ArrayList<LeaderboardEntryObject> entries) {
        mProgressBar.setVisibility(View.GONE);
        // Ranking starts only here, after every profile read has answered, so names are in place
        // before any row is drawn.
        mEntries = entries;
        mWinners = LeaderboardEntryObject.filterLeaderboardList(entries, true);
        LeaderboardEntryObject.arrangeParticipantPointsByDayAndTime(mWinners, mEvent);

        // Clearing first keeps a second call from duplicating tabs.
        mTabLayout.removeAllTabs();
        // Adding with false does not select, so the board is shown only once, by the explicit
        // select below.
        mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.label_leaderboards_overall)), false);
        // One tab per day start in the event's timestamp list; a start at the event's end opens no
        // day.
        int days = 0;
        if (mEvent.getTimestampList() != null) {
            for (Long dayStart : mEvent.getTimestampList()) {
                if (dayStart < mEvent.getEventEndTimestamp()) {
                    days++;
                }
            }
        }
        // Each day's tab sits at the same position as its day number, with Overall at 0. showTab
        // relies on that when it subtracts one to get a zero-based day.
        for (int day = 1; day <= days; day++) {
            mTabLayout.addTab(mTabLayout.newTab().setText(getString(R.string.format_leaderboards_day, day)), false);
        }
        // Selecting the first tab shows it through the tab listener.
        mTabLayout.getTabAt(0).select();
    }

    /**
     * Tab 0 ranks by all points; tab d ranks by the points of event days 1..d and names day d's
     * winner.
     */
    private void showTab(int position) {
        ArrayList<LeaderboardEntryObject> ranked = new ArrayList<>();
        for (LeaderboardEntryObject entry : mEntries) {
            // A new row is built per entry, and only that row is given the day filter.
            LeaderboardEntryObject row = new LeaderboardEntryObject(entry.getEventParticipantPointsList());
            row.setEventuserKey(entry.getEventuserKey());
            row.setEventUser(entry.getEventUser());
            row.setAlreadyAWinner(entry.getAlreadyAWinner());
            if (position > 0) {
                // Tab 2 passes 1, the zero-based index of day 2.
                row.setFilteredEventPointsList(position - 1);
            }
            ranked.add(row);
        }
        Collections.sort(ranked, new Comparator<LeaderboardEntryObject>() {
            @Override
            public int compare(LeaderboardEntryObject o1, LeaderboardEntryObject o2) {
                // Descending by total points, so 40 comes before 25. Collections.sort is stable,
                // so tied rows keep their order from mEntries.
                return o2.getTotalEventUserPoints().compareTo(o1.getTotalEventUserPoints());
            }
        });
        mAdapter.setData(ranked);
        mPlaceholder.setVisibility(ranked.isEmpty() ? View.VISIBLE : View.GONE);

        if (position > 0) {
            // When several winners share a day, the first one returned is named.
            ArrayList<LeaderboardEntryObject> dayWinners = LeaderboardEntryObject.retrieveWinnerForSpecificDay(mWinners, position - 1);
            if (dayWinners.isEmpty()) {
                mWinnerText.setText(getString(R.string.message_leaderboards_no_winner, position));
            } else {
                mWinnerText.setText(getString(R.string.format_leaderboards_day_winner, position, getName(dayWinners.get(0))));
            }
            mWinnerText.setVisibility(View.VISIBLE);
        } else {
            mWinnerText.setVisibility(View.GONE);
        }
    }

    /**
     * Joins and trims the first and last name. An entry with no profile shows its user id instead.
     */
    private static String getName(LeaderboardEntryObject entry) {
        User user = entry.getEventUser();
        if (user == null) {
            return entry.getEventuserKey();
        }
        return (user.getFirstName() + " " + user.getLastName()).trim();
    }

    /**
     * An inner class, because row binding uses the fragment's getString and getName.
     */
    private class LeaderboardAdapter extends RecyclerView.Adapter<LeaderboardAdapter.LeaderboardViewHolder> {

        private List<LeaderboardEntryObject> data = new ArrayList<>();

        void setData(List<LeaderboardEntryObject> list) {
            // The adapter keeps its own copy of the list, so later changes to the caller's list do
            // not reach the rows until setData is called again.
            data = new ArrayList<>(list);
            notifyDataSetChanged();
        }

        @Override
        public LeaderboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_leaderboard, parent, false);
            return new LeaderboardViewHolder(rowView);
        }

        @Override
        public void onBindViewHolder(LeaderboardViewHolder holder, int position) {
            LeaderboardEntryObject entry = data.get(position);
            // The rank is the 1-based position after sorting, so tied totals still get different
            // ranks.
            holder.rankText.setText(String.valueOf(position + 1));
            holder.nameText.setText(getName(entry));
            holder.pointsText.setText(getString(R.string.format_leaderboards_points, entry.getTotalEventUserPoints()));
            // The tag reflects the participant's overall winner state, not whether they won the
            // selected day.
            holder.winnerText.setVisibility(entry.getAlreadyAWinner() ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        class LeaderboardViewHolder extends RecyclerView.ViewHolder {

            TextView rankText;
            TextView nameText;
            TextView pointsText;
            TextView winnerText;

            LeaderboardViewHolder(View itemView) {
                super(itemView);
                rankText = itemView.findViewById(R.id.text_leaderboard_rank);
                nameText = itemView.findViewById(R.id.text_leaderboard_name);
                pointsText = itemView.findViewById(R.id.text_leaderboard_points);
                winnerText = itemView.findViewById(R.id.text_leaderboard_winner_tag);
            }
        }
    }
}
