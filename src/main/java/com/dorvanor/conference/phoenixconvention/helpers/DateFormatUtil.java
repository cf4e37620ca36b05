package com.dorvanor.conference.phoenixconvention.helpers;

import android.text.format.DateUtils;

/**
 * Relative times for list rows.
 */
public class DateFormatUtil {

    /**
     * The time since the given instant (epoch milliseconds), e.g. "12 seconds ago" or
     * "5 minutes ago"; past a week it reads as a date.
     */
    public static String timeSinceSeconds(long timestamp) {
        return DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(),
                DateUtils.SECOND_IN_MILLIS).toString();
    }
}
