package com.obvarex.android.dirttracks.model;

import com.google.android.gms.maps.model.LatLng;
import com.obvarex.android.dirttracks.DirtUtils;

/**
 * A stop, speeding or altitude event on a route, shown as a map marker. The snippet is the time of
 * the event, "yyyy-mm-dd hh:mm" in local time.
 */
public class RouteHint {
	private double latitude;
	private double longitude;
	private String title;
	private long time;

	public RouteHint(double latitude, double longitude, String title, long time) {
		super();
		this.latitude = latitude;
		this.longitude = longitude;
		this.title = title;
		this.time = time;
	}

	public LatLng getLatLng() { return new LatLng(this.latitude, this.longitude);}
	public String getTitle() { return this.title;}
	public String getSnippet() { return DirtUtils.formatTimestamp(this.time, 16);}
}
