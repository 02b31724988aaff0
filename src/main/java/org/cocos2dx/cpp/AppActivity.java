package org.cocos2dx.cpp;

import Ads.AdManager;

import Analysis.Firebase.FirebaseConfig;
import Analysis.ThinkingAnalytics.TAManager;

import Global.GlobalConfig;

import IAP.BillingManager;

import IxriDor.BCAssetManager;

import android.os.Bundle;

import app.ads.BannerAd;
import app.ads.MediationAds;
import app.ads.MintegralConsent;
import app.ads.UnityConsent;
import app.consent.ConsentFormCallback;
import app.consent.ConsentListener;
import app.consent.ConsentManager;

import com.android.billingclient.api.Purchase;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity and the start of the Java side: it creates the parts, joins them to each
 * other and to the native game, and is the consent listener and the billing callback.
 */
public class AppActivity extends Cocos2dxActivity implements ConsentListener, ConsentFormCallback, BillingManager.BillingCallback {
    private static AppActivity sInstance = null;

    private MediationAds mediationAds = null;
    private BannerAd bannerAd = null;
    private ConsentManager consentManager = null;
    private BillingManager billingManager = null;
    private boolean consentFormShown = false;

    public static AppActivity sharedInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;

        BCAssetManager.init(this);
        FirebaseConfig.init();

        mediationAds = new MediationAds();
        mediationAds.onCreate(this);
        AdManager.init(mediationAds);
        bannerAd = new BannerAd();

        consentManager = new ConsentManager(this);
        billingManager = new BillingManager(this, this, GlobalConfig.getGooglePlayBillingBase64Key());

        consentManager.requestConsentIfNeeded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TAManager.appResume();
        mediationAds.onResume(this);
    }

    @Override
    protected void onPause() {
        mediationAds.onPause(this);
        super.onPause();
    }

    // The native game reaches the instance-held parts through these.
    public MediationAds getMediationAds() {
        return mediationAds;
    }

    public BannerAd getBannerAd() {
        return bannerAd;
    }

    public ConsentManager getConsentManager() {
        return consentManager;
    }

    public BillingManager getBillingManager() {
        return billingManager;
    }

    //--Consent--------------------------------------------------------------------

    /**
     * Gives the ad networks the consent status (1 granted, 2 refused, 0 leaves them untouched) and
     * starts the ads.
     */
    private void startAds() {
        int status = consentManager.hasFullConsent() ? 1 : (consentManager.hasPartialConsent() ? 2 : 0);

        MediationAds.setConsent(status);
        UnityConsent.setConsent(status);
        MintegralConsent.setConsent(status);

        mediationAds.initAds(status, false, false);
    }

    @Override
    public void onConsentFormLoaded() {
        // The first-time form is shown once by itself; after a failed show the manager's new form
        // waits for the game (hasLoadedForm / showLoadedConsentForm).
        if (consentFormShown) return;

        consentFormShown = true;
        consentManager.showLoadedConsentForm(this);
    }

    @Override
    public void onReconsentFormLoaded() {
        // Kept by the manager for the game's privacy option (requestAndShowForm).
    }

    @Override
    public void onConsentResolved() {
        startAds();
    }

    @Override
    public void onFormDismissed() {
        startAds();
    }

    @Override
    public void onFormNotShown() {
        // The manager loads a new form itself when a show failed.
    }

    //--Billing--------------------------------------------------------------------

    private static String[] purchaseData(List<Purchase> purchases) {
        if (purchases == null) return new String[0];

        String[] data = new String[purchases.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = purchases.get(i).getOriginalJson();
        }
        return data;
    }

    @Override
    public void onServiceUnavailable() {
        jniCallbackBillingEvent("service_unavailable", "", 0, new String[0]);
    }

    @Override
    public void onPurchasesSucceeded(List<Purchase> purchases) {
        jniCallbackBillingEvent("purchases_succeeded", "", 0, purchaseData(purchases));
    }

    @Override
    public void onPurchasesPending(List<Purchase> purchases) {
        jniCallbackBillingEvent("purchases_pending", "", 0, purchaseData(purchases));
    }

    @Override
    public void onPurchasesInvalid(List<Purchase> purchases) {
        jniCallbackBillingEvent("purchases_invalid", "", 0, purchaseData(purchases));
    }

    @Override
    public void onPurchasesFailed(int responseCode, List<Purchase> purchases) {
        jniCallbackBillingEvent("purchases_failed", "", responseCode, purchaseData(purchases));
    }

    @Override
    public void onPurchaseRequestFailed(String productID, int responseCode) {
        jniCallbackBillingEvent("purchase_request_failed", productID, responseCode, new String[0]);
    }

    public static native void jniCallbackBillingEvent(String event, String productID, int responseCode, String[] purchases);
}
