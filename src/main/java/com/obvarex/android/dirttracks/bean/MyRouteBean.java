/*
 * Holds one locally recorded route for lists and detail screens. The constructor copies a full
 * row, and most fields are read-only afterwards; only srid, the distance and speed figures, the
 * arrow and threshold settings and the selection flag can change. It carries no @JSONField names,
 * and the route sent to the server is a SharedRouteBean.
 */
package com.obvarex.android.dirttracks.bean;

/**
 * A locally recorded route (one tRoute row) plus a list selection flag. lid is the row's _id; srid
 * is the id of the route on the server once it has been shared.
 */
public class MyRouteBean {
	private long lid;
	private long srid;
	private String routeName;
	private String routeDesc;
	private int routeType;
	private long beginTime;
	private long endTime;
	private long duration;
	private float distance;
	private float averageSpeed;
	private float maxSpeed;
	private int photos;
	private int arrowFrequency;
	private int speedThreshold;
	private long shareTime;

	/**
	 * List screen state only; it is not part of the route row.
	 */
	private boolean selected;

	/**
	 * A route that is not in the database: lid starts at -1, as SharedRouteBean's srid does.
	 */
	public MyRouteBean() {
		// -1 marks that there is no row yet; every other field keeps its Java default (0, null or
		// false).
		lid = -1;
	}

	/**
	 * All fifteen values are positional and several share a type, such as the three longs in a row
	 * for begin, end and duration, so the argument order must match exactly.
	 */
	public MyRouteBean(long lid, long srid, String routeName, String routeDesc, int routeType,
			long beginTime, long endTime, long duration, float distance,
			float averageSpeed, float maxSpeed, int photos,
			int arrowFrequency, int speedThreshold, long shareTime) {
		super();
		this.lid = lid;
		this.srid = srid;
		this.routeName = routeName;
		this.routeDesc = routeDesc;
		this.routeType = routeType;
		this.beginTime = beginTime;
		this.endTime = endTime;
		this.duration = duration;
		this.distance = distance;
		this.averageSpeed = averageSpeed;
		this.maxSpeed = maxSpeed;
		this.photos = photos;
		this.arrowFrequency = arrowFrequency;
		this.speedThreshold = speedThreshold;
		this.shareTime = shareTime;
		}

	public long getLid() { return this.lid;}
	public void setSrid(long srid) { this.srid = srid;}
	public long getSrid() { return this.srid;}
	public String getRouteName() { return this.routeName;}
	public String getRouteDesc() { return this.routeDesc;}
	public int getRouteType() { return this.routeType;}

	public long getBeginTime() { return this.beginTime;}
	public long getEndTime() { return this.endTime;}
	public long getDuration() { return this.duration;}
	public void setDistance(float distance) { this.distance = distance;}
	public float getDistance() { return this.distance;}
	public void setAverageSpeed(float averageSpeed) { this.averageSpeed = averageSpeed;}
	public float getAverageSpeed() { return this.averageSpeed;}
	public void setMaxSpeed(float maxSpeed) { this.maxSpeed = maxSpeed;}
	public float getMaxSpeed() { return this.maxSpeed;}

	public int getPhotos() { return this.photos;}

	public void setArrowFrequency(int arrowFrequency) { this.arrowFrequency = arrowFrequency;}
	public int getArrowFrequency() { return this.arrowFrequency;}
	public void setSpeedThreshold(int speedThreshold) { this.speedThreshold = speedThreshold;}
	public int getSpeedThreshold() { return this.speedThreshold;}

	public long getShareTime() { return this.shareTime;}

	public void setSelected(boolean selected) { this.selected = selected;}
	public boolean getSelected() { return this.selected;}
}
