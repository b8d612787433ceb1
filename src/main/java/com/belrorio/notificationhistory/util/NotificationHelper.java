package com.belrorio.notificationhistory.util;

import android.text.TextUtils;

import com.belrorio.notificationhistory.model.Notification;

public class NotificationHelper {
    /**
     * False when the candidate repeats the last stored notification of its package and id: the
     * same title, text, lines, sub text and ticker. No last stored one, or a changed text, is new.
     */
    public static boolean newNotification(Notification candidate, Notification lastStored) {
        if (lastStored == null) {
            return true;
        }
        return !(TextUtils.equals(candidate.getTitle(), lastStored.getTitle())
                && TextUtils.equals(candidate.getText(), lastStored.getText())
                && TextUtils.equals(candidate.getTextLines(), lastStored.getTextLines())
                && TextUtils.equals(candidate.getSubText(), lastStored.getSubText())
                && TextUtils.equals(candidate.getTickerText(), lastStored.getTickerText()));
    }
}
