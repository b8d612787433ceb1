/*
 * Robolectric checks of the main notification list. Notifications are stored by posting through
 * NotificationService; the activity is then opened with listener access and inspected through its
 * ListView, text views, dialogs and started intents. Helpers turn the listed rows and the database
 * rows into space-separated title strings, so a single assertion shows both the order and which
 * rows were deleted or only hidden. The cases cover ordering, search, the app filter, long-press
 * actions, deletion, the menu entries and the welcome flow without access.
 */
package com.belrorio.notificationhistory;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrorio.notificationhistory.dao.NotificationDAO;
import com.belrorio.notificationhistory.model.Notification;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ListNotificationsActivityTest extends AppTest {

    /**
     * The system's listener-settings action, which both the menu and the welcome button are
     * expected to start.
     */
    private static final String SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
    /**
     * Created on the first store and reused, so every post in a case goes through one service.
     */
    private NotificationService service;
    private ListNotificationsActivity activity;
    private ActivityController<ListNotificationsActivity> listController;

    /**
     * Each call uses its own id, so no post repeats the last stored notification of the same
     * package and id and gets dropped.
     */
    private void store(String pkg, int id, long time, String title) {
        if (service == null) service = startService();
        post(service, pkg, id, time, texts(title, "x"));
    }

    private void open() {
        grantAccess();
        // The controller is kept so a case can later drive stop and start on the same activity.
        activity = (listController = Robolectric.buildActivity(ListNotificationsActivity.class).setup()).get();
        idle();
    }

    private void revoke() {
        // Writing an empty listener list removes access, just as setUpApp does.
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners", "");
    }

    private ListView list() {
        return activity.findViewById(R.id.lNotifications);
    }

    /**
     * Titles are joined with a trailing space, for example "a b c ".
     */
    private String rows() {
        String titles = "";
        for (int i = 0; i < list().getCount(); i++) titles += ((Notification) list().getItemAtPosition(i)).getTitle() + " ";
        return titles;
    }

    /**
     * Database rows in the DAO's order, compared with rows() to tell a deleted row from one that
     * is only filtered out.
     */
    private String stored() {
        String titles = "";
        for (Notification n : new NotificationDAO(context).getAllNotifications()) titles += n.getTitle() + " ";
        return titles;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String empty() {
        // The empty layout has to be showing; its message tells which kind of emptiness was
        // reached.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lEmptyListNotifications).getVisibility());
        return text(activity, R.id.tEmptyListNotifications);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void search(String text) {
        ((TextView) activity.findViewById(R.id.eSetText)).setText(text);
        click(R.id.bSearchNotification);
    }

    private void longPress(int pos, int action) {
        // The long press is invoked on the activity directly, then choose picks an action from the
        // dialog it opens.
        activity.onItemLongClick(list(), null, pos, 0);
        choose(action);
    }

    private void menu(int id) {
        // RoboMenuItem carries only the id, which is all onOptionsItemSelected needs.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    private Intent next() {
        // Each call consumes one started intent and gives null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void listsOldestFirstScrolledToNewest() {
        // Posted out of time order; the list sorts by post time, so 1000, 2000, 3000 gives "a b c
        // ".
        store("m", 1, 3000, "c");
        store("m", 2, 1000, "a");
        store("m", 3, 2000, "b");
        open();
        assertEquals("a b c ", rows());
        // The newest row, at index 2, is selected so the list opens scrolled to the end.
        assertEquals(2, list().getSelectedItemPosition());
        search("zzz");
        // A search with no match shows the search message, not the no-notifications one.
        assertEquals(activity.getString(R.string.no_info_meets_search_criteria), empty());
    }

    @Test
    public void aRowStoredAsTheListReloadsIsListedOnce() {
        store("m", 1, 1000, "a");
        open();
        // The reload reads b from the database before the service's broadcast of b is handled.
        new Handler(getMainLooper()).post(() -> activity.findViewById(R.id.bCancelText).performClick());
        store("m", 2, 2000, "b");
        // b appears once even though the reload and the broadcast both carry it.
        assertEquals("a b ", rows());
    }

    @Test
    public void searchesCancelsAndGoesBack() {
        store("m", 1, 1000, "Ann");
        store("m", 2, 2000, "Bob");
        store("m", 3, 3000, "Anna");
        open();
        // An empty search lists everything and leaves focus on the input.
        search("");
        assertEquals("Ann Bob Anna ", rows());
        assertTrue(activity.findViewById(R.id.eSetText).hasFocus());
        // Matching ignores case: "ann" finds "Ann" and "Anna".
        search("ann");
        assertEquals("Ann Anna ", rows());
        // The first cancel clears the text but keeps the filter; the second restores the full
        // list.
        click(R.id.bCancelText);
        assertEquals("", text(activity, R.id.eSetText));
        assertEquals("Ann Anna ", rows());
        click(R.id.bCancelText);
        assertEquals("Ann Bob Anna ", rows());
        search("Bob");
        // Back first clears a search without finishing; the second Back finishes.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        idle();
        assertEquals("Ann Bob Anna ", rows());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void filtersByAppSortedByName() {
        // Both orders are mixed up on purpose: by package, activity.bank comes first, and a
        // case-sensitive sort would put "Bank" before "apps", so "apps" leading proves a
        // case-insensitive sort by label.
        install("activity.bank", "Bank");
        install("z.apps", "apps");
        store("activity.bank", 1, 1000, "b1");
        store("z.apps", 2, 2000, "z1");
        open();
        click(R.id.bSearchNotificationAdvanced);
        ListView apps = latestDialog().getListView();
        assertEquals("apps", apps.getItemAtPosition(0).toString());
        assertEquals("Bank", apps.getItemAtPosition(1).toString());
        // Item 1 is "Bank", so only its notification b1 remains listed.
        choose(1);
        assertEquals("b1 ", rows());
    }

    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        // nonLocalizedLabel gives the label without any resources.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void longPressActions() {
        store("A", 1, 1000, "a1");
        store("A", 2, 2000, "a2");
        store("B", 3, 3000, "b1");
        open();
        // Action 3 on a1 deletes that one notification after the confirmation.
        longPress(0, 3);
        confirm();
        assertEquals("a2 b1 ", stored());
        assertEquals("a2 b1 ", rows());
        // Action 1 on b1 blocks package B: the later b2 is never stored, while b1 and the new a3
        // are.
        longPress(1, 1);
        confirm();
        store("B", 4, 4000, "b2");
        store("A", 5, 4000, "a3");
        assertEquals("a2 b1 a3 ", stored());
        // Action 0 on a2 filters the list down to package A.
        longPress(0, 0);
        assertEquals("a2 a3 ", rows());
        // Action 2 on a2 deletes every stored notification of A, which leaves only b1.
        longPress(0, 2);
        confirm();
        assertEquals("b1 ", stored());
        assertEquals("b1 ", rows());
    }

    @Test
    public void deletesAllOrTheListedRows() {
        store("m", 1, 1000, "keep");
        store("m", 2, 2000, "drop");
        store("m", 3, 3000, "drop2");
        open();
        search("drop");
        menu(R.id.deleteAllNotifications);
        // Nothing is deleted until the dialog is confirmed.
        assertEquals("keep drop drop2 ", stored());
        confirm();
        // While a search is active, deletion removes only the listed rows, so "keep" survives.
        assertEquals("keep ", stored());
        // Two cancels: the first clears the text, the second the filter.
        click(R.id.bCancelText);
        click(R.id.bCancelText);
        assertEquals("keep ", rows());
        menu(R.id.deleteAllNotifications);
        confirm();
        // With no filter every row goes, and the empty message is the no-notifications one.
        assertEquals("", stored());
        assertEquals(activity.getString(R.string.no_notification_info), empty());
    }

    @Test
    public void menuOpensSettingsStoreShareAndHelp() {
        open();
        menu(R.id.notificationListenerSettings);
        assertEquals(SETTINGS, next().getAction());
        menu(R.id.moreApps);
        assertEquals(Intent.ACTION_VIEW, next().getAction());
        // Without an active network, moreApps starts nothing and shows the offline toast; share
        // below still starts regardless.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        menu(R.id.moreApps);
        assertNull(next());
        assertEquals(activity.getString(R.string.not_online), ShadowToast.getTextOfLatestToast());
        menu(R.id.share);
        Intent share = next();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the store link of this package.
        assertEquals("https://play.google.com/store/apps/details?id=com.belrorio.notificationhistory",
                share.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.help);
        Intent help = next();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(activity.getString(R.string.app_name), help.getStringExtra("HELP_TITLE"));
        assertEquals(activity.getString(R.string.app_help_info), help.getStringExtra("HELP_DETAIL"));
        // The help screen's link button opens the HELP_LINK extra with ACTION_VIEW.
        HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        helpActivity.findViewById(R.id.bHelpLink).performClick();
        Intent view = shadowOf(helpActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(help.getStringExtra("HELP_LINK"), view.getDataString());
    }

    @Test
    public void withoutAccessWelcomeLeadsToSettingsAndBack() {
        activity = start(ListNotificationsActivity.class);
        // Without access the list finishes and opens the welcome screen in its "WELCOME" context.
        assertTrue(activity.isFinishing());
        Intent welcomeIntent = next();
        assertEquals(WelcomeActivity.class.getName(), welcomeIntent.getComponent().getClassName());
        assertEquals("WELCOME", welcomeIntent.getStringExtra("WELCOME_CONTEXT"));
        ActivityController<WelcomeActivity> welcomeController = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup();
        WelcomeActivity welcome = welcomeController.get();
        assertEquals(welcome.getString(R.string.welcome_info), text(welcome, R.id.tWelcomeInfo));
        welcome.findViewById(R.id.bOpenSettings).performClick();
        assertEquals(SETTINGS, shadowOf(welcome).getNextStartedActivity().getAction());
        assertFalse(welcome.isFinishing());
        grantAccess();
        // The welcome screen checks access again on resume; once it is granted, it opens the list
        // and finishes.
        welcomeController.pause().resume();
        assertEquals(ListNotificationsActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        // access taken away while rows are listed
        store("m", 1, 1000, "x");
        open();
        revoke();
        // The list checks access on start, so revoking it while rows are shown leads to the
        // welcome screen with its other message.
        listController.stop().start();
        welcome = Robolectric.buildActivity(WelcomeActivity.class, next()).setup().get();
        assertEquals(welcome.getString(R.string.welcome_main_info), text(welcome, R.id.tWelcomeInfo));
    }
}
