/*
 * Stand-in for Play services' older FusedLocationProviderApi (LocationServices.FusedLocationApi; play
 * services are not on Maven Central): like FusedLocationProviderClient, takes its fixes from Android's
 * own LocationManager (GPS_PROVIDER) of the client's context, on the main looper.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    /** Throws SecurityException without permission. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        // The request's interval is never read, and nothing is returned, unlike Play services,
        // which returns a PendingResult.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getFastestInterval(), 0f, new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        }, Looper.getMainLooper());
    }
}
