/*
 * Backs up and restores the notification rows through the settings screen while the main list
 * stays open. With no backup, restore shows no_backup, leaves BackupHelper.dataChanged false and
 * keeps both rows. After a backup and a third post, restore brings the list back to the two
 * backed-up rows. restore clicks the button and then accepts the confirmation.
 */
package com.belrorio.notificationhistory;

import android.widget.ListView;
import com.belrorio.notificationhistory.util.BackupHelper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

public class SettingsActivityTest extends AppTest {

    private SettingsActivity settings;

    private void restore() {
        settings.findViewById(R.id.bRestore).performClick();
        confirm();
    }

    private static void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreBringsBackTheBackedUpNotifications() {
        grantAccess();
        ActivityController<ListNotificationsActivity> main = Robolectric.buildActivity(ListNotificationsActivity.class).setup();
        idle();
        ListView rows = main.get().findViewById(R.id.lNotifications);
        NotificationService service = startService();
        post(service, "com.example.mail", 1, 1L, texts("Ann", "one"));
        post(service, "com.example.chat", 2, 2L, texts("Bob", "two"));
        settings = start(SettingsActivity.class);

        restore();
        assertToast(context.getString(R.string.no_backup));
        assertFalse(BackupHelper.dataChanged);
        // Pausing and resuming makes the list reload from the table before its count is read.
        main.pause().resume();
        idle();
        assertEquals(2, rows.getAdapter().getCount());

        settings.findViewById(R.id.bBackup).performClick();
        // The backup_done string contains #PATH#, which is replaced by the absolute path of the
        // backup file.
        assertToast(context.getString(R.string.backup_done)
                .replace("#PATH#", BackupHelper.getBackupFile(context).getAbsolutePath()));
        post(service, "com.example.news", 3, 3L, texts("Cy", "three"));
        // The open list shows the third post without a reload.
        assertEquals(3, rows.getAdapter().getCount());

        restore();
        assertToast(context.getString(R.string.restore_done));
        main.pause().resume();
        idle();
        assertEquals(2, rows.getAdapter().getCount());
    }
}
