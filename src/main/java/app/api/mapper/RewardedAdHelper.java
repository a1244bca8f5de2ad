/*
 * Loads and shows a Google Mobile Ads rewarded ad for an activity and reports its events to a
 * RewardListener. The constructor starts the first load. A successful load stores the ad, sets
 * adLoaded and installs a full-screen callback, which reloads after the ad is dismissed or fails
 * to show. showRewardAd shows an ad only while adLoaded is set, clearing the flag at once so the
 * same ad is not shown twice. The reward callback logs an analytics event and then notifies the
 * listener.
 */
package app.api.mapper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.solvonex.memasik.activity.BaseMediaActivity;

public class RewardedAdHelper {
    private BaseMediaActivity activity;
    /**
     * Set after a successful load and cleared on a load failure, a show failure or a show request.
     * showAd requires it.
     */
    private boolean adLoaded;
    private String adUnitId;
    /**
     * Optional, and every callback null-checks it. If it is set only after the first load
     * completes, the onRewardVideoReady for that load is missed.
     */
    private RewardListener listener;
    private String placement;
    private RewardedAd rewardedAd;

    public void setRewardListener(RewardListener rewardListener) {
        this.listener = rewardListener;
    }

    public RewardedAdHelper(BaseMediaActivity baseActivity, String adUnitId, String placement) {
        this.activity = baseActivity;
        this.placement = placement;
        this.adUnitId = adUnitId;
        init();
    }

    private void init() {
        // With a null activity no load starts, and showAd always returns false.
        if (this.activity != null) {
            startLoading();
        }
    }

    /**
     * Returns true only when a loaded ad was handed to show. It returns false when no ad is loaded
     * or there is no activity.
     */
    public boolean showRewardAd(boolean z) {
        return tryShowAd();
    }

    private void loadAd() {
        // Each call sends a new default AdRequest, and a successful load replaces rewardedAd.
        RewardedAd.load(this.activity, this.adUnitId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                RewardedAdHelper.this.rewardedAd = rewardedAd;
                RewardedAdHelper.this.markAdLoaded();
                if (RewardedAdHelper.this.listener != null) {
                    RewardedAdHelper.this.listener.onRewardVideoReady();
                }
                // A fresh content callback is attached to each loaded ad, so a reload follows
                // every time an ad closes.
                RewardedAdHelper.this.rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {


                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        // The reload starts before the listener is told, so the next ad is already
                        // loading while the listener reacts to the close.
                        RewardedAdHelper.this.loadAd();
                        if (RewardedAdHelper.this.listener != null) {
                            RewardedAdHelper.this.listener.onRewardCloseAdMob();
                        }
                    }

                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        super.onAdFailedToShowFullScreenContent(adError);
                        // Clearing the flag and reloading lets a later showRewardAd succeed once a
                        // new ad arrives. The listener gets the same failure callback as for a
                        // load failure.
                        RewardedAdHelper.this.markAdFailed();
                        RewardedAdHelper.this.loadAd();
                        if (RewardedAdHelper.this.listener != null) {
                            RewardedAdHelper.this.listener.onRewardVideoFailedLoad();
                        }
                    }

                    public void onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent();
                    }
                });
            }

            // No reload starts here. loadAd is otherwise called only at construction and after a
            // shown ad closes or fails to show.
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                RewardedAdHelper.this.rewardedAd = null;
                RewardedAdHelper.this.markAdFailed();
                if (RewardedAdHelper.this.listener != null) {
                    RewardedAdHelper.this.listener.onRewardVideoFailedLoad();
                }
            }
        });
    }

    private boolean showAd() {
        BaseMediaActivity baseMediaActivity = this.activity;
        if (baseMediaActivity == null || !this.adLoaded) {
            return false;
        }
        // The reward callback runs only when the SDK grants the reward, separately from the
        // dismiss callback that follows.
        this.rewardedAd.show(baseMediaActivity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                AnalyticsLogger.logSimpleEvent(RewardedAdHelper.this.activity, "REWARD_SUCCESS_ADMOB");
                if (RewardedAdHelper.this.listener != null) {
                    RewardedAdHelper.this.listener.onRewarded();
                }
            }
        });
        // The flag is cleared right after show is requested, so a second showRewardAd before the
        // reload finishes returns false.
        markAdFailed();
        return true;
    }

    private void markAdLoaded() {
        this.adLoaded = true;
    }

    private void markAdFailed() {
        this.adLoaded = false;
    }

    private void startLoading() {
        loadAd();
    }

    private boolean tryShowAd() {
        if (!showAd()) {
            return false;
        }
        return true;
    }

    /**
     * Only onRewardVideoReady has a default; the other three callbacks must be implemented.
     */
    public interface RewardListener {
        default void onRewardVideoReady() {
        }

        void onRewardCloseAdMob();

        void onRewardVideoFailedLoad();

        void onRewarded();
    }
}
