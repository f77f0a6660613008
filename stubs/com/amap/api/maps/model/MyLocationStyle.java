// Stand-in for the AMap map SDK: how the map marks the user's own position.
package com.amap.api.maps.model;

public class MyLocationStyle {
	BitmapDescriptor icon;

	public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}
