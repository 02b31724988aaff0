/*
 * Robolectric tests of the mediation ads wrapper, all checked through the event names sent to
 * jniCallbackAdEvent. They cover initialization, interstitial and rewarded show cycles, the
 * pairing of rewards with closes, and the time limits on ready ads and pending loads. MediationAds
 * keeps initialized and initializing in static fields, so reset clears them by reflection before
 * each test. Callbacks arrive on the main looper, so await alternates idling with 10 ms sleeps
 * until enough events are seen. The banner tests reuse these helpers.
 */
package app.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import Global.GlobalConfig;

import android.os.Looper;
import android.view.ViewGroup;

import com.unity3d.mediation.LevelPlay;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nativegame.NativeGame;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MediationAdsTest {
    /**
     * This shadow makes GlobalConfig return an empty app key and is used only by the init-failure
     * test.
     */
    @Implements(GlobalConfig.class)
    public static class EmptyAppKey {
        @Implementation
        protected static String getIronSourceAppKey() {
            return "";
        }
    }

    @Before
    public void reset() throws Exception {
        for (String name : new String[] {"initialized", "initializing"}) {
            Field f = MediationAds.class.getDeclaredField(name);
            f.setAccessible(true);
            // The target is null because both flags are static.
            f.setBoolean(null, false);
        }
        NativeGame.clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The ad events the game has been told, in order. */
    static List<Object> events() {
        List<Object> events = new ArrayList<>();
        for (NativeGame.Call call : NativeGame.calls("jniCallbackAdEvent")) events.add(call.args[0]);
        return events;
    }

    static long count(String event) {
        return events().stream().filter(event::equals).count();
    }

    /** Runs the main looper until the game has been told the event (count times). */
    static void await(String event, int count) throws InterruptedException {
        // await gives up after 1000 rounds, roughly 10 seconds of sleeping, and the assertion then
        // lists the events that were seen.
        for (int i = 0; i < 1000 && count(event) < count; i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals(event + " in " + events(), count, count(event));
    }

    /** Starts the program as it starts (consent is not required here) and waits for the first ads. */
    static AppActivity start() throws InterruptedException {
        Robolectric.buildActivity(AppActivity.class).setup();
        await("interstitial_loaded", 1);
        await("rewarded_loaded", 1);
        // Startup events are cleared so each test sees only its own.
        NativeGame.clear();
        return AppActivity.sharedInstance();
    }

    @Test
    public void initCompletesAndAnInterstitialShowsClosesAndTheNextLoads() throws Exception {
        MediationAds ads = start().getMediationAds();
        assertTrue(MediationAds.isInitialized());
        assertTrue(ads.isInterstitialReady());

        assertTrue(ads.showInterstitial(false));
        // Showing uses up the ready ad until the next load arrives.
        assertFalse(ads.isInterstitialReady());
        idle();
        // One idle runs display, close and the next load in that order.
        assertEquals(Arrays.asList("interstitial_displayed", "interstitial_closed", "interstitial_loaded"), events());
        assertTrue(ads.isInterstitialReady());
        assertFalse(ShadowLog.getLogsForTag("ImpressionLogger").isEmpty());

        int launches = LevelPlay.getTestSuiteLaunches();
        MediationAds.launchTestSuite();
        assertEquals(launches + 1, LevelPlay.getTestSuiteLaunches());
    }

    @Test
    public void aRewardedShowGivesOneRewardAndOneClose() throws Exception {
        MediationAds ads = start().getMediationAds();
        assertTrue(ads.isRewardedReady());

        assertTrue(ads.showRewarded(false));
        // A second show while the first is out returns false.
        assertFalse(ads.showRewarded(false));
        idle();
        assertEquals(Arrays.asList("rewarded_displayed", "rewarded_reward", "rewarded_closed", "rewarded_loaded"), events());
        assertTrue(ads.isRewardedReady());
    }

    @Test
    @Config(shadows = EmptyAppKey.class)
    public void anEmptyAppKeyFailsInitLeavesNoAdsAndALaterInitRetries() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity a = AppActivity.sharedInstance();
        await("mediation_init_failed", 1);
        assertFalse(MediationAds.isInitialized());
        assertFalse(a.getMediationAds().isInterstitialReady());
        assertEquals(0, count("interstitial_loaded") + count("rewarded_loaded"));

        // the banner waits for init: nothing is put in the window
        a.getBannerAd().showBanner();
        // The content view has no child, so showBanner added nothing before init.
        assertEquals(0, ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount());

        // A later initAds call retries and fails again with the same key.
        a.getMediationAds().initAds(0, false, false);
        await("mediation_init_failed", 2);
    }

    @Test
    public void rewardPairsWithCloseInEitherOrderAndANewShowResetsIt() throws Exception {
        MediationAds ads = start().getMediationAds();

        ads.onRewardedClosed();
        ads.onRewardEarned();
        ads.onRewardEarned();
        ads.onRewardedClosed();
        List<Object> paid = events();
        // rewarded_loaded events may interleave, so they are dropped before comparing.
        paid.removeIf("rewarded_loaded"::equals);
        // With no show in progress, each close and each reward is told as it comes, and repeated
        // rewards are not merged.
        assertEquals(Arrays.asList("rewarded_closed", "rewarded_reward", "rewarded_reward", "rewarded_closed"), paid);

        // a reward left over from an earlier show must not pay for a show closed early
        ads.onRewardEarned();
        assertTrue(ads.showRewarded(false));
        NativeGame.clear();
        ads.onRewardedClosed();
        // Only the close is told; the reward earned before this show pays nothing.
        assertEquals(Arrays.asList("rewarded_closed"), events());
    }

    @Test
    public void readyAdsGoStaleAfter50MinutesAndLoadsTimeOutAfter2() throws Exception {
        MediationAds ads = start().getMediationAds();
        // 3000000 ms is exactly 50 minutes: the ads are still ready at the limit and go stale 1 ms
        // past it.
        ShadowSystemClock.advanceBy(3000000, TimeUnit.MILLISECONDS);
        assertTrue(ads.isInterstitialReady());
        assertTrue(ads.isRewardedReady());
        ShadowSystemClock.advanceBy(1, TimeUnit.MILLISECONDS);
        assertFalse(ads.isInterstitialReady());
        assertFalse(ads.isRewardedReady());
        // the ad the network still holds is taken again, on a fresh clock
        assertFalse(ads.loadInterstitial(false));
        assertTrue(ads.isInterstitialReady());
        assertFalse(ads.loadRewarded(false));
        assertTrue(ads.isRewardedReady());

        // loads that never answer (the main looper is not run)
        MediationAds fresh = new MediationAds();
        fresh.loadInterstitial(false);
        fresh.loadRewarded(false);
        // 120000 ms is exactly 2 minutes: at that point a second interstitial load is accepted,
        // and neither load counts as timed out yet.
        ShadowSystemClock.advanceBy(120000, TimeUnit.MILLISECONDS);
        assertTrue(fresh.loadInterstitial(false));
        assertFalse(fresh.interstitialLoadTimedOut());
        assertFalse(fresh.rewardedLoadTimedOut());
        ShadowSystemClock.advanceBy(1, TimeUnit.MILLISECONDS);
        assertTrue(fresh.interstitialLoadTimedOut());
        assertTrue(fresh.rewardedLoadTimedOut());
        // The timeout is reported once, so asking again right away gives false.
        assertFalse(fresh.rewardedLoadTimedOut());
    }
}
