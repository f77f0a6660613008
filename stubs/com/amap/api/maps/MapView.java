// Stand-in for the AMap map SDK's map view: a plain blank view in place of the tile
// renderer. It holds the AMap state and keeps the camera across a saved instance state.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class MapView extends View {
	private final AMap map = new AMap(this);

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0xEE, 0xEA, 0xE0));
	}

	public AMap getMap() {
		return map;
	}

	public void onCreate(Bundle state) {
		if (state != null && state.containsKey("amap_zoom"))
			map.camera = new CameraPosition(new LatLng(state.getDouble("amap_lat"), state.getDouble("amap_lon")), state.getFloat("amap_zoom"), 0, 0);
	}

	/**
	 * These lifecycle calls do nothing here, where the real MapView starts, pauses and frees its
	 * map renderer.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle state) {
		state.putDouble("amap_lat", map.camera.target.latitude);
		state.putDouble("amap_lon", map.camera.target.longitude);
		state.putFloat("amap_zoom", map.camera.zoom);
	}
}
