/*
 * Plain data holder for a notifications-table row, with one field per column plus appName, which
 * has no column. Its only logic is getAppName, which falls back from the label to the package name
 * and then to the empty string.
 */
package com.belrorio.notificationhistory.model;

import java.io.Serializable;

/**
 * One stored notification, a row of the notifications table. Serializable, since it travels as the
 * "notification" extra.
 */
public class Notification implements Serializable {

    private long _id;
    private String packageName;
    private String title;
    private String textLines;
    private String text;
    private String subText;
    private String tickerText;
    /**
     * Raw bytes matching the BLOB columns large_icon and small_icon; being fields, they are
     * serialized along with the object.
     */
    private byte[] largeIcon;
    private byte[] smallIcon;
    /**
     * The id the posting app gave its notification, separate from _id, which is this table's key.
     */
    private int notificationId;
    /**
     * Shown in the list rows through DateHelper.getDateTime.
     */
    private long postTime;
    /**
     * Like the read column, it starts at 0.
     */
    private int read;
    /** The app's label, set where it is looked up (the list rows); not stored. */
    private String appName;

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTextLines() {
        return textLines;
    }

    public void setTextLines(String textLines) {
        this.textLines = textLines;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getSubText() {
        return subText;
    }

    public void setSubText(String subText) {
        this.subText = subText;
    }

    public String getTickerText() {
        return tickerText;
    }

    public void setTickerText(String tickerText) {
        this.tickerText = tickerText;
    }

    public byte[] getLargeIcon() {
        return largeIcon;
    }

    public void setLargeIcon(byte[] largeIcon) {
        this.largeIcon = largeIcon;
    }

    public byte[] getSmallIcon() {
        return smallIcon;
    }

    public void setSmallIcon(byte[] smallIcon) {
        this.smallIcon = smallIcon;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public long getPostTime() {
        return postTime;
    }

    public void setPostTime(long postTime) {
        this.postTime = postTime;
    }

    public int getRead() {
        return read;
    }

    public void setRead(int read) {
        this.read = read;
    }

    /** The app's label, or the package name where there is none; never null. */
    public String getAppName() {
        // A null or empty label falls through to the package name; with no package either, the
        // empty string is returned.
        if (appName != null && !appName.isEmpty()) { return appName; }
        return packageName != null ? packageName : "";
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
