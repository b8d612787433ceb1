package com.belrorio.notificationhistory;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.belrorio.notificationhistory.util.BackupHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the host's part (listener access, posting) and running the app's tasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Context context;

    @Before
    public void setUpApp() {
        context = RuntimeEnvironment.getApplication();
        // The app's AsyncTasks run at once on the calling thread; their onPostExecute waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Static state outlives a test in Robolectric's sandbox.
        ListNotificationsActivity.dataChanged = false;
        BackupHelper.dataChanged = false;
        ListPackagesActivity.mFullList = new ArrayList<>();
        ListPackagesActivity.mListPackages = new ArrayList<>();
        // No listener access, as the system says once it is off (androidx caches the last grant).
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners", "");
    }

    /** Grants this app notification listener access, as the system settings do. */
    protected void grantAccess() {
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(context, NotificationService.class).flattenToString());
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    protected NotificationService startService() {
        return Robolectric.buildService(NotificationService.class).create().get();
    }

    /** Posts a notification of packageName with these extras through the service's callback. */
    protected static void post(NotificationService service, String packageName, int id, long postTime, Bundle extras) {
        android.app.Notification notification = new android.app.Notification();
        notification.extras = extras;
        service.onNotificationPosted(new StatusBarNotification(packageName, packageName, id, null, 1000, 0,
                notification, Process.myUserHandle(), null, postTime));
        idle();
    }

    protected static Bundle texts(String title, String text) {
        Bundle extras = new Bundle();
        extras.putCharSequence("android.title", title);
        extras.putCharSequence("android.text", text);
        return extras;
    }

    protected static <T extends Activity> T start(Class<T> activityClass) {
        T activity = Robolectric.buildActivity(activityClass).setup().get();
        idle();
        return activity;
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Answers yes to the confirmation on screen. */
    protected static void confirm() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks item which of the list dialog on screen. */
    protected static void choose(int which) {
        ListView items = latestDialog().getListView();
        items.performItemClick(null, which, which);
        idle();
    }
}
