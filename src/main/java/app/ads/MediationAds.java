/*
 * Drives the LevelPlay mediation SDK: a one-time init, interstitial and rewarded ads, consent, and
 * impression logging. initAds runs the SDK init on a worker thread, times how long the init call
 * blocks, and reports that as a rate from 1 to 4 to AdManager. A watchdog thread sets rate 4 if
 * nothing has been recorded after six seconds, and rate 4 blocks rewarded loads and readiness.
 * Each ad type keeps a ready flag, the time it became ready and the time its load started, guarded
 * by its own lock; a ready ad expires after 50 minutes and a pending load after two minutes. SDK
 * callbacks are posted to the UI thread and forwarded to the caller's listener.
 */
package app.ads;

import Ads.AdManager;
import Ads.ImpressionLogger;

import Global.GlobalConfig;

import adcore.AdPresenter;
import adcore.InterstitialAdApi;
import adcore.InterstitialListener;
import adcore.RewardedAdApi;
import adcore.RewardedListener;

import android.app.Activity;
import android.content.Context;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;
import com.unity3d.mediation.impression.LevelPlayImpressionData;
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAd;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener;
import com.unity3d.mediation.rewarded.LevelPlayReward;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAd;
import com.unity3d.mediation.rewarded.LevelPlayRewardedAdListener;

import interstitialevents.InterstitialEventLogger;

import org.cocos2dx.cpp.AppActivity;

public class MediationAds implements InterstitialAdApi, AdPresenter, RewardedAdApi {
    // Start for Mediation Management
    private static boolean initialized   = false;
    private static boolean initializing  = false;
    private static final Object initLock = new Object();
    /**
     * 0 until measured, then 1 to 4, where a longer blocking init call gives a larger value; read
     * and written under anrLock.
     */
    private static int anrRate = 0;
    /**
     * Milliseconds since the epoch when the current init started; it is compared with the clock
     * right after LevelPlay.init returns.
     */
    private static long initStartTime = 0;
    /**
     * Lets startAnrWatchdog start its thread only once per process.
     */
    private static boolean anrWatchArmed = true;
    private static final Object anrLock = new Object();
    // End for Mediation Management

    // Start for Interstitial
    private final Object interstitialLock = new Object();
    private boolean interstitialReady = false;
    /**
     * Start time of the pending interstitial load, or 0 when no load is pending; this field is
     * written outside interstitialLock.
     */
    private long interstitialLoadTime = 0;
    /**
     * When the interstitial became ready; used for the 50-minute expiry.
     */
    private long interstitialReadyTime = 0;
    private String interstitialAdUnitId = null;
    private LevelPlayInterstitialAd interstitialAd = null;
    private InterstitialListener interstitialListener = null;
    // End for Interstitial

    // Start for Rewarded
    private final Object rewardedLock = new Object();
    private boolean rewardedReady = false;
    private long rewardedReadyTime = 0;
    private long rewardedLoadTime = 0;
    /**
     * rewardEarned and rewardPending record which of the reward callback and the close callback
     * has arrived for the current show.
     */
    private boolean rewardEarned = false;
    private boolean rewardPending = false;
    private String rewardedAdUnitId = null;
    private LevelPlayRewardedAd rewardedAd = null;
    private RewardedListener rewardedListener = null;
    // End for Rewarded

    // for Interstitial
    @Override
    public void setInterstitialListener(InterstitialListener interstitialListener) {
        this.interstitialListener = interstitialListener;
    }

    // for Rewarded
    @Override
    public void setRewardedListener(RewardedListener rewardedListener) {
        this.rewardedListener = rewardedListener;
    }

    //--Logic----------------------------------------------------------------------

    // for Mediation Management
    public static boolean isInitialized() {
        // Read without taking initLock.
        return initialized;
    }

