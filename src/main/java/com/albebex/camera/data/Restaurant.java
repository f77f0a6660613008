/*
 * Serializable restaurant record holding its details as text, boxed coordinates that stay null
 * until set, address, city and tags.
 */
package com.albebex.camera.data;

import java.io.Serializable;
import java.util.ArrayList;

public class Restaurant implements Serializable{
	public String poiId;
    public String name;
    public String area;
    public String businessHours;
    public String priceRange;
    public String wifi;
    public boolean nightSnack;
    public String parkingInfo;
    public String bookingInfo;
    public String cardSupported;
    public String deliverySupported;
    public String url;
    public Double lng;
    public Double lat;
    public String address;
    public String phone;
    public String businessArea;
    public String city;
    public String cityCode;
    public Integer collected;
    /**
     * Starts as an empty list, so a new instance takes tags without a null check; Tag must stay
     * Serializable for this list to serialize.
     */
    public ArrayList<Tag> tags=new ArrayList<Tag>();;
}
