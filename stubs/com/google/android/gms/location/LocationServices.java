/*
 * Stand-in for Play services' LocationServices (play services are not on Maven Central): hands out
 * the location and settings clients, and the older FusedLocationApi.
 */
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api<Void> API = new Api<Void>("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    /**
     * The context is not used here, whereas Play services binds the client to it.
     */
    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient();
    }
}
