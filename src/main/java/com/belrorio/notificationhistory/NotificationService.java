/*
 * Listens for posted status-bar notifications, stores each one as a Notification row and then
 * broadcasts the new row id. onCreate opens a NotificationDAO and a PackageDAO on the application
 * context, and onDestroy closes them through releaseResources. onNotificationPosted only queues a
 * SaveNotification task. That task skips apps listed as enabled in the package table, pulls the
 * title, texts, ticker and large icon from the notification with fallbacks, and drops repeats that
 * NotificationHelper finds against the last stored row. It then trims the table to 500 rows and
 * inserts. Large-icon errors are caught on their own, while any other failure in the task is
 * printed and ends it without a broadcast.
 */
package com.belrorio.notificationhistory;

import static android.app.Notification.EXTRA_BIG_TEXT;
import static android.app.Notification.EXTRA_SUB_TEXT;
import static android.app.Notification.EXTRA_TEXT;
import static android.app.Notification.EXTRA_TEXT_LINES;
import static android.app.Notification.EXTRA_TITLE;
import static android.app.Notification.EXTRA_TITLE_BIG;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.belrorio.notificationhistory.dao.NotificationDAO;
import com.belrorio.notificationhistory.dao.PackageDAO;
import com.belrorio.notificationhistory.model.Notification;
import com.belrorio.notificationhistory.util.Globals;
import com.belrorio.notificationhistory.util.ImageHelper;
import com.belrorio.notificationhistory.util.NotificationHelper;
import com.belrorio.notificationhistory.util.TaskHelper;

public class NotificationService extends NotificationListenerService implements ServiceDynamics {

    /**
     * Application context set in onCreate, used by both DAOs and to load the large icon drawable.
     */
    Context mContext;

    private NotificationDAO mNotificationDAO;
    private PackageDAO mPackageDAO;

