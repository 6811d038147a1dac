/*
 * Stand-in for Google Maps' Cap (play services are not on Maven Central): the shape at a polyline's
 * end; a plain value.
 */
package com.google.android.gms.maps.model;

public class Cap {
}
