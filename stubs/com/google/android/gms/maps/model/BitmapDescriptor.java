/*
 * Stand-in for Google Maps' BitmapDescriptor (play services are not on Maven Central): a plain value
 * saying which marker image was asked for (a default marker's hue, a drawable resource or a bitmap).
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * The public fields are not in the real API; they are for tests.
 */
public final class BitmapDescriptor {
    /** Hue of a default marker, or NaN. */
    public final float hue;
    /** Drawable resource id, or 0. */
    public final int resourceId;
    /** Bitmap, or null. */
    public final Bitmap bitmap;

    BitmapDescriptor(float hue, int resourceId, Bitmap bitmap) {
        this.hue = hue;
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
