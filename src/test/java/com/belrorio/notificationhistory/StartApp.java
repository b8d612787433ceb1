/*
 * Works from the manifest rather than a fixed class: the activity to build is whatever the package
 * manager's launch intent names. The service is only created, not bound, and each notification
 * goes straight to onNotificationPosted. After posting, the test polls the main looper until the
 * list holds a row per post or time runs out, then renders every row through the adapter to print
 * its four fields.
 */
package com.belrorio.notificationhistory;

import android.app.Activity;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The start: does the host's part under Robolectric. It grants listener access as the system
 * settings do, starts the launcher activity, posts three notifications of other apps to the real
 * NotificationService and prints the rows the main list shows. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The enabled_notification_listeners secure setting holds flattened component names;
        // putting the service's name there is what marks it as granted.
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(context, NotificationService.class).flattenToString());

        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the launcher names a class that is not an
        // Activity.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();

        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        String[][] posted = {
                {"com.example.mail", "New mail from Ann", "Lunch at noon?"},
                {"com.example.chat", "Bob", "See you tomorrow"},
                {"com.example.news", "Breaking news", "The river is rising"}};
        for (int i = 0; i < posted.length; i++) {
            Notification notification = new Notification.Builder(context, "default")
                    .setContentTitle(posted[i][1]).setContentText(posted[i][2]).build();
            // Notification ids run from 1 to 3, and every post uses the current time.
            service.onNotificationPosted(new StatusBarNotification(posted[i][0], posted[i][0], i + 1, null,
                    1000, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis()));
        }

        ListView list = activity.findViewById(R.id.lNotifications);
        // Polls in 50 ms steps for at most 10000 ms, that is 200 rounds, idling the main looper
        // each time so that work posted there can run. It stops early once the adapter exists and
        // holds all three rows, and otherwise carries on with whatever is there.
        for (int waited = 0; waited < 10000 && (list.getAdapter() == null || list.getAdapter().getCount() < posted.length); waited += 50) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }

        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a new row to read the texts from.
            android.view.View row = adapter.getView(i, null, list);
            System.out.println(text(row, R.id.tAppName) + " | " + text(row, R.id.tNotificationTitle) + " | "
                    + text(row, R.id.tNotificationText) + " | " + text(row, R.id.tNotificationDate));
        }
    }

    private static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
