/*
 * Mutable data holder for one photo. The same fields serve a device picture and a server one, and
 * only the meaning of path changes, so code that reads path must know which kind it holds.
 */
package com.obvarex.android.dirttracks.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A photo of the MediaStore (path is the local file) or of a shared route (path is the image URL).
 * Travels as JSON inside SharedRouteBean's "phl" list.
 */
public class PhotoBean {
	@JSONField(name = "id")
	private long id;
	/**
	 * The orientation is an int under "ort"; it is only carried here, not applied.
	 */
	@JSONField(name = "ort")
	private int orientation;
	@JSONField(name = "lat")
	private double latitude;
	@JSONField(name = "lng")
	private double longitude;
	@JSONField(name = "pth")
	private String path;
	@JSONField(name = "tkt")
	private long takeTime;

	/**
	 * Used by fastjson.
	 */
	public PhotoBean() {
	}

	/**
	 * The arguments follow the field order, with latitude before longitude as in the other beans.
	 */
	public PhotoBean(long id, int orientation, double latitude, double longitude,
			String path, long takeTime) {
		super();
		this.id = id;
		this.orientation = orientation;
		this.latitude = latitude;
		this.longitude = longitude;
		this.path = path;
		this.takeTime = takeTime;
		}

	public void setId(long id) { this.id = id;}
	public long getId() { return this.id;}
	public void setOrientation(int orientation) { this.orientation = orientation;}
	public int getOrientation() { return this.orientation;}
	public void setLatitude(double latitude) { this.latitude = latitude;}
	public double getLatitude() { return this.latitude;}
	public void setLongitude(double longitude) { this.longitude = longitude;}
	public double getLongitude() { return this.longitude;}
	public void setPath(String path) { this.path = path;}
	public String getPath() { return this.path;}
	public void setTakeTime(long takeTime) { this.takeTime = takeTime;}
	public long getTakeTime() { return this.takeTime;}
}
