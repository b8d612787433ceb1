package com.belrorio.notificationhistory;

import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.widget.ListView;

import com.belrorio.notificationhistory.dao.NotificationDAO;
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
        ListNotificationsActivity list = start(ListNotificationsActivity.class);
        NotificationService service = startService();

        android.app.Notification posted = new android.app.Notification.Builder(context, "default")
                .setContentTitle("Ann").setContentText("Lunch?").setSubText("work").setTicker("Ann: Lunch?")
                .setLargeIcon(Icon.createWithBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)))
                .build();
        posted.extras.putCharSequenceArray("android.textLines", new CharSequence[]{"one", "two"});
        service.onNotificationPosted(new StatusBarNotification("com.example.mail", "com.example.mail", 7, null,
                1000, 0, posted, Process.myUserHandle(), null, 123456L));
        idle();

        List<Notification> stored = new NotificationDAO(context).getAllNotifications();
        assertEquals(1, stored.size());
        Notification row = stored.get(0);
        assertEquals("com.example.mail", row.getPackageName());
        assertEquals("Ann", row.getTitle());
        assertEquals("Lunch?", row.getText());
        assertEquals("one\ntwo", row.getTextLines());
        assertEquals("work", row.getSubText());
        assertEquals("Ann: Lunch?", row.getTickerText());
        assertEquals(7, row.getNotificationId());
        assertEquals(123456L, row.getPostTime());
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        byte[] head = new byte[4];
        System.arraycopy(row.getLargeIcon(), 0, head, 0, 4);
        assertArrayEquals(png, head);

        ListView lNotifications = list.findViewById(R.id.lNotifications);
        assertEquals(1, lNotifications.getAdapter().getCount());
        assertEquals("Ann", ((Notification) lNotifications.getAdapter().getItem(0)).getTitle());
    }
}
