// Stand-in for Google Mobile Ads: an ad request carries nothing, since no ad is ever filled.
package com.google.android.gms.ads;

public final class AdRequest {

    /** The error code every load reports: the request went out but no ad was filled. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
