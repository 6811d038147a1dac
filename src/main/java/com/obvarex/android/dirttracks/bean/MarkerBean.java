/*
 * Plain fields with getters and setters. fastjson uses the no-argument constructor and the setters
 * when reading "mkl" entries, and the getters when writing them.
 */
package com.obvarex.android.dirttracks.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A marker (user pin) of a local route (tMarker) or of a shared route (tGroupRouteMarker). Travels
 * as JSON inside SharedRouteBean's "mkl" list; the selection flag is screen state only and stays
 * out of the JSON.
 */
public class MarkerBean {
	@JSONField(name = "mid")
	private long mid;
	@JSONField(name = "lat")
	private double latitude;
	@JSONField(name = "lng")
	private double longitude;
	@JSONField(name = "ttl")
	private String title;
	@JSONField(name = "snp")
	private String snippet;
	@JSONField(name = "clr")
	private int color;
	@JSONField(name = "mkt")
	private long makeTime;

	/**
	 * Excluded in both directions, so a marker read from JSON always starts unselected and a
	 * selection never reaches the server.
	 */
	@JSONField(serialize = false, deserialize = false)
	private boolean selected;

	/**
	 * Used by fastjson.
	 */
	public MarkerBean() {
	}

	/**
	 * The parameters follow the field order; the selection flag is not among them and starts
	 * false.
	 */
	public MarkerBean(long mid, double latitude, double longitude,
			String title, String snippet, int color, long makeTime) {
		super();
		this.mid = mid;
		this.latitude = latitude;
		this.longitude = longitude;
		this.title = title;
		this.snippet = snippet;
		this.color = color;
		this.makeTime = makeTime;
		}

	public void setMid(long mid) { this.mid = mid;}
	public long getMid() { return this.mid;}
	public void setLatitude(double latitude) { this.latitude = latitude;}
	public double getLatitude() { return this.latitude;}
	public void setLongitude(double longitude) { this.longitude = longitude;}
	public double getLongitude() { return this.longitude;}
	public void setTitle(String title) { this.title = title;}
	public String getTitle() { return this.title;}
	public void setSnippet(String snippet) { this.snippet = snippet;}
	public String getSnippet() { return this.snippet;}
	public void setColor(int color) { this.color = color;}
	public int getColor() { return this.color;}
	public void setMakeTime(long makeTime) { this.makeTime = makeTime;}
	public long getMakeTime() { return this.makeTime;}

	public void setSelected(boolean selected) { this.selected = selected;}
	public boolean getSelected() { return this.selected;}
}
