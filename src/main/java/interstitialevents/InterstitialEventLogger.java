package interstitialevents;

import android.util.Log;

import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.interstitial.LevelPlayInterstitialAdListener;

/**
 * Writes a log line for the interstitial events the game does not act on.
 */
public class InterstitialEventLogger {
    private static final String TAG = "InterstitialEvents";

    // for Interstitial
    public static void onAdClicked(LevelPlayInterstitialAdListener listener, LevelPlayAdInfo adInfo) {
        Log.i(TAG, "interstitial clicked: " + adInfo);
    }

    // for Interstitial
    public static void onAdInfoChanged(LevelPlayInterstitialAdListener listener, LevelPlayAdInfo adInfo) {
        Log.i(TAG, "interstitial info changed: " + adInfo);
    }
}
