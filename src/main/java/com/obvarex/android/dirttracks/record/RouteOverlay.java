package com.obvarex.android.dirttracks.record;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obvarex.android.dirttracks.DirtUtils;
import com.obvarex.android.dirttracks.MyApplication;
import com.obvarex.android.dirttracks.TrackDatabase;
import com.obvarex.android.dirttracks.bean.MarkerBean;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * handle map overlays including markers and polyline to show route
 */
public class RouteOverlay {
	private GoogleMap mMap;
	private int viewWidth;
	private int viewHeight;
	private TrackDatabase database;
	private RouteVisibility source;
	
	private ArrayList<LatLng> points;
	private ArrayList<Marker> markers;

	private Polyline polyline;

	private DecimalFormat coordFormat;
	private boolean showCoordinates;
	
	RouteOverlay(Context context, GoogleMap mMap,
			TrackDatabase database, int viewWidth, int viewHeight) {
		this.mMap = mMap;
		this.database = database;
		this.source = MyApplication.recordState;
		this.viewHeight = viewHeight;
		this.viewWidth = viewWidth;

		points = null;
		markers = null;
		polyline = null;

		coordFormat = new DecimalFormat("##0.00000");

		int routeLineColor = DirtUtils.getAppInt(context,
				"pref_route_line_color", DirtUtils.colorBlue);
		showCoordinates = DirtUtils.getDefaultBoolean(context,
				"pref_latitude_longitude_allowed", false);
		// Falls back to 12 when the stored preference is not an integer.
		int routeLineWidth = 12;
		String lineWidthString = DirtUtils.getDefaultString(context,
				"pref_route_line_width", "12");
		try {
			routeLineWidth = Integer.valueOf(lineWidthString);
			Log.d("DirtTracks", "RouteLineWidth:" + routeLineWidth);
		} catch (NumberFormatException e) {
			Log.e("DirtTracks", "Exception", e);
		}

		// show route line in default visual effect
		polyline = mMap.addPolyline(new PolylineOptions().color(routeLineColor)
				.width((float) routeLineWidth).geodesic(true));
	}

	/**
	 * Destroy all markers
	 */
	private void clearMarkers() {
		if (markers != null) {
			for (int i = 0; i < markers.size(); i++) {
				markers.get(i).remove();
			}
		}
		// Nulling the list makes a second clear a no-op until drawMarkers builds a new one.
		markers = null;
	}

	/**
	 * Remove polyline from the map object
	 */
	private void clearPolyline() {
		if (polyline != null) {
			polyline.remove();
			polyline = null;
		}
		points = null;
	}

	/**
	 * Remove the polyline and all markers from the map
	 */
	public void clear() {
		clearPolyline();
		clearMarkers();
	}

	public void update() {
		drawTrack();
		drawMarkers();
	}

	/**
	 * Draw all positions of the current route or shared route and zoom the
	 * map to them
	 */
	private void drawTrack() {
		long routeId;
		// choose the method to draw route based on recording state
		switch (source) {
		case LOCAL: {
			routeId = MyApplication.currentRoute.getLid();
			// Key 0 of the result holds the route's points.
			points = database.getRoutePositions(routeId).get(0);
			break;
		}
		case SHARED: {
			routeId = MyApplication.currentSharedRoute.getSrid();
			String positionString = database.getGroupRoutePoints(routeId);
			// The string holds flat latitude,longitude pairs: "1.0,2.0,3.0,4.0" gives two points.
			// An odd trailing value is dropped, and an empty string gives no points.
			String[] positionStrings = positionString.split(",");
			points = new ArrayList<LatLng>(positionStrings.length / 2);
			for (int i = 0; i < positionStrings.length / 2; i++) {
				double latitude = Double.valueOf(positionStrings[i * 2]);
				double longitude = Double.valueOf(positionStrings[i * 2 + 1]);
				points.add(new LatLng(latitude, longitude));
			}
			break;
		}
		// Any other record state draws nothing and leaves points untouched.
		default: {
			return;
		}
		}

		Log.d("DirtTracks", "FollowedTrackType:" + source + ", routeId:" + routeId);

		// At least two points are needed to draw a line and zoom.
		if (points != null && points.size() >= 2) {
			polyline.setPoints(points);
			// zoom to all points
			LatLngBounds bounds = computeBounds(points);
			if (bounds != null) {
				// The bounds are fitted into the view less 100 px width and 200 px height, with 20
				// px padding, animated over 600 ms.
				mMap.animateCamera(
						CameraUpdateFactory.newLatLngBounds(bounds,
								viewWidth - 100,
								viewHeight - 200, 20), 10 * 60, null);
			}
		} else {
			Log.e("DirtTracks", "No Locations in FollowedTrack");
		}
	}

	/**
	 * Add all markers of the current route or shared route to the map
	 */
	private void drawMarkers() {
		List<MarkerBean> markerBeans;
		double markerLatitude, markerLongitude;
		long makeTime;
		int colorNumber;
		Marker marker;

		// Markers of an earlier update leave the map before they are drawn again.
		clearMarkers();
		// choose the method to draw markers based on recording state
		switch (source) {
		case LOCAL: {
			long routeBegin = MyApplication.currentRoute.getBeginTime();
			long routeEnd = MyApplication.currentRoute.getEndTime();
			markerBeans = database.listMarkers(routeBegin, routeEnd);
			break;
		}
		case SHARED: {
			long sharedRouteId = MyApplication.currentSharedRoute.getSrid();
			markerBeans = database.listGroupMarkers(sharedRouteId);
			break;
		}
		default: {
			return;
		}
		}

		// With no markers the method returns with the markers list cleared.
		if (markerBeans.size() < 1) {
			Log.e("DirtTracks", "No markers in FollowedTrack");
			return;
		}

		// load new markers
		markers = new ArrayList<Marker>(
				markerBeans.size());
		for (MarkerBean entry : markerBeans) {
			markerLatitude = entry.getLatitude();
			markerLongitude = entry.getLongitude();
			makeTime = entry.getMakeTime();
			colorNumber = entry.getColor();
			// Out-of-range colour indices fall back to the first hue instead of failing the
			// lookup.
			if (colorNumber < 0 || colorNumber >= DirtUtils.hues.length) {
				colorNumber = 0;
			}

			// create and add the marker
			marker = mMap.addMarker(new MarkerOptions()
					.position(new LatLng(markerLatitude, markerLongitude))
					.icon(BitmapDescriptorFactory.defaultMarker(DirtUtils.hues[colorNumber]))
					.anchor(0.5f, 0.5f)
					.title(entry.getTitle())
					.snippet(DirtUtils
							.formatTimestamp(makeTime, 16)
							+ DirtUtils.formatLatLng(coordFormat,
									(float) markerLatitude,
									(float) markerLongitude, showCoordinates)));

			markers.add(marker);
		}
	}

	private LatLngBounds computeBounds(ArrayList<LatLng> coordinates) {
		LatLngBounds bounds = null;
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		// LatLngBounds.Builder.build throws when nothing was included, so an empty list returns
		// null instead.
		if (coordinates.size() > 0) {
			for (int i = 0; i < coordinates.size(); i++) {
				builder.include(coordinates.get(i));
			}
			bounds = builder.build();
		}
		return bounds;
	}
}
