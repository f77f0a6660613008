// Stand-in for the AMap location SDK: an Android Location plus the city and province
// that LocationManagerProxy reads from Android's Geocoder ("" when unknown).
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	String city = "", province = "";

	public AMapLocation(String provider) {
		super(provider);
	}

	public AMapLocation(Location l) {
		super(l);
	}

	public String getCity() {
		return city;
	}

	public String getProvince() {
		return province;
	}
}
