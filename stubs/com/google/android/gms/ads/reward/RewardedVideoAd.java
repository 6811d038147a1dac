// Stand-in for Google Mobile Ads: a rewarded video that is never filled and so never rewards, except when a
// test calls simulateVideoCompleted().
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public final class RewardedVideoAd {

    private RewardedVideoAdListener listener;

    public RewardedVideoAd() {
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        // Always answers with a no-fill failure on the main thread and never loads an ad, unlike
        // Google's rewarded video ad, which requests one.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }

    public void resume(Context context) {
    }

    public void pause(Context context) {
    }

    public void destroy(Context context) {
        listener = null;
    }

    /** Test hook: acts as if the user watched a video to the end, handing the listener a reward of 1. */
    public void simulateVideoCompleted() {
        if (listener != null) listener.onRewarded(new RewardItem("reward", 1));
    }
}
