/*
 * Stand-in for Google Maps' GoogleMap (play services are not on Maven Central): keeps what it is
 * given (markers, polylines, camera, map type, padding, style, listeners, ui settings); draws nothing.
 * Camera updates apply at once and tell the camera listeners. The getters not in the real API are
 * marked; they let a test read the map back and fire its listeners.
 */
package com.google.android.gms.maps;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final UiSettings uiSettings = new UiSettings();
    private int nextMarkerId;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private int[] padding = new int[4];
    private MapStyleOptions mapStyle;
    private boolean trafficEnabled;
    private boolean myLocationEnabled;
    private LocationSource locationSource;
    private boolean sourceActive;
    private Location myLocation;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnMarkerDragListener onMarkerDragListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraChangeListener onCameraChangeListener;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextMarkerId++, options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.applyTo(cameraPosition);
        if (onCameraMoveListener != null) onCameraMoveListener.onCameraMove();
        if (onCameraChangeListener != null) onCameraChangeListener.onCameraChange(cameraPosition);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // There is no animation: the camera jumps and onFinish runs before this returns, whereas
        // Google Maps animates over durationMs and then calls onFinish, or onCancel if the
        // animation is interrupted.
        moveCamera(update);
        if (callback != null) callback.onFinish();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    /**
     * The padding is only stored, whereas Google Maps also moves its controls and the camera's
     * centre inward by it.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        padding = new int[] {left, top, right, bottom};
    }

    /** Not in the real API: the last setPadding values (left, top, right, bottom). */
    public int[] getPadding() {
        return padding;
    }

    public boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        // This always gives true, whereas Google Maps gives false when the style cannot be parsed.
        return true;
    }

    /** Not in the real API: the last setMapStyle value. */
    public MapStyleOptions getMapStyle() {
        return mapStyle;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** The "my location" layer activates the LocationSource while it is on. */
    public void setMyLocationEnabled(boolean enabled) {
        // There is no permission check here, whereas Google Maps throws SecurityException on
        // enabling without a location permission.
        myLocationEnabled = enabled;
        updateLocationSource();
    }

    public void setLocationSource(LocationSource source) {
        if (sourceActive) {
            locationSource.deactivate();
            sourceActive = false;
        }
        locationSource = source;
        updateLocationSource();
    }

    /** The last fix the LocationSource gave the "my location" layer, or null. */
    public Location getMyLocation() {
        return myLocation;
    }

    /**
     * Without a LocationSource the layer gets no fixes and getMyLocation stays null, whereas
     * Google Maps then uses its own location provider.
     */
    private void updateLocationSource() {
        if (locationSource == null || sourceActive == myLocationEnabled) return;
        sourceActive = myLocationEnabled;
        if (sourceActive) {
            locationSource.activate(new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    myLocation = location;
                }
            });
        } else {
            locationSource.deactivate();
        }
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    /** Not in the real API: the markers now on the map, oldest first. */
    public List<Marker> getMarkers() {
        return markers;
    }

    /** Not in the real API: the polylines now on the map, oldest first. */
    public List<Polyline> getPolylines() {
        return polylines;
    }

    /** Not in the real API. */
    public LocationSource getLocationSource() {
        return locationSource;
    }

    /** Not in the real API. */
    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    /** Not in the real API. */
    public OnMarkerClickListener getOnMarkerClickListener() {
        return onMarkerClickListener;
    }

    /** Not in the real API. */
    public OnInfoWindowClickListener getOnInfoWindowClickListener() {
        return onInfoWindowClickListener;
    }

    /** Not in the real API. */
    public OnMarkerDragListener getOnMarkerDragListener() {
        return onMarkerDragListener;
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
