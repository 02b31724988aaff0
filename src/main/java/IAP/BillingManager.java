/*
 * Wraps a Google Play Billing client so the app can load product details, start purchases, and
 * acknowledge or consume them, with every outcome reported through a BillingCallback. Each public
 * operation is packaged as a Runnable and handed to runWhenConnected, which runs it at once when
 * connected or otherwise starts a connection and runs it once setup finishes. Purchases pushed by
 * the billing library after a purchase flow and purchases pulled by queryPurchases both pass
 * through onPurchasesUpdated, which sorts them by state and signature check. SkuDetails returned
 * by any query are cached by SKU under skuLock, so later purchase launches can skip a lookup.
 */
package IAP;

import Global.GlobalConfig;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.cpp.AppActivity;

/**
 * Registers itself as the billing client's purchases listener in the builder, so the library calls
 * onPurchasesUpdated with the result of each purchase flow.
 */
public class BillingManager implements PurchasesUpdatedListener {
    /**
     * The succeeded, pending and invalid lists are only passed when non-empty, while
     * onPurchasesFailed can receive a null list.
     */
    public interface BillingCallback {
        void onServiceUnavailable();

        void onPurchasesSucceeded(List<Purchase> purchases);
        void onPurchasesPending(List<Purchase> purchases);
        void onPurchasesInvalid(List<Purchase> purchases);
        void onPurchasesFailed(int responseCode, List<Purchase> purchases);

        /**
         * Reports failures before any purchase screen appears: subscriptions unsupported,
         * connection failure, details lookup failure, unknown SKU, or an immediate launch error.
         */
        void onPurchaseRequestFailed(String productID, int responseCode);
    }

    private final BillingCallback listener;
    private BillingClient billingClient;
    /**
     * True only between a startConnection call and its setup callback or a disconnect; while true,
     * new attempts queue their callbacks instead of starting another connection.
     */
    private boolean connecting = false;
    /**
     * Set true by a successful setup and false by a disconnect; a failed setup leaves it
     * unchanged.
     */
    private boolean connected;
    private int lastResponseCode;

    /**
     * Keyed by SKU string and filled by both details queries; cleared after a failed launch or a
     * failed purchase update other than a user cancel, so the next launch fetches fresh details.
     */
    private Map<String, SkuDetails> skuDetailsCache = new HashMap<>();
    private final Object skuLock = new Object();

    /**
     * Callbacks from startConnection calls made while an attempt was already running; drained and
     * cleared when a setup outcome arrives.
     */
    private List<PendingTask> pendingTasks = new ArrayList<>();
    private final Object pendingLock = new Object();

    /**
     * When null, verifySignature returns false and every purchased item is reported as invalid.
     */
    private String base64Key = null;

    public BillingManager(Activity activity, BillingCallback listener, String base64Key) {
        this.listener = listener;

        // With pending purchases enabled, purchases paid for later arrive with state PENDING and
        // are routed to onPurchasesPending.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        connecting = false;
        // The key used for signature checks is read from GlobalConfig.
        this.base64Key = GlobalConfig.getGooglePlayBillingBase64Key();

        // The first connection immediately re-reads owned purchases, so purchases completed while
        // the app was not running reach the same callbacks.
        startConnection(new Runnable() {
            @Override
            public void run() {
                queryPurchases();
            }
        }, null);
    }

    /**
     * When already connected, good runs synchronously on the caller's thread; otherwise it runs
     * later from the setup callback. A null bad means a connection failure produces no callback.
     */
    private void runWhenConnected(Runnable good, Runnable bad) {
        if (connected) {
            good.run();
        } else {
            startConnection(good, bad);
        }
    }

    /**
     * A null result is treated the same as an unsupported feature.
     */
    private boolean areSubscriptionsSupported() {
        BillingResult result = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (result == null) {
            return false;
        } else {
            return (result.getResponseCode() == BillingClient.BillingResponseCode.OK);
        }
    }

    /**
     * Only OK results are forwarded; a query that returns an error code produces no callback at
     * all.
     */
    private void handleQueryResults(Purchase.PurchasesResult inapp, Purchase.PurchasesResult subs) {
        if (inapp != null && inapp.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            onPurchasesUpdated(inapp.getBillingResult(), inapp.getPurchasesList());
        }

        if (subs != null && subs.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            onPurchasesUpdated(subs.getBillingResult(), subs.getPurchasesList());
        }
    }

