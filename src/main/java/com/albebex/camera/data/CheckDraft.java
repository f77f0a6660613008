/*
 * Serializable holder for one picked shop's name, address, phone, coordinates and city.
 */
package com.albebex.camera.data;

import java.io.Serializable;

public class CheckDraft implements Serializable{
	public String shopname,address,poiId;
	public String shoptel;
	public Double lat,lng;
	public String city=null;
	public String cityadcode=null;
}
