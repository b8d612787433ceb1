/*
 * Walks the premium and donation screens from the main list's menu against the billing client,
 * where a purchase exists only once recordPurchase has stored it. Each test taps buy once with
 * nothing recorded and expects purchase_not_completed, then records the SKU and taps again.
 * fromMenu keeps the started intent in the intent field and open builds the screen from it, so
 * fromMenu must run first.
 */
package com.belrorio.notificationhistory;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import com.android.billingclient.api.BillingClient;
import com.belrorio.notificationhistory.util.Globals;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PurchaseTest extends AppTest {

    private static final String PREMIUM = "com.belrorio.notificationhistory.inapp.premium";
    private Intent intent;

    /** Picks the main list's menu item and returns the intent it started. */
    private void fromMenu(int item, Class<?> screen) {
        grantAccess();
        ListNotificationsActivity list = start(ListNotificationsActivity.class);
        list.onOptionsItemSelected(new RoboMenuItem(item));
        // The started intent is kept in the field rather than returned; open reads it from there.
        intent = shadowOf(list).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // idle follows setup so that callbacks the billing client posts to the main looper can
        // reach the screen before any assert.
        idle();
        return activity;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void assertStatus(Activity a, int message) {
        assertEquals(context.getString(message), text(a, R.id.tStatus));
    }

    @Test
    public void premiumIsBoughtOnlyWhenTheStoreHasThePurchase() {
        fromMenu(R.id.goPremium, PremiumActivity.class);
        String title = context.getString(R.string.go_premium_be_happy), message = context.getString(R.string.go_premium);
        assertEquals(title, intent.getStringExtra("PREMIUM_TITLE"));
        assertEquals(message, intent.getStringExtra("PREMIUM_MESSAGE"));
        PremiumActivity premium = open(PremiumActivity.class);
        assertEquals(title, text(premium, R.id.tPremiumTitle));
        assertEquals(message, text(premium, R.id.tPremiumMessage));

        // With nothing recorded, launchBillingFlow reports USER_CANCELED, so premium stays off.
        premium.findViewById(R.id.bBuy).performClick();
        idle();
        assertFalse(Globals.isPremiumUser(context));
        assertStatus(premium, R.string.purchase_not_completed);

        // Once the SKU is recorded, the flow reports OK together with this purchase.
        BillingClient.recordPurchase(context, PREMIUM, BillingClient.SkuType.INAPP);
        premium.findViewById(R.id.bBuy).performClick();
        idle();
        assertTrue(Globals.isPremiumUser(context));
        assertStatus(premium, R.string.premium_thanks);
        // A fresh premium screen sees the owned purchase and shows premium_already.
        assertStatus(open(PremiumActivity.class), R.string.premium_already);
    }

    @Test
    public void donationIsConsumedOnlyWhenTheStoreHasThePurchase() {
        fromMenu(R.id.donate, DonateActivity.class);
        DonateActivity donate = open(DonateActivity.class);
        String[] ids = context.getResources().getStringArray(R.array.donation_ids);
        ListView rows = donate.findViewById(R.id.lDonations);
        assertEquals(ids.length, rows.getAdapter().getCount());

        // Position 1 buys donation_ids[1].
        rows.performItemClick(null, 1, 1);
        idle();
        assertStatus(donate, R.string.purchase_not_completed);

        BillingClient.recordPurchase(context, ids[1], BillingClient.SkuType.INAPP);
        rows.performItemClick(null, 1, 1);
        idle();
        assertStatus(donate, R.string.donation_thanks);
        // The thanks status comes with the purchase consumed: consumeAsync deleted its record, so
        // no INAPP purchase is left.
        assertTrue(BillingClient.newBuilder(context).build().queryPurchases(BillingClient.SkuType.INAPP)
                .getPurchasesList().isEmpty());
    }
}