    public NotificationService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this.getApplicationContext();
        mNotificationDAO = new NotificationDAO(mContext);
        mPackageDAO = new PackageDAO(mContext);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification statusBarNotification) {
        // Saving runs as an AsyncTask started through TaskHelper under the serial executor name,
        // so the database work stays off the listener callback.
        TaskHelper.execute(new SaveNotification(statusBarNotification), "SERIAL_EXECUTOR");
    }

    /* Implements ServiceDynamics */
    @Override
    public void releaseResources() {
        try {
            // The null checks let this run even when onCreate never created the DAOs.
            if (mNotificationDAO != null) { mNotificationDAO.close(); }
            if (mPackageDAO != null) { mPackageDAO.close(); }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /* End implements ServiceDynamics */

    class SaveNotification extends AsyncTask<Long, String, String> {

        private StatusBarNotification statusBarNotification = null;

        public SaveNotification(StatusBarNotification statusBarNotification) {
            this.statusBarNotification = statusBarNotification;
        }

        @Override
        protected String doInBackground(Long... params) {
            try {
                // A notification without a Notification object or an extras bundle is ignored.
                if (statusBarNotification.getNotification() == null) { return null; }
                Bundle extras = statusBarNotification.getNotification().extras;
                if (extras == null) { return null; }

                // Package name
                String packageName = "";
                // A null package name becomes the empty string, and that is also the value checked
                // against the package table.
                if (statusBarNotification.getPackageName() != null) { packageName = statusBarNotification.getPackageName(); }

                // Skip notifications from apps stored in the package table
                if (mPackageDAO.enabledAppExists(packageName)) { return null; }

                // Post time
                long postTime = 0;
                // Post times that are not positive are stored as 0, which the preview screen
                // treats as having no date.
                if (statusBarNotification.getPostTime() > 0) { postTime = statusBarNotification.getPostTime(); }

                // Notification ID
                int notificationId = statusBarNotification.getId();

                // Notification title
                String title = "";
                // The key is checked with get() before getCharSequence. The title falls back to
                // EXTRA_TITLE_BIG and ends as "" when neither value is valid.
                if (extras.get(EXTRA_TITLE) != null) { title = extras.getCharSequence(EXTRA_TITLE).toString(); }
                if (!Globals.isValidValue(title)) {
                    if (extras.get(EXTRA_TITLE_BIG) != null) { title = extras.getCharSequence(EXTRA_TITLE_BIG).toString(); }
                }
                if (!Globals.isValidValue(title)) { title = ""; }

                // Notification text
                String text = "";
                // Text has no fallback key; an invalid value is stored as the empty string.
                if (extras.get(EXTRA_TEXT) != null) { text = extras.getCharSequence(EXTRA_TEXT).toString(); }
                if (!Globals.isValidValue(text)) { text = ""; }

                // Notification lines
                String textLines = "";
                if (extras.get(EXTRA_TEXT_LINES) != null) {
                    // Lines are joined with "\n", so {"a","b"} becomes "a\nb". When that is not
                    // valid, EXTRA_BIG_TEXT is used instead.
                    CharSequence[] textLinesArray = (CharSequence[]) extras.get(EXTRA_TEXT_LINES);
                    if (Globals.isValidValue(textLinesArray)) {
                        textLines = Globals.getTextFromArray(textLinesArray, "\n");
                    }
                }
                if (!Globals.isValidValue(textLines)) {
                    if (extras.get(EXTRA_BIG_TEXT) != null) { textLines = extras.getCharSequence(EXTRA_BIG_TEXT).toString(); }
                }
                if (!Globals.isValidValue(textLines)) { textLines = ""; }

                // Sub text
                String subText = "";
                if (extras.get(EXTRA_SUB_TEXT) != null) { subText = extras.getCharSequence(EXTRA_SUB_TEXT).toString(); }
                if (!Globals.isValidValue(subText)) { subText = ""; }

                // Ticker text
                String tickerText = "";
                // Ticker text is stored as given, without the validity check the other fields get.
                if (statusBarNotification.getNotification().tickerText != null) { tickerText = statusBarNotification.getNotification().tickerText.toString(); }

                // Large icon
                byte[] largeIcon = null;
                try {
                    Bitmap bm = null;
                    // From Android M the large icon is an Icon loaded into a drawable and cast to
                    // BitmapDrawable; older versions expose the Bitmap field directly. Any failure
                    // here, including the cast, is caught locally, so the notification is still
                    // saved without an icon.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (statusBarNotification.getNotification().getLargeIcon() != null) {
                            bm = ((BitmapDrawable) statusBarNotification.getNotification().getLargeIcon().loadDrawable(mContext)).getBitmap();
                        }
                    } else {
                        if (statusBarNotification.getNotification().largeIcon != null) {
                            bm = statusBarNotification.getNotification().largeIcon;
                        }
                    }
                    if (bm != null) {
                        largeIcon = ImageHelper.getIconByteArray(bm);
                    }
                } catch (Exception e) { e.printStackTrace();}

                Notification notification = new Notification();
                notification.setPackageName(packageName);
                notification.setTitle(title);
                notification.setTextLines(textLines);
                notification.setText(text);
                notification.setSubText(subText);
                notification.setTickerText(tickerText);
                notification.setLargeIcon(largeIcon);
                notification.setPostTime(postTime);
                notification.setNotificationId(notificationId);
                // New rows start unread, stored as 0.
                notification.setRead(0);

                // The notification is compared with the last stored row for the same package,
                // notification id and post time. When NotificationHelper says it is not new,
                // nothing is stored or broadcast.
                if (!NotificationHelper.newNotification(notification, mNotificationDAO.getLastNotification(notification.getPackageName(), notification.getNotificationId(), notification.getPostTime()))) { return null; }

            /* Database operations */
                int totalDatabaseNotifications = mNotificationDAO.getNotificationsCount();

                // Space is made before inserting so the table ends at the cap. With 500 rows,
                // 500+1-500 = 1 first row is deleted through deleteFirstNNotifications; with 503
                // rows, 4 are deleted; with 499 or fewer, none are.
                int maxNotificationsDatabase = 500;
                if (totalDatabaseNotifications + 1 > maxNotificationsDatabase) {
                    mNotificationDAO.deleteFirstNNotifications(totalDatabaseNotifications + 1 - maxNotificationsDatabase);
                }
            /* End database operations */

                long rowId = mNotificationDAO.addNotification(notification);

                String action;
                // Once the returned row id reaches Integer.MAX_VALUE, the key is
                // reset and listeners get REFRESH instead of NEW_NOTIFICATION. The row has already
                // been inserted either way.
                if (rowId < Integer.MAX_VALUE) {
                    action = "com.belrorio.notificationhistory.NEW_NOTIFICATION";
                } else {
                    mNotificationDAO.resetPrimaryKey();
                    action = "com.belrorio.notificationhistory.REFRESH";
                }

                Bundle data = new Bundle();
                // The row id travels under ListNotificationsActivity.EXTRA_NOTIFICATION_ID with
                // either action.
                data.putLong(ListNotificationsActivity.EXTRA_NOTIFICATION_ID, rowId);

                Globals.sendGenericBroadcast(mContext, action, data);
            } catch (Exception e) { e.printStackTrace(); }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {}
    }
}
