// Stand-in for Play Billing's BillingClient (com.android.billingclient.api), written from IAP.BillingManager's calls.
// It plays an unpaid store: it connects, owns nothing, and a launched flow ends without payment
// (USER_CANCELED through onPurchasesUpdated). Answers come on the main looper, as the real client's do.
// Setting: system property `billing.products` = comma-separated product ids that have details (of any
// type); other products are left out of the details answer.
// Test side only: addOwnedPurchase (the account comes to own a purchase), setNextSetupResponse,
// setNextFlowResponse (one-shot codes for the next startConnection / launched flow), reset.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class BillingClient {
    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_NOT_OWNED = 8;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchases;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            pendingPurchases = true;
            return this;
        }

        public BillingClient build() {
            if (listener == null || !pendingPurchases) {
                throw new IllegalArgumentException("A purchases listener and pending purchases support are required");
            }
            return new BillingClient(listener);
        }
    }

    // The account's owned purchases, shared by every client (only a test adds to it).
    private static final List<Purchase> owned = new ArrayList<>();
    private static int nextSetup = BillingResponseCode.OK;
    private static int nextFlow = BillingResponseCode.USER_CANCELED;
    private static int tokens = 0;

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        final int code;
        synchronized (owned) {
            code = nextSetup;
            nextSetup = BillingResponseCode.OK;
        }
        main.post(() -> {
            ready = code == BillingResponseCode.OK;
            stateListener.onBillingSetupFinished(new BillingResult(code));
        });
    }

    // code when connected, SERVICE_DISCONNECTED otherwise
    private BillingResult result(int code) {
        return new BillingResult(ready ? code : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public BillingResult isFeatureSupported(String feature) {
        return result(FeatureType.SUBSCRIPTIONS.equals(feature) ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        BillingResult result = result(BillingResponseCode.OK);
        if (result.getResponseCode() != BillingResponseCode.OK) {
            return new Purchase.PurchasesResult(result, null);
        }
        List<Purchase> list = new ArrayList<>();
        synchronized (owned) {
            for (Purchase purchase : owned) {
                if (purchase.skuType.equals(skuType)) list.add(purchase.copy());
            }
        }
        return new Purchase.PurchasesResult(result, list);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        BillingResult result = result(BillingResponseCode.OK);
        List<SkuDetails> found = null;
        if (result.getResponseCode() == BillingResponseCode.OK && !SkuType.INAPP.equals(params.getType()) && !SkuType.SUBS.equals(params.getType())) {
            result = new BillingResult(BillingResponseCode.DEVELOPER_ERROR);
        } else if (result.getResponseCode() == BillingResponseCode.OK) {
            List<String> listed = Arrays.asList(System.getProperty("billing.products", "").split(","));
            found = new ArrayList<>();
            for (String sku : params.getSkusList()) {
                if (!sku.isEmpty() && listed.contains(sku)) found.add(new SkuDetails(sku));
            }
        }
        final BillingResult answer = result;
        final List<SkuDetails> details = found;
        main.post(() -> detailsListener.onSkuDetailsResponse(answer, details));
    }

    /** The flow asks for no payment: it ends with USER_CANCELED (or the test's next flow code). */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = result(params.getSkuDetails() == null ? BillingResponseCode.DEVELOPER_ERROR : BillingResponseCode.OK);
        if (result.getResponseCode() == BillingResponseCode.OK) {
            final int code;
            synchronized (owned) {
                code = nextFlow;
                nextFlow = BillingResponseCode.USER_CANCELED;
            }
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(code), null));
        }
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        final BillingResult result = result(act(params.getPurchaseToken(), false));
        main.post(() -> ackListener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        final BillingResult result = result(act(params.getPurchaseToken(), true));
        main.post(() -> consumeListener.onConsumeResponse(result, params.getPurchaseToken()));
    }

    // Marks the owned purchase with that token acknowledged, or removes it (consume).
    private int act(String token, boolean consume) {
        if (!ready) return BillingResponseCode.SERVICE_DISCONNECTED;
        synchronized (owned) {
            for (Iterator<Purchase> it = owned.iterator(); it.hasNext(); ) {
                Purchase purchase = it.next();
                if (purchase.getPurchaseToken().equals(token)) {
                    if (consume) it.remove(); else purchase.acknowledged = true;
                    return BillingResponseCode.OK;
                }
            }
        }
        return BillingResponseCode.ITEM_NOT_OWNED;
    }

    /** Test side: the account comes to own a purchase of that product in that state; returns it. */
    public static Purchase addOwnedPurchase(String skuType, String sku, int purchaseState) {
        synchronized (owned) {
            Purchase purchase = new Purchase(skuType, sku, "token-" + (++tokens), purchaseState, false);
            owned.add(purchase);
            return purchase.copy();
        }
    }

    /** Test side: the next startConnection finishes with this code. */
    public static void setNextSetupResponse(int code) {
        synchronized (owned) {
            nextSetup = code;
        }
    }

    /** Test side: the next launched flow ends with this code (still unpaid) instead of USER_CANCELED. */
    public static void setNextFlowResponse(int code) {
        synchronized (owned) {
            nextFlow = code;
        }
    }

    /** Test side: forgets the owned purchases and the next-call codes. */
    public static void reset() {
        synchronized (owned) {
            owned.clear();
            nextSetup = BillingResponseCode.OK;
            nextFlow = BillingResponseCode.USER_CANCELED;
        }
    }
}
