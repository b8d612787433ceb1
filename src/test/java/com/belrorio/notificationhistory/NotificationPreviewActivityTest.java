/*
 * Drives the notification preview screen the way a user reaches it: one notification from a mail
 * package is posted, the main list is built, its first row is tapped, and the preview is built
 * from the intent that tap started. The tests then read the preview's text views, copy and share
 * its summary, follow the store and app links, and delete the row. Each test must call open first,
 * since it sets the shared list and preview fields that the helpers read.
 */
package com.belrorio.notificationhistory;

import android.content.*;
import android.content.pm.*;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.*;

import com.belrorio.notificationhistory.util.DateHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class NotificationPreviewActivityTest extends AppTest {
    static final String PACKAGE = "com.example.mail";
    /**
     * Fixed clock in milliseconds, so the DateHelper.getDateTime output and the time-ago colour
     * come out the same on every run.
     */
    static final long NOW = 1_700_000_000_000L;
    ActivityController<ListNotificationsActivity> list;
    NotificationPreviewActivity preview;

    private void open(long time, Bundle extras) {
        // The framework's clock (DateUtils.isToday) starts at 1970 under Robolectric.
        SystemClock.setCurrentTimeMillis(NOW);
        grantAccess();
        post(startService(), PACKAGE, 1, time, extras);
        list = Robolectric.buildActivity(ListNotificationsActivity.class).setup();
        // The list is idled after setup so that its adapter holds the posted row before position 0
        // is tapped.
        idle();
        rows().performItemClick(null, 0, 0);
        // The preview gets exactly the intent the row click started, so the test covers the extras
        // the list passes.
        preview = Robolectric.buildActivity(NotificationPreviewActivity.class,
                shadowOf(list.get()).getNextStartedActivity()).setup().get();
    }

    private ListView rows() {
        return list.get().findViewById(R.id.lNotifications);
    }

    private TextView textView(int id) {
        return preview.findViewById(id);
    }

    /**
     * Gives null for a hidden view rather than its text, so asserts can tell a section the preview
     * hides from one it shows with empty text.
     */
    private String shown(int id) {
        return textView(id).getVisibility() == View.VISIBLE ? textView(id).getText().toString() : null;
    }

    private Intent click(int id) {
        preview.findViewById(id).performClick();
        return shadowOf(preview).getNextStartedActivity();
    }

    /**
     * Besides returning the copied text, this checks that the copied_to_clipboard toast appeared;
     * the text is read back from the first item of the primary clip.
     */
    private String clip() {
        click(R.id.lCopyNotificationSummaryText);
        assertEquals(preview.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());
        return preview.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void showsTheTappedRowAndActsOnIt() throws Exception {
        // Installs a package labelled Mail with a launcher activity, so the preview can show an
        // app name and has an activity for lOpenApp to start.
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        PackageInfo pi = new PackageInfo();
        ApplicationInfo ai = pi.applicationInfo = new ApplicationInfo();
        ai.packageName = pi.packageName = PACKAGE;
        ai.nonLocalizedLabel = "Mail";
        pm.installPackage(pi);
        ComponentName main = new ComponentName(PACKAGE, PACKAGE + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        Bundle extras = texts("Ann", "Lunch?");
        extras.putCharSequenceArray("android.textLines", new CharSequence[]{"one", "two"});
        open(NOW, extras);
        assertEquals("Ann", shown(R.id.tNotificationTitle));
        assertEquals("Lunch?", shown(R.id.tNotificationText));
        assertEquals("one\ntwo", shown(R.id.tNotificationTextLines));
        assertNull(shown(R.id.tNotificationSubText));
        assertNull(shown(R.id.tNotificationTickerText));
        // A post time equal to the clock gets colorPrimary; the three-day-old row in the next test
        // gets blue_grey_300.
        assertEquals(preview.getColor(R.color.colorPrimary), textView(R.id.tNotificationTimeAgo).getCurrentTextColor());
        // Summary layout traced from this row: app label, package, post date-time, then title,
        // text and the joined text lines, each of the last three after a blank line, giving
        // "Mail\ncom.example.mail\n<date>\n\nAnn\n\nLunch?\n\none\ntwo"; sub and ticker texts are
        // unset and add nothing.
        String summary = "Mail\n" + PACKAGE + "\n" + DateHelper.getDateTime(NOW) + "\n\nAnn\n\nLunch?\n\none\ntwo";
        assertEquals(summary, clip());
        Intent share = click(R.id.lShareNotificationSummaryText);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(summary, share.getStringExtra(Intent.EXTRA_TEXT));
        Intent store = click(R.id.lOpenAppLink);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + PACKAGE, store.getDataString());
        assertEquals(main, click(R.id.lOpenApp).getComponent());
    }

    @Test
    public void oldTitleOnlyRowOfAMissingAppAndDelete() {
        // 3 * 86,400,000 ms puts the post time three days before NOW.
        long old = NOW - 3 * 86400000L;
        open(old, texts("Ann", ""));
        assertEquals("Ann", shown(R.id.tNotificationTitle));
        assertNull(shown(R.id.tNotificationText));
        // With no installed package the label line is missing, and the empty text adds no section,
        // so the summary is only package, date-time, a blank line and the title.
        assertEquals(PACKAGE + "\n" + DateHelper.getDateTime(old) + "\n\nAnn", clip());
        assertEquals(preview.getColor(R.color.blue_grey_300), textView(R.id.tNotificationTimeAgo).getCurrentTextColor());
        ImageView icon = preview.findViewById(R.id.iNotificationLargeIcon);
        // This row has no large icon and its app is not installed, so the preview shows the
        // ic_info_black_48dp mipmap.
        assertEquals(R.mipmap.ic_info_black_48dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The package has no launch intent, so nothing is started and the app_cannot_be_opened
        // toast is shown instead.
        assertNull(click(R.id.lOpenApp));
        assertEquals(preview.getString(R.string.app_cannot_be_opened), ShadowToast.getTextOfLatestToast());
        // Choosing delete only asks; the activity finishes once confirm accepts, and the list,
        // reloaded by pause and resume, is then empty.
        preview.onOptionsItemSelected(new RoboMenuItem(R.id.deleteTemplate));
        assertFalse(preview.isFinishing());
        confirm();
        assertTrue(preview.isFinishing());
        list.pause().resume();
        idle();
        assertEquals(0, rows().getAdapter().getCount());
    }
}
