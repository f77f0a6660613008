/*
 * Serializable comment with author, text, time and target user, stored as an element of Post's
 * comments list.
 */
package com.albebex.camera.db;

import java.io.Serializable;

public class Comment implements Serializable{
	public Integer userId;
	public String userName;
	public String avatar;
	public String comment;
	public Long time;
	public Integer targetId;
	public String targetName;
	public Integer id;
	public String remark;
	public String targetRemark;
}
