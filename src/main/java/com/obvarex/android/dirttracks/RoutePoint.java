/*
 * Immutable snapshot of one recorded location fix: position, bearing, speed, accuracy, timestamp
 * and a distance value. All are set once in the constructor and only read through getters.
 */
package com.obvarex.android.dirttracks;

import com.google.android.gms.maps.model.LatLng;

public class RoutePoint {
    private LatLng position;
    private float bearing;
    private float speed;
    private float accuracy;
    private long time;
    private float distance;

    /**
     * Package-private, so only code in this package creates points; lat and lng are wrapped into
     * one LatLng here, and getPosition returns that same object each time.
     */
    RoutePoint(double lat, double lng, float bearing, float speed, float accuracy, long time, float distance) {
        this.position = new LatLng(lat, lng);
        this.bearing = bearing;
        this.speed = speed;
        this.accuracy = accuracy;
        this.time = time;
        this.distance = distance;
    }

    public LatLng getPosition() {
        return position;
    }

    public float getBearing() {
        return bearing;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public float getSpeed() {
        return speed;
    }

    public float getDistance() {
        return distance;
    }

    public long getTime() {
        return time;
    }
}
