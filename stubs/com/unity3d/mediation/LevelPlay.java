// Stand-in for the LevelPlay mediation SDK's entry point (com.unity3d.mediation.LevelPlay), written
// from the program's calls. Init fails for an empty app key and succeeds otherwise; ads load only
// after a successful init. Consent, metadata and test-suite launches are kept so a caller can read
// them. Callbacks arrive on the main looper, as the SDK's do. No settings.
package com.unity3d.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.mediation.impression.LevelPlayImpressionData;
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class LevelPlay {
    private static final String TAG = "LevelPlay";

    private static volatile boolean initialized = false;
    private static volatile Boolean consent = null;
    private static final Map<String, String> metaData = new HashMap<>();
    private static int testSuiteLaunches = 0;
    private static final List<LevelPlayImpressionDataListener> impressionListeners = new CopyOnWriteArrayList<>();

    public static void init(Context context, LevelPlayInitRequest request, final LevelPlayInitListener listener) {
        final String appKey = request.getAppKey();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (appKey == null || appKey.isEmpty()) {
                    initialized = false;
                    Log.w(TAG, "init failed: empty app key");
                    listener.onInitFailed(new LevelPlayInitError(508, "app key is empty"));
                } else {
                    initialized = true;
                    Log.i(TAG, "init succeeded for " + appKey);
                    listener.onInitSuccess(new LevelPlayConfiguration(appKey));
                }
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setConsent(boolean granted) {
        consent = granted;
    }

    /** The consent last given, null while none was given. */
    public static Boolean getConsent() {
        return consent;
    }

    public static void setMetaData(String key, String value) {
        synchronized (metaData) {
            metaData.put(key, value);
        }
    }

    public static String getMetaData(String key) {
        synchronized (metaData) {
            return metaData.get(key);
        }
    }

    /** The suite opens only when the "is_test_suite" metadata is "enable". */
    public static void launchTestSuite(Context context) {
        if (!"enable".equals(getMetaData("is_test_suite"))) {
            Log.w(TAG, "test suite not enabled");
            return;
        }
        synchronized (metaData) {
            testSuiteLaunches++;
        }
        Log.i(TAG, "test suite launched");
    }

    public static int getTestSuiteLaunches() {
        synchronized (metaData) {
            return testSuiteLaunches;
        }
    }

    public static void addImpressionDataListener(LevelPlayImpressionDataListener listener) {
        impressionListeners.add(listener);
    }

    /** Called by the ad stand-ins when an ad is displayed. */
    public static void reportImpression(LevelPlayAdInfo adInfo) {
        LevelPlayImpressionData data = new LevelPlayImpressionData(adInfo);
        for (LevelPlayImpressionDataListener listener : impressionListeners) {
            listener.onImpressionSuccess(data);
        }
    }
}
