/*
 * Holds a user's auth token, profile fields and counts; gender and counts start at 0, both open
 * flags at 1.
 */
package com.albebex.camera.data;

public class UserInfo {
	public String authToken;
	public int userId;
	public String phone;
	public String nickname;
	public String avatar;
	public int gender=0;
	public String remark;
	public int isOpenPosts=1;
	public int isOpenPhone=1;
	
	public int photoCount=0;
	public int ateCount=0;
	public boolean wechatLogin = false;
}
