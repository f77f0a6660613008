/*
 * Plain holder for one place, with every field a string, including coordinates and pinyin forms of
 * name and address.
 */
package com.albebex.camera.data;

public class PoiDate {
	public void PoiDate(){
		
	}
	
	
	public String address;
	public String address_pinyin;
	public String poi;
	public String city;
	public String city_code;
	public String name;
	public String name_pinyin;
	public String lon;
	public String lat;
	
	public String phone;
}
