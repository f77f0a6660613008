/*
 * Serializable card summary that is not persisted. It holds restaurant name, photos, owner,
 * primitive coordinates defaulting to 0, and a desire count.
 */
package com.albebex.camera.db;

import java.io.Serializable;
import java.util.ArrayList;

public class DiscoverCard implements Serializable{
	public String restaurantName;
	public ArrayList<Photo> images=new ArrayList<Photo>();
	public Long time;
	public Integer id;
	public String avatar;
	public double lon;
	public double lat;
	public String nickname;
	public Integer uid;
	public String namecardImage;	
	public int desireCount=0;	
}
