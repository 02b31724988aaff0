package adcore;

/**
 * Hears the outcomes of a rewarded ad source. onUserRewarded comes at most once per show.
 */
public interface RewardedListener {
    void onAdLoaded(RewardedAdApi ad);

    void onAdLoadFailed(RewardedAdApi ad);

    void onAdDisplayed(RewardedAdApi ad);

    void onAdDisplayFailed(RewardedAdApi ad);

    void onUserRewarded(RewardedAdApi ad);

    void onAdClosed(RewardedAdApi ad);
}
