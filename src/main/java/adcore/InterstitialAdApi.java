package adcore;

/**
 * An interstitial ad source the game can ask for readiness, load and show. Outcomes reach the
 * InterstitialListener.
 */
public interface InterstitialAdApi {
    // for Interstitial
    void setInterstitialListener(InterstitialListener interstitialListener);

    /** True once when the load in flight is older than the time-out; the next load starts fresh. */
    boolean interstitialLoadTimedOut();

    int getInterstitialNetworkId();

    boolean isInterstitialReady();

    /** True while an earlier load is still in flight. */
    boolean loadInterstitial(boolean checkAudio);

    /** True when the ad was asked to show; the outcome comes through the listener. */
    boolean showInterstitial(boolean checkAudio);
}
