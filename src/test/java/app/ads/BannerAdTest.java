/*
 * Robolectric tests at xhdpi density of the banner ad that the activity owns. They check where its
 * LevelPlay view sits in the window, which shown and height pairs reach the game through
 * jniCallbackBannerEvent, and when showing starts a new load. Each test first resets the mediation
 * flags through MediationAdsTest and starts the activity with its first ads loaded.
 */
package app.ads;

import static app.ads.MediationAdsTest.idle;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.unity3d.mediation.banner.LevelPlayBannerAdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nativegame.NativeGame;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class BannerAdTest {
    AppActivity a;
    BannerAd banner;

    @Before
    public void start() throws Exception {
        // MediationAdsTest's @Before method is called by hand here to clear its static flags and
        // the native log.
        new MediationAdsTest().reset();
        a = MediationAdsTest.start();
        banner = a.getBannerAd();
    }

    /** What the game has been told of the banner: shown and height, in order. */
    static List<Object> told() {
        List<Object> told = new ArrayList<>();
        for (NativeGame.Call call : NativeGame.calls("jniCallbackBannerEvent")) told.addAll(Arrays.asList(call.args));
        return told;
    }

    /** The banner view in the window, null when there is none. */
    static LevelPlayBannerAdView find(View view) {
        if (view instanceof LevelPlayBannerAdView) return (LevelPlayBannerAdView) view;
        if (!(view instanceof ViewGroup)) return null;
        LevelPlayBannerAdView found = null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            LevelPlayBannerAdView v = find(((ViewGroup) view).getChildAt(i));
            // Finding a second banner view fails the test, which catches a stale view left in the
            // window.
            if (v != null) { assertNull("one banner only", found); found = v; }
        }
        return found;
    }

    LevelPlayBannerAdView inWindow() {
        return find(a.getWindow().getDecorView());
    }

    @Test
    public void showHideShowDestroyAndShowANewOne() {
        banner.showBanner();
        LevelPlayBannerAdView view = inWindow();
        assertEquals(View.VISIBLE, view.getVisibility());
        int[] rules = ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.CENTER_HORIZONTAL]);
        // Nothing is told until the looper runs.
        assertEquals(Arrays.asList(), told());
        idle();
        // 50 dp at density 2
        assertEquals(Arrays.asList(true, 100f), told());

        banner.hideBanner();
        // Hiding twice reports false and 0 each time, but pauses auto refresh only once.
        banner.hideBanner();
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertEquals(1, view.getAutoRefreshPauses());
        assertEquals(Arrays.asList(true, 100f, false, 0f, false, 0f), told());

        NativeGame.clear();
        banner.showBanner();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(1, view.getAutoRefreshResumes());
        ViewGroup content = a.findViewById(android.R.id.content);
        // Showing again reuses the same view, so content still holds one child.
        assertEquals(1, content.getChildCount());
        assertEquals(Arrays.asList(true, 100f), told());

        NativeGame.clear();
        banner.destroyBanner(a);
        assertTrue(view.isDestroyed());
        assertEquals(0, content.getChildCount());
        assertEquals(Arrays.asList(false, 0f), told());

        banner.showBanner();
        // After destroy, a later show creates and adds a new view.
        assertNotSame(view, inWindow());
        assertNotNull(inWindow());
    }

    @Test
    public void loadsWhenNotReadyOrWhenTheHiddenAdWasSeen() {
        banner.showBanner();
        LevelPlayBannerAdView view = inWindow();
        idle();
        // ready and shown: no load
        banner.showBanner();
        // Only the first show loaded.
        assertEquals(1, view.getLoads());
        // ready, hidden, seen: a new ad
        banner.hideBanner();
        banner.showBanner();
        // Because the hidden ad had already been seen, showing loads a new one.
        assertEquals(2, view.getLoads());

        // ready, hidden, loaded while hidden and never seen: kept
        banner.hideBanner();
        // Idling lets the ad load while hidden. Showing then keeps it and reports at once, without
        // a load or a looper run.
        idle();
        NativeGame.clear();
        banner.showBanner();
        assertEquals(2, view.getLoads());
        assertEquals(Arrays.asList(true, 100f), told());
    }
}
