/*
 * Holds one segment of a route: its begin and end positions, name, description, distance,
 * duration, and the list of points that Route.getPoints concatenates.
 */
package com.obvarex.android.dirttracks.record;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * A class to model a route segment which can be visualized on a map.
 */
public class RouteSegment {
	private LatLng begin;
	private LatLng end;
	private String name;
	private String description;
	private int distance;
	private int duration;
	private ArrayList<LatLng> points;

	RouteSegment(){
		points = new  ArrayList<LatLng>();
	}

	/**
	 * Keeps the given list itself, not a copy, so later changes by the caller show in getPoints.
	 */
	public void setPoints(ArrayList<LatLng> ps) {
		points = ps;
	}
	public ArrayList<LatLng> getPoints(){
		return points;
	}
	public void setBegin(LatLng begin) {
		this.begin = begin;
	}
	public void setEnd(LatLng end) {
		this.end = end;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setDistance(int distance) {
		this.distance = distance;
	}
	public void setDuration(int duration){
		this.duration = duration;
	}
}
