package adcore;

/**
 * Hears the outcomes of an interstitial ad source.
 */
public interface InterstitialListener {
    void onAdLoaded(InterstitialAdApi ad);

    void onAdLoadFailed(InterstitialAdApi ad);

    void onAdDisplayed(InterstitialAdApi ad);

    void onAdClosed(InterstitialAdApi ad);
}
