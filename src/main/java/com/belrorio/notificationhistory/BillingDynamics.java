/*
 * The billing steps a purchase screen carries out, from connecting and loading product details to
 * launching, acknowledging or consuming a purchase; BillingActivity supplies the shared ones and
 * each screen adds getBillingProducts and handlePurchase.
 */
package com.belrorio.notificationhistory;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.Purchase;

import java.util.List;

public interface BillingDynamics {
    void initBillingClient();

    void startBillingConnection(Runnable executeOnSuccess);

    void executeBillingRequest(Runnable request);

    void getBillingProducts();

    void querySkuDetailsAsync(String itemType, List<String> skuList);

    void queryPurchases(String itemType);

    void endBillingConnection();

    void initiatePurchaseFlow(String skuId);

    void acknowledgePurchase(String purchaseToken, AcknowledgePurchaseResponseListener listener);

    void consumePurchase(String token);

    void handlePurchase(Purchase purchase);
}
