// Stand-in for Play Billing's ConsumeParams (com.android.billingclient.api): the token of the purchase to be consumed.
package com.android.billingclient.api;

public class ConsumeParams {
    public static class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return new ConsumeParams(purchaseToken);
        }
    }

    private final String purchaseToken;

    private ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Package-private here; Play Billing's ConsumeParams.getPurchaseToken is public.
     */
    String getPurchaseToken() {
        return purchaseToken;
    }
}
