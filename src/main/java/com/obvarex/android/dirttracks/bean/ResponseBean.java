/*
 * Holds the four fields of every server reply; ServerApi fills it with fastjson from the reply
 * body and hands it to the handler as Message.obj.
 */
package com.obvarex.android.dirttracks.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * The server's reply to every request. errorCode 0 means success; recordsNumber is a record count
 * or a status code, depending on the request; message holds the payload (JSON text, an id) or an
 * error text.
 */
public class ResponseBean {
	/**
	 * A key missing from a reply leaves its field at the Java default, so an absent "err" reads as
	 * 0, which means success.
	 */
	@JSONField(name = "err")
	private int errorCode;
	@JSONField(name = "num")
	private int recordsNumber;
	@JSONField(name = "msg")
	private String message;
	@JSONField(name = "ltm")
	private long latestTime;

	/**
	 * Used by fastjson.
	 */
	public ResponseBean() {
	}

	public void setErrorCode(int errorCode) { this.errorCode = errorCode;}
	public int getErrorCode() { return this.errorCode;}
	public void setRecordsNumber(int recordsNumber) { this.recordsNumber = recordsNumber;}
	public int getRecordsNumber() { return this.recordsNumber;}
	public void setMessage(String message) { this.message = message;}
	public String getMessage() { return this.message;}
	public void setLatestTime(long latestTime) { this.latestTime = latestTime;}
	public long getLatestTime() { return this.latestTime;}
}
