/*
 * Stand-in for Play services' LocationSettingsResponse (play services are not on Maven Central): the
 * result of SettingsClient.checkLocationSettings; carries nothing.
 */
package com.google.android.gms.location;

/**
 * This stub has no getLocationSettingsStates.
 */
public final class LocationSettingsResponse {
}