    // for Mediation Management
    private void initMediation(boolean testSuite) {
        initStartTime = System.currentTimeMillis();

        LevelPlayInitRequest initRequest = new LevelPlayInitRequest.Builder(GlobalConfig.getIronSourceAppKey()).build();
        // The listener may run later on another thread, so the elapsed time below measures only
        // how long this call blocked, not the whole init.
        LevelPlay.init(AppActivity.sharedInstance(), initRequest, new LevelPlayInitListener() {
            @Override
            public void onInitFailed(LevelPlayInitError error) {
                synchronized (initLock) {
                    initialized = false;
                    initializing = false;
                }
                // on init failed
                AdManager.onMediationInitFailed();
            }

            @Override
            public void onInitSuccess(LevelPlayConfiguration configuration) {
                synchronized (initLock) {
                    initialized = true;
                    initializing = false;
                }

                AdManager.onMediationInitCompleted();
            }
        });

        int rate;
        synchronized (anrLock) {
            long elapsed = System.currentTimeMillis() - initStartTime;

            // A call that blocks for 1500 ms gives rate 2, and one that blocks for 6000 ms gives
            // rate 4; the boundaries are 800, 2000 and 5100 ms. The value written here replaces
            // any rate the watchdog set earlier.
            if (elapsed <= 800) anrRate = 1;
            else if (elapsed < 2000)  anrRate = 2;
            else if (elapsed < 5100)  anrRate = 3;
            else  anrRate = 4;

            rate = anrRate;
        }

        // The rate is passed to AdManager after anrLock is released.
        if (rate != 0) AdManager.onUserANRRateDetectedIronSource(rate);
    }

