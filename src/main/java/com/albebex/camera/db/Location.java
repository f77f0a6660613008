/*
 * Serializable place with longitude, latitude, address, city code and city name.
 */
package com.albebex.camera.db;

import java.io.Serializable;

public class Location implements Serializable {
	public double lon;
	public double lat;
	public String address;
	public String cityCode;
	public String cityName;
}