    /**
     * Fallback used when the cache lacks the SKU. Every returned detail is cached, and the one
     * whose SKU equals productID is launched; for example, if a query for "gem_pack" returns only
     * other SKUs, the request fails with ITEM_UNAVAILABLE.
     */
    private void querySkuDetailsAndLaunch(String type, String productID) {
        List<String> skuList = new ArrayList<>();
        skuList.add(productID);
        SkuDetailsParams.Builder detailsParams = SkuDetailsParams.newBuilder();
        detailsParams.setSkusList(skuList).setType(type);

        billingClient.querySkuDetailsAsync(detailsParams.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    SkuDetails target = null;
                    synchronized (skuLock) {
                        for (SkuDetails detail : skuDetailsList) {
                            String sku = detail.getSku();
                            if (sku == null) {
                                continue;
                            }
                            skuDetailsCache.put(sku, detail);
                            if (TextUtils.equals(productID, sku)) {
                                target = detail;
                            }
                        }
                    }
                    if (target == null) {
                        listener.onPurchaseRequestFailed(productID, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
                    } else {
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(target).build();
                        // The flow is launched on AppActivity.sharedInstance(); the purchase
                        // result arrives later in onPurchasesUpdated, so only an immediate launch
                        // error is reported here.
                        BillingResult taskResult = billingClient.launchBillingFlow(AppActivity.sharedInstance(), flowParams);
                        if (taskResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            listener.onPurchaseRequestFailed(productID, taskResult.getResponseCode());
                        }
                    }

                } else {
                    listener.onPurchaseRequestFailed(productID, result.getResponseCode());
                }
            }
        });
    }

    /**
     * A null purchase counts as invalid.
     */
    private boolean isPurchaseSignatureValid(Purchase purchase) {
        return purchase != null && verifySignature(purchase.getOriginalJson(), purchase.getSignature());
    }

    /**
     * An IOException from decoding the key yields false, so a malformed key marks purchases
     * invalid instead of throwing to the caller.
     */
    private boolean verifySignature(String signedData, String signature) {
        if (base64Key == null) {
            return false;
        }

        try {
            return SignatureVerifier.verifyPurchase(base64Key, signedData, signature);
        } catch (IOException e) {

        }
        return false;
    }

    /**
     * Returns early for null or already acknowledged purchases, so calling this again after a
     * refresh sends no duplicate request.
     */
    public void acknowledgePurchase(final Purchase purchase) {
        if (purchase == null || purchase.isAcknowledged()) {
            return;
        }

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                try {
                    AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            // do nothing
                        }
                    };
                    billingClient.acknowledgePurchase(params, listener);
                } catch (Exception ex) {

                }
            }
        };

        runWhenConnected(operation, null);
    }

    /**
     * Unlike acknowledgePurchase there is no acknowledged check; consuming lets the same item be
     * bought again.
     */
    public void consumePurchase(final Purchase purchase) {
        if (purchase == null) {
            return;
        }

        Runnable operation = new Runnable() {
            @Override
            public void run() {
                try {
                    ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                    ConsumeResponseListener listener = new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String outToken) {
                            // do nothing
                        }
                    };
                    billingClient.consumeAsync(params, listener);
                } catch (Exception ex) {

                }
            }
        };

        runWhenConnected(operation, null);
    }

    /**
     * Each non-null purchase lands in at most one list: PURCHASED with a valid signature goes to
     * valid, PURCHASED otherwise to invalid, PENDING to pending, and any other state is dropped.
     * For example, [purchased and signed, pending, null] calls onPurchasesSucceeded with one item
     * and onPurchasesPending with one, and onPurchasesInvalid not at all.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A missing result is treated as ERROR.
        int responseCode = billingResult != null ? billingResult.getResponseCode() : BillingClient.BillingResponseCode.ERROR;

        // An OK code with a null list falls through to the failure branch and reports OK as the
        // failure code.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            List<Purchase> valid = new ArrayList<>();
            List<Purchase> invalid = new ArrayList<>();
            List<Purchase> pending = new ArrayList<>();

            for (final Purchase purchase : purchases) {
                if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (isPurchaseSignatureValid(purchase)) {
                        valid.add(purchase);
                    } else {
                        invalid.add(purchase);
                    }
                } else if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    pending.add(purchase);
                }
            }

            if (valid.size() > 0) {
                listener.onPurchasesSucceeded(valid);
            }

            if (invalid.size() > 0) {
                listener.onPurchasesInvalid(invalid);
            }

            if (pending.size() > 0) {
                listener.onPurchasesPending(pending);
            }
        } else {
            // A user cancel keeps the cache because the details are still usable; any other error
            // clears it so the next launch re-queries.
            if (responseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
                synchronized (skuLock) {
                    skuDetailsCache.clear();
                }
            }

            listener.onPurchasesFailed(responseCode, purchases);
        }
    }

    /**
     * Does nothing while a connection attempt is running, instead of queueing another purchases
     * query behind it.
     */
    public void refreshPurchases() {
        if (connecting) {
            return;
        }

        queryPurchases();
    }

    /**
     * Both queries are synchronous calls on the billing client; subscriptions are queried only
     * when supported, otherwise subs is null and handleQueryResults skips it.
     */
    public void queryPurchases() {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                Purchase.PurchasesResult inapp = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                Purchase.PurchasesResult subs = areSubscriptionsSupported() ?
                        billingClient.queryPurchases(BillingClient.SkuType.SUBS) :
                        null;
                handleQueryResults(inapp, subs);
            }
        };

        runWhenConnected(operation, null);
    }

    /**
     * The caller's callback always receives the library's raw result and list, including errors;
     * caching is a side effect. If the connection fails, onServiceUnavailable fires and the
     * callback is never called.
     */
    public void querySkuDetails(final String type, final List<String> skus, final SkuDetailsResponseListener callback) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skus).setType(type);

                billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                        // Caching is wrapped so that an exception while filling the cache still
                        // lets the caller's callback run.
                        try {
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size() > 0) {
                                synchronized (skuLock) {
                                    for (SkuDetails detail : skuDetailsList) {
                                        String sku = detail.getSku();
                                        if (sku == null) {
                                            continue;
                                        }
                                        skuDetailsCache.put(sku, detail);
                                    }
                                }
                            }
                        } catch (Exception ex) {

                        }

                        callback.onSkuDetailsResponse(result, skuDetailsList);
                    }
                });
            }
        };

        Runnable onConnectionFailed = new Runnable() {
            @Override
            public void run() {
                listener.onServiceUnavailable();
            }
        };

        runWhenConnected(operation, onConnectionFailed);
    }

    /**
     * Checks subscription support first, then the cache; a cached SKU is launched directly,
     * otherwise querySkuDetailsAndLaunch looks it up. A connection failure reports
     * SERVICE_UNAVAILABLE for this SKU.
     */
    public void launchPurchaseFlow(final String sku, final String type) {
        Runnable operation = new Runnable() {
            @Override
            public void run() {
                SkuDetails details = null;

                if (TextUtils.equals(type, BillingClient.SkuType.SUBS) && !areSubscriptionsSupported()) {
                    listener.onPurchaseRequestFailed(sku, BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED);
                    return;
                }

                synchronized (skuLock) {
                    if (skuDetailsCache.containsKey(sku)) {
                        details = skuDetailsCache.get(sku);
                    }
                }

                if (details == null) {
                    querySkuDetailsAndLaunch(type, sku);
                } else {
                    BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(details).build();
                    BillingResult result = billingClient.launchBillingFlow(AppActivity.sharedInstance(), params);
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        listener.onPurchaseRequestFailed(sku, result.getResponseCode());
                        // Clearing the whole cache after a failed launch makes a retry fetch fresh
                        // details.
                        synchronized (skuLock) {
                            skuDetailsCache.clear();
                        }
                    }
                }
            }
        };

        Runnable onConnectionFailed = new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseRequestFailed(sku, BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE);
            }
        };

        runWhenConnected(operation, onConnectionFailed);
    }

    /**
     * Only one attempt runs at a time; later callers' callbacks are queued and run after the
     * starting caller's own callback, in queue order. A call with both callbacks null during an
     * attempt is simply dropped.
     */
    public void startConnection(Runnable onSuccess, Runnable onFailure) {
        if (connecting) {
            if (onSuccess == null && onFailure == null) {
                return;
            }

            // A connection attempt is already running; queue the callbacks for its outcome
            synchronized (pendingLock) {
                PendingTask task = new PendingTask();
                task.onSuccess = onSuccess;
                task.onFailure = onFailure;

                pendingTasks.add(task);
                return;
            }
        }

        // Rebuilds the client if it is missing, attached to AppActivity.sharedInstance().
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(AppActivity.sharedInstance()).setListener(this).enablePendingPurchases().build();
        }

        connecting = true;

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect neither reconnects nor runs queued callbacks; they stay queued and
                // run on the outcome of the next attempt, which the next operation starts through
                // runWhenConnected.
                connected = false;
                connecting = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    connected = true;

                    if (onSuccess != null) {
                        onSuccess.run();
                    }

                    synchronized (pendingLock) {
                        if (pendingTasks.size() > 0) {
                            for (PendingTask task : pendingTasks) {
                                Runnable r = task.onSuccess;
                                if (r != null) {
                                    r.run();
                                }
                            }

                            pendingTasks.clear();
                        }
                    }
                } else {
                    if (onFailure != null) {
                        onFailure.run();
                    }

                    synchronized (pendingLock) {
                        if (pendingTasks.size() > 0) {
                            for (PendingTask task : pendingTasks) {
                                Runnable r = task.onFailure;
                                if (r != null) {
                                    r.run();
                                }
                            }

                            pendingTasks.clear();
                        }
                    }
                }

                // Recorded for both successful and failed setups.
                lastResponseCode = result.getResponseCode();
                connecting = false;
            }
        });
    }
}
