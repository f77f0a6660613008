/*
 * Serializable photo entry, stored whole inside the image lists of Card, Post and DiscoverCard.
 */
package com.albebex.camera.db;

import java.io.Serializable;

public class Photo implements Serializable{
	public String url;
	public int icon;
	public String name;
	public String saveKey;
	
	public String originPic;
	public int page;
}
