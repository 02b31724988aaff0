// Stand-in for LevelPlay's rewarded ad (com.unity3d.mediation.rewarded.LevelPlayRewardedAd).
// loadAd makes the ad ready (it fails for an empty ad unit id or before a successful init); showAd of
// a ready ad reports displayed, an impression, the reward and closed, of an ad not ready a display
// failure. Callbacks arrive on the main looper.
package com.unity3d.mediation.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;

public class LevelPlayRewardedAd {
    private final String adUnitId;
    private final LevelPlayAdInfo adInfo;
    private volatile LevelPlayRewardedAdListener listener = null;
    private volatile boolean ready = false;

    public LevelPlayRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
        this.adInfo = new LevelPlayAdInfo(adUnitId, "REWARDED");
    }

    public void setListener(LevelPlayRewardedAdListener listener) {
        this.listener = listener;
    }

    public boolean isAdReady() {
        return ready;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty() || !LevelPlay.isInitialized()) {
                    ready = false;
                    if (listener != null) listener.onAdLoadFailed(new LevelPlayAdError(adUnitId, 510, "no fill: empty ad unit id or not initialized"));
                    return;
                }
                ready = true;
                if (listener != null) listener.onAdLoaded(adInfo);
            }
        });
    }

    public void showAd(Activity activity) {
        final boolean shown = ready;
        ready = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener == null) return;
                if (!shown) {
                    listener.onAdDisplayFailed(new LevelPlayAdError(adUnitId, 509, "ad not ready"), adInfo);
                    return;
                }
                listener.onAdDisplayed(adInfo);
                LevelPlay.reportImpression(adInfo);
                listener.onAdRewarded(new LevelPlayReward("reward", 1), adInfo);
                listener.onAdClosed(adInfo);
            }
        });
    }
}
