/*
 * Data holder for one review. It is sent whole as the body of ServerApi.uploadGroupRouteReview and
 * read from the JSON array of reply 87, using the short keys from its @JSONField annotations.
 */
package com.obvarex.android.dirttracks.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * One review of a shared route (tGroupRouteReview).
 */
public class ReviewBean {
	@JSONField(name = "srid")
	private long srid;
	@JSONField(name = "aid")
	private String aid;
	@JSONField(name = "mnm")
	private String myName;
	/**
	 * The review text is held in review but travels under the key "txt".
	 */
	@JSONField(name = "txt")
	private String review;
	@JSONField(name = "mkt")
	private long makeTime;

	/**
	 * Used by fastjson.
	 */
	public ReviewBean() {
	}

	/**
	 * Parameter order: route id, account id, display name, text, then time.
	 */
	public ReviewBean(long srid, String aid, String myName, String review, long makeTime) {
		super();
		this.srid = srid;
		this.aid = aid;
		this.myName = myName;
		this.review = review;
		this.makeTime = makeTime;
		}

	public void setSrid(long srid) { this.srid = srid;}
	public long getSrid() { return this.srid;}
	public void setAid(String aid) { this.aid = aid;}
	public String getAid() { return this.aid;}
	public void setMyName(String myName) { this.myName = myName;}
	public String getMyName() { return this.myName;}
	public void setReview(String review) { this.review = review;}
	public String getReview() { return this.review;}
	public void setMakeTime(long makeTime) { this.makeTime = makeTime;}
	public long getMakeTime() { return this.makeTime;}
}
