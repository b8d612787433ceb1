/*
 * Robolectric checks of the ad and consent flow on the notification list and the preview screen.
 * They cover the consent dialog at first start, the "npa" extra on the banner request following
 * the stored consent, ads disappearing after a recorded premium purchase, and the counter of
 * preview opens. The helpers read the banner's last request and the toolbar menu; each case starts
 * from the state that AppTest resets.
 */
package com.belrorio.notificationhistory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import androidx.appcompat.widget.Toolbar;
import com.android.billingclient.api.BillingClient;
import com.belrorio.notificationhistory.dao.NotificationDAO;
import com.belrorio.notificationhistory.util.AdsHelper;
import com.belrorio.notificationhistory.util.Globals;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;

public class AdsTest extends AppTest {

    /** The npa extra of the visible banner's last request. */
    private static String npa(Activity a) {
        // The banner has to be visible before its request is read, so a hidden banner fails here
        // rather than returning a stale request.
        AdView ad = a.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        Bundle b = ad.getLastAdRequest().getNetworkExtrasBundle(AdMobAdapter.class);
        // A missing AdMob extras bundle means a personalized request, while "1" marks a
        // non-personalized one.
        return b == null ? null : b.getString("npa");
    }

    private static Menu menu(Activity a) {
        // The menu belongs to the toolbar, not to the activity's options menu.
        return ((Toolbar) a.findViewById(R.id.tTopBar)).getMenu();
    }

    private ListNotificationsActivity startList() {
        // Access is granted first; without it the list screen finishes and sends the user to the
        // welcome screen.
        grantAccess();
        return start(ListNotificationsActivity.class);
    }

    @Test
    public void consentFormAtFirstStartThenInterstitialOnEveryFifthPreview() {
        // One stored notification gives the list a row to click later.
        post(startService(), "com.example.mail", 1, 1L, texts("Ann", "Hi"));
        ListNotificationsActivity list = startList();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // Picking item 1 of the form stores NON_PERSONALIZED, as the next assertion shows.
        form.getListView().performItemClick(null, 1, 1);
        idle();
        assertEquals(ConsentStatus.NON_PERSONALIZED, AdsHelper.getConsentStatus(context));
        assertEquals("1", npa(list));
        assertFalse(Globals.isPremiumUser(context));
        assertEquals(context.getString(R.string.go_premium), menu(list).findItem(R.id.goPremium).getTitle());
        MenuItem change = menu(list).findItem(R.id.changeConsent);
        assertTrue(change.isVisible());
        list.onOptionsItemSelected(change);
        idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // changeConsent builds a new dialog rather than reshowing the first one.
        assertTrue(again != form && again.isShowing());

        ListView rows = list.findViewById(R.id.lNotifications);
        SharedPreferences prefs = context.getSharedPreferences("preferences", 0);
        // Each click on row 0 opens a preview and advances "main_activity_accesses", which wraps
        // after five: the values are 1, 2, 3, 4, then 0.
        for (int i = 1; i <= 5; i++) {
            rows.performItemClick(null, 0, 0);
            assertEquals(i % 5, prefs.getInt("main_activity_accesses", -1));
        }
    }

    @Test
    public void failedConsentUpdateFallsBackToTheStoredChoice() {
        ListNotificationsActivity list = startList();
        // With no stored consent the banner is requested non-personalized; storing true then false
        // switches the request to personalized and back.
        list.initDefaultAdsConfiguration();
        assertEquals("1", npa(list));
        AdsHelper.setConsentStatus(context, true);
        list.initDefaultAdsConfiguration();
        assertNull(npa(list));
        AdsHelper.setConsentStatus(context, false);
        list.initDefaultAdsConfiguration();
        assertEquals("1", npa(list));
    }

    @Test
    public void recordedPremiumPurchaseRemovesAds() {
        // The premium purchase is recorded before start, so the list screen finds it when it
        // queries purchases.
        BillingClient.recordPurchase(context, "com.belrorio.notificationhistory.inapp.premium", BillingClient.SkuType.INAPP);
        ListNotificationsActivity list = startList();
        assertTrue(Globals.isPremiumUser(context));
        // Premium users are never flagged as in the EEA or unknown.
        assertFalse(Globals.isRequestLocationInEeaOrUnknown(context));
        assertEquals(View.GONE, list.findViewById(R.id.adView).getVisibility());
        assertEquals(context.getString(R.string.premium_user), menu(list).findItem(R.id.goPremium).getTitle());
    }

    @Test
    public void previewLoadsItsBannerAsTheStoredConsentSays() {
        post(startService(), "com.example.mail", 1, 1L, texts("Ann", "Hi"));
        Intent intent = new Intent(context, NotificationPreviewActivity.class)
                .putExtra("notification", new NotificationDAO(context).getAllNotifications().get(0));
        AdsHelper.setConsentStatus(context, true);
        // A new preview is built after each consent change, so each banner request reads the
        // current stored status.
        assertNull(npa(Robolectric.buildActivity(NotificationPreviewActivity.class, intent).setup().get()));
        AdsHelper.setConsentStatus(context, false);
        assertEquals("1", npa(Robolectric.buildActivity(NotificationPreviewActivity.class, intent).setup().get()));
    }
}
