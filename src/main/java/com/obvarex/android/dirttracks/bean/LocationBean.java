/*
 * Data holder for one GPS fix. Its @JSONField keys give the three-letter names used in the server
 * JSON, both inside a shared route's point list and as the "loc" of ServerApi.uploadLivePosition.
 */
package com.obvarex.android.dirttracks.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * One GPS fix. A shared route carries a gzipped JSON array of these in SharedRouteBean's "pts".
 */
public class LocationBean {
	@JSONField(name = "lat")
	private double latitude;
	@JSONField(name = "lng")
	private double longitude;
	@JSONField(name = "alt")
	private double altitude;
	@JSONField(name = "spd")
	private float speed;
	@JSONField(name = "brg")
	private float bearing;
	@JSONField(name = "acc")
	private float accuracy;
	@JSONField(name = "tim")
	private long locationTime;

	/**
	 * Used by fastjson.
	 */
	public LocationBean() {
	}

	/**
	 * All arguments are positional: latitude, longitude, altitude, then speed, bearing, accuracy
	 * and time. Speed, bearing and accuracy are all floats, so swapping two of them still
	 * compiles.
	 */
	public LocationBean(double latitude, double longitude, double altitude,
			float speed, float bearing, float accuracy, long locationTime) {
		super();
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.speed = speed;
		this.bearing = bearing;
		this.accuracy = accuracy;
		this.locationTime = locationTime;
		}

	public void setLatitude(double latitude) { this.latitude = latitude;}
	public double getLatitude() { return this.latitude;}
	public void setLongitude(double longitude) { this.longitude = longitude;}
	public double getLongitude() { return this.longitude;}
	public void setAltitude(double altitude) { this.altitude = altitude;}
	public double getAltitude() { return this.altitude;}
	public void setSpeed(float speed) { this.speed = speed;}
	public float getSpeed() { return this.speed;}
	public void setBearing(float bearing) { this.bearing = bearing;}
	public float getBearing() { return this.bearing;}
	public void setAccuracy(float accuracy) { this.accuracy = accuracy;}
	public float getAccuracy() { return this.accuracy;}
	public void setLocationTime(long locationTime) { this.locationTime = locationTime;}
	public long getLocationTime() { return this.locationTime;}
}
