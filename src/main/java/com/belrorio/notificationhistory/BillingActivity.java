/*
 * Shared base for the purchase screens, with a fixed order of steps. initBillingClient builds the
 * client and connects, and on success runs the subclass's getBillingProducts. That method calls
 * querySkuDetailsAsync, which fills mSkuDetails and then calls onSkuDetailsLoaded. Each later
 * request goes through executeBillingRequest, which reconnects first when
 * mIsBillingServiceConnected is down. Purchase results come back to onPurchasesUpdated, and
 * onDestroy ends the connection.
 */
package com.belrorio.notificationhistory;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The billing connection that the purchase screens share, as ListNotificationsActivity sets it up:
 * it connects, asks for the screen's products and launches their purchase flow. What a purchase
 * does is each screen's handlePurchase. The screen's layout has tTopBar and the status text tStatus.
 */
public abstract class BillingActivity extends AppCompatActivity implements PurchasesUpdatedListener, BillingDynamics {

    protected BillingClient mBillingClient;
    /**
     * Set only when setup reports OK and cleared when the service disconnects;
     * executeBillingRequest reads it to decide whether to reconnect before running a request.
     */
    private boolean mIsBillingServiceConnected;
    /** The details billing returned, by product id, in the order asked for. */
    protected Map<String, SkuDetails> mSkuDetails = new LinkedHashMap<>();

    /**
     * Must run before showStatus, which looks up tStatus in this layout; the up arrow it enables
     * is answered by onSupportNavigateUp.
     */
    protected void initViews(int layout) {
        setContentView(layout);
        setSupportActionBar(findViewById(R.id.tTopBar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    protected void showStatus(int message) {
        ((TextView) findViewById(R.id.tStatus)).setText(message);
    }

    /** Called once billing has returned the products' details. */
    protected void onSkuDetailsLoaded() {
    }

    @Override
    public void initBillingClient() {
        // This activity is the listener, so every purchase result the client reports arrives at
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        startBillingConnection(new Runnable() {
            @Override
            public void run() {
                getBillingProducts();
            }
        });
    }

    @Override
    public void startBillingConnection(final Runnable executeOnSuccess) {
        // A setup that is not OK leaves the flag false and drops executeOnSuccess, so a request
        // waiting on it is never run.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsBillingServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                mIsBillingServiceConnected = false;
            }
        });
    }

    @Override
    public void executeBillingRequest(Runnable request) {
        // A request made while disconnected becomes the success action of a new connection, so it
        // runs only if that setup returns OK.
        if (mIsBillingServiceConnected) {
            request.run();
        } else {
            startBillingConnection(request);
        }
    }

    @Override
    public void querySkuDetailsAsync(final String itemType, final List<String> skuList) {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
                mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> listSkuDetails) {
                        // A non-OK response or a null list leaves the map as it was and does not
                        // call onSkuDetailsLoaded.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && listSkuDetails != null) {
                            for (SkuDetails skuDetails : listSkuDetails) {
                                // Keyed by product id, so a repeated id replaces its earlier
                                // details instead of adding a second entry.
                                mSkuDetails.put(skuDetails.getSku(), skuDetails);
                            }
                            // Called after every OK response, even one with no products, so
                            // subclasses rebuild from the whole map.
                            onSkuDetailsLoaded();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void queryPurchases(String itemType) {
    }

    @Override
    public void endBillingConnection() {
        // Only a ready client is ended and cleared.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    @Override
    public void initiatePurchaseFlow(final String skuId) {
        executeBillingRequest(new Runnable() {
            @Override
            public void run() {
                // A product whose details have not loaded has no entry, so asking to buy it
                // launches nothing.
                SkuDetails skuDetails = mSkuDetails.get(skuId);
                if (skuDetails != null) {
                    mBillingClient.launchBillingFlow(BillingActivity.this,
                            BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
                }
            }
        });
    }

    /** A completed purchase goes to handlePurchase; a canceled or failed one is said not completed. */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A null purchase list with an OK code is handled like a failure and shows
        // purchase_not_completed.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else {
            showStatus(R.string.purchase_not_completed);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after the activity is torn down, so no further billing callbacks are wanted for
        // this screen.
        endBillingConnection();
    }
}
