package adcore;

/**
 * A rewarded ad source the game can ask for readiness, load and show. Outcomes, the reward
 * included, reach the RewardedListener.
 */
public interface RewardedAdApi {
    // for Rewarded
    void setRewardedListener(RewardedListener rewardedListener);

    /** True once when the load in flight is older than the time-out; the next load starts fresh. */
    boolean rewardedLoadTimedOut();

    int getRewardedNetworkId();

    boolean isRewardedReady();

    /** True when a load was started or is still in flight. */
    boolean loadRewarded(boolean checkAudio);

    /** True when the ad was asked to show; the outcome comes through the listener. */
    boolean showRewarded(boolean checkAudio);
}
