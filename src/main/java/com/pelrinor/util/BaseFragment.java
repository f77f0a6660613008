/*
 * Base fragment that keeps feed lists and paging state in static fields shared by every subclass,
 * requires its host activity to implement FragmentCallback, and starts a one-shot location request
 * when attached. onAttach casts the activity and, if at least two minutes have passed since the
 * last request, calls getLocation. getLocation creates the shared LocationManagerProxy only when
 * none exists and registers mListener on it. The first fix is written into ResourceTaker, and the
 * listener then unregisters itself and drops the manager, so the next request starts fresh.
 * refreshTopBar toggles the menu indicator through cQuery.
 */
package com.pelrinor.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.androidquery.AQuery;
import com.albebex.camera.R;
import com.albebex.camera.data.Restaurant;
import com.albebex.camera.db.Location;
import com.albebex.camera.db.Post;
import com.albebex.camera.taker.ResourceTaker;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BaseFragment extends Fragment {
	
	/**
	 * Static, so these lists outlive any single fragment instance and are seen by every subclass.
	 */
	public static List<Post> recommendPost = new ArrayList<Post>();
	public static List<Restaurant> nearbyRestaurant = new ArrayList<Restaurant>();
	public static List<Post> friendPost = new ArrayList<Post>();
	public static List<Post> latestPost = new ArrayList<Post>();
	/**
	 * lastRefreshTime and hasLoadMore both have four slots, one per list; hasLoadMore starts true
	 * so every list may load more at first.
	 */
	public static long[] lastRefreshTime = new long[4];
	public static int currentRecommendPage = 1;
	public static boolean[] hasLoadMore = {true, true, true, true};
	
	/**
	 * Milliseconds since epoch of the last location request; starting at 0 makes the first attach
	 * always request.
	 */
	public static long lastLocationUpdateTime = 0;
	public static LocationManagerProxy mAMapLocationManager;
	
	public AQuery aQuery;
	public PelrinorQuery cQuery;
	
	public interface FragmentCallback {
		public void checkUnreads();
		public void refreshMessages();
		public SharedPreferences getSharedPreferences();
		public void switchContent(Fragment fragment);
		public boolean checkLogin();
		public void showLoadingDialog();
		public void hideLoadingDialog();
		public void showGPSLoadingDialog();
		public void toggleSlidingMenu();
	}
	public FragmentCallback mCallback;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that is not a FragmentCallback fails at attach, with the activity named in
			// the message.
			mCallback = (FragmentCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement Fragment Interface");
		}

		// 120000 ms is two minutes: attach at t=0 requests, at t=90 s does nothing, at t=130 s
		// requests again. The time is stamped when the request is made, not when a fix arrives.
		if(new Date().getTime()-lastLocationUpdateTime>=120000) {
			getLocation();
			lastLocationUpdateTime = new Date().getTime();
		}
	}
	
	/*
	 * AMAP Location listener
	 */
	private AMapLocationListener mListener = new AMapLocationListener(){

		@Override
		public void onLocationChanged(android.location.Location arg0) {
		}

		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
			Location location = new Location();
			location.lat = amapLocation.getLatitude();
			location.lon = amapLocation.getLongitude();
			location.cityName = amapLocation.getCity();
			location.cityCode = new ResourceTaker(getActivity()).searchCityCode(location.cityName);
			// LOCATION keeps the first fix ever seen, while MY_LOCATION is overwritten by every
			// fix.
			if(ResourceTaker.LOCATION == null)
				ResourceTaker.LOCATION = location;
			ResourceTaker.MY_LOCATION = location;
			// Unregistering after the first fix makes this a single-shot request; nulling the
			// static manager lets getLocation build a new one next time.
			if(mAMapLocationManager!=null) {
				mAMapLocationManager.removeUpdates(mListener);
				mAMapLocationManager.destory();
			}
			mAMapLocationManager = null;
		}

		@Override
		public void onProviderDisabled(String arg0) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	/*
	 * AMAP Location service
	 */
	private void getLocation(){
		Log.i(getClass().getName(), "no location, get from AMAP");
		// A non-null manager means a request is still waiting for its fix, so no second listener
		// is registered.
		if(mAMapLocationManager == null) {
			Log.i(getClass().getName(), "manager null, do get location");
			mAMapLocationManager = LocationManagerProxy.getInstance(getActivity());

			// Asks for updates at most every 5000 ms or after 10 m of movement, though only the
			// first is used.
			mAMapLocationManager.requestLocationUpdates("lbs", 5000, 10, mListener);
		}
	}
	
	public void refreshTopBar(boolean newMsg, boolean newPost) {
		try {
			// New messages show the badge; otherwise it is set GONE and takes no space. Any
			// exception from the lookup is ignored.
			if(newMsg)
				cQuery.id(R.id.imgCircleMenu).visibility(View.VISIBLE);
			else
				cQuery.id(R.id.imgCircleMenu).visibility(View.GONE);
		}
		catch(Exception e) {}
	}
}
