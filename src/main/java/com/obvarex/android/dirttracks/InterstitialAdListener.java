package com.obvarex.android.dirttracks;

import android.content.Context;

import com.google.android.gms.ads.AdListener;

/**
 * Base listener whose callbacks all do nothing, so subclasses override only the ones they need.
 * Load error codes are ignored.
 */
public class InterstitialAdListener extends AdListener {
    
    private Context context;
    
    public InterstitialAdListener(Context context) {
        super();
        this.context = context;
    }
    
    @Override
    public void a() {
    }
    @Override
    public void onAdFailedToLoad(int i) {
        switch(i) {
        default:
            break;

        }
    }
    @Override
    public void b() {
    }
    
    @Override
    public void c() {
    }
    @Override
    public void d() {
    }
}
