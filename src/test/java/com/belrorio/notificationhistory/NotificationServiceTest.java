/*
 * Checks what the notification listener service stores for each posted notification and what it
 * drops. Posts go straight to onNotificationPosted, by hand or through the post helper, and rows
 * are read back with NotificationDAO.getAllNotifications, whose order the asserts rely on. The
 * cases cover extras mapped to columns, title and text-line fallbacks, blacklisted packages and
 * near-repeats, key renumbering near Integer.MAX_VALUE, and the 500-row cap. Two tests also keep
 * the main list open to show that it follows the table without being restarted.
 */
package com.belrorio.notificationhistory;

import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.widget.ListView;

import com.belrorio.notificationhistory.dao.DBHelper;
import com.belrorio.notificationhistory.dao.NotificationDAO;
import com.belrorio.notificationhistory.dao.PackageDAO;
import com.belrorio.notificationhistory.model.Notification;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NotificationServiceTest extends AppTest {

    @Test
    public void storesAPostedNotificationAndTheOpenListShowsIt() {
        grantAccess();
        // The list starts before anything is posted, so its row count shows that it picks up
        // inserts on its own.
        ListNotificationsActivity list = start(ListNotificationsActivity.class);
        NotificationService service = startService();

        android.app.Notification posted = new android.app.Notification.Builder(context, "default")
                .setContentTitle("Ann").setContentText("Lunch?").setSubText("work").setTicker("Ann: Lunch?")
                .setLargeIcon(Icon.createWithBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)))
                .build();
        posted.extras.putCharSequenceArray("android.textLines", new CharSequence[]{"one", "two"});
        // Constructor arguments: package, op package, id 7, no tag, uid 1000, pid 0, the
        // notification, user, no group key and post time 123456; the id and post time are stored
        // as given.
        service.onNotificationPosted(new StatusBarNotification("com.example.mail", "com.example.mail", 7, null,
                1000, 0, posted, Process.myUserHandle(), null, 123456L));
        idle();

        List<Notification> stored = new NotificationDAO(context).getAllNotifications();
        assertEquals(1, stored.size());
        Notification row = stored.get(0);
        assertEquals("com.example.mail", row.getPackageName());
        assertEquals("Ann", row.getTitle());
        assertEquals("Lunch?", row.getText());
        // textLines entries are stored joined with newlines, so {"one", "two"} becomes "one\ntwo".
        assertEquals("one\ntwo", row.getTextLines());
        assertEquals("work", row.getSubText());
        assertEquals("Ann: Lunch?", row.getTickerText());
        assertEquals(7, row.getNotificationId());
        assertEquals(123456L, row.getPostTime());
        // The large icon is stored as PNG bytes; only the first four bytes of the PNG signature
        // are compared.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        byte[] head = new byte[4];
        System.arraycopy(row.getLargeIcon(), 0, head, 0, 4);
        assertArrayEquals(png, head);

        ListView lNotifications = list.findViewById(R.id.lNotifications);
        assertEquals(1, lNotifications.getAdapter().getCount());
        assertEquals("Ann", ((Notification) lNotifications.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void titleAndLinesFallBack() {
        // The same bundle is posted twice: first with an empty title and no text lines, so
        // android.title.big and android.bigText fill in; then with android.title and
        // android.textLines set, which win although the big fields are still present.
        Bundle extras = texts("", "t");
        extras.putCharSequence("android.title.big", "Big");
        extras.putCharSequence("android.bigText", "long text");
        NotificationService service = startService();
        post(service, "p", 1, 1000, extras);
        extras.putCharSequence("android.title", "Small");
        extras.putCharSequenceArray("android.textLines", new CharSequence[]{"l1"});
        post(service, "p", 2, 1000, extras);
        List<Notification> rows = new NotificationDAO(context).getAllNotifications();
        assertEquals("Big", rows.get(0).getTitle());
        assertEquals("long text", rows.get(0).getTextLines());
        assertEquals("Small", rows.get(1).getTitle());
        assertEquals("l1", rows.get(1).getTextLines());
    }

    @Test
    public void skipsBlacklistedAndRepeatedNotifications() {
        new PackageDAO(context).createApp("bad", 1, "Bad");
        new PackageDAO(context).createApp("ok", 0, "Ok");
        NotificationService service = startService();
        // Traced: "bad" is stored with flag 1 and none of its posts are kept. For "ok" id 1, text
        // "b" at 1000 is kept and the same at 16000 is dropped, 15000 ms later. Text "c" at 16000
        // is kept because the text differs, id 2 at 16000 is kept because the id differs, and "c"
        // again at 31001 is kept, 15001 ms after the kept "c".
        post(service, "bad", 1, 1000, texts("a", "b"));
        post(service, "ok", 1, 1000, texts("a", "b"));
        post(service, "ok", 1, 16000, texts("a", "b"));
        post(service, "ok", 1, 16000, texts("a", "c"));
        post(service, "ok", 2, 16000, texts("a", "c"));
        post(service, "ok", 1, 31001, texts("a", "c"));
        StringBuilder rows = new StringBuilder();
        for (Notification n : new NotificationDAO(context).getAllNotifications())
            rows.append(n.getPackageName()).append(n.getNotificationId()).append(n.getText()).append(n.getPostTime()).append(' ');
        assertEquals("ok1b1000 ok1c16000 ok2c16000 ok1c31001 ", rows.toString());
    }

    @Test
    public void renumbersTheKeysOnceOneReachesTheLargestInt() {
        grantAccess();
        ListNotificationsActivity list = start(ListNotificationsActivity.class);
        NotificationService service = startService();
        post(service, "p", 1, 1000, texts("a", "x"));
        // Moves the notifications autoincrement counter to Integer.MAX_VALUE - 1, so the next
        // insert takes key Integer.MAX_VALUE and triggers renumbering.
        new DBHelper(context).getWritableDatabase().execSQL("UPDATE sqlite_sequence SET seq = ? WHERE name = ?",
                new Object[]{Integer.MAX_VALUE - 1, "notifications"});
        post(service, "p", 2, 2000, texts("b", "x"));
        List<Notification> rows = new NotificationDAO(context).getAllNotifications();
        assertEquals(2, rows.size());
        // After that insert the keys are 1 and 2 again, in post order, and the open list shows the
        // new row second.
        assertEquals(1, rows.get(0).get_id());
        assertEquals(2, rows.get(1).get_id());
        ListView lNotifications = list.findViewById(R.id.lNotifications);
        assertEquals("b", ((Notification) lNotifications.getAdapter().getItem(1)).getTitle());
    }

    @Test
    public void keepsAtMost500Rows() {
        NotificationDAO dao = new NotificationDAO(context);
        // Post times run from 500 down to 1, so insert order is the reverse of time order. The
        // asserts show that the row dropped for the new post is the one with post time 1, the last
        // inserted, and that rows read back in post-time order with the new one last.
        for (int i = 500; i > 0; i--) {
            Notification n = new Notification();
            n.setPostTime(i);
            dao.addNotification(n);
        }
        post(startService(), "p", 1, 9999, texts("new", "n"));
        List<Notification> rows = dao.getAllNotifications();
        assertEquals(500, rows.size());
        assertEquals(2, rows.get(0).getPostTime());
        assertEquals("new", rows.get(499).getTitle());
    }
}
