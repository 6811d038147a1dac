/*
 * Stand-in for Google Maps' Polyline (play services are not on Maven Central): a line on a GoogleMap
 * stand-in that keeps its values.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Color and geodesic are fixed at creation with no setters, and both caps start null instead of
 * the Maps default butt cap.
 */
public final class Polyline {
    private final Collection<Polyline> onMap;
    private List<LatLng> points;
    private final int color;
    private float width;
    private final boolean geodesic;
    private Cap startCap;
    private Cap endCap;

    /** Made by GoogleMap.addPolyline, which adds it to {@code onMap}; remove() takes it out again. */
    public Polyline(PolylineOptions options, Collection<Polyline> onMap) {
        this.onMap = onMap;
        points = new ArrayList<LatLng>(options.getPoints());
        color = options.getColor();
        width = options.getWidth();
        geodesic = options.isGeodesic();
    }

    public void remove() {
        onMap.remove(this);
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<LatLng>(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public boolean isGeodesic() {
        return geodesic;
    }

    public Cap getStartCap() {
        return startCap;
    }

    public void setStartCap(Cap startCap) {
        this.startCap = startCap;
    }

    public Cap getEndCap() {
        return endCap;
    }

    public void setEndCap(Cap endCap) {
        this.endCap = endCap;
    }
}
