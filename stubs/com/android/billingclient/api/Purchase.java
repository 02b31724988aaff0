// Stand-in for Play Billing's Purchase (com.android.billingclient.api): one purchase the account owns,
// made by BillingClient's stand-in. It is unsigned (the stand-in holds no Play signing key).
package com.android.billingclient.api;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Purchase {
    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }

    final String skuType;
    private final String sku;
    private final String purchaseToken;
    private final int purchaseState;
    boolean acknowledged;

    Purchase(String skuType, String sku, String purchaseToken, int purchaseState, boolean acknowledged) {
        this.skuType = skuType;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    Purchase copy() {
        return new Purchase(skuType, sku, purchaseToken, purchaseState, acknowledged);
    }

    public String getOriginalJson() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("productId", sku);
        json.put("purchaseToken", purchaseToken);
        json.put("purchaseState", purchaseState);
        json.put("acknowledged", acknowledged);
        return new JSONObject(json).toString();
    }

    public String getSignature() {
        return "";
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
