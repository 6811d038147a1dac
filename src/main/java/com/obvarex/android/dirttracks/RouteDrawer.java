/*
 * Draws a recorded route on a GoogleMap as one polyline plus optional arrow markers, each with
 * speed, distance, time and position text. Two point lists are kept under keys 0 and 1 and
 * appended together by addPoint; a boolean flag passed to addPoint, zoomToRoute and drawArrows
 * picks which list is shown, with true selecting key 0. Points appear on the map only once
 * createPolyline has made a line, and zoomToRoute relies on that line too. Arrows come from the
 * samples given to setTracePoints and follow displayMode, while their text uses setSpeedUnits,
 * setTimeFormat and the unit settings read from MyApplication at construction.
 */
package com.obvarex.android.dirttracks;

import android.location.Location;
import android.util.SparseArray;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class RouteDrawer {
    
    private GoogleMap map;
    private PolylineOptions polylineOptions;
    private Polyline polyline;
    /**
     * Keys 0 and 1 each hold a list of map points; addPoint appends to both at once, so they grow
     * together unless setPoints swaps them.
     */
    private SparseArray<ArrayList<LatLng>> routePoints;
    private SparseArray<ArrayList<RoutePoint>> trackSamples;

    /**
     * Thirty-six icons, one per 10-degree band of bearing, indexed by bearing divided by 10.
     */
    private int[] arrowIcons = new int[]{
        R.drawable.arrow_4_0, R.drawable.arrow_4_1, R.drawable.arrow_4_2, R.drawable.arrow_4_3, R.drawable.arrow_4_4,
        R.drawable.arrow_4_5, R.drawable.arrow_4_6, R.drawable.arrow_4_7, R.drawable.arrow_4_8, R.drawable.arrow_4_9,
        R.drawable.arrow_4_10, R.drawable.arrow_4_11, R.drawable.arrow_4_12, R.drawable.arrow_4_13, R.drawable.arrow_4_14,
        R.drawable.arrow_4_15, R.drawable.arrow_4_16, R.drawable.arrow_4_17, R.drawable.arrow_4_18, R.drawable.arrow_4_19,
        R.drawable.arrow_4_20, R.drawable.arrow_4_21, R.drawable.arrow_4_22, R.drawable.arrow_4_23, R.drawable.arrow_4_24,
        R.drawable.arrow_4_25, R.drawable.arrow_4_26, R.drawable.arrow_4_27, R.drawable.arrow_4_28, R.drawable.arrow_4_29,
        R.drawable.arrow_4_30, R.drawable.arrow_4_31, R.drawable.arrow_4_32, R.drawable.arrow_4_33, R.drawable.arrow_4_34,
        R.drawable.arrow_4_35};

    private String speedType;
    private float speedFactor;
    private String speedUnitLabel;
    public String distanceUnit;
    public boolean useYards;

    private DecimalFormat intFormat;
    private DecimalFormat twoDecimalFormat;
    private DecimalFormat oneDecimalFormat;
    private DecimalFormat fiveDecimalFormat;

    private String displayMode; // "0" - arrows hidden, "1" - direction arrows shown
    /**
     * Arrow markers currently on the map, kept so clearArrows can remove them; null until
     * drawArrows or clearArrows first runs.
     */
    ArrayList<Marker> markers;
    /**
     * Used for samples whose bearing is negative, meaning no direction.
     */
    BitmapDescriptor stillRedIcon = BitmapDescriptorFactory.fromResource(R.drawable.stillred8);

    private String timeFormat;

    public RouteDrawer(GoogleMap googleMap) {
        this.map = googleMap;
        routePoints = new SparseArray<ArrayList<LatLng>>(2);
        routePoints.put(0, new ArrayList<LatLng>());
        routePoints.put(1, new ArrayList<LatLng>());
        polyline = null;
        trackSamples = null;
        timeFormat = "";
        speedFactor = 1f;
        speedType = "1";
        speedUnitLabel = "km/h";
        // Starting in mode "1" means setDisplayMode("1") is a no-op until the mode has been
        // switched to "0" once.
        displayMode = "1";

        // Copied once at construction, so later changes to MyApplication.distanceUnit or
        // MyApplication.yardsAndMiles are not seen here.
        distanceUnit = MyApplication.distanceUnit;
        useYards = MyApplication.yardsAndMiles;
        
        // Each pattern keeps at least one integer digit, so 0.05 km prints as "0.05" rather than
        // ".05".
        intFormat = new DecimalFormat("##0");
        oneDecimalFormat = new DecimalFormat("##0.0");
        twoDecimalFormat = new DecimalFormat("##0.00");
        fiveDecimalFormat= new DecimalFormat("##0.00000");
    }

    public void createPolyline(GoogleMap googleMap, int color, int width) {
        // Replacing an existing line also drops the collected points, so the new line starts
        // empty; on the first call, points added earlier are kept.
        if (polyline != null) {
            routePoints.put(0, new ArrayList<LatLng>());
            routePoints.put(1, new ArrayList<LatLng>());
            polyline.remove();
        }
        polylineOptions = new PolylineOptions().color(color)
            .width((float) width).geodesic(true);
        polyline = googleMap.addPolyline(polylineOptions);
    }

    /**
     * Both locations are stored on every call, even before a line exists; once it does, the whole
     * selected list is pushed to the map each time.
     */
    public void addPoint(Location loc0, Location loc1, boolean invState) {
        routePoints.get(0).add(new LatLng(loc0.getLatitude(), loc0.getLongitude()));
        routePoints.get(1).add(new LatLng(loc1.getLatitude(), loc1.getLongitude()));
        if (polyline == null)
            return;
        polyline.setPoints(routePoints.get(invState ? 0 : 1));
    }

    /**
     * Removes the line and its points but leaves the trace samples and arrows; reset clears those
     * as well.
     */
    public void clear() {
        routePoints.put(0, new ArrayList<LatLng>());
        routePoints.put(1, new ArrayList<LatLng>());
        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }
    }

    public void reset() {
        clear();
        trackSamples = null;
        // clearArrows does nothing in mode "0", so arrows are removed here only while arrows are
        // shown.
        clearArrows();
    }

    public void zoomToRoute(GoogleMap googleMap, boolean state, int width, int height) {
        final int ZOOM_ANIME_TIME = 600;

        if (googleMap != null) {
            ArrayList<LatLng> points = routePoints.get(state ? 0 : 1);
            // Switches the line to the selected list and gives it rounded ends before the camera
            // moves.
            polyline.setPoints(points);
            polyline.setStartCap(new RoundCap());
            polyline.setEndCap(new RoundCap());
            LatLngBounds bounds = null;
            int minMargin = 0;

            // Fewer than two points skips the camera move, since a single point gives bounds of
            // zero size.
            if (points.size() >= 2) {
                bounds = boundsOf(points);
                if (bounds != null) {
                    // The margin is a tenth of the shorter side; for a 1080×1920 view it is 108,
                    // so the bounds are fitted into 1080×1812 pixels with 108 pixels of padding
                    // over 600 ms.
                    minMargin = width < height ? width / 10 : height / 10;
                    googleMap.animateCamera(
                         CameraUpdateFactory.newLatLngBounds(bounds, width,
                                              height - minMargin, minMargin),
                                         ZOOM_ANIME_TIME,
                                         null);
                }
            }
        }
    }

    /**
     * Returns null for an empty list, otherwise the smallest box that holds every point.
     */
    public static final LatLngBounds boundsOf(ArrayList<LatLng> points) {
        LatLngBounds.Builder lb = new LatLngBounds.Builder();
        LatLngBounds result = null;

        if (points.size() > 0) {
            for(int i = 0; i < points.size(); i ++) {
                lb.include(points.get(i));
            }
            result = lb.build();
        }
        return result;
    }

    /**
     * Counts only list 0, which matches list 1 while both grow through addPoint; -1 signals that
     * routePoints or its list 0 is missing, which can happen after setPoints.
     */
    public int getPointCount() {
        if (routePoints != null && routePoints.get(0) != null)
            return routePoints.get(0).size();
        return -1;
    }

    /**
     * Replaces both lists by reference; the map line keeps its old points until addPoint or
     * zoomToRoute sets them again.
     */
    public void setPoints(SparseArray<ArrayList<LatLng>> points) {
        routePoints = points;
    }

    public void setWidth(int width) {
        if (polyline != null) {
            polyline.setWidth(width);
        }
    }

    /**
     * Asking for the current mode returns at once, and modes other than "0" and "1" leave
     * displayMode unchanged.
     */
    public void setDisplayMode(String mode, boolean invState, boolean addCoord) {
        // "0" - arrows hidden, "1" - direction arrows shown
        if (this.displayMode.equals(mode))
            return;
        // clearArrows runs before the mode becomes "0", because in mode "0" it returns without
        // removing anything.
        if ("0".equals(mode)) {
            clearArrows();
            this.displayMode = mode;
        } else if ("1".equals(mode)) {
            this.displayMode = mode;
            drawArrows(invState, addCoord);
        }
    }

    public void setTracePoints(SparseArray<ArrayList<RoutePoint>> points) {
        this.trackSamples = points;
    }

    /**
     * In mode "0" there is nothing to remove, since switching to that mode already removed the
     * arrows; in mode "1" every tracked marker is taken off the map and the list starts fresh.
     */
    public void clearArrows() {
        if ("0".equals(displayMode))
            return;
        else if ("1".equals(displayMode)) {
            if (markers != null) {
                for (int i = 0; i < markers.size(); i ++) {
                    markers.get(i).remove();
                }
            }
            markers = new ArrayList<>();
        }
        
    }

    public void setTimeFormat(String timeFormatString) {
        timeFormat = timeFormatString;
    }

    /**
     * Adds one marker per sample in the list selected by invState, with true selecting key 0; it
     * returns quietly if the map, the samples or that list is missing.
     */
    public void drawArrows(boolean invState, boolean addCoord) {
        if (map == null || trackSamples == null)
            return;
        ArrayList<RoutePoint> points = trackSamples.get(invState ? 0 : 1);
        if (points == null)
            return;
        markers = new ArrayList<>();
        for (int i = 0; i < points.size(); i ++) {
            RoutePoint wpt = points.get(i);
            float fSpeed = wpt.getSpeed();
            float fDir = wpt.getBearing();
            BitmapDescriptor icon = null;
            if (fDir < 0) {
                // no direction: use the still icon
                icon = stillRedIcon;
            } else {
                // one arrow icon per 10 degrees
                icon = BitmapDescriptorFactory.fromResource(
                    arrowIcons[(int)(fDir % 360) / 10]);
            }
            
            // Markers are centred on the sample; the title reads like "12.5km/h  1.25km", and the
            // snippet joins the relative time, formatted with timeFormat, to the position from
            // DirtUtils.formatLatLngObject at five decimals, with addCoord passed through.
            Marker marker = map.addMarker(
                new MarkerOptions()
                .position(wpt.getPosition())
                .icon(icon)
                .anchor(0.5f, 0.5f)
                .title(new StringBuilder(formatSpeed(fSpeed))
                 .append("  " + formatDistance(wpt.getDistance())).toString())
                .snippet(DirtUtils.formatRelativeTime(wpt.getTime(), 16, true, timeFormat)
                 + DirtUtils.formatLatLngObject(fiveDecimalFormat, wpt.getPosition(), addCoord))
            );
            markers.add(marker);
        }
    }

    /**
     * Type "2" shows pace in minutes per distance unit, reading speed as km/h: 12 km/h gives 60 /
     * 12 = "5.0m/km", and in miles 12 × 0.621371 ≈ 7.46 mph gives "8.0m/mi". Any other type shows
     * speed × speedFactor with speedUnitLabel.
     */
    public String formatSpeed(float speed) {
        String ret = "";
        if ("2".equals(speedType)) {
            // Near-zero speed would make the pace huge or infinite, so an empty string is returned
            // instead.
            if (speed < 0.0001f)
                return "";
            if ("1".equals(distanceUnit)) {
                ret = oneDecimalFormat.format(60f / speed) + "m/km";
            } else if ("2".equals(distanceUnit)) {
                ret = oneDecimalFormat.format(60f / (speed * 0.621371f)) + "m/mi";
            } else if ("3".equals(distanceUnit)) {
                ret = oneDecimalFormat.format(60f / (speed * 0.5399568f)) + "m/nm";
            } else {
                ret = oneDecimalFormat.format(60f / speed) + "m/km";
            }
        } else {
            // Tiny speeds print as a plain "0.0"; otherwise, with factor 0.621371 and label "mph",
            // 20 becomes "12.4mph".
            if (speed < 0.01f)
                ret = "0.0" + speedUnitLabel;
            else
                ret = oneDecimalFormat.format(speed * speedFactor) + speedUnitLabel;
        }
        return ret;
    }
   
    public void setSpeedUnits(float factor, String type, String unitLabel) {
        speedFactor = factor;
        speedType = type;
        speedUnitLabel = unitLabel;
    }

    /**
     * Takes meters and switches to the next unit at 1 km, 1 mile (1609.34 m), 10 km, 10 miles
     * (16093.4 m) or 10 nautical miles (18520 m): 1234 m prints "1.23km" and 12345 m prints
     * "12.3km". A unit other than "1", "2" or "3" yields an empty string.
     */
    protected String formatDistance(float dist) {
        String ret = "";
        if ("1".equals(distanceUnit)) {
            if (dist < 1000f) {
                ret = intFormat.format(dist) + "m";
            } else if (dist < 10000f) {
                ret = twoDecimalFormat.format(dist / 1000f) + "km";
            } else {
                ret = oneDecimalFormat.format(dist / 1000f) + "km";
            }
        } else if ("2".equals(distanceUnit)) {
            // With yards enabled, distances under a mile print as whole yards, so 500 m gives
            // 546.8 and prints "547yds"; without yards, 800 m prints "0.50mi".
            if (useYards) {
                if (dist < 1609.34f) {
                    ret = intFormat.format(dist * 1.0936133f) + "yds";
                } else if (dist < 16093.4f) {
                    ret = twoDecimalFormat.format(dist / 1000f * 0.621371f) + "mi";
                } else {
                    ret = oneDecimalFormat.format(dist / 1000f * 0.621371f) + "mi";
                }
            } else {
                if (dist < 16093.4f) {
                    ret = twoDecimalFormat.format(dist / 1000f * 0.621371f) + "mi";
                } else {
                    ret = oneDecimalFormat.format(dist / 1000f * 0.621371f) + "mi";
                }
            }
            
        } else if ("3".equals(distanceUnit)) {
            if (dist < 18520f) {
                ret = twoDecimalFormat.format(dist / 1000f * 0.5399568f) + "nm";
            } else {
                ret = oneDecimalFormat.format(dist / 1000f * 0.5399568f) + "nm";
            }
        }
        return ret;
    }
        

}
