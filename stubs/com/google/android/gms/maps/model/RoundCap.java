/*
 * Stand-in for Google Maps' RoundCap (play services are not on Maven Central): a round polyline end;
 * a plain value.
 */
package com.google.android.gms.maps.model;

public final class RoundCap extends Cap {
}
