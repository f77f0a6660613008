// Stand-in for the AMap map SDK: an icon, kept as its drawable resource id.
package com.amap.api.maps.model;

public class BitmapDescriptor {
	final int resId;

	BitmapDescriptor(int resId) {
		this.resId = resId;
	}
}
