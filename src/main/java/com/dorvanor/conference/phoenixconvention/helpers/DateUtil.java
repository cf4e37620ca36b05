package com.dorvanor.conference.phoenixconvention.helpers;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    /**
     * Session states, the values SessionAdapter switches on.
     */
    private static final int SESSION_PENDING = 0;
    private static final int SESSION_FINISHED = 1;
    private static final int SESSION_ONGOING = 2;

    /**
     * The time of day of the date, in the device's 12 or 24 hour format.
     */
    public static String retrieveDateInSystemTime(Context context, Date date) {
        return DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * Pending before the start, ongoing from the start until the end, finished after it.
     */
    public static int getSessionStatus(long startTimestamp, long endTimestamp) {
        long now = System.currentTimeMillis();
        if (now < startTimestamp) return SESSION_PENDING;
        if (now > endTimestamp) return SESSION_FINISHED;
        return SESSION_ONGOING;
    }

    /**
     * True when both dates fall on the same calendar day in the device's time zone.
     */
    public static boolean areSameDay(Date dateA, Date dateB) {
        Calendar a = Calendar.getInstance();
        a.setTime(dateA);
        Calendar b = Calendar.getInstance();
        b.setTime(dateB);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
