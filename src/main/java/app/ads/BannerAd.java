/*
 * Shows one LevelPlay banner view at the bottom centre of a container inherited from BannerAdBase.
 * The view is built on the first showBanner call and reused after that. showBanner makes the view
 * visible, resumes its auto refresh and asks for a load when the base flags allow it. hideBanner
 * pauses refresh and hides the view, and destroyBanner releases it so the next show builds a new
 * one. Load results reach the base class on the UI thread, while display, click and expand events
 * go straight to BannerEventLogger.
 */
package app.ads;

import Global.GlobalConfig;

import adcore.BannerAdBase;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import bannerevents.BannerEventLogger;

import com.unity3d.mediation.LevelPlayAdError;
import com.unity3d.mediation.LevelPlayAdInfo;
import com.unity3d.mediation.LevelPlayAdSize;
import com.unity3d.mediation.banner.LevelPlayBannerAdView;
import com.unity3d.mediation.banner.LevelPlayBannerAdViewListener;

import org.cocos2dx.cpp.AppActivity;

public class BannerAd extends BannerAdBase {
    // Start for Banner
    private LevelPlayBannerAdView bannerView = null;
    /**
     * The size used to build the view, kept so getBannerHeightPx can convert its height to pixels;
     * while it is null the height is 0.
     */
    private LevelPlayAdSize bannerSize = null;
    /**
     * True while hideBanner has paused auto refresh, so each pause is matched by exactly one
     * resume.
     */
    private boolean bannerPaused = false;
    // End for Banner

    //--Logic----------------------------------------------------------------------

    private LevelPlayAdSize createAdaptiveSize() {
        // Asks the SDK for a size that fits the activity's width, and falls back to the fixed
        // BANNER size on null or on any exception.
        try {
            LevelPlayAdSize size = LevelPlayAdSize.createAdaptiveAdSize(AppActivity.sharedInstance());
            return (size != null) ? size : LevelPlayAdSize.BANNER;

        } catch (Exception e) {
            return LevelPlayAdSize.BANNER;
        }
    }

    // for Banner
    @Override
    public void showBanner() {
        // Nothing is built, loaded or flagged before the mediation SDK reports a successful init,
        // so early calls leave hiddenFlag unchanged.
        if (!MediationAds.isInitialized()) return;

        try {
            if (bannerView == null) {
                prepareContainer();

                bannerSize = createAdaptiveSize();

                if (bannerSize != null) {
                    AppActivity activity = AppActivity.sharedInstance();

                    LevelPlayBannerAdView.Config config = new LevelPlayBannerAdView.Config.Builder().setAdSize(bannerSize).build();
                    bannerView = new LevelPlayBannerAdView(activity, GlobalConfig.getIronSourceBannerID(), config);
                    bannerView.setBannerListener(new LevelPlayBannerAdViewListener() {
                        @Override
                        public void onAdLoaded(LevelPlayAdInfo adInfo) {
                            // Load results are posted to the UI thread before the base class
                            // callbacks run.
                            AppActivity.sharedInstance().runOnUiThread(new Runnable() {
                                public void run() {
                                    onBannerLoaded();
                                }
                            });
                        }

                        @Override
                        public void onAdLoadFailed(LevelPlayAdError error) {
                            AppActivity.sharedInstance().runOnUiThread(new Runnable() {
                                public void run() {
                                    onBannerLoadFailed();
                                }
                            });
                        }

                        @Override
                        public void onAdDisplayed(LevelPlayAdInfo adInfo) {
                            // Logged on the SDK's callback thread without going through the UI
                            // thread; inside these callbacks, this refers to the anonymous
                            // listener, not the banner.
                            BannerEventLogger.onAdDisplayed(this, adInfo);
                        }

                        @Override
                        public void onAdDisplayFailed(LevelPlayAdInfo adInfo, LevelPlayAdError error) {
                            BannerEventLogger.onAdDisplayFailed(this, adInfo, error);
                        }

                        @Override
                        public void onAdClicked(LevelPlayAdInfo adInfo) {
                            BannerEventLogger.onAdClicked(this, adInfo);
                        }

                        @Override
                        public void onAdExpanded(LevelPlayAdInfo adInfo) {
                            BannerEventLogger.onAdExpanded(this, adInfo);
                        }

                        @Override
                        public void onAdCollapsed(LevelPlayAdInfo adInfo) {
                            BannerEventLogger.onAdCollapsed(this, adInfo);
                        }

                        @Override
                        public void onAdLeftApplication(LevelPlayAdInfo adInfo) {
                            BannerEventLogger.onAdLeftApplication(this, adInfo);
                        }
                    });
                }

                if (container != null && bannerView != null) {
                    // Empties the container so it holds only this banner, aligned to the bottom
                    // edge and centred horizontally.
                    container.removeAllViews();

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);

                    container.addView(bannerView, params);
                }
            }

            if (bannerView != null) {
                bannerView.setVisibility(View.VISIBLE);

                // Refresh is resumed only if hideBanner paused it, which keeps pause and resume
                // calls paired.
                if (bannerPaused) {
                    bannerPaused = false;
                    bannerView.resumeAutoRefresh();
                }
            }

        } catch (Exception e) { }

        // Cleared even when building the view threw, because the exceptions above are swallowed.
        hiddenFlag = false;

        try {
            // A load is requested when nothing is ready yet, or when the banner is not marked
            // shown and the base class allows a reload; loadFlag is cleared first.
            if (!readyFlag || (!shownFlag && canReload())) {
                loadFlag = false;

                if (bannerView != null) bannerView.loadAd();
            }
        } catch (Exception e) { }

        // The shown transition happens once per ready, not-yet-shown state; later calls with
        // shownFlag already set skip onBannerShown.
        if (readyFlag && !shownFlag) {
            synchronized (stateLock) {
                shownFlag = true;
            }

            onBannerShown();
        }
    }

    @Override
    public void destroyBanner(Context context) {
        try {
            // Nulling the view makes the next showBanner build a fresh one and attach it again.
            if (bannerView != null) {
                bannerView.destroy();
                bannerView = null;
            }
        } catch (Exception e) { }

        super.destroyBanner(context);
    }

    @Override
    public void hideBanner() {
        synchronized (stateLock) {
            // Clearing shownFlag under the base lock lets the next ready showBanner fire
            // onBannerShown again.
            shownFlag = false;
        }

        hiddenFlag = true;

        if (bannerView != null) {
            if (!bannerPaused) {
                bannerPaused = true;
                bannerView.pauseAutoRefresh();
            }

            // INVISIBLE hides the banner but keeps its space in the layout.
            bannerView.setVisibility(View.INVISIBLE);
        }

        onBannerHidden();
    }

    @Override
    protected float getBannerHeightPx() {
        try {
            // Converts dp to pixels: a 50 dp height at density 2.0 gives 100.0, and any failure
            // gives 0.
            int dp = (bannerSize != null) ? bannerSize.getHeight() : 0;
            float density = AppActivity.sharedInstance().getResources().getDisplayMetrics().density;
            return dp * density;

        } catch (Exception e) {
            return 0f;
        }
    }

    // for Banner
    @Override
    public void onContextAttached(Context context) {

    }

    // for Banner
    @Override
    public void onContextDetached(Context context) {

    }
}
