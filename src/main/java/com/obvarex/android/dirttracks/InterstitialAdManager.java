/*
 * Decides once, when constructed, whether an interstitial ad will be shown, using the given
 * probability, and only in that case creates and starts loading one. showAd is called later and
 * shows the ad only if it was chosen and loading has finished by then. Opening, showing and
 * not-loaded outcomes are sent to Firebase Analytics through logEvent with the device id and
 * current time; load success and failure go only to the debug log.
 */
package com.obvarex.android.dirttracks;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

public class InterstitialAdManager {
    
    private FirebaseAnalytics analytics;
    private boolean shouldShowAd;
    private InterstitialAd interstitialAd;

    private String deviceId;

    public InterstitialAdManager(Activity activity, double probability) {
        analytics = FirebaseAnalytics.getInstance(activity);
        deviceId =  DirtUtils.getDeviceId(activity);
        // Math.random() returns a value in [0, 1), so a probability of 0.3 picks the ad in about
        // 30% of instances, 0 or less never does and 1 or more always does.
        shouldShowAd = Math.random() < probability;

        if(shouldShowAd) {
            loadAd(activity);
        }
    }

    private void loadAd(Activity activity) {
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(activity.getString(R.string.interstitial_unit_id));
        interstitialAd.setAdListener(new InterstitialAdListener(activity) {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Log.d("DirtTracks", "Admob Interstitial: onAdLoaded---");
                }
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    Log.d("DirtTracks", "Admob Interstitial: onAdFailedToLoad:" + String.valueOf(errorCode));
                }
                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    logEvent("InterstitialShow_admob_opened");
                }
            });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public void showAd() {

        // interstitialAd is assigned only inside loadAd, which runs only when shouldShowAd is
        // true, so this check also keeps the next line from reading a null field.
        if(shouldShowAd) {
            // Loading runs asynchronously; if showAd comes before onAdLoaded, nothing waits, and
            // the miss is logged as a notLoaded event.
            if(interstitialAd.isLoaded()) {
                interstitialAd.show();
                logEvent("InterstitialShow_admob");
            } else {
                Log.d("DirtTracks", "Admob InterstialAd not Loaded-----");
                logEvent("InterstitialShow_notLoaded");
             }
        } else {
            Log.d("DirtTracks", "No InterstialAd---");
        }
    }

    /**
     * Every analytics event carries the same two parameters, "aid" for the device id and "time" in
     * epoch milliseconds.
     */
    private void logEvent(String name) {
        Bundle params = new Bundle();
        params.putString("aid", deviceId);
        params.putLong("time", System.currentTimeMillis());
        analytics.logEvent(name, params);
    }
    


}
