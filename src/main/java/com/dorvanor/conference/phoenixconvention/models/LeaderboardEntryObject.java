/*
 * Represents one participant's leaderboard row: their points records and total, whether and when
 * they won, and an optional day index. Rows come from a Firebase DataSnapshot (key, win time and
 * stored total) or from a points list whose values are summed. The static helpers work on whole
 * lists. filterLeaderboardList splits winners from the rest, and
 * arrangeParticipantPointsByDayAndTime sorts rows by win time and numbers the event day of each
 * win. retrieveWinnerForSpecificDay then picks one tab's rows, so numbering must run before that
 * lookup.
 */
package com.dorvanor.conference.phoenixconvention.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.dorvanor.conference.phoenixconvention.helpers.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class LeaderboardEntryObject implements Parcelable {

    public static final Creator<LeaderboardEntryObject> CREATOR = new Creator<LeaderboardEntryObject>() {
        @Override
        public LeaderboardEntryObject createFromParcel(Parcel in) {
            return new LeaderboardEntryObject(in);
        }

        @Override
        public LeaderboardEntryObject[] newArray(int size) {
            return new LeaderboardEntryObject[size];
        }
    };
    private User eventUser;
    private String eventuserKey;
    private List<EventParticipantPoints> eventParticipantPointsList = new ArrayList<>();
    private Long totalEventUserPoints = 0l;
    /**
     * False and 0 mean no win; the snapshot constructor sets both when a won_at_timestamp child
     * exists.
     */
    private Boolean isAlreadyAWinner = false;
    private Long wonAtTimestamp = 0l;
    /**
     * Index of the event day on which the win falls, starting at 0. It stays null until
     * arrangeParticipantPointsByDayAndTime numbers the row.
     */
    private Integer dayNumber;

    public LeaderboardEntryObject() {
    }

    /**
     * Reads in the same order writeToParcel writes; createTypedArrayList returns null for a list
     * that was written as null.
     */
    protected LeaderboardEntryObject(Parcel in) {
        eventUser = in.readParcelable(User.class.getClassLoader());
        eventuserKey = in.readString();
        eventParticipantPointsList = in.createTypedArrayList(EventParticipantPoints.CREATOR);
        totalEventUserPoints = (Long) in.readValue(Long.class.getClassLoader());
        isAlreadyAWinner = (Boolean) in.readValue(Boolean.class.getClassLoader());
        wonAtTimestamp = (Long) in.readValue(Long.class.getClassLoader());
        dayNumber = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public LeaderboardEntryObject(DataSnapshot eventParticipantData) {
        this.eventuserKey = eventParticipantData.getKey();

        if (eventParticipantData.hasChild("won_at_timestamp")) {
            this.isAlreadyAWinner = true;
            // The casts expect whole numbers, which Firebase returns as Long; a fractional value
            // would make the cast throw.
            this.wonAtTimestamp = (Long) eventParticipantData.child("won_at_timestamp").getValue();
        }

        if (eventParticipantData.hasChild("total_points")) {
            this.totalEventUserPoints = (Long) eventParticipantData.child("total_points").getValue();
        }
    }

    /**
     * The list is copied, so later changes to the caller's list do not touch this row. The key
     * comes from the first record, so the records should belong to one participant; an empty list
     * leaves the key null and the total 0.
     */
    public LeaderboardEntryObject(List<EventParticipantPoints> eventParticipantPointsList) {
        this.eventParticipantPointsList = new ArrayList<>(eventParticipantPointsList);

        for (EventParticipantPoints epp : eventParticipantPointsList) {

            if (epp.getValue() != null) {
                totalEventUserPoints += epp.getValue();
            }
        }

        if (eventParticipantPointsList.size() > 0) {
            this.eventuserKey = eventParticipantPointsList.get(0).getParticipantKey();
        }
    }

    /**
     * Tab position 0 keeps points up to day 1, position 1 up to day 2, and so on, then the total
     * is recomputed. The filtered copy replaces the list, so a later call starts from the records
     * the earlier call kept.
     */
    public void setFilteredEventPointsList(int selectedTabPosition) {

        ArrayList<EventParticipantPoints> epps = EventParticipantPoints.retrievePointsUpToDay(eventParticipantPointsList, (selectedTabPosition + 1));

        this.eventParticipantPointsList = new ArrayList<>(epps);

        // Reset before summing; without it the filtered points would be added onto the old total.
        totalEventUserPoints = 0l;

        for (EventParticipantPoints epp : eventParticipantPointsList) {

            Log.e("TAG", "Event Points: " + epp.toString());

            if (epp.getValue() != null) {
                totalEventUserPoints += epp.getValue();
            }
        }
    }

    /**
     * Keeps rows whose winner flag equals alreadyWon; each row's flag must be non-null, as it is
     * unless set to null.
     */
    public static ArrayList<LeaderboardEntryObject> filterLeaderboardList(ArrayList<LeaderboardEntryObject> allLeaderboardObjectsList, boolean alreadyWon) {

        ArrayList<LeaderboardEntryObject> filteredLeaderboardList = new ArrayList<>();

        for (LeaderboardEntryObject leo : allLeaderboardObjectsList) {

            if (leo.isAlreadyAWinner.equals(alreadyWon)) {
                filteredLeaderboardList.add(leo);
            }
        }

        return filteredLeaderboardList;
    }

    /**
     * Compares the day index with the tab position unchanged, so tab 0 matches day 0; rows that
     * were never numbered are left out.
     */
    public static ArrayList<LeaderboardEntryObject> retrieveWinnerForSpecificDay(ArrayList<LeaderboardEntryObject> allLeaderboardObjectsList, int selectedTabPosition) {

        ArrayList<LeaderboardEntryObject> filteredLeaderboardList = new ArrayList<>();

        for (LeaderboardEntryObject leo : allLeaderboardObjectsList) {

            if (leo.getDayNumber() != null) {

                Log.e("EPP", "Participant " + leo.getEventuserKey());
                Log.e("EPP", "Participant " + leo.getDayNumber());

                if (leo.getDayNumber().intValue() == selectedTabPosition) {
                    filteredLeaderboardList.add(leo);
                }
            } else {
                Log.e("EPP", "Day is null");
            }
        }
        return filteredLeaderboardList;
    }

    /**
     * Sorts the given list in place by win time, then writes day indexes from the first win inside
     * the event onward. The event's timestamp list must hold at least daySpan + 1 entries, because
     * indexes up to daySpan are read.
     */
    public static void arrangeParticipantPointsByDayAndTime(List<LeaderboardEntryObject> allLeaderboardObjectsList, Event event) {

        Date dateA, dateB;
        int dayNumber = 1;
        boolean isEventStarted = false;

        // A row with a null win time compares equal to every other row; Collections.sort is
        // stable, so such rows keep their relative order.
        Collections.sort(allLeaderboardObjectsList, new Comparator<LeaderboardEntryObject>() {
            @Override
            public int compare(LeaderboardEntryObject o1, LeaderboardEntryObject o2) {

                if (o1.getWonAtTimestamp() != null && o2.getWonAtTimestamp() != null) {
                    Date date1 = new Date(o1.getWonAtTimestamp());
                    Date date2 = new Date(o2.getWonAtTimestamp());

                    return date1.compareTo(date2);
                } else {
                    return 0;
                }
            }
        });

        int daySpan = event.getEventDaySpan();

        // dayNumber is a running counter shared across iterations. It starts at the day of the
        // first in-range win and only grows as later wins move to new dates.
        for (int i = 0; i < allLeaderboardObjectsList.size(); i++) {

            LeaderboardEntryObject entryObject = allLeaderboardObjectsList.get(i);

            // The day search runs only until the first win that falls inside the event. A win in
            // [ts[y], ts[y+1]) gives day y. A win from ts[daySpan] through the event end gives
            // daySpan. Rows sorted before that first in-range win get no day number.
            if (!isEventStarted) {

                if (entryObject.getWonAtTimestamp() >= event.getEventStartTimestamp()
                        && entryObject.getWonAtTimestamp() <= event.getEventEndTimestamp()) {

                    // The loop does not stop at the first match; with ascending day starts only
                    // one range holds the win, so the later steps leave dayNumber alone.
                    for (int y = 0; y < (daySpan + 1); y++) {

                        if (y < daySpan) {

                            if (entryObject.getWonAtTimestamp() >= event.getTimestampList().get(y) &&
                                    entryObject.getWonAtTimestamp() < event.getTimestampList().get(y + 1)) {

                                dayNumber = y;
                                isEventStarted = true;
                            }
                        } else {

                            if (entryObject.getWonAtTimestamp() >= event.getTimestampList().get(y) &&
                                    entryObject.getWonAtTimestamp() <= event.getEventEndTimestamp()) {

                                dayNumber = y;
                                isEventStarted = true;
                            }
                        }
                    }
                }
            }

            if (isEventStarted) {

                // A first sorted row that starts the event takes the found day directly, since
                // there is no previous row to compare with.
                if (i == 0) {

                    entryObject.setDayNumber(dayNumber);
                } else {

                    // Once a jump pushes dayNumber past daySpan + 1, every later row is skipped
                    // and keeps its earlier day index.
                    if (dayNumber <= daySpan + 1) {

                        dateA = new Date(entryObject.getWonAtTimestamp());
                        dateB = new Date(allLeaderboardObjectsList.get(i - 1).getWonAtTimestamp());

                        Log.e("TAG", "Current:Previous " + dateA.toString() + ":" + dateB.toString());

                        // A win on the same day as the previous row gets the same number. A
                        // change of date adds the calendar days between the two wins, so a day
                        // without a winner is counted: wins on the 1st and 3rd become days n and n+2.
                        if (DateUtil.areSameDay(dateA, dateB)) {
                            entryObject.setDayNumber(dayNumber);
                        } else {

                            // A previous row with no day index, as happens for the first in-range
                            // row after rows outside the event, means the found day is used
                            // without counting.
                            if (allLeaderboardObjectsList.get(i - 1).getDayNumber() != null) {
                                Calendar day = Calendar.getInstance();
                                day.setTime(dateB);
                                // Counts calendar boundaries rather than 24-hour periods. Monday
                                // 23:00 followed by Tuesday 01:00 adds one, and Monday 23:00
                                // followed by Wednesday 08:00 adds two.
                                while (day.getTime().before(dateA) && !DateUtil.areSameDay(day.getTime(), dateA)) {
                                    day.add(Calendar.DATE, 1);
                                    dayNumber += 1;
                                }
                                entryObject.setDayNumber(dayNumber);
                            } else {
                                entryObject.setDayNumber(dayNumber);
                            }
                        }
                    }
                }
            }
        }
    }

    public Integer getDayNumber() {
        return dayNumber;
    }

    public void setDayNumber(Integer dayNumber) {
        this.dayNumber = dayNumber;
    }

    public Long getWonAtTimestamp() {
        return wonAtTimestamp;
    }

    public void setWonAtTimestamp(Long wonAtTimestamp) {
        this.wonAtTimestamp = wonAtTimestamp;
    }

    public String getEventuserKey() {
        return eventuserKey;
    }

    public void setEventuserKey(String eventuserKey) {
        this.eventuserKey = eventuserKey;
    }

    public User getEventUser() {
        return eventUser;
    }

    public void setEventUser(User eventUser) {
        this.eventUser = eventUser;
    }

    public List<EventParticipantPoints> getEventParticipantPointsList() {
        return eventParticipantPointsList;
    }

    public void setEventParticipantPointsList(List<EventParticipantPoints> eventParticipantPointsList) {
        this.eventParticipantPointsList = eventParticipantPointsList;
    }

    public Long getTotalEventUserPoints() {
        return totalEventUserPoints;
    }

    public void setTotalEventUserPoints(Long totalEventUserPoints) {
        this.totalEventUserPoints = totalEventUserPoints;
    }

    public Boolean getAlreadyAWinner() {
        return isAlreadyAWinner;
    }

    public void setAlreadyAWinner(Boolean alreadyAWinner) {
        this.isAlreadyAWinner = alreadyAWinner;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(eventUser, flags);
        dest.writeString(eventuserKey);
        // writeTypedList pairs with createTypedArrayList in the Parcel constructor; the boxed
        // fields use writeValue so that nulls survive.
        dest.writeTypedList(eventParticipantPointsList);
        dest.writeValue(totalEventUserPoints);
        dest.writeValue(isAlreadyAWinner);
        dest.writeValue(wonAtTimestamp);
        dest.writeValue(dayNumber);
    }
}
