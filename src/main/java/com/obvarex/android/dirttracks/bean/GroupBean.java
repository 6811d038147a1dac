/*
 * Data holder for a riding group. fastjson reads and writes it with the short keys in its
 * @JSONField annotations, and the same object is the whole request body of ServerApi's uploadGroup
 * and joinGroup.
 */
package com.obvarex.android.dirttracks.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A riding group (tDirtGroup).
 */
public class GroupBean {
	/**
	 * The member's account id, under the same "aid" key that the other requests send.
	 */
	@JSONField(name = "aid")
	private String aid;
	@JSONField(name = "gnm")
	private String groupName;
	@JSONField(name = "gno")
	private String groupNo;
	@JSONField(name = "mkt")
	private long makeTime;
	@JSONField(name = "mnm")
	private String myName;
	@JSONField(name = "pwd")
	private String password;
	@JSONField(name = "sgid")
	private long sgid;

	/**
	 * Used by fastjson.
	 */
	public GroupBean() {
	}

	/**
	 * The parameter order differs from the field order: name, number, password, own name, account,
	 * time, then group id.
	 */
	public GroupBean(String groupName, String groupNo, String password, String myName, String aid,
			long makeTime, long sgid) {
		super();
		this.groupName = groupName;
		this.groupNo = groupNo;
		this.password = password;
		this.myName = myName;
		this.aid = aid;
		this.makeTime = makeTime;
		this.sgid = sgid;
		}

	public void setAid(String aid) { this.aid = aid;}
	public String getAid() { return this.aid;}
	public void setGroupName(String groupName) { this.groupName = groupName;}
	public String getGroupName() { return this.groupName;}
	public void setGroupNo(String groupNo) { this.groupNo = groupNo;}
	public String getGroupNo() { return this.groupNo;}
	public void setMakeTime(long makeTime) { this.makeTime = makeTime;}
	public long getMakeTime() { return this.makeTime;}
	public void setMyName(String myName) { this.myName = myName;}
	public String getMyName() { return this.myName;}
	public void setPassword(String password) { this.password = password;}
	public String getPassword() { return this.password;}
	public void setSgid(long sgid) { this.sgid = sgid;}
	public long getSgid() { return this.sgid;}
}
