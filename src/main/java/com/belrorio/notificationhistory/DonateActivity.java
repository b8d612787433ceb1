/*
 * Runs the shared billing flow for in-app donation products. onCreate sets up the list and starts
 * billing, getBillingProducts asks for every id in donation_ids, and onSkuDetailsLoaded turns the
 * loaded details into rows. mDonationIds keeps the ids in row order, so a tapped position maps
 * back to its product. handlePurchase passes a purchased donation to consumePurchase, whose result
 * sets the status text.
 */
package com.belrorio.notificationhistory;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the donation products (R.array.donation_ids) that billing returns details for; a tap buys
 * one. A completed donation is consumed, so that it can be given again.
 */
public class DonateActivity extends BillingActivity implements AdapterView.OnItemClickListener {

    private ListView lDonations;
    /**
     * Row position to product id; empty until details load, which also limits the purchases
     * handlePurchase will consume.
     */
    private List<String> mDonationIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews(R.layout.activity_donate);
        showStatus(R.string.donate_info);
        lDonations = findViewById(R.id.lDonations);
        lDonations.setOnItemClickListener(this);
        initBillingClient();
    }

    @Override
    public void getBillingProducts() {
        querySkuDetailsAsync(BillingClient.SkuType.INAPP, Arrays.asList(getResources().getStringArray(R.array.donation_ids)));
    }

    @Override
    protected void onSkuDetailsLoaded() {
        // Keys and values of the LinkedHashMap iterate in the same order, so index i in this list
        // and in titles is the same product.
        mDonationIds = new ArrayList<>(mSkuDetails.keySet());
        List<String> titles = new ArrayList<>();
        for (SkuDetails skuDetails : mSkuDetails.values()) {
            // trim removes spaces left at either end of the joined title and price.
            titles.add((skuDetails.getTitle() + " " + skuDetails.getPrice()).trim());
        }
        lDonations.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mDonationIds, which was built in the same order as the adapter's
        // titles.
        initiatePurchaseFlow(mDonationIds.get(position));
    }

    @Override
    public void handlePurchase(Purchase purchase) {
        // A pending purchase fails the state check and is not consumed here.
        if (mDonationIds.contains(purchase.getSku()) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            consumePurchase(purchase.getPurchaseToken());
        }
    }

    @Override
    public void consumePurchase(final String token) {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                mBillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(),
                        new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                // OK thanks the user; any other code shows purchase_not_completed.
                                showStatus(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                        ? R.string.donation_thanks : R.string.purchase_not_completed);
                            }
                        });
            }
        });
    }

    @Override
    public void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener listener) {
    }
}
