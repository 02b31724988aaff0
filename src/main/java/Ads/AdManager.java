/*
 * Forwards ad and mediation events to the native game as an event name plus an int. The int is the
 * ANR rate for the two ANR reports and 0 for every other event. init has to come first: it builds
 * the single instance kept in sInstance and registers it as both listeners. The load posted by
 * onMediationInitCompleted does nothing while sInstance is null. Each close, and a rewarded
 * display failure, asks the same source to load again.
 */
package Ads;

import adcore.InterstitialAdApi;
import adcore.InterstitialListener;
import adcore.RewardedAdApi;
import adcore.RewardedListener;

import android.util.Log;

import app.ads.MediationAds;

import org.cocos2dx.cpp.AppActivity;

/**
 * The ad hub: it hears mediation init and ANR reports, loads the first ads once mediation is
 * ready, listens to both ad kinds, loads the next ad after one closes, and tells the native game.
 */
public class AdManager implements InterstitialListener, RewardedListener {
    private static final String TAG = "AdManager";
    /**
     * Written only by init and read by the posted first load, so an init that has not happened
     * when that Runnable runs means no first ads are loaded.
     */
    private static AdManager sInstance = null;

    private final MediationAds ads;

    private AdManager(MediationAds ads) {
        this.ads = ads;
    }

    public static void init(MediationAds ads) {
        sInstance = new AdManager(ads);
        ads.setInterstitialListener(sInstance);
        ads.setRewardedListener(sInstance);
    }

    public static void onMediationInitCompleted() {
        Log.i(TAG, "mediation init completed");

        // The null check sits inside the Runnable, so it is made on the UI thread when the loads
        // run, not when mediation init completes.
        AppActivity.sharedInstance().runOnUiThread(new Runnable() {
            public void run() {
                if (sInstance == null) return;

                sInstance.ads.loadInterstitial(false);
                sInstance.ads.loadRewarded(false);
            }
        });
    }

    public static void onMediationInitFailed() {
        Log.w(TAG, "mediation init failed");
        jniCallbackAdEvent("mediation_init_failed", 0);
    }

    /**
     * The rate reaches the game as the value; the two event names tell the init-time report from
     * the watchdog's.
     */
    public static void onUserANRRateDetectedIronSource(int rate) {
        jniCallbackAdEvent("anr_rate_init", rate);
    }

    public static void onUserANRRateDetected(int rate) {
        jniCallbackAdEvent("anr_rate_watchdog", rate);
    }

    //--Interstitial---------------------------------------------------------------

    @Override
    public void onAdLoaded(InterstitialAdApi ad) {
        jniCallbackAdEvent("interstitial_loaded", 0);
    }

    @Override
    public void onAdLoadFailed(InterstitialAdApi ad) {
        jniCallbackAdEvent("interstitial_load_failed", 0);
    }

    @Override
    public void onAdDisplayed(InterstitialAdApi ad) {
        jniCallbackAdEvent("interstitial_displayed", 0);
    }

    @Override
    public void onAdClosed(InterstitialAdApi ad) {
        jniCallbackAdEvent("interstitial_closed", 0);
        // Reloads through the source that closed, so a new interstitial is on its way as soon as
        // the shown one is gone.
        ad.loadInterstitial(false);
    }

    //--Rewarded-------------------------------------------------------------------

    @Override
    public void onAdLoaded(RewardedAdApi ad) {
        jniCallbackAdEvent("rewarded_loaded", 0);
    }

    @Override
    public void onAdLoadFailed(RewardedAdApi ad) {
        jniCallbackAdEvent("rewarded_load_failed", 0);
    }

    @Override
    public void onAdDisplayed(RewardedAdApi ad) {
        jniCallbackAdEvent("rewarded_displayed", 0);
    }

    @Override
    public void onAdDisplayFailed(RewardedAdApi ad) {
        jniCallbackAdEvent("rewarded_display_failed", 0);
        // A rewarded ad that failed to show is loaded again, as after a close.
        ad.loadRewarded(false);
    }

    @Override
    public void onUserRewarded(RewardedAdApi ad) {
        jniCallbackAdEvent("rewarded_reward", 0);
    }

    @Override
    public void onAdClosed(RewardedAdApi ad) {
        jniCallbackAdEvent("rewarded_closed", 0);
        ad.loadRewarded(false);
    }

    public static native void jniCallbackAdEvent(String event, int value);
}
