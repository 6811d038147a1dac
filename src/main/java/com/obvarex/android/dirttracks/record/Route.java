/*
 * Models a route as an ordered list of segments plus summary values: distance, duration, begin and
 * end coordinates and a name. getPoints joins the points of each segment in the order the segments
 * were added. getBeginPoint and getEndPoint build LatLng values from the stored coordinates.
 */
package com.obvarex.android.dirttracks.record;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * A class to model a route which can be visualized on a map.
 */
public class Route {
	private int distance;
	private int duration;
	private double beginLatitude;
	private double beginLongitude;
	private double endLatitude;
	private double endLongitude;
	private String name;
	private ArrayList<RouteSegment> segments;

	/**
	 * The segment list starts empty so that addSegment and getPoints work before any segment
	 * exists.
	 */
	Route(){
		segments = new ArrayList<RouteSegment>();
	}

	/**
	 * Add segment to this route
	 */
	public void addSegment(RouteSegment segment){
		segments.add(segment);
	}

	/**
	 * Get all points of all segments
	 */
	public ArrayList<LatLng> getPoints() {
		// The result is a new list holding the points of each segment in turn, with no merging, so
		// a point that ends one segment and starts the next appears twice.
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		for (int i=0;i<segments.size();i++) {
			points.addAll(segments.get(i).getPoints());
		}
		return points;
	}

	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public double getBeginLatitude() {
		return beginLatitude;
	}

	public void setBeginLatitude(double beginLatitude) {
		this.beginLatitude = beginLatitude;
	}

	public double getBeginLongitude() {
		return beginLongitude;
	}

	public void setBeginLongitude(double beginLongitude) {
		this.beginLongitude = beginLongitude;
	}

	public double getEndLatitude() {
		return endLatitude;
	}

	public void setEndLatitude(double endLatitude) {
		this.endLatitude = endLatitude;
	}

	public double getEndLongitude() {
		return endLongitude;
	}

	public void setEndLongitude(double endLongitude) {
		this.endLongitude = endLongitude;
	}

	public String getName() {
		return name;
	}

	/**
	 * A new LatLng is built on each call; before the setters run, both coordinates are 0.0.
	 */
	public LatLng getBeginPoint() {
		return new LatLng(beginLatitude, beginLongitude);
	}

	public LatLng getEndPoint() {
		return new LatLng(endLatitude, endLongitude);
	}
}
