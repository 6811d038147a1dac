/*
 * Holds one shared route's record for exchange as JSON through fastjson. Every field carries a
 * @JSONField name, so the serialized form uses short keys such as "rnm" or "pts" instead of the
 * Java field names. An instance is built either empty and filled through the setters, or through
 * the full constructor followed by the setters for the points string and the two lists. The
 * accessors only store and return values, so no field is checked or derived from another; for
 * example, duration is kept as given and is not computed from beginTime and endTime.
 */
package com.obvarex.android.dirttracks.bean;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class SharedRouteBean {
	@JSONField(name = "sgid")
	private long sgid;
	@JSONField(name = "srid")
	private long srid;
	@JSONField(name = "aid")
	private String aid;

	@JSONField(name = "mnm")
	private String myName;
	@JSONField(name = "rnm")
	private String routeName;
	@JSONField(name = "rtp")
	private int routeType;
	@JSONField(name = "dsc")
	private String routeDesc;

	/**
	 * Kept as an opaque String that nothing in this class builds or reads; neither constructor
	 * sets it, so it stays null until setZipPoints runs.
	 */
	@JSONField(name = "pts")
	private String zipPoints;

	@JSONField(name = "bgt")
	private long beginTime;
	@JSONField(name = "edt")
	private long endTime;
	@JSONField(name = "dur")
	private long duration;
	@JSONField(name = "dis")
	private float distance;
	@JSONField(name = "avg")
	private float averageSpeed;
	@JSONField(name = "max")
	private float maxSpeed;
	@JSONField(name = "ctr")
	private String country;

	@JSONField(name = "pto")
	private int photos;
	/**
	 * Stars go out under the key "sta" here, while StarsReviewsBean uses "str" for the same count,
	 * so the two JSON forms do not parse into each other's type.
	 */
	@JSONField(name = "sta")
	private int stars;
	@JSONField(name = "rvw")
	private int reviews;
	@JSONField(name = "shr")
	private int shares;

	@JSONField(name = "afq")
	private int arrowFrequency;
	@JSONField(name = "sts")
	private int speedThreshold;

	@JSONField(name = "sht")
	private long shareTime;

	/**
	 * The marker and photo lists start null after either constructor and are held by reference,
	 * not copied.
	 */
	@JSONField(name = "mkl")
	private List<MarkerBean> markerList;

	@JSONField(name = "phl")
	private List<PhotoBean> photoList;

	/**
	 * Starts srid at -1, while every other numeric field keeps Java's default of 0 and every
	 * reference field stays null.
	 */
	public SharedRouteBean() {
		srid = -1;
	}

	/**
	 * Parameter order differs from field order: routeDesc comes before routeType, and shareTime
	 * and country come after the counters, so callers must match this list.
	 * zipPoints, markerList and photoList are not set here and stay null until
	 * their setters run.
	 */
	public SharedRouteBean(long sgid, long srid, String aid,
			String myName, String routeName, String routeDesc, int routeType, long beginTime, long endTime,
			long duration, float distance, float averageSpeed, float maxSpeed,
			int photos, int stars, int reviews, int shares,
			long shareTime, String country, int arrowFrequency, int speedThreshold) {
		super();
		this.sgid = sgid;
		this.srid = srid;
		this.aid = aid;
		this.myName = myName;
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
		this.stars = stars;
		this.reviews = reviews;
		this.shares = shares;
		this.shareTime = shareTime;
		this.country = country;
		this.arrowFrequency = arrowFrequency;
		this.speedThreshold = speedThreshold;
		}

	public void setSgid(long sgid) { this.sgid = sgid;}
	public long getSgid() { return this.sgid;}
	/**
	 * Any long is accepted, including -1 again; nothing checks it.
	 */
	public void setSrid(long srid) { this.srid = srid;}
	public long getSrid() { return this.srid;}
	public void setAid(String aid) { this.aid = aid;}
	public String getAid() { return this.aid; }

	public void setMyName(String myName) { this.myName = myName; }
	public String getMyName() { return this.myName; }
	public void setRouteName(String routeName) {this.routeName = routeName;}
	public String getRouteName() {return this.routeName;}
	public void setRouteType(int routeType) {this.routeType = routeType;}
	public int getRouteType() {return this.routeType;}
	public void setRouteDesc(String desc) {this.routeDesc = desc;}
	public String getRouteDesc() {return this.routeDesc;}
	public void setZipPoints(String zipPoints) {this.zipPoints = zipPoints;}
	public String getZipPoints() {return this.zipPoints;}

	public void setBeginTime(long beginTime) {this.beginTime = beginTime;}
	public long getBeginTime() {return this.beginTime;}
	public void setEndTime(long endTime) {this.endTime = endTime;}
	public long getEndTime() {return this.endTime;}
	public void setDuration(long duration) {this.duration = duration;}
	public long getDuration() {return this.duration;}
	public void setDistance(float distance) {this.distance = distance;}
	public float getDistance() {return this.distance;}
	public void setAverageSpeed(float averageSpeed) {this.averageSpeed = averageSpeed;}
	public float getAverageSpeed() {return this.averageSpeed;}
	public void setMaxSpeed(float maxSpeed) {this.maxSpeed = maxSpeed;}
	public float getMaxSpeed() {return this.maxSpeed;}
	public void setCountry(String country) {this.country = country;}
	public String getCountry() {return this.country;}

	public void setPhotos(int photos) {this.photos = photos;}
	public int getPhotos() {return this.photos;}
	public void setStars(int stars) {this.stars = stars;}
	public int getStars() {return this.stars;}
	public void setReviews(int reviews) {this.reviews = reviews;}
	public int getReviews() {return this.reviews;}
	public void setShares(int shares) {this.shares = shares;}
	public int getShares() {return this.shares;}

	public void setArrowFrequency(int arrowFrequency) {this.arrowFrequency = arrowFrequency;}
	public int getArrowFrequency() {return this.arrowFrequency;}
	public void setSpeedThreshold(int speedThreshold) {this.speedThreshold = speedThreshold;}
	public int getSpeedThreshold() {return this.speedThreshold;}

	public void setShareTime(long shareTime) {this.shareTime = shareTime;}
	public long getShareTime() {return this.shareTime;}

	/**
	 * Stores the caller's list itself, and getMarkerList hands back that same object, so edits
	 * made through either side show on both.
	 */
	public void setMarkerList(List<MarkerBean> markerList){
		this.markerList = markerList;
	}
	public List<MarkerBean> getMarkerList(){
		return this.markerList;
	}
	public void setPhotoList(List<PhotoBean> photoList){
		this.photoList = photoList;
	}
	public List<PhotoBean> getPhotoList(){
		return this.photoList;
	}
}
