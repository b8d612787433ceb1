/*
 * Robolectric checks of the app list and its blacklist. Packages are installed through
 * Robolectric's package manager under a "com.x." prefix with their name as the label, and the
 * adapter's app names are read back as a comma-joined string. Stored apps are read from
 * PackageDAO, and posting through NotificationService shows that a stored app's notifications are
 * not kept. The cases cover list order, toggling with confirmation, the enable-all and disable-all
 * menus, refresh and search.
 */
package com.belrorio.notificationhistory;

import android.content.pm.*;
import android.view.KeyEvent;
import android.widget.*;

import com.belrorio.notificationhistory.dao.NotificationDAO;
import com.belrorio.notificationhistory.dao.PackageDAO;
import com.belrorio.notificationhistory.model.App;
import com.belrorio.notificationhistory.model.Notification;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ListPackagesActivityTest extends AppTest {
    ListPackagesActivity activity;
    PackageDAO dao;

    private void install(String... names) {
        for (String name : names) {
            PackageInfo pi = new PackageInfo();
            ApplicationInfo ai = pi.applicationInfo = new ApplicationInfo();
            // The package is "com.x." plus the name, and the label is the name itself, for example
            // "com.x.alpha" labelled "alpha".
            ai.packageName = pi.packageName = "com.x." + name;
            ai.nonLocalizedLabel = name;
            shadowOf(context.getPackageManager()).installPackage(pi);
        }
    }

    private ListView rows() {
        return activity.findViewById(R.id.lPackages);
    }

    private String names() {
        ListAdapter rows = rows().getAdapter();
        String names = "";
        // Names are joined with a trailing comma, for example "alpha,Beta,zeta,".
        for (int i = 0; i < rows.getCount(); i++) names += ((App) rows.getItem(i)).getApp_name() + ",";
        return names;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private boolean blocked(String name) {
        // True when the package is stored in PackageDAO, which is what makes the service skip its
        // notifications.
        return dao.enabledAppExists("com.x." + name);
    }

    @Test
    public void listsAppsAndTogglesTheBlacklist() {
        install("zeta", "alpha", "Mid");
        dao = new PackageDAO(context);
        // zeta is stored before start and is listed ahead of alpha and Mid, which follow in name
        // order.
        dao.createApp("com.x.zeta", 1, "zeta");
        activity = start(ListPackagesActivity.class);
        assertEquals("zeta,alpha,Mid,", names());
        // Clicking alpha only asks for confirmation; it is stored once the dialog is confirmed.
        rows().performItemClick(null, 1, 0);
        assertFalse(blocked("alpha"));
        confirm();
        assertTrue(blocked("alpha"));
        NotificationService service = startService();
        post(service, "com.x.alpha", 1, 1L, texts("a", "b"));
        post(service, "com.x.Mid", 2, 1L, texts("m", "n"));
        List<Notification> stored = new NotificationDAO(context).getAllNotifications();
        // The post from alpha is dropped and the one from Mid is kept, leaving a single stored
        // row.
        assertEquals(1, stored.size());
        assertEquals("com.x.Mid", stored.get(0).getPackageName());
        // Clicking zeta, which is already stored, removes it with no confirmation.
        rows().performItemClick(null, 0, 0);
        assertFalse(blocked("zeta"));
    }

    @Test
    public void menusSetAllAndRefreshFollowsTheDevice() {
        install("alpha", "Mid");
        activity = start(ListPackagesActivity.class);
        dao = new PackageDAO(context);
        shadowOf(activity).clickMenuItem(R.id.disableAll);
        confirm();
        assertTrue(blocked("alpha") && blocked("Mid"));
        shadowOf(activity).clickMenuItem(R.id.enableAll);
        confirm();
        assertFalse(blocked("alpha") || blocked("Mid"));
        // Refresh reads the device again: Mid, now removed, drops out and the new beta appears.
        shadowOf(context.getPackageManager()).removePackage("com.x.Mid");
        install("beta");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        idle();
        assertEquals("alpha,beta,", names());
    }

    @Test
    public void searchFiltersAndCancelOrBackRestores() {
        install("zeta", "alpha", "Beta");
        activity = start(ListPackagesActivity.class);
        EditText text = activity.findViewById(R.id.eSetText);
        // The match ignores case and looks anywhere in the name: "ET" finds "Beta" and "zeta", but
        // not "alpha".
        text.setText("ET");
        click(R.id.bSearchApp);
        assertEquals("Beta,zeta,", names());
        // The first cancel clears the text and keeps the filter; the second restores every app.
        click(R.id.bCancelText);
        assertEquals("", text.getText().toString());
        assertEquals("Beta,zeta,", names());
        click(R.id.bCancelText);
        assertEquals("alpha,Beta,zeta,", names());
        text.setText("et");
        click(R.id.bSearchApp);
        // Back while filtered restores the full list and leaves the screen open.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        idle();
        assertEquals("alpha,Beta,zeta,", names());
        assertFalse(activity.isFinishing());
    }
}
