/*
 * Robolectric tests drive the billing manager that the activity creates against a scriptable
 * BillingClient. They check the [event, product, code, [purchases]] lists that the manager sends
 * to the native game through jniCallbackBillingEvent. Each test starts from a reset client, with
 * billing.products holding only gems, and with an empty native call log. start builds the
 * activity, drains the main looper and takes the manager from the shared activity. The last test
 * signs data with a fresh RSA key pair to check the signature verifier on its own.
 */
package IAP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchaseState;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import nativegame.NativeGame;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /**
     * The event expected when a purchase flow ends unpaid: an empty product, code 1 and no
     * purchases.
     */
    private static final String CANCELED = "[purchases_failed, , 1, []]";

    @Before
    public void setUp() {
        // launchRestoresOwnedPurchases relies on nothing being owned at the first start, so the
        // client is reset before each test.
        BillingClient.reset();
        // The fake client serves details only for the products named here, so coins is unknown
        // unless added.
        System.setProperty("billing.products", "gems");
        NativeGame.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BillingManager start() {
        // setup takes the activity through create, start and resume. The looper is then drained so
        // that connection and the launch-time purchase query finish before the manager is
        // returned.
        Robolectric.buildActivity(AppActivity.class).setup();
        idle();
        return AppActivity.sharedInstance().getBillingManager();
    }

    // The billing events the native game got, each as [event, product, code, [purchases]].
    private static List<String> events() {
        List<String> events = new ArrayList<>();
        for (NativeGame.Call call : NativeGame.calls("jniCallbackBillingEvent")) {
            // deepToString renders the nested purchase array too, so whole events compare as plain
            // strings.
            events.add(Arrays.deepToString(call.args));
        }
        return events;
    }

    private static String own(String type, String sku, int state) {
        // The returned JSON is exactly what later appears inside an event's purchase list.
        return BillingClient.addOwnedPurchase(type, sku, state).getOriginalJson();
    }

    @Test
    public void launchRestoresOwnedPurchases() {
        start();
        // With nothing owned, a launch sends no event at all.
        assertEquals(List.of(), events());

        String pending = own(SkuType.INAPP, "gems", PurchaseState.PENDING);
        // A second activity is started after the pending purchase is owned, and its launch reports
        // that purchase with code 0 and an empty product.
        start();
        assertEquals(List.of("[purchases_pending, , 0, [" + pending + "]]"), events());
    }

    @Test
    public void purchaseAttemptEndsUnpaid() {
        BillingManager billing = start();
        billing.launchPurchaseFlow("gems", SkuType.INAPP);
        idle();
        // coins is not a served product, so it fails as a request with code 4 and carries its own
        // name instead of reaching the flow.
        billing.launchPurchaseFlow("coins", SkuType.INAPP);
        idle();
        assertEquals(List.of(CANCELED, "[purchase_request_failed, coins, 4, []]"), events());
    }

    @Test
    public void ownedPurchasesAreSortedByStateWithoutAKey() {
        BillingManager billing = start();
        String pending = own(SkuType.INAPP, "a", PurchaseState.PENDING);
        String bought = own(SkuType.INAPP, "b", PurchaseState.PURCHASED);
        own(SkuType.INAPP, "c", PurchaseState.UNSPECIFIED_STATE);
        String sub = own(SkuType.SUBS, "s", PurchaseState.PURCHASED);

        // No key is set for checking signatures, so a purchased item is reported invalid, a
        // pending one pending, and the unspecified one not at all. In-app results come grouped by
        // state before the subscription, even though b was added after a.
        billing.refreshPurchases();
        assertEquals(List.of("[purchases_invalid, , 0, [" + bought + "]]", "[purchases_pending, , 0, [" + pending + "]]",
                "[purchases_invalid, , 0, [" + sub + "]]"), events());
    }

    @Test
    public void callsQueuedWhileConnectingShareTheSetupOutcome() {
        List<String> details = new ArrayList<>();
        // The next connection attempt fails, and both calls below are made before the looper runs,
        // so they wait on that one attempt.
        BillingClient.setNextSetupResponse(BillingResponseCode.SERVICE_UNAVAILABLE);
        // Only create is run and the looper is not drained, so the purchase and the details query
        // are issued while the client is still connecting.
        BillingManager billing = Robolectric.buildActivity(AppActivity.class).create().get().getBillingManager();
        billing.launchPurchaseFlow("gems", SkuType.INAPP);
        billing.querySkuDetails(SkuType.INAPP, List.of("gems"), (result, list) -> details.add("failed"));
        idle();
        // The purchase fails with the setup code and product gems, then one service_unavailable
        // event follows with code 0.
        assertEquals(List.of("[purchase_request_failed, gems, 2, []]", "[service_unavailable, , 0, []]"), events());

        NativeGame.clear();
        // Without a scripted setup response this connection succeeds, so the queued purchase
        // reaches the flow and is canceled as in start.
        billing = Robolectric.buildActivity(AppActivity.class).create().get().getBillingManager();
        billing.launchPurchaseFlow("gems", SkuType.INAPP);
        billing.querySkuDetails(SkuType.INAPP, List.of("gems", "coins"),
                (result, list) -> details.add(result.getResponseCode() + " " + list.get(0).getSku() + " " + list.size()));
        idle();
        assertEquals(List.of(CANCELED), events());
        // details holds only the second result: the listener queued during the failed connection
        // was never called, and the query for gems and coins returned just gems.
        assertEquals(List.of("0 gems 1"), details);
    }

    @Test
    public void detailsCacheIsClearedAfterAFailureButNotAfterACancel() {
        BillingManager billing = start();
        billing.launchPurchaseFlow("gems", SkuType.INAPP);
        idle();
        // Details are no longer served: only the cache still knows the product.
        System.setProperty("billing.products", "");
        // The flow for gems still reaches cancel, served from the details cached by the first
        // launch.
        billing.launchPurchaseFlow("gems", SkuType.INAPP);
        idle();
        // Only the next flow is scripted to fail, and its event carries code 6.
        BillingClient.setNextFlowResponse(BillingResponseCode.ERROR);
        billing.launchPurchaseFlow("gems", SkuType.INAPP);
        idle();
        // After that failure the cache no longer knows gems, and with no product served the
        // request fails with code 4.
        billing.launchPurchaseFlow("gems", SkuType.INAPP);
        idle();
        assertEquals(List.of(CANCELED, CANCELED, "[purchases_failed, , 6, []]", "[purchase_request_failed, gems, 4, []]"), events());
    }

    @Test
    public void signatureVerifierChecksAKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String data = "{\"productId\":\"gems\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes());
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        // The public key is passed as Base64 of its X.509 encoding, and the signature as Base64 of
        // the SHA1withRSA bytes.
        String key = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());

        assertTrue(SignatureVerifier.verifyPurchase(key, data, signature));
        // Altered data, a malformed Base64 signature, and an empty key, data or signature each
        // make verifyPurchase return false rather than throw.
        assertFalse(SignatureVerifier.verifyPurchase(key, data.replace("gems", "gold"), signature));
        assertFalse(SignatureVerifier.verifyPurchase(key, data, "ab=cd"));
        assertFalse(SignatureVerifier.verifyPurchase("", data, signature));
        assertFalse(SignatureVerifier.verifyPurchase(key, "", signature));
        assertFalse(SignatureVerifier.verifyPurchase(key, data, ""));
    }
}
