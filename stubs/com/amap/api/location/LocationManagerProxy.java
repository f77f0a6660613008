// Stand-in for the AMap location SDK: hands on to Android's LocationManager (the network
// provider, plus GPS when enabled): the last known fix at once, then updates. City and
// province come from Android's Geocoder on a worker thread; fixes reach the listener on the
// main thread. Errors (no permission, no provider, no geocoder) are logged; no fix arrives then.
package com.amap.api.location;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LocationManagerProxy {
	private static final String TAG = "LocationManagerProxy";
	private final Context context;
	private final LocationManager manager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<AMapLocationListener, LocationListener> listeners = new HashMap<AMapLocationListener, LocationListener>();
	private boolean gps;
	/** The Geocoder that names a fix's city; a host may set it to give the answers. */
	public static Geocoder geocoder;

	private LocationManagerProxy(Context context) {
		this.context = context.getApplicationContext();
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void setGpsEnable(boolean enable) {
		gps = enable;
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		LocationListener l = new LocationListener() {
			public void onLocationChanged(Location location) {
				deliver(listener, this, location);
			}
			public void onStatusChanged(String p, int status, Bundle extras) {
				listener.onStatusChanged(p, status, extras);
			}
			public void onProviderEnabled(String p) {
				listener.onProviderEnabled(p);
			}
			public void onProviderDisabled(String p) {
				listener.onProviderDisabled(p);
			}
		};
		removeUpdates(listener);
		listeners.put(listener, l);
		// Only a GPS request or setGpsEnable(true) changes what is asked. Any other provider name,
		// AMap's network one included, becomes Android's network provider rather than AMap's own
		// network location.
		String[] providers = gps || LocationManager.GPS_PROVIDER.equals(provider)
				? new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }
				: new String[] { LocationManager.NETWORK_PROVIDER };
		Location best = null;
		for (String p : providers) {
			try {
				Location last = manager.getLastKnownLocation(p);
				if (last != null && (best == null || last.getTime() > best.getTime()))
					best = last;
				manager.requestLocationUpdates(p, minTime, minDistance, l, Looper.getMainLooper());
			} catch (Exception e) {
				Log.w(TAG, "provider " + p + ": " + e);
			}
		}
		if (best != null)
			deliver(listener, l, best);
	}

	private void deliver(final AMapLocationListener listener, final LocationListener l, Location location) {
		final AMapLocation fix = new AMapLocation(location);
		new Thread() {
			public void run() {
				try {
					// City and province come from Android's Geocoder, so they stay empty where it
					// has no service, unlike AMap fixes, which carry them from AMap's servers.
					List<Address> list = (geocoder != null ? geocoder : new Geocoder(context)).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
					if (list != null && list.size() > 0) {
						Address a = list.get(0);
						fix.city = a.getLocality() == null ? "" : a.getLocality();
						fix.province = a.getAdminArea() == null ? "" : a.getAdminArea();
					}
				} catch (Exception e) {
					Log.w(TAG, "geocoder: " + e);
				}
				handler.post(new Runnable() {
					public void run() {
						if (listeners.get(listener) == l)
							listener.onLocationChanged(fix);
					}
				});
			}
		}.start();
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener l = listeners.remove(listener);
		if (l != null)
			manager.removeUpdates(l);
	}

	public void destory() {
		for (LocationListener l : listeners.values())
			manager.removeUpdates(l);
		listeners.clear();
	}
}
