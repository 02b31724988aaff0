package Ads;

import android.util.Log;

import com.unity3d.mediation.impression.LevelPlayImpressionData;

/**
 * Writes a log line for each ad impression the mediation reports.
 */
public class ImpressionLogger {
    private static final String TAG = "ImpressionLogger";

    public static void logImpression(LevelPlayImpressionData data) {
        Log.i(TAG, "impression: " + data);
    }
}
