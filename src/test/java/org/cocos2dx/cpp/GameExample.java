/*
 * Prepares an asset pack on disk, a remote-config file, and billing and channel settings through
 * system properties. It then starts AppActivity and walks the game's calls in order: ads, an asset
 * pack request, a remote-config update, an analytics launch report and a purchase. After each
 * call, runUntil pumps the main looper and the game thread until the native callback that answers
 * it arrives. The run ends by printing every recorded native call.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import Analysis.Firebase.FirebaseConfig;
import Analysis.ThinkingAnalytics.TAManager;
import IxriDor.BCAssetManager;
import android.os.Looper;
import app.ads.MediationAds;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import nativegame.NativeGame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program and plays the native game's part: `mvn -B test -Dtest=GameExample` (surefire
 * leaves it out of the test run). Every call that reaches the native game is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Runs the UI (main) looper one task at a time, letting the game thread take what each posts,
     * until the native game has received that call (or for a while, with none named).
     */
    static void runUntil(String call) throws Exception {
        // A named call waits up to 400 rounds, sleeping 5 ms in each round where the main looper
        // has nothing queued, and returns quietly if the call never comes; with no call named it
        // returns after 41 rounds (i = 0 to 40).
        for (int i = 0; i < 400 && (call == null || NativeGame.calls(call).isEmpty()); i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
            // Blocks until the game thread runs this countdown, so work the main-looper task
            // handed it gets its turn before the next check.
            CountDownLatch game = new CountDownLatch(1);
            AppActivity.sharedInstance().runOnGLThread(game::countDown);
            game.await();
            if (call == null && i == 40) return;
        }
    }

    @Test
    public void playTheGame() throws Exception {
        File dir = Files.createTempDirectory("game").toFile();
        File pack = new File(dir, "packs/level2");
        pack.mkdirs();
        // Gives the level2 request a 4096-byte pack on disk, under the packs folder that
        // assetpacks.dir points to.
        Files.write(new File(pack, "map.bin").toPath(), new byte[4096]);
        File values = new File(dir, "remote.properties");
        Files.write(values.toPath(), "welcome_text=Hello\nlevel_count=40\n".getBytes());
        System.setProperty("assetpacks.dir", new File(dir, "packs").getPath());
        System.setProperty("remoteconfig.file", values.getPath());
        // coins_100 is the only product the billing client gives details for; the flow launched
        // for it ends unpaid with USER_CANCELED.
        System.setProperty("billing.products", "coins_100");
        System.setProperty("game.channel", "2");

        System.out.println("== AppActivity starts; consent is not required here, so the ads start");
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        MediationAds ads = activity.getMediationAds();
        // Up to 100 calls of runUntil(null), each at most 41 rounds, until both ad types are
        // ready.
        for (int i = 0; i < 100 && !(ads.isInterstitialReady() && ads.isRewardedReady()); i++) runUntil(null);

        System.out.println("== the game shows an interstitial, then a rewarded ad");
        ads.showInterstitial(false);
        runUntil(null);
        ads.showRewarded(false);
        runUntil(null);

        System.out.println("== the game fetches the asset pack level2");
        BCAssetManager.requestAssetPack("level2", false);
        runUntil("jniCallbackAssetCompleted");

        System.out.println("== the game updates the remote config");
        FirebaseConfig.update();
        runUntil("jniFirebaseConfigUpdateCompleted");
        System.out.println("remote welcome_text = " + FirebaseConfig.getStringForKey("welcome_text")
                + ", level_count = " + FirebaseConfig.getLongForKey("level_count"));

        System.out.println("== the game reports its launch and tries a purchase");
        TAManager.appLaunch(true, 2, 1, 100);
        activity.getBillingManager().launchPurchaseFlow("coins_100", "inapp");
        runUntil("jniCallbackBillingEvent");

        System.out.println("== what reached the native game, in order");
        for (NativeGame.Call call : NativeGame.calls()) System.out.println("  " + call);
    }
}