    private void startAnrWatchdog() {
        // The check and the reset happen without a lock.
        if (!anrWatchArmed) return;
        anrWatchArmed = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits six seconds from the moment initAds started the watchdog.
                    Thread.sleep(6000);

                    int fired = 0;

                    synchronized (anrLock) {
                        // Fills in rate 4 only when the init call has not finished within six
                        // seconds; a rate that was already measured is left alone.
                        if (anrRate == 0) {
                            anrRate = 4;
                            fired = anrRate;
                        }
                    }

                    // Sent through onUserANRRateDetected, while the measured rate goes through
                    // onUserANRRateDetectedIronSource.
                    if (fired == 4) AdManager.onUserANRRateDetected(fired);

                } catch (Exception ignore) {}
            }
        }).start();
    }

    public static void setConsent(int consentStatus) {
        // 1 grants consent and 2 denies it; any other value leaves the SDK setting as it was.
        if (consentStatus == 1) {
            LevelPlay.setConsent(true);

        } else if (consentStatus == 2) {
            LevelPlay.setConsent(false);
        }
    }

    // for Mediation Management
    public void initAds(int consentStatus, boolean tagForChild, boolean testSuite) {
        // Returns at once if init is pending or done; the flags are read before initLock is taken.
        if (initialized || initializing) return;

        synchronized (initLock) {
            initializing = true;
        }

        // Registered before init starts, so impressions from the first ads are logged.
        registerImpressionListener();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    initMediation(testSuite);
                } catch (Exception e) {
                    synchronized (initLock) {
                        initialized = false;
                        initializing = false;
                    }
                    // on init failed
                    AdManager.onMediationInitFailed();
                }
            }
        }).start();

        // Started right after the init thread, so its six seconds run alongside the init.
        startAnrWatchdog();
    }

    private boolean impressionListenerAdded = false;

    private void registerImpressionListener() {
        // Keeps this instance from adding the impression listener twice.
        if (impressionListenerAdded) return;
        impressionListenerAdded = true;

        LevelPlay.addImpressionDataListener(new LevelPlayImpressionDataListener() {
            @Override
            public void onImpressionSuccess(LevelPlayImpressionData data) {
                ImpressionLogger.logImpression(data);
            }
        });
    }

    public static void launchTestSuite() {
        // The test suite flag is set as metadata before the suite is launched.
        LevelPlay.setMetaData("is_test_suite", "enable");
        LevelPlay.launchTestSuite(AppActivity.sharedInstance());
    }

    // for Interstitial
    private void createInterstitialAd() {
        // One interstitial object is reused for every load, and its listener is attached only
        // here.
        if (interstitialAd != null) return;

        interstitialAd = new LevelPlayInterstitialAd(getInterstitialAdUnitId());
        interstitialAd.setListener(new LevelPlayInterstitialAdListener() {
            @Override
            public void onAdLoaded(LevelPlayAdInfo adInfo) {
                // Callbacks that change state are posted to the UI thread, so the ready flags and
                // the listener calls happen there.
                AppActivity.sharedInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        onInterstitialLoaded();
                    }
                });
            }

            @Override
            public void onAdLoadFailed(LevelPlayAdError adError) {
                AppActivity.sharedInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        onInterstitialLoadFailed();
                    }
                });
            }

            @Override
            public void onAdDisplayed(LevelPlayAdInfo adInfo) {
                AppActivity.sharedInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        onInterstitialDisplayed();
                    }
                });
            }

            @Override
            public void onAdDisplayFailed(LevelPlayAdError adError, LevelPlayAdInfo adInfo) {
                AppActivity.sharedInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        onInterstitialDisplayFailed();
                    }
                });
            }

            @Override
            public void onAdClicked(LevelPlayAdInfo adInfo) {
                // Clicks and info changes go to the logger on the SDK's thread; inside these
                // callbacks, this is the listener object.
                InterstitialEventLogger.onAdClicked(this, adInfo);
            }

            @Override
            public void onAdClosed(LevelPlayAdInfo adInfo) {
                AppActivity.sharedInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        onInterstitialClosed();
                    }
                });
            }

            @Override
            public void onAdInfoChanged(LevelPlayAdInfo adInfo) {
                InterstitialEventLogger.onAdInfoChanged(this, adInfo);
            }
        });
    }

    // for Interstitial
    public String getInterstitialAdUnitId() {
        // The unit id is read from GlobalConfig once and then cached.
        if (interstitialAdUnitId == null) interstitialAdUnitId = GlobalConfig.getIronSourceInterstitialID();

        return interstitialAdUnitId;
    }

    public boolean isInterstitialStale() {
        try {
            if (!interstitialReady) return false;

            long age = System.currentTimeMillis() - interstitialReadyTime;
            // 3000000 ms is 50 minutes. An ad that has been ready for longer counts as stale, and
            // an ad that was never marked ready never does.
            return age > 3000000L;

        } catch (Exception e) { }

        return false;
    }

    public void onInterstitialClosed() {
        synchronized (interstitialLock) {
            interstitialReadyTime = 0;
            interstitialReady = false;
        }

        if (interstitialListener != null) interstitialListener.onAdClosed(this);
    }

    @Override
    public boolean interstitialLoadTimedOut() {
        try {
            // 0 means no load is in flight.
            if (interstitialLoadTime > 0) {
                long lastLoad = System.currentTimeMillis() - interstitialLoadTime;

                // A load older than 120000 ms, which is two minutes, is abandoned; resetting the
                // start time lets the next loadInterstitial start a new one.
                if (lastLoad > 120000L) {
                    interstitialLoadTime = 0;
                    return true;
                }
            }

        } catch (Exception e) { }

        return false;
    }

    public void onInterstitialLoadFailed() {
        synchronized (interstitialLock) {
            interstitialReadyTime = 0;
            interstitialReady = false;
            interstitialLoadTime = 0;
        }

        if (interstitialListener != null) interstitialListener.onAdLoadFailed(this);
    }

    public void onInterstitialDisplayFailed() {
        synchronized (interstitialLock) {
            // A failed show only drops readiness, and the listener is not told.
            interstitialReadyTime = 0;
            interstitialReady = false;
        }
    }

    public void onInterstitialLoaded() {
        synchronized (interstitialLock) {
            interstitialLoadTime = 0;
            interstitialReady = true;
            interstitialReadyTime = System.currentTimeMillis();
        }

        if (interstitialListener != null) interstitialListener.onAdLoaded(this);
    }

    public void onInterstitialDisplayed() {
        if (interstitialListener != null) interstitialListener.onAdDisplayed(this);
    }

    @Override
    public int getInterstitialNetworkId() {
        // The same fixed network id is returned for both ad types.
        return 14;
    }

    @Override
    public int getRewardedNetworkId() {
        return 14;
    }

    @Override
    public boolean isAudioActive() {
        return false;
    }

    // for Interstitial
    @Override
    public boolean isInterstitialReady() {
        synchronized (interstitialLock) {
            // isInterstitialStale runs while interstitialLock is held; the SDK object's own
            // readiness is not checked here.
            if (interstitialAd == null || !interstitialReady || isInterstitialStale()) return false;
        }

        return true;
    }

    // for Interstitial
    @Override
    public boolean loadInterstitial(boolean checkAudio) {
        // Checks Cache
        try {
            // An ad that has been ready for over 50 minutes loses its local readiness before the
            // cache check below.
            if (isInterstitialStale()) {
                synchronized (interstitialLock) {
                    interstitialReady = false;
                    interstitialReadyTime = 0;
                }

                interstitialLoadTime = 0;
            }

            // If the SDK already holds a loaded ad, the listener gets onAdLoaded on the caller's
            // thread and false is returned. An existing ready time is kept, so a cached ad does
            // not get a fresh 50 minutes.
            if (interstitialAd != null && interstitialAd.isAdReady()) {
                synchronized (interstitialLock) {
                    interstitialReady = true;

                    if (interstitialReadyTime == 0)
                        interstitialReadyTime = System.currentTimeMillis();
                }

                interstitialLoadTime = 0;

                if (interstitialListener != null) interstitialListener.onAdLoaded(this);

                return false;
            }

            // Checks Skip
            if (interstitialAd == null) createInterstitialAd();

            // Returns true while a load started less than two minutes ago is still in flight; a
            // timed-out load falls through and a new one starts.
            if (interstitialLoadTime > 0 && !interstitialLoadTimedOut()) return true;

            // Loads
            interstitialLoadTime = System.currentTimeMillis();

            synchronized (interstitialLock) {
                interstitialReady = false;
                interstitialReadyTime = 0;
            }

            // Starting a load returns false, and so does any exception, which also clears the
            // start time.
            interstitialAd.loadAd();

        } catch (Exception e) {
            interstitialLoadTime = 0;
        }

        return false;
    }

    // for Interstitial
    @Override
    public boolean showInterstitial(boolean checkAudio) {
        try {
            if (interstitialAd == null) return false;

            // Readiness is dropped before showAd is called; false is returned when the SDK has
            // nothing ready.
            if (interstitialAd.isAdReady()) {
                synchronized (interstitialLock) {
                    interstitialReady = false;
                    interstitialReadyTime = 0;
                }

                interstitialAd.showAd(AppActivity.sharedInstance());
                return true;
            }

        } catch (Exception e) { }

        return false;
    }

    // for Rewarded
    public String getRewardedAdUnitId() {
        // The unit id is read from GlobalConfig once and then cached.
        if (rewardedAdUnitId == null) rewardedAdUnitId = GlobalConfig.getIronSourceVideoID();

        return rewardedAdUnitId;
    }

    // for Rewarded
    private void createRewardedAd() {
        // One rewarded object is reused for every load, and its listener is attached only here.
        if (rewardedAd != null) return;

        rewardedAd = new LevelPlayRewardedAd(getRewardedAdUnitId());
        rewardedAd.setListener(new LevelPlayRewardedAdListener() {
            @Override
            public void onAdLoaded(LevelPlayAdInfo adInfo) {
                AppActivity.sharedInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        onRewardedLoaded();
                    }
                });
            }

            @Override
            public void onAdLoadFailed(LevelPlayAdError adError) {
                AppActivity.sharedInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        onRewardedLoadFailed();
                    }
                });
            }

            @Override
            public void onAdDisplayed(LevelPlayAdInfo adInfo) {
                AppActivity.sharedInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        onRewardedDisplayed();
                    }
                });
            }

            @Override
            public void onAdDisplayFailed(LevelPlayAdError adError, LevelPlayAdInfo adInfo) {
                AppActivity.sharedInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        onRewardedDisplayFailed();
                    }
                });
            }

            @Override
            public void onAdClicked(LevelPlayAdInfo adInfo) {

            }

            @Override
            public void onAdClosed(LevelPlayAdInfo adInfo) {
                AppActivity.sharedInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        onRewardedClosed();
                    }
                });
            }

            @Override
            public void onAdRewarded(LevelPlayReward reward, LevelPlayAdInfo adInfo) {
                // The reward callback is posted to the UI thread like the close callback, so
                // onRewardEarned and onRewardedClosed run there in the order they arrive.
                AppActivity.sharedInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        onRewardEarned();
                    }
                });
            }

            @Override
            public void onAdInfoChanged(LevelPlayAdInfo adInfo) {

            }
        });
    }

    // for Rewarded
    public boolean isRewardedStale() {
        try {
            if (!rewardedReady) return false;

            long age = System.currentTimeMillis() - rewardedReadyTime;
            // Same 50-minute limit as the interstitial.
            return age > 3000000L;

        } catch (Exception e) { }

        return false;
    }

    // for Rewarded
    @Override
    public boolean rewardedLoadTimedOut() {
        try {
            // Unlike the interstitial timeout, the rewarded start time is read and reset under
            // rewardedLock.
            synchronized (rewardedLock) {
                if (rewardedLoadTime > 0) {
                    long lastLoad = System.currentTimeMillis() - rewardedLoadTime;

                    if (lastLoad > 120000L) {
                        rewardedLoadTime = 0;
                        return true;
                    }
                }
            }

        } catch (Exception e) { }

        return false;
    }

    // for Rewarded
    // The reward is granted once both the close and the reward callbacks have arrived, in either order
    public void onRewardedClosed() {
        rewardPending = true;
        // When the reward already arrived, onUserRewarded fires before onAdClosed. Otherwise
        // rewardPending stays true so that a later reward callback grants it.
        if (rewardEarned) {
            rewardEarned = false;
            rewardPending = false;

            if (rewardedListener != null) rewardedListener.onUserRewarded(this);
        }

        if (rewardedListener != null) rewardedListener.onAdClosed(this);
    }

    // for Rewarded
    public void onRewardEarned() {
        rewardEarned = true;
        // A reward that arrives before the close only sets rewardEarned and waits for
        // onRewardedClosed.
        if (rewardPending) {
            rewardEarned = false;
            rewardPending = false;

            if (rewardedListener != null) rewardedListener.onUserRewarded(this);
        }
    }

    // for Rewarded
    public void onRewardedLoadFailed() {
        synchronized (rewardedLock) {
            rewardedReady = false;
            rewardedReadyTime = 0;
            rewardedLoadTime = 0;
        }

        if (rewardedListener != null) rewardedListener.onAdLoadFailed(this);
    }

    // for Rewarded
    public void onRewardedDisplayFailed() {
        // A failed show is forwarded to the listener, but the ready flags are left as showRewarded
        // set them.
        if (rewardedListener != null) rewardedListener.onAdDisplayFailed(this);
    }

    // for Rewarded
    public void onRewardedLoaded() {
        synchronized (rewardedLock) {
            rewardedReady = true;
            rewardedReadyTime = System.currentTimeMillis();
            rewardedLoadTime = 0;
        }

        if (rewardedListener != null) rewardedListener.onAdLoaded(this);
    }

    // for Rewarded
    public void onRewardedDisplayed() {
        if (rewardedListener != null) rewardedListener.onAdDisplayed(this);
    }

    // for Rewarded
    @Override
    public boolean isRewardedReady() {
        // Rate 4, set by a long init call or by the watchdog, makes rewarded ads report not ready
        // whatever their load state.
        synchronized (anrLock) {
            if (anrRate == 4) return false;
        }

        synchronized (rewardedLock) {
            if (!rewardedReady) return false;
            if (isRewardedStale()) return false;
        }

        return true;
    }

    // for Rewarded
    @Override
    public boolean loadRewarded(boolean checkAudio) {
        // With rate 4, no rewarded load is tried and false is returned.
        synchronized (anrLock) {
            if (anrRate == 4) return false;
        }

        // Checks Cache
        try {
            // As for the interstitial, a stale ad loses its local readiness here.
            if (isRewardedStale()) {
                synchronized (rewardedLock) {
                    rewardedReady = false;
                    rewardedReadyTime = 0;
                }
            }

            // A cached ad is reported on the caller's thread and returns false. The timestamp is
            // only set when it was 0, so the 50-minute clock restarts only for a stale ad.
            if (rewardedAd != null && rewardedAd.isAdReady()) {
                synchronized (rewardedLock) {
                    rewardedReady = true;

                    if (rewardedReadyTime == 0)
                        rewardedReadyTime = System.currentTimeMillis();
                }

                if (rewardedListener != null) rewardedListener.onAdLoaded(this);

                return false;
            }

            // Checks Skip
            if (rewardedAd != null && rewardedLoadTime > 0 && !rewardedLoadTimedOut()) return true;

            // Loads
            if (rewardedAd == null) createRewardedAd();

            // The load start time is set under rewardedLock together with the ready flags.
            synchronized (rewardedLock) {
                rewardedReady = false;
                rewardedReadyTime = 0;
                rewardedLoadTime = System.currentTimeMillis();
            }

            rewardedAd.loadAd();
        } catch (Exception e) { return false; }

        // Unlike loadInterstitial, starting a load returns true; false comes only from a cached
        // ad, rate 4 or an exception.
        return true;
    }

    // for Rewarded
    @Override
    public boolean showRewarded(boolean checkAudio) {
        try {
            if (rewardedAd != null && rewardedAd.isAdReady()) {
                // Both reward flags are reset so that a callback left over from an earlier show
                // cannot grant a reward for this one.
                rewardEarned = false;
                rewardPending = false;

                synchronized (rewardedLock) {
                    rewardedReady = false;
                    rewardedReadyTime = 0;
                }

                rewardedAd.showAd(AppActivity.sharedInstance());
                return true;

            } else {
                // When the SDK has no ad, local readiness is dropped too and false is returned.
                synchronized (rewardedLock) {
                    rewardedReady = false;
                    rewardedReadyTime = 0;
                }
            }
        } catch (Exception e) { }

        return false;
    }

    /**
     * The lifecycle hooks have empty bodies in this class.
     */
    @Override
    public void onCreate(Context context) {

    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {

    }
}
