/*
 * Checks how LeaderboardEntryObject turns event-participant-points snapshots into leaderboard
 * rows. Each test resets the app and builds an event from a snapshot whose timestamp_list holds
 * three day starts at 08:00. Snapshots.put yields a DataSnapshot of the given JSON, from which
 * rows are built either out of points entries through row or straight from the participant
 * snapshot. The tests cover point totals, the winner flag set by won_at_timestamp, splitting
 * winners from other participants and placing each win on an event day.
 */
package com.dorvanor.conference.phoenixconvention.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvanor.conference.phoenixconvention.models.Event;
import com.dorvanor.conference.phoenixconvention.models.EventParticipantPoints;
import com.dorvanor.conference.phoenixconvention.models.LeaderboardEntryObject;
import com.dorvanor.conference.phoenixconvention.support.AppRun;
import com.google.firebase.database.DataSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Leaderboard rows from event-participant-points snapshots: totals, winners and each event day's winner. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardEntryTest {
    /**
     * Built fresh in setUp and passed to arrangeParticipantPointsByDayAndTime to place each win on
     * a day.
     */
    private Event event;

    /** A time on a day of May 2026 in the phone's time zone; the event runs on the 4th, 5th and 6th. */
    private static long at(int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        // clear zeroes minutes, seconds and milliseconds, so the same day and hour always give the
        // same time, in the default time zone.
        calendar.clear();
        calendar.set(2026, Calendar.MAY, day, hour, 0);
        return calendar.getTimeInMillis();
    }

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
        // The event starts at at(4, 8) and ends at at(6, 18); the three entries of timestamp_list
        // are day indexes 0, 1 and 2.
        event = Snapshots.put("event", "{'start_timestamp':" + at(4, 8) + ",'end_timestamp':" + at(6, 18)
                + ",'timestamp_list':[" + at(4, 8) + "," + at(5, 8) + "," + at(6, 8) + "]}").getValue(Event.class);
    }

    /** One participant's row as the leaderboard and profile build it: each child with children is a points entry. */
    private static LeaderboardEntryObject row(DataSnapshot participant) {
        List<EventParticipantPoints> points = new ArrayList<>();
        for (DataSnapshot child : participant.getChildren()) {
            // Only children that have children count as points entries: p1, p2 and p3 qualify,
            // while leaf values such as won_at_timestamp and total_points are skipped.
            if (child.getChildrenCount() > 0) {
                points.add(new EventParticipantPoints(child, participant.getKey()));
            }
        }
        return new LeaderboardEntryObject(points);
    }

    @Test
    public void totalsAddEveryValueAndPerDayTotalsAreCumulative() throws Exception {
        DataSnapshot ana = Snapshots.put("points/ana", "{'p1':{'value':5,'created_at_timestamp':" + at(4, 10) + "},"
                + "'p2':{'value':3,'created_at_timestamp':" + at(5, 10) + "},'p3':{'description':'No value'},"
                + "'won_at_timestamp':" + at(5, 12) + ",'total_points':8}");
        // 5 + 3 = 8; p3 has a description but no value, so it adds nothing.
        assertEquals(Long.valueOf(8), row(ana).getTotalEventUserPoints());

        LeaderboardEntryObject stored = new LeaderboardEntryObject(ana);
        assertTrue(stored.getAlreadyAWinner());
        // Built straight from the snapshot, the total is 8, and this holds whether it comes from
        // total_points or from summing the values, since both give 8.
        assertEquals(Long.valueOf(8), stored.getTotalEventUserPoints());
        // Without won_at_timestamp the participant is not a winner.
        assertFalse(new LeaderboardEntryObject(Snapshots.put("points/cy", "{'p1':{'value':2}}")).getAlreadyAWinner());

        for (int tab = 0; tab < 2; tab++) {
            LeaderboardEntryObject byDay = row(ana);
            for (EventParticipantPoints points : byDay.getEventParticipantPointsList()) {
                String key = points.getKey();
                // p1 goes on day 1, p2 on day 2, and p3 gets no day.
                points.setDayNumber(key.equals("p1") ? Integer.valueOf(1) : key.equals("p2") ? Integer.valueOf(2) : null);
            }
            byDay.setFilteredEventPointsList(tab);
            // Tab 0 counts day 1 only, giving 5; tab 1 counts days 1 and 2 together, giving 5 + 3
            // = 8. A fresh row is built for each tab, so one filter does not carry into the next.
            assertEquals(Long.valueOf(tab == 0 ? 5 : 8), byDay.getTotalEventUserPoints());
        }
    }

    @Test
    public void eachEventDayGetsTheWinnerWhoWonOnIt() throws Exception {
        ArrayList<LeaderboardEntryObject> rows = new ArrayList<>();
        // Four participants have a win time and one has only a points entry.
        for (DataSnapshot participant : Snapshots.put("points", "{'ana':{'won_at_timestamp':" + at(5, 12) + "},"
                + "'ben':{'won_at_timestamp':" + at(4, 15) + "},'cy':{'p1':{'value':10}},"
                + "'dee':{'won_at_timestamp':" + at(6, 11) + "},'eve':{'won_at_timestamp':" + at(3, 11) + "}}").getChildren()) {
            rows.add(new LeaderboardEntryObject(participant));
        }
        ArrayList<LeaderboardEntryObject> winners = LeaderboardEntryObject.filterLeaderboardList(rows, true);
        assertEquals(4, winners.size());
        // With false only the participant without a win time remains, so it comes first.
        assertEquals("cy", LeaderboardEntryObject.filterLeaderboardList(rows, false).get(0).getEventuserKey());

        LeaderboardEntryObject.arrangeParticipantPointsByDayAndTime(winners, event);
        String[] dayWinners = {"ben", "ana", "dee"};
        // Wins at at(4, 15), at(5, 12) and at(6, 11) land on day indexes 0, 1 and 2, and each day
        // gets exactly one winner.
        for (int day = 0; day < dayWinners.length; day++) {
            ArrayList<LeaderboardEntryObject> won = LeaderboardEntryObject.retrieveWinnerForSpecificDay(winners, day);
            assertEquals(1, won.size());
            assertEquals(dayWinners[day], won.get(0).getEventuserKey());
        }
        assertEquals("eve", winners.get(0).getEventuserKey());
        // A win at at(3, 11), before the at(4, 8) start, is the earliest, so it sorts first and
        // gets no day.
        assertNull("a win before the event belongs to no day", winners.get(0).getDayNumber());
    }

    @Test
    public void aLastDayWinIsThatDaysWinnerAloneOrAfterADayWithoutAWinner() throws Exception {
        ArrayList<LeaderboardEntryObject> winners = new ArrayList<>();
        winners.add(new LeaderboardEntryObject(Snapshots.put("points/fay", "{'won_at_timestamp':" + at(6, 11) + "}")));
        LeaderboardEntryObject.arrangeParticipantPointsByDayAndTime(winners, event);
        // A single win at at(6, 11) becomes day index 2's winner.
        assertEquals(1, LeaderboardEntryObject.retrieveWinnerForSpecificDay(winners, 2).size());

        winners.add(new LeaderboardEntryObject(Snapshots.put("points/gus", "{'won_at_timestamp':" + at(4, 15) + "}")));
        LeaderboardEntryObject.arrangeParticipantPointsByDayAndTime(winners, event);
        // After a second win is added at at(4, 15), day index 1 has no winner while index 2 still
        // keeps the last-day win.
        assertEquals(0, LeaderboardEntryObject.retrieveWinnerForSpecificDay(winners, 1).size());
        assertEquals(1, LeaderboardEntryObject.retrieveWinnerForSpecificDay(winners, 2).size());
        assertEquals("fay", LeaderboardEntryObject.retrieveWinnerForSpecificDay(winners, 2).get(0).getEventuserKey());
    }
}
