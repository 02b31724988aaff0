/*
 * Static log-only handlers for banner events. Each writes the ad info, plus the error for a failed
 * display, under one tag. None of them uses the listener argument or tells the native game
 * anything.
 */
package bannerevents;

import android.util.Log;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener;

/**
 * Writes a log line for the banner events the game does not act on.
 */
public class BannerEventLogger {
    /**
     * One tag for every banner line, so they can be filtered together.
     */
    private static final String TAG = "BannerEvents";

    // for Banner
    public static void onAdDisplayed(LevelPlayBannerAdViewListener listener, LevelPlayAdInfo adInfo) {
        Log.i(TAG, "banner displayed: " + adInfo);
    }

    // for Banner
    public static void onAdDisplayFailed(LevelPlayBannerAdViewListener listener, LevelPlayAdInfo adInfo, LevelPlayAdError error) {
        // Logged at warning level as the one failure among these events; the other five are info
        // lines.
        Log.w(TAG, "banner display failed: " + adInfo + " " + error);
    }

    // for Banner
    public static void onAdClicked(LevelPlayBannerAdViewListener listener, LevelPlayAdInfo adInfo) {
        Log.i(TAG, "banner clicked: " + adInfo);
    }

    // for Banner
    public static void onAdExpanded(LevelPlayBannerAdViewListener listener, LevelPlayAdInfo adInfo) {
        Log.i(TAG, "banner expanded: " + adInfo);
    }

    // for Banner
    public static void onAdCollapsed(LevelPlayBannerAdViewListener listener, LevelPlayAdInfo adInfo) {
        Log.i(TAG, "banner collapsed: " + adInfo);
    }

    // for Banner
    public static void onAdLeftApplication(LevelPlayBannerAdViewListener listener, LevelPlayAdInfo adInfo) {
        Log.i(TAG, "banner left the application: " + adInfo);
    }
}
