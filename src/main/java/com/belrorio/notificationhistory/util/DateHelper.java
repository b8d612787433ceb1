package com.belrorio.notificationhistory.util;

import android.text.format.DateUtils;

import java.text.DateFormat;
import java.util.Date;

public class DateHelper {
    /** The date and time in the device's locale, e.g. "Dec 16, 2026 11:05 PM". */
    public static String getDateTime(long time) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(time));
    }

    /** How long ago, e.g. "5 minutes ago" or "2 days ago". */
    public static String getTimeAgo(long time) {
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static boolean isToday(long time) {
        return DateUtils.isToday(time);
    }
}
