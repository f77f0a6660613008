// Stand-in for the AMap map SDK: builds camera changes.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class CameraUpdateFactory {
	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, zoom, 0);
	}

	public static CameraUpdate zoomIn() {
		return new CameraUpdate(null, Float.NaN, 1);
	}

	public static CameraUpdate zoomOut() {
		return new CameraUpdate(null, Float.NaN, -1);
	}

	public static CameraUpdate changeLatLng(LatLng target) {
		return new CameraUpdate(target, Float.NaN, 0);
	}

	/**
	 * Only target and zoom are taken; the current tilt and bearing stay, unlike AMap.
	 */
	public static CameraUpdate newCameraPosition(CameraPosition p) {
		return new CameraUpdate(p.target, p.zoom, 0);
	}
}
