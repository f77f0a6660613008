// Stand-in for the AMap search SDK's geocoder: hands on to Android's Geocoder (a name search
// asks for city + name; a reverse search for the point) and gives the result to the listener
// on the main thread. rCode 0 = done (the list may be empty);
// 1 = the Geocoder failed (no service, no network, bad input): the result is then empty.
package com.amap.api.services.geocoder;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class GeocodeSearch {
	public static final String AMAP = "autonavi";
	private static final int MAX_RESULTS = 10;
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener listener;
	/** The one Geocoder the searches ask; a host may set it to give the answers. */
	public static Geocoder geocoder;

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	public GeocodeSearch(Context context) {
		this.context = context.getApplicationContext();
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationNameAsyn(GeocodeQuery query) {
		search(query, null);
	}

	public void getFromLocationAsyn(RegeocodeQuery query) {
		search(null, query);
	}

	private void search(final GeocodeQuery name, final RegeocodeQuery point) {
		if (geocoder == null)
			geocoder = new Geocoder(context);
		// The listener forms of getFromLocationName and getFromLocation exist only from Android
		// API level 33; AMap's search does not need them.
		Geocoder.GeocodeListener answer = new Geocoder.GeocodeListener() {
			public void onGeocode(List<Address> list) {
				answer(list, 0);
			}

			public void onError(String message) {
				Log.w("GeocodeSearch", "geocoder: " + message);
				answer(new ArrayList<Address>(), 1);
			}

			void answer(List<Address> list, final int rCode) {
				final List<GeocodeAddress> found = new ArrayList<GeocodeAddress>();
				for (Address a : list)
					found.add(new GeocodeAddress(a));
				handler.post(new Runnable() {
					public void run() {
						if (listener == null)
							return;
						if (name != null)
							listener.onGeocodeSearched(new GeocodeResult(name, found), rCode);
						else
							listener.onRegeocodeSearched(new RegeocodeResult(new RegeocodeAddress(found)), rCode);
					}
				});
			}
		};
		try {
			if (name != null) {
				// The city only prefixes the name as text, so results outside it may still come
				// back, where AMap limits the search to that city.
				String city = name.city == null ? "" : name.city;
				geocoder.getFromLocationName(name.locationName.startsWith(city) ? name.locationName : city + name.locationName, MAX_RESULTS, answer);
			} else
				geocoder.getFromLocation(point.point.getLatitude(), point.point.getLongitude(), MAX_RESULTS, answer);
		} catch (Exception e) {
			answer.onError(String.valueOf(e));
		}
	}
}
