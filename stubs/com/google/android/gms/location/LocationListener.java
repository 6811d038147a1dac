/*
 * Stand-in for Play services' location LocationListener (play services are not on Maven Central): the
 * listener of the older FusedLocationApi, implemented by GPL20171130.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
