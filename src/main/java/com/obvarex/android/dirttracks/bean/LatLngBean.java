/*
 * Immutable coordinate holder: the values are fixed by the constructor and only read afterwards.
 */
package com.obvarex.android.dirttracks.bean;

/**
 * A coordinate pair in degrees; -999.0/-999.0 stands for "no position".
 */
public class LatLngBean {
	private double latitude;
	private double longitude;

	public LatLngBean(double latitude, double longitude) {
		super();
		this.latitude = latitude;
		this.longitude = longitude;
		}

	public double getLatitude() { return this.latitude;}
	public double getLongitude() { return this.longitude;}
}
