// Stand-in for the AMap map SDK: the map's state (camera, my-location layer). Camera moves
// update the position and tell the camera-change listener afterwards on the main thread,
// as a finished move or animation would; the "my location" layer activates the LocationSource.
package com.amap.api.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MyLocationStyle;

public class AMap {
	private static final float MIN_ZOOM = 3, MAX_ZOOM = 20;
	private final MapView view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	CameraPosition camera = new CameraPosition(new LatLng(0, 0), 10, 0, 0);
	private OnCameraChangeListener cameraListener;
	private LocationSource locationSource;
	private MyLocationStyle myLocationStyle;
	Location myLocation;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	public static class UiSettings {
		boolean zoomControls = true;

		public void setZoomControlsEnabled(boolean enabled) {
			zoomControls = enabled;
		}
	}

	AMap(MapView view) {
		this.view = view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public float getMinZoomLevel() {
		return MIN_ZOOM;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraListener = listener;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.apply(camera, MIN_ZOOM, MAX_ZOOM);
		view.invalidate();
		final CameraPosition p = camera;
		handler.post(new Runnable() {
			public void run() {
				if (cameraListener != null) {
					cameraListener.onCameraChange(p);
					cameraListener.onCameraChangeFinish(p);
				}
			}
		});
	}

	/**
	 * This jumps at once, like moveCamera, where the real map animates the move over time.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void setMyLocationStyle(MyLocationStyle style) {
		myLocationStyle = style;
	}

	public void setLocationSource(LocationSource source) {
		locationSource = source;
	}

	/**
	 * This only stores the source's fixes; nothing is drawn and the style is not used, unlike the
	 * real map, which shows a location marker.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		if (locationSource == null)
			return;
		if (!enabled) {
			locationSource.deactivate();
			return;
		}
		locationSource.activate(new LocationSource.OnLocationChangedListener() {
			public void onLocationChanged(Location location) {
				myLocation = location;
			}
		});
	}
}
