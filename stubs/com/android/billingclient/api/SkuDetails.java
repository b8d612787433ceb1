// Stand-in for the Play Billing library: details of a sku (no store, so no price).
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku;
    private final String type;
    private final String title;

    SkuDetails(String sku, String type, String title) {
        this.sku = sku;
        this.type = type;
        this.title = title;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return "";
    }
}
