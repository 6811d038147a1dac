/*
 * Stand-in for Google Maps' LocationSource (play services are not on Maven Central): a provider of
 * fixes for the map's "my location" layer, activated by GoogleMap while that layer is on.
 */
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
