package com.obvarex.android.dirttracks;

import com.google.android.gms.maps.model.LatLng;

public class RoutePoint {
    private LatLng position;
    private float accuracy;
    private float speed;
    private float altitude;
    private long time;
    private float distance;

    RoutePoint(double lat, double lng, float p, float s, float a, long t, float d) {
        this.position = new LatLng(lat, lng);
        this.accuracy = p;
        this.speed = s;
        this.altitude = a;
        this.time = t;
        this.distance = d;
    }

    public LatLng getPosition() {
        return position;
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
