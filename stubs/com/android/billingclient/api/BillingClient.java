// Stand-in for the Play Billing library: no store here; purchases are only those
// recorded by tests through recordPurchase, kept in SharedPreferences "billing_stand_in".
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        /**
         * Does nothing here; in the library this turns on pending-purchase support.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private static final String PREFS = "billing_stand_in";

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** Records a purchase as the store would after a user paid; only tests call this. */
    public static void recordPurchase(Context context, String sku, String skuType) {
        String token = UUID.randomUUID().toString();
        prefs(context).edit().putString(token, sku + "|" + skuType + "|false").apply();
    }

    /**
     * Connects at once and always reports OK on the main looper; onBillingServiceDisconnected is
     * never called, unlike the library, which binds to the Play Store service.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Invents details for every requested SKU without any lookup, where the library returns only
     * products the store knows.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> details = new ArrayList<>();
        if (params.getSkusList() != null) {
            for (String sku : params.getSkusList()) {
                details.add(new SkuDetails(sku, params.getSkuType(), sku));
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase purchase : recorded()) {
            if (purchase.getSkuType().equals(skuType)) {
                list.add(purchase);
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), list);
    }

    /**
     * Shows no purchase screen: a recorded purchase of the SKU gives OK with that purchase,
     * otherwise USER_CANCELED, both returned and posted to the listener; the library returns
     * whether the flow launched and reports the outcome later.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.getSkuDetails().getSku();
        Purchase owned = null;
        for (Purchase purchase : recorded()) {
            if (purchase.getSku().equals(sku)) {
                owned = purchase;
                break;
            }
        }
        final BillingResult result = result(owned != null
                ? BillingResponseCode.OK : BillingResponseCode.USER_CANCELED);
        final List<Purchase> purchases = owned != null ? Collections.singletonList(owned) : null;
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchasesUpdated(result, purchases);
                }
            });
        }
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            final AcknowledgePurchaseResponseListener responseListener) {
        String token = params.getPurchaseToken();
        Purchase purchase = find(token);
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        if (purchase != null) {
            prefs(context).edit()
                    .putString(token, purchase.getSku() + "|" + purchase.getSkuType() + "|true").apply();
            code = BillingResponseCode.OK;
        }
        final BillingResult result = result(code);
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener responseListener) {
        final String token = params.getPurchaseToken();
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        if (find(token) != null) {
            // Consuming deletes the recorded entry, so queryPurchases no longer lists it.
            prefs(context).edit().remove(token).apply();
            code = BillingResponseCode.OK;
        }
        final BillingResult result = result(code);
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onConsumeResponse(result, token);
            }
        });
    }

    private Purchase find(String token) {
        for (Purchase purchase : recorded()) {
            if (purchase.getPurchaseToken().equals(token)) {
                return purchase;
            }
        }
        return null;
    }

    /** Reads the recorded purchases; each value is "sku|type|acknowledged". */
    private List<Purchase> recorded() {
        List<Purchase> list = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            String[] parts = String.valueOf(entry.getValue()).split("\\|");
            if (parts.length == 3) {
                list.add(new Purchase(parts[0], parts[1], entry.getKey(), Boolean.parseBoolean(parts[2])));
            }
        }
        return list;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }
}
