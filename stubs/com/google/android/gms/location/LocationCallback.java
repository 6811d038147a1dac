/*
 * Stand-in for Play services' LocationCallback (play services are not on Maven Central): subclassed
 * by the app to receive fixes from FusedLocationProviderClient.
 */
package com.google.android.gms.location;

/**
 * This stub has no onLocationAvailability, unlike Play services.
 */
public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
