// Stand-in for LevelPlay's banner view (com.unity3d.mediation.banner.LevelPlayBannerAdView). A real View
// measured to its ad size (dp times the screen density). loadAd reports loaded on the main looper (it
// fails for an empty ad unit id, before a successful init, or once destroyed). Loads, pauses and resumes of
// auto refresh are counted and destroy is kept, so a caller can read them.
package com.unity3d.mediation.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayAdSize;

/**
 * Loading reports only onAdLoaded or onAdLoadFailed; unlike LevelPlay's banner, nothing is shown,
 * so no display, click or impression callback follows.
 */
public class LevelPlayBannerAdView extends View {
    private final String adUnitId;
    private final LevelPlayAdSize adSize;
    private final LevelPlayAdInfo adInfo;
    private volatile LevelPlayBannerAdViewListener listener = null;
    private int loads = 0;
    private int autoRefreshPauses = 0;
    private int autoRefreshResumes = 0;
    private volatile boolean destroyed = false;

    public LevelPlayBannerAdView(Context context, String adUnitId, Config config) {
        super(context);
        this.adUnitId = adUnitId;
        this.adSize = config.adSize;
        this.adInfo = new LevelPlayAdInfo(adUnitId, "BANNER");
    }

    public void setBannerListener(LevelPlayBannerAdViewListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        synchronized (this) {
            loads++;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener == null) return;
                if (adUnitId == null || adUnitId.isEmpty() || !LevelPlay.isInitialized() || destroyed) {
                    listener.onAdLoadFailed(new LevelPlayAdError(adUnitId, 606, "no fill: empty ad unit id, not initialized or destroyed"));
                    return;
                }
                listener.onAdLoaded(adInfo);
            }
        });
    }

    public synchronized int getLoads() {
        return loads;
    }

    /**
     * Only counts; LevelPlay's banner pauses its periodic reload, which this stub never does.
     */
    public synchronized void pauseAutoRefresh() {
        autoRefreshPauses++;
    }

    public synchronized void resumeAutoRefresh() {
        autoRefreshResumes++;
    }

    public synchronized int getAutoRefreshPauses() {
        return autoRefreshPauses;
    }

    public synchronized int getAutoRefreshResumes() {
        return autoRefreshResumes;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs: 320x50 dp at density 2 always measures 640x100
        // pixels.
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(Math.round(adSize.getWidth() * density), Math.round(adSize.getHeight() * density));
    }

    public static class Config {
        private final LevelPlayAdSize adSize;

        private Config(LevelPlayAdSize adSize) {
            this.adSize = adSize;
        }

        public static class Builder {
            private LevelPlayAdSize adSize = LevelPlayAdSize.BANNER;

            public Builder setAdSize(LevelPlayAdSize adSize) {
                this.adSize = adSize;
                return this;
            }

            public Config build() {
                return new Config(adSize);
            }
        }
    }
}
