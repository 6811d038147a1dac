/*
 * Stand-in for Google Maps' CameraUpdate (play services are not on Maven Central): a plain value
 * made by CameraUpdateFactory that says how GoogleMap's camera changes.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;

    CameraUpdate(CameraPosition position, LatLng target, float zoom, LatLngBounds bounds) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    /** The camera after this update; bounds centre the camera and keep the zoom (nothing is measured). */
    CameraPosition applyTo(CameraPosition current) {
        if (position != null) return position;
        LatLng newTarget = bounds != null ? bounds.getCenter() : target;
        return new CameraPosition(newTarget, Float.isNaN(zoom) ? current.zoom : zoom, current.tilt, current.bearing);
    }
}
