// Stand-in for Play Billing's SkuDetails (com.android.billingclient.api): the details of a product that
// the `billing.products` setting lists (see BillingClient's stand-in).
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
