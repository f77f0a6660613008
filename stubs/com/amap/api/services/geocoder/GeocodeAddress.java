// Stand-in for the AMap search SDK: one address found, read from an Android Address
// (formatted address = its address lines; city = locality, province = admin area, "" when
// missing; adcode = the Address extras' "adcode", which Android's Geocoder may not give).
package com.amap.api.services.geocoder;

import android.location.Address;

import com.amap.api.services.core.LatLonPoint;

public class GeocodeAddress {
	private final LatLonPoint point;
	private final String formatAddress, city, province, adcode;

	GeocodeAddress(Address a) {
		point = new LatLonPoint(a.getLatitude(), a.getLongitude());
		StringBuilder b = new StringBuilder();
		for (int i = 0; i <= a.getMaxAddressLineIndex(); i++)
			b.append(a.getAddressLine(i));
		formatAddress = b.length() > 0 ? b.toString() : null;
		city = a.getLocality() == null ? "" : a.getLocality();
		province = a.getAdminArea() == null ? "" : a.getAdminArea();
		adcode = a.getExtras() == null ? null : a.getExtras().getString("adcode");
	}

	public LatLonPoint getLatLonPoint() {
		return point;
	}

	public String getFormatAddress() {
		return formatAddress;
	}

	public String getCity() {
		return city;
	}

	public String getProvince() {
		return province;
	}

	public String getAdcode() {
		return adcode;
	}
}
