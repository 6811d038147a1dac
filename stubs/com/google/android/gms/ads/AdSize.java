// Stand-in for Google Mobile Ads: the size of a banner slot.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    private final int widthDp;
    private final int heightDp;

    public AdSize(int width, int height) {
        this.widthDp = width;
        this.heightDp = height;
    }

    public int getWidthInPixels(Context context) {
        // Width -1 means full width in the library, not here.
        return Math.round(widthDp * context.getResources().getDisplayMetrics().density);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(heightDp * context.getResources().getDisplayMetrics().density);
    }
}
