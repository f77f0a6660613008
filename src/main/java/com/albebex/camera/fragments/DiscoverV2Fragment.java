/*
 * Hosts a swipeable discover screen of DiscoverSubFragment pages: four pages are built, but only
 * three are shown unless a user is logged in. Selecting a page either reloads its cached posts or
 * starts a refresh. Pages 0 and 2 refresh directly, while pages 1 and 3 go through getLocation,
 * which uses the stored ResourceTaker.LOCATION or starts an AMap location request.
 * mAMapLocationManager is shared by the location listener, the 15-second timeout runnables and
 * onDestroy; it is non-null only while a request is pending. Results from other screens (card
 * deletion, city choice, post detail) are passed to the sub-fragment of the current page.
 */
package com.albebex.camera.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.pelrinor.util.BaseFragment;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.UmengFragment;
import com.albebex.camera.CityChoiceActivity;
import com.albebex.camera.R;
import com.albebex.camera.SearchRestActivity;
import com.albebex.camera.db.Ate;
import com.albebex.camera.db.Location;
import com.albebex.camera.db.Post;
import com.albebex.camera.db.Want;
import com.albebex.camera.taker.ResourceTaker;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.Date;

public class DiscoverV2Fragment extends UmengFragment {

	private DiscoverAdapter adapter;
	private LocationManagerProxy mAMapLocationManager;
	/**
	 * Indexed by page position 0..3; the adapter hands out these same instances, so the routing
	 * methods below reach the page the user sees.
	 */
	private DiscoverSubFragment[] fragments = new DiscoverSubFragment[4];
	private ViewPager pager;
	/**
	 * Default code until a location fix, a stored location or a city choice replaces it.
	 */
	private String cityCode = "china";
	/**
	 * Value returned by the adapter's getCount: 3 when logged out, 4 when logged in, so the page
	 * at position 3 exists only with a user.
	 */
	private int tabCount = 3;
	/**
	 * Page to open once the view is built; -1 means none.
	 */
	private int pushPage = -1;
	
	
	public DiscoverV2Fragment(){}
	public DiscoverV2Fragment(int page){
		pushPage = page;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_discover_v2, container, false);
        // cQuery must exist before init, because every view lookup and listener setup there goes
        // through it.
        cQuery = new PelrinorQuery(getActivity(), v);
        init();
		return v;
	}
	
	private void init(){
		if(ResourceTaker.userInfo != null) tabCount = 4;
		
		// Fresh pages are created first and then replaced by any restored instance found below, so
		// every slot is non-null.
		fragments[0] = new DiscoverSubFragment(0);
		fragments[1] = new DiscoverSubFragment(1);
		fragments[2] = new DiscoverSubFragment(2);
		fragments[3] = new DiscoverSubFragment(3);
		// A re-created screen keeps the tabs the system restored, which the adapter finds by these tags.
		for(int i = 0; i < 4; i++){
			Fragment f = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
			if(f != null) fragments[i] = (DiscoverSubFragment) f;
		}
		
		adapter = new DiscoverAdapter(getChildFragmentManager());
		pager = (ViewPager) cQuery.id(R.id.pager).getView();
	    pager.setAdapter(adapter);
	    
	    final TabPageIndicator indicator = (TabPageIndicator)cQuery.id(R.id.indicator).getView();
	    indicator.setViewPager(pager);
	    // With four tabs the indicator spans the full width; with three it is inset by 108 px on
	    // each side. doLogin repeats this rule when the login state changes.
	    if(tabCount == 4){
	    	RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)indicator.getLayoutParams();
	    	param.setMargins(0, 0, 0, 0);
	    	indicator.setLayoutParams(param);
	    }else{
	    	RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)indicator.getLayoutParams();
	    	param.setMargins(108, 0, 108, 0);
	    	indicator.setLayoutParams(param);			    	
	    }
	    indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				
			}
			
			public void onPageSelected(int position) {
				// needInit is set when the page's shared static list is empty, which forces a full
				// refresh even if the last one was recent.
				boolean needInit = false;
				switch(position){
				case 0:
					if(BaseFragment.recommendPost.size() == 0) needInit = true;break;
				case 1:
					if(BaseFragment.nearbyRestaurant.size() == 0) needInit = true;break;
				case 2:
					if(BaseFragment.latestPost.size() == 0) needInit = true;break;
				case 3:
					if(BaseFragment.friendPost.size() == 0) needInit = true;break;
				}
				// Reuses cached posts only if this page was refreshed less than 300000 ms (5
				// minutes) ago and its list is non-empty. Example: refreshed 120000 ms ago with
				// items gives loadPost(""); refreshed 400000 ms ago, or an empty list, gives the
				// refresh branch.
				if(new Date().getTime() - BaseFragment.lastRefreshTime[position] < 300000 && !needInit){
					fragments[position].loadPost("");
					if(position == 1){
						cQuery.id(R.id.btnSearch).visible();
					}
				}else{
					Log.i(getClass().getName(),position + " page selected, init");
					// Pages 0 and 2 need no city, while 1 and 3 refresh through getLocation with
					// the resolved city code.
					if(position == 0 || position == 2){
						fragments[position].refreshPost("");
					}else{
						getLocation();
					}
					// The time is stored when the refresh starts, not when it completes, so a
					// failed refresh still counts as recent for 5 minutes unless the list is
					// empty.
					BaseFragment.lastRefreshTime[position] = new Date().getTime();
				}
				if(position == 0 || position == 2){
					cQuery.id(R.id.btnGetLocation).visibility(View.GONE);
				}else{
					cQuery.id(R.id.btnGetLocation).visibility(View.VISIBLE);
				}
				// The city picker appears only on page 3. Request code 118 is sent with the device
				// fix's city code, or with a placeholder string before any fix exists; the click
				// listener is attached again on each selection.
				if(position == 3){
					cQuery.id(R.id.btnCity).visibility(View.VISIBLE).clicked(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if(ResourceTaker.MY_LOCATION != null){
								startActivityForResult(new Intent(getActivity(),CityChoiceActivity.class).putExtra("city_code", ResourceTaker.MY_LOCATION.cityCode), 118);
							}else{
								startActivityForResult(new Intent(getActivity(),CityChoiceActivity.class).putExtra("city_code", "定位中"), 118);
							}
						}
					});
				}else{
					cQuery.id(R.id.btnCity).visibility(View.GONE);
				}
				// The search button is hidden off page 1; on page 1 it is shown after a cached
				// load or a location result.
				if(position != 1) cQuery.id(R.id.btnSearch).gone();
				// The location tutorial appears on pages 1 and 3 until its first tap stores the
				// flag as false.
				if(position != 0 && position != 2 && mCallback.getSharedPreferences().getBoolean("discover_v2_location_first_visit", true)){
					cQuery.id(R.id.layoutLocationTutorial).visibility(View.VISIBLE).clicked(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							SharedPreferences.Editor edit = mCallback.getSharedPreferences().edit();
							edit.putBoolean("discover_v2_location_first_visit",false);
							edit.commit();
							view.setVisibility(View.GONE);
						}
					});
				}
			}
			
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	    
	    // These buttons start hidden; onPageSelected shows them for the pages that use them.
	    cQuery.id(R.id.btnCity).visibility(View.GONE);
	    cQuery.id(R.id.btnGetLocation).visibility(View.GONE);
	    cQuery.id(R.id.btnGetLocation).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Always asks for a new fix, unlike getLocation, which reuses a stored location.
				refreshLocation();
			}
		});
	    // Shown until the first tap, which persists the flag so it never appears again.
	    if(mCallback.getSharedPreferences().getBoolean("discover_v2_first_visit", true)){
		    cQuery.id(R.id.layoutDiscoverTutorial).visibility(View.VISIBLE).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					SharedPreferences.Editor edit = mCallback.getSharedPreferences().edit();
					edit.putBoolean("discover_v2_first_visit",false);
					edit.commit();
					view.setVisibility(View.GONE);
				}
			});
        }
	    if(ResourceTaker.LOCATION != null){
	    	cityCode = ResourceTaker.LOCATION.cityCode;
	    	// The button label drops the 市 character and keeps at most 4 characters; a 6-character
	    	// name shows only its first four. The same trimming is repeated wherever the label is
	    	// set.
	    	String btncityname = new ResourceTaker(getActivity()).getCurrentCityName(cityCode).replace("市", "");
			if(btncityname.length() > 4) btncityname = btncityname.substring(0, 4);
	    	cQuery.id(R.id.btnCity).text(btncityname);
	    }
	    
	    if(pushPage != -1){
	    	// The page is switched 500 ms later through the indicator, which passes page changes
	    	// to the listener above, so onPageSelected runs for that page.
	    	new Handler().postDelayed(new Runnable() {
				public void run() {
					indicator.setCurrentItem(pushPage);
				}
			}, 500);
	    }
	    cQuery.id(R.id.btnSearch).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getActivity(), SearchRestActivity.class));
			}
		});
	}
	
	/**
	 * After a card is deleted, only pages 1 and 3 are re-fetched, using the current cityCode.
	 */
	public void onResultFromDeleteCard(){
		if(pager.getCurrentItem() != 0 && pager.getCurrentItem() != 2){
			fragments[pager.getCurrentItem()].refreshPost(cityCode);
		}
	}
	
	/**
	 * Sets cityCode and the label, then replaces ResourceTaker.LOCATION with a Location that
	 * carries only the city name and code. Because LOCATION is then non-null, later getLocation
	 * calls use this city instead of starting a new fix.
	 */
	public void onResultFromCityList(String cityCode){
		this.cityCode = cityCode;
		String btncityname = new ResourceTaker(getActivity()).getCurrentCityName(cityCode).replace("市", "");
		if(btncityname.length() > 4) btncityname = btncityname.substring(0, 4);
        cQuery.id(R.id.btnCity).text(btncityname);
		
		fragments[pager.getCurrentItem()].showHeader();
		Location location = new Location();
		location.cityName = new ResourceTaker(getActivity()).getCurrentCityName(cityCode).replace("市", "");
		location.cityCode = cityCode;
		ResourceTaker.LOCATION = location;
		if(pager.getCurrentItem() != 0 && pager.getCurrentItem() != 2){
			fragments[pager.getCurrentItem()].refreshPost(location.cityCode);
		}
	}
	
	public void onResultFromPostDetail(int cardindex, Post post){
		// Page 2 has its own detail callback; every other page uses the general one.
		if(pager.getCurrentItem() == 2){
			fragments[pager.getCurrentItem()].onResultFromPostDetailInLatest(cardindex, post);
		}else{
			fragments[pager.getCurrentItem()].onResultFromPostDetail(cardindex, post);
		}
	}
	
	/**
	 * With no stored location, this starts one AMap request; if a request is already pending, it
	 * only disables the button and lets that request's listener finish. With a stored location, it
	 * refreshes at once.
	 */
	public void getLocation(){
		fragments[pager.getCurrentItem()].showHeader();
		fragments[pager.getCurrentItem()].hideNotFound();
		if(ResourceTaker.LOCATION == null){
			cQuery.id(R.id.btnGetLocation).enabled(false);
			lastLocationUpdateTime = new Date().getTime();
			Log.i(getClass().getName(),"no location, get from AMAP");
			if(mAMapLocationManager == null){
				Log.i(getClass().getName(),"manager null, do get location");
				mAMapLocationManager = LocationManagerProxy.getInstance(getActivity());
				mAMapLocationManager.requestLocationUpdates("lbs", 5000, 10, mListener);
				// After 15000 ms, success is judged by whether any location was stored meanwhile,
				// not by whether this request produced it.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run(){
						if(ResourceTaker.LOCATION == null){
							if(mAMapLocationManager != null){
								mAMapLocationManager.removeUpdates(mListener);
								mAMapLocationManager.destory();
							}
							mAMapLocationManager = null;
							cQuery.id(R.id.btnGetLocation).enabled(true);
							// "Not found" is shown only when the current page has nothing to
							// display: page 1 with no nearby restaurants, or page 3 with no friend
							// posts and no device fix.
							if((pager.getCurrentItem() == 1 && DiscoverV2Fragment.nearbyRestaurant.size() == 0)
									|| (pager.getCurrentItem() == 3 && DiscoverV2Fragment.friendPost.size() == 0 && ResourceTaker.MY_LOCATION == null)){
								fragments[pager.getCurrentItem()].showNotFound();
							}
							// Any exception from building or showing the retry dialog is ignored.
							// Cancel stops the page's refresh indicator, and retry calls
							// getLocation again.
							try{
								new CustomPopupDialog(getActivity())
								.setContent("定位超时，点击重试！")
								.setFirstButton(getString(R.string.setting_logout_cancel), new View.OnClickListener(){
									@Override
									public void onClick(View view) {
										if(pager.getCurrentItem() != 0 && pager.getCurrentItem() != 2){
											fragments[pager.getCurrentItem()].stopRefresh();
										}
								}}).setSecondButton("定位", new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										getLocation();
									}
								}).show();
							}catch(Exception e){}
						}
					}
				},15000);
			}
		}else{
			Log.i(getClass().getName(),"local location, get from memory");
			// The city code is looked up again from the stored city name rather than taken from
			// LOCATION.cityCode.
			cityCode = new ResourceTaker(getActivity()).searchCityCode(ResourceTaker.LOCATION.cityName);
			if(pager.getCurrentItem() != 0 && pager.getCurrentItem() != 2){
				fragments[pager.getCurrentItem()].refreshPost(cityCode);
			}
			String btncityname = new ResourceTaker(getActivity()).getCurrentCityName(cityCode).replace("市", "");
			if(btncityname.length() > 4) btncityname = btncityname.substring(0, 4);
	        cQuery.id(R.id.btnCity).text(btncityname);
	        if(pager.getCurrentItem() == 1) cQuery.id(R.id.btnSearch).visible();
		}
	}
	
	/**
	 * This ignores any stored location and does nothing while a request is already pending,
	 * because mAMapLocationManager is then non-null.
	 */
	public void refreshLocation(){
		fragments[pager.getCurrentItem()].showHeader();
		fragments[pager.getCurrentItem()].hideNotFound();
		Log.i(getClass().getName(),"refresh location, get from AMAP");
		if(mAMapLocationManager == null){
			cQuery.id(R.id.btnGetLocation).enabled(false);
			mAMapLocationManager = LocationManagerProxy.getInstance(getActivity());
			// The manager is captured so the timeout runnable can tell whether this same request
			// is still the one pending.
			final LocationManagerProxy manager = mAMapLocationManager;
			mAMapLocationManager.requestLocationUpdates("lbs", 5000, 10, mListener);
			// Acts only while this request is still running: a fix or a destroy clears the manager.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if(mAMapLocationManager == manager){
						if(mAMapLocationManager != null){
							mAMapLocationManager.removeUpdates(mListener);
							mAMapLocationManager.destory();
						}
						mAMapLocationManager = null;
						cQuery.id(R.id.btnGetLocation).enabled(true);
						if((pager.getCurrentItem() == 1 && DiscoverV2Fragment.nearbyRestaurant.size() == 0)
								|| (pager.getCurrentItem() == 3 && DiscoverV2Fragment.friendPost.size() == 0 && ResourceTaker.MY_LOCATION == null)){
							fragments[pager.getCurrentItem()].showNotFound();
						}
						new CustomPopupDialog(getActivity())
								.setContent("定位超时，点击重试！")
								.setFirstButton(getString(R.string.setting_logout_cancel), new View.OnClickListener(){
									@Override
									public void onClick(View view) {
										if(pager.getCurrentItem() != 0 && pager.getCurrentItem() != 2){
											fragments[pager.getCurrentItem()].stopRefresh();
										}
								}}).setSecondButton("定位", new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										refreshLocation();
									}
								}).show();
					}
				}
			},15000);
		}
	}
	
	/**
	 * Handles one fix per request: it records the fix, tears down the request and refreshes the
	 * current location page.
	 */
	private AMapLocationListener mListener = new AMapLocationListener() {
		public void onLocationChanged(AMapLocation amaplocation) {
			Location location = new Location();
			location.lat = amaplocation.getLatitude();
			location.lon = amaplocation.getLongitude();
			location.cityName = amaplocation.getCity();
			location.cityCode = new ResourceTaker(getActivity()).searchCityCode(location.cityName);
			// A stored city is replaced only when there is none or page 3 is current. Example: on
			// page 1 after choosing a city, a fix updates only MY_LOCATION, and page 1 refreshes
			// with the chosen cityCode.
			if(ResourceTaker.LOCATION == null || pager.getCurrentItem() == 3){
				ResourceTaker.LOCATION = location;
				cityCode = location.cityCode;
				String btncityname = new ResourceTaker(getActivity()).getCurrentCityName(cityCode).replace("市", "");
				if(btncityname.length() > 4) btncityname = btncityname.substring(0, 4);
		        cQuery.id(R.id.btnCity).text(btncityname);
			}
			ResourceTaker.MY_LOCATION = location;
			// Clearing the manager marks the request as finished, which makes refreshLocation's
			// timeout runnable do nothing and lets a new request start.
			if(mAMapLocationManager != null){
				mAMapLocationManager.removeUpdates(mListener);
				mAMapLocationManager.destory();
			}
			mAMapLocationManager = null;
			cQuery.id(R.id.btnGetLocation).enabled(true);
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(pager.getCurrentItem() != 0 && pager.getCurrentItem() != 2){
						fragments[pager.getCurrentItem()].refreshPost(cityCode);
					}
					if(pager.getCurrentItem() == 1) cQuery.id(R.id.btnSearch).visible();
				}
			});
		}

		// Required by the listener interface; unused here.
		public void onLocationChanged(android.location.Location location) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		public void onProviderEnabled(String provider) {}
		public void onProviderDisabled(String provider) {}
		
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops any pending request so the listener is not called after destruction. With the
		// manager cleared, refreshLocation's timeout check no longer matches and it does nothing.
		if(mAMapLocationManager != null){
			mAMapLocationManager.removeUpdates(mListener);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
	}
	
	public int getCurrentItem(){
		return pager.getCurrentItem();
	}
	
	/**
	 * Recomputes the tab count from the login state, reapplies the indicator margins and notifies
	 * both the adapter and the indicator so the page at position 3 appears or disappears.
	 */
	public void doLogin(){
		if(ResourceTaker.userInfo != null){
			tabCount = 4;
			markOwnWantsAndAtes();
		}else{
			tabCount = 3;
		}
		final TabPageIndicator indicator = (TabPageIndicator)cQuery.id(R.id.indicator).getView();
	    if(tabCount == 4){
	    	RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)indicator.getLayoutParams();
	    	param.setMargins(0, 0, 0, 0);
	    	indicator.setLayoutParams(param);
	    }else{
	    	RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)indicator.getLayoutParams();
	    	param.setMargins(108, 0, 108, 0);
	    	indicator.setLayoutParams(param);			    	
	    }
		adapter.notifyDataSetChanged();
		((TabPageIndicator)cQuery.id(R.id.indicator).getView()).notifyDataSetChanged();
	}
	
	/**
	 * Precondition: ResourceTaker.userInfo is non-null, which holds for the only caller shown,
	 * doLogin. Flags are only ever set to true, never cleared, and the nearbyRestaurant list is
	 * not touched.
	 */
	private void markOwnWantsAndAtes(){
		// A post is marked wanted if any Want in it carries the user's id, and marked ate the same
		// way through its Ate entries. The same loop repeats for the friend and latest lists.
		for(int a=0;a<DiscoverV2Fragment.recommendPost.size();a++){
			Post post = DiscoverV2Fragment.recommendPost.get(a);
			ArrayList<Want> wants = post.wants;
			for(int b=0;b<wants.size();b++){
				Want want = wants.get(b);
				if(want.id == ResourceTaker.userInfo.userId){
					post.wanted = true;
				}
			}
			ArrayList<Ate> ates = post.ates;
			for(int c=0;c<ates.size();c++){
				Ate ate = ates.get(c);
				if(ate.id == ResourceTaker.userInfo.userId){
					post.ate = true;
				}
			}
		}
		
		for(int a=0;a<DiscoverV2Fragment.friendPost.size();a++){
			Post post = DiscoverV2Fragment.friendPost.get(a);
			ArrayList<Want> wants = post.wants;
			for(int b=0;b<wants.size();b++){
				Want want = wants.get(b);
				if(want.id == ResourceTaker.userInfo.userId){
					post.wanted = true;
				}
			}
			ArrayList<Ate> ates = post.ates;
			for(int c=0;c<ates.size();c++){
				Ate ate = ates.get(c);
				if(ate.id == ResourceTaker.userInfo.userId){
					post.ate = true;
				}
			}
		}
		for(int a=0;a<DiscoverV2Fragment.latestPost.size();a++){
			Post post = DiscoverV2Fragment.latestPost.get(a);
			ArrayList<Want> wants = post.wants;
			for(int b=0;b<wants.size();b++){
				Want want = wants.get(b);
				if(want.id == ResourceTaker.userInfo.userId){
					post.wanted = true;
				}
			}
			ArrayList<Ate> ates = post.ates;
			for(int c=0;c<ates.size();c++){
				Ate ate = ates.get(c);
				if(ate.id == ResourceTaker.userInfo.userId){
					post.ate = true;
				}
			}
		}
	}
	
	/**
	 * getCount follows tabCount, so pages are added or removed by changing tabCount and calling
	 * notifyDataSetChanged.
	 */
	class DiscoverAdapter extends FragmentPagerAdapter {
		public DiscoverAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public int getCount() {
			return tabCount;
		}
		@Override
		public CharSequence getPageTitle(int position) {
			// Positions outside 0..3 get an empty title.
			String title = "";
	        switch(position){
	        case 0: title = "推荐";break;
	        case 1: title = "附近";break;
	        case 2: title = "最新";break;
	        case 3: title = "好友";break;
	        }
	        return title;
		}
		@Override
		public Fragment getItem(int position) {
			Log.i(getClass().getName(), "tab pos = " + position);
			// FragmentPagerAdapter calls this only when no fragment is already registered under
			// the page's tag, so the instance returned here is shared with this fragment's routing
			// methods.
			return fragments[position];
		}
	};
}
