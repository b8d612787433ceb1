/*
 * Runs the shared billing flow for a single product, PREMIUM_SKU. When Globals.isPremiumUser is
 * already true, onCreate hides the buy button and never starts billing. Otherwise
 * initBillingClient loads that product's details and a tap launches its purchase. handlePurchase
 * ignores other products and unfinished states, then acknowledges the purchase before marking
 * premium; a purchase that is already acknowledged goes straight to setPremium.
 */
package com.belrorio.notificationhistory;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.belrorio.notificationhistory.util.Globals;

import java.util.Collections;

/**
 * Shows PREMIUM_TITLE and PREMIUM_MESSAGE and buys the premium product. A completed purchase is
 * acknowledged and then saves the premium flag that Globals.isPremiumUser reads.
 */
public class PremiumActivity extends BillingActivity implements View.OnClickListener {

    /**
     * The product id asked of billing and also the preference key that setPremium writes.
     */
    private static final String PREMIUM_SKU = "com.belrorio.notificationhistory.inapp.premium";

    private View bBuy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews(R.layout.activity_premium);

        ((TextView) findViewById(R.id.tPremiumTitle)).setText(getIntent().getStringExtra("PREMIUM_TITLE"));
        ((TextView) findViewById(R.id.tPremiumMessage)).setText(getIntent().getStringExtra("PREMIUM_MESSAGE"));
        bBuy = findViewById(R.id.bBuy);
        bBuy.setOnClickListener(this);

        // An existing premium user never connects to billing on this screen.
        if (Globals.isPremiumUser(this)) {
            bBuy.setVisibility(View.GONE);
            showStatus(R.string.premium_already);
        } else {
            initBillingClient();
        }
    }

    @Override
    public void onClick(View view) {
        initiatePurchaseFlow(PREMIUM_SKU);
    }

    @Override
    public void getBillingProducts() {
        querySkuDetailsAsync(BillingClient.SkuType.INAPP, Collections.singletonList(PREMIUM_SKU));
    }

    @Override
    public void handlePurchase(Purchase purchase) {
        // Pending purchases stop here and are neither acknowledged nor recorded.
        if (!PREMIUM_SKU.equals(purchase.getSku()) || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        // An acknowledged purchase needs no second acknowledgement, for example when the same
        // purchase is reported again.
        if (purchase.isAcknowledged()) {
            setPremium();
            return;
        }
        acknowledgePurchase(purchase.getPurchaseToken(), new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    setPremium();
                } else {
                    showStatus(R.string.purchase_not_completed);
                }
            }
        });
    }

    private void setPremium() {
        // Stores true under the product id in the "inapp" preferences file.
        Globals.savePreferences(PREMIUM_SKU, true, "inapp", this);
        bBuy.setVisibility(View.GONE);
        showStatus(R.string.premium_thanks);
    }

    @Override
    public void acknowledgePurchase(final String purchaseToken, final AcknowledgePurchaseResponseListener listener) {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                // The listener gets billing's result; handlePurchase marks premium only on OK.
                mBillingClient.acknowledgePurchase(
                        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build(), listener);
            }
        });
    }

    @Override
    public void consumePurchase(String token) {
    }
}
