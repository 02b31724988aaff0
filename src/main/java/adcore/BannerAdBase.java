package adcore;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.cocos2dx.cpp.AppActivity;

/**
 * The banner's shared part: the container over the game's view and the banner's state. A subclass
 * builds the ad view in the container and loads it; this class keeps the flags and tells the native
 * game when the banner is shown (with its height in pixels) or hidden.
 */
public abstract class BannerAdBase {
    // Start for Banner
    /** Fills the activity's window over the game's view; the banner view sits in it. */
    protected RelativeLayout container = null;
    protected final Object stateLock = new Object();
    /** A banner ad has loaded into the view. */
    protected volatile boolean readyFlag = false;
    /** The game has been told the banner is shown. */
    protected volatile boolean shownFlag = false;
    /** hideBanner was called and no showBanner since. */
    protected volatile boolean hiddenFlag = false;
    /** The ad in the view has been on screen, so a new load may replace it. Cleared when a load starts. */
    protected volatile boolean loadFlag = false;
    // End for Banner

    public abstract void showBanner();

    public abstract void hideBanner();

    protected abstract float getBannerHeightPx();

    public abstract void onContextAttached(Context context);

    public abstract void onContextDetached(Context context);

    //--Logic----------------------------------------------------------------------

    // for Banner
    protected void prepareContainer() {
        // Made and added to the window once; destroyBanner takes it out again.
        if (container != null) return;

        AppActivity activity = AppActivity.sharedInstance();
        container = new RelativeLayout(activity);
        activity.addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // for Banner
    protected boolean canReload() {
        // A ready banner that has not been on screen yet is kept: only one that was seen is
        // replaced by a new load.
        synchronized (stateLock) {
            return loadFlag;
        }
    }

    // for Banner
    protected void onBannerLoaded() {
        boolean show;

        synchronized (stateLock) {
            readyFlag = true;
            // The new ad is on screen unless the banner is hidden.
            loadFlag = !hiddenFlag;

            show = !hiddenFlag && !shownFlag;
            if (show) shownFlag = true;
        }

        if (show) onBannerShown();
    }

    // for Banner
    protected void onBannerLoadFailed() {
        synchronized (stateLock) {
            readyFlag = false;
        }
    }

    // for Banner
    protected void onBannerShown() {
        synchronized (stateLock) {
            loadFlag = true;
        }

        jniCallbackBannerEvent(true, getBannerHeightPx());
    }

    // for Banner
    protected void onBannerHidden() {
        jniCallbackBannerEvent(false, 0f);
    }

    // for Banner
    public void destroyBanner(Context context) {
        boolean wasShown;

        synchronized (stateLock) {
            wasShown = shownFlag;

            readyFlag = false;
            shownFlag = false;
            hiddenFlag = false;
            loadFlag = false;
        }

        if (container != null) {
            ViewGroup parent = (ViewGroup) container.getParent();
            if (parent != null) parent.removeView(container);

            container.removeAllViews();
            container = null;
        }

        // The game is told the banner is gone when it was showing.
        if (wasShown) onBannerHidden();
    }

    protected static native void jniCallbackBannerEvent(boolean shown, float heightPx);
}
