/*
 * Carries the star, review and share counts for one route id as JSON, under the keys "sid", "str",
 * "rvw" and "shr". The first two differ from SharedRouteBean's "srid" and "sta", so the same
 * counts are spelled differently in the two forms. The empty constructor leaves srid at 0, not at
 * -1 as SharedRouteBean does.
 */
package com.obvarex.android.dirttracks.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class StarsReviewsBean {
	@JSONField(name = "sid")
	private long srid;

	@JSONField(name = "str")
	private int stars; 

	@JSONField(name = "rvw")
	private int reviews; 
	@JSONField(name = "shr")
	private int shares; 

	public StarsReviewsBean() {
	}

	public StarsReviewsBean(long srid, int stars, int reviews, int shares) {
		super();
		this.srid = srid;
		this.stars = stars;
		this.reviews = reviews;
		this.shares = shares;
		}

	public void setSrid(long srid) { this.srid = srid;}
	public long getSrid() { return this.srid;}

	public void setStars(int stars) {this.stars = stars;}
	public int getStars() {return this.stars;}
	public void setReviews(int reviews) {this.reviews = reviews;}
	public int getReviews() {return this.reviews;}
	public void setShares(int shares) {this.shares = shares;}
	public int getShares() {return this.shares;}

}
