// Stand-in for the AMap map SDK: a camera change (a new target and/or zoom).
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class CameraUpdate {
	private final LatLng target;
	private final float zoom, zoomBy;

	CameraUpdate(LatLng target, float zoom, float zoomBy) {
		this.target = target;
		this.zoom = zoom;
		this.zoomBy = zoomBy;
	}

	CameraPosition apply(CameraPosition p, float min, float max) {
		float z = Float.isNaN(zoom) ? p.zoom + zoomBy : zoom;
		return new CameraPosition(target == null ? p.target : target, Math.max(min, Math.min(max, z)), p.tilt, p.bearing);
	}
}
