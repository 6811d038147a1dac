/*
 * Base listener for interstitial ad events, with every callback left empty; it keeps the Context
 * it is given and serves as a superclass so a caller can override only the events it needs.
 */
package com.obvarex.android.dirttracks;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

public class InterstitialAdListener extends AdListener {
    
    private Context context;
    
    public InterstitialAdListener(Context context) {
        super();
        this.context = context;
    }
    
    @Override
    public void onAdLoaded() {
    }
    @Override
    public void onAdFailedToLoad(int errorCode) {
        switch(errorCode) {
        default:
            break;

        }
    }
    @Override
    public void onAdOpened() {
    }
    
    @Override
    public void onAdLeftApplication() {
    }
    @Override
    public void onAdClosed() {
    }
}
