/*
 * Shows one restaurant's details, centres an embedded map on it, and lets the user call it or hand
 * navigation to an installed map app. init fills the views from the Restaurant in the intent and
 * scans installed packages into navis. Tapping the address or location view calls
 * chooseNavigation, which reports that no app is found or lists navis through ListDialogAdapter.
 * Picking a row stores its type in currentNaviType. If ResourceTaker.MY_LOCATION is still null, a
 * one-shot location request runs first and mListener then calls openMapApp with the saved
 * destination; otherwise openMapApp runs at once.
 */
package com.albebex.camera;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MyLocationStyle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupList;
import com.pelrinor.util._AbstractActivity;
import com.albebex.camera.data.Restaurant;
import com.albebex.camera.db.Location;
import com.albebex.camera.taker.ResourceTaker;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RestaurantInfolActivity extends _AbstractActivity {
	
	/** 当前餐厅 **/
	private Restaurant restaurant;
	// 高德地图对象
	private MapView mapView;
	/**
	 * Taken from mapView once in init and reused.
	 */
	private AMap aMap;
	// 电话号码
	private String phone;
	// 选择导航Dialog
	private CustomPopupList listDialog;
	/**
	 * Rebuilt on each init with one entry per recognised map package found; ListDialogAdapter rows
	 * follow this order.
	 */
	private List<ThirdPartyNavi> navis = new ArrayList<ThirdPartyNavi>();
	// 导航软件类型：1 百度，2 高德，3 谷歌
	private int currentNaviType = 1;
	/**
	 * Destination copied from the chosen row before a location request, so mListener can pass it
	 * to openMapApp once the fix arrives.
	 */
	private double currentNaviLat = 1.0d;
	private double currentNaviLon = 1.0d;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_infodetial);
		mapView = (MapView) findViewById(R.id.location_map);
		// The MapView must receive the saved state here, and the resume, pause and destroy methods
		// below forward to it in the same way.
		mapView.onCreate(savedInstanceState);

		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}
	
	private void init() {
		cQuery.id(R.id.back_btn).clicked(new OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
		// The caller must put a Restaurant under "restaurant"; init reads its fields at once and
		// fails with a NullPointerException without it.
		restaurant = (Restaurant) getIntent().getSerializableExtra("restaurant");
		cQuery.id(R.id.top_title).text(restaurant.name);
		cQuery.id(R.id.location_view).clicked(new OnClickListener() {

			@Override
			public void onClick(View view) {
				chooseNavigation();
			}
		});
		cQuery.id(R.id.dish_shop_add).text("地址 : " + restaurant.address).clicked(new OnClickListener() {

			@Override
			public void onClick(View view) {
				chooseNavigation();
			}
		});
		
		// With several numbers, only the first is shown and dialed, e.g. "111,222" gives "111".
		if(restaurant.phone.contains(",")) {
			String[] phones = restaurant.phone.split(",");
			phone = phones[0];
			cQuery.id(R.id.dish_shop_tel).text(phone);
		} else {
			phone = restaurant.phone;
			cQuery.id(R.id.dish_shop_tel).text("电话 : " + phone);
		}
		cQuery.id(R.id.dish_shop_tel).clicked(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// The literal text "phone" in the string resource is replaced by the number;
				// confirming starts an ACTION_CALL intent for that number.
				CustomPopupDialog dialog = new CustomPopupDialog(RestaurantInfolActivity.this)
						.setContent(getString(R.string.detail_call_popup).replace("phone", phone))
						.setFirstButton(getString(R.string.text_cancel), new OnClickListener() {
							
							@Override
							public void onClick(View view) {
								return;
							}
						})
						.setSecondButton(getString(R.string.text_yes), new OnClickListener() {
							
							@Override
							public void onClick(View view) {
								Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + phone));
								startActivity(intent);
							}
						});
				dialog.show();
			}
		});
		cQuery.id(R.id.dish_shop_time).text("时间 : " + restaurant.businessHours);
		cQuery.id(R.id.dish_shop_price).text("价格 : " + restaurant.priceRange);
		cQuery.id(R.id.dish_shop_drive).text("停车 : " + restaurant.parkingInfo);
		cQuery.id(R.id.dish_shop_pushcard).text("刷卡 : " + restaurant.cardSupported);
		cQuery.id(R.id.dish_shop_wifi).text("wifi : " + restaurant.wifi);
		cQuery.id(R.id.dish_shop_takeaway).text("外送 : " + restaurant.deliverySupported);
		cQuery.id(R.id.dish_shop_book).text("预约 : " + restaurant.bookingInfo);

		// 地图控制
		if (aMap == null) {
			aMap = mapView.getMap();
		}
		
		// Zoom is set first, then the camera animates to the restaurant's coordinates at that
		// zoom.
		aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_mark));
		aMap.getUiSettings().setZoomControlsEnabled(false);
		aMap.setMyLocationStyle(myLocationStyle);
		aMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(restaurant.lat, restaurant.lng)));
		// Each recognised package yields a ThirdPartyNavi whose type (1, 2 or 3) matches the
		// branches in openMapApp and carries the restaurant's coordinates.
		PackageManager packageManager = getPackageManager();
		List<PackageInfo> packageInfos = packageManager
				.getInstalledPackages(0);
		navis.clear();
		if (packageInfos != null) {
			for (int i = 0; i < packageInfos.size(); i++) {
				String packName = packageInfos.get(i).packageName;
				if (packName.equals("com.baidu.BaiduMap")) {
					ThirdPartyNavi navi = new ThirdPartyNavi();
					navi.appName = getString(R.string.post_detail_map_baidu);
					navi.appIcon = packageInfos.get(i).applicationInfo.loadIcon(packageManager);
					navi.lat = restaurant.lat;
					navi.lon = restaurant.lng;
					navi.type = 1;
					navis.add(navi);
				}
				if (packName.equals("com.autonavi.minimap")) {
					ThirdPartyNavi navi = new ThirdPartyNavi();
					navi.appName = getString(R.string.post_detail_map_gaode);
					navi.appIcon = packageInfos.get(i).applicationInfo.loadIcon(packageManager);
					navi.lat = restaurant.lat;
					navi.lon = restaurant.lng;
					navi.type = 2;
					navis.add(navi);
				}

				if (packName.equals("com.google.android.apps.maps")) {
					ThirdPartyNavi navi = new ThirdPartyNavi();
					navi.appName = getString(R.string.post_d4etail_map_google);
					navi.appIcon = packageInfos.get(i).applicationInfo.loadIcon(packageManager);
					navi.lat = restaurant.lat;
					navi.lon = restaurant.lng;
					navi.type = 3;
					navis.add(navi);
				}
			}
		}
	}
	
	/** 对地图进行导航 **/
	private void chooseNavigation() {
		// With no recognised map app there is nothing to list, so a one-button notice is shown
		// instead.
		if(navis.size() == 0) {
			CustomPopupDialog dialog = new CustomPopupDialog(this)
										.setContent(getString(R.string.post_detail_no_navi_app))
										.setFirstButton(R.string.text_yes, new OnClickListener() {
											
											@Override
											public void onClick(View view) {
												return;
											}
										});
			dialog.show();
		} else {
			listDialog = new CustomPopupList(this)
			.title(getString(R.string.post_detail_choose_navigation))
			.adapter(new ListDialogAdapter());
			listDialog.show();
		}
	}
	
	/**
	 * Handles one fix only: on the first AMapLocation it stops updates, destroys the manager and
	 * clears the field, so the next request creates a new manager.
	 */
	private AMapLocationListener mListener = new AMapLocationListener() {

		@Override
		public void onLocationChanged(android.location.Location location) {
		}

		@Override
		public void onLocationChanged(AMapLocation aLocation) {
			if (mAMapLocationManager != null) {
				mAMapLocationManager.removeUpdates(mListener);
				mAMapLocationManager.destory();
			}
			mAMapLocationManager = null;
			hideLoadingDialog();
			Location location = new Location();
			location.lat = aLocation.getLatitude();
			location.lon = aLocation.getLongitude();
			location.cityName = aLocation.getCity();
			// The city code is found from the city name through ResourceTaker.
			location.cityCode = new ResourceTaker(RestaurantInfolActivity.this).searchCityCode(location.cityName);
			// Own position is always replaced; LOCATION is filled only if no location was stored
			// before.
			ResourceTaker.MY_LOCATION = location;
			if(ResourceTaker.LOCATION == null)
				ResourceTaker.LOCATION = location;
			// Uses the destination saved before the request, not values from the fix.
			openMapApp(currentNaviLat, currentNaviLon);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	
	/**
	 * Created on demand when a row is picked and own location is unknown; null whenever no request
	 * is pending.
	 */
	private LocationManagerProxy mAMapLocationManager;
	/** 打开第三方地图软件进行导航 **/
	private void openMapApp(double lat, double lon) {
			// Type 1 needs ResourceTaker.MY_LOCATION, which both callers ensure is set. Origin and
			// destination go in one request: x carries "ownLon,destLon" and y "ownLat,destLat".
			if (currentNaviType == 1) {
					String url = "http://api.map.baidu.com/ag/coord/convert?from=2&to=4&x="+ ResourceTaker.MY_LOCATION.lon + "," + lon+ "&y=" + ResourceTaker.MY_LOCATION.lat + ","+ lat + "&mode=1";
					showLoadingDialog();
					Log.i(getLocalClassName(), url);
					cQuery.ajax(url, JSONArray.class, new AjaxCallback<JSONArray>(){

						@Override
						public void callback(String url, JSONArray object,
								AjaxStatus status) {
							// The dialog is hidden on every reply; a null array (failed request)
							// ends here with no navigation.
							hideLoadingDialog();
							if (object != null) {
								Log.i(getClass().getName(), object.toString());
								try {
									// Element 0 of the reply is the origin and element 1 the
									// destination, each with Base64 "x" and "y" values.
									byte[] originX = android.util.Base64.decode(object.getJSONObject(0).getString("x"), android.util.Base64.DEFAULT);
									byte[] originY = android.util.Base64.decode(object.getJSONObject(0).getString("y"), android.util.Base64.DEFAULT);
									byte[] destX = android.util.Base64.decode(object.getJSONObject(1).getString("x"), android.util.Base64.DEFAULT);
									byte[] destY = android.util.Base64.decode(object.getJSONObject(1).getString("y"), android.util.Base64.DEFAULT);
									// Coordinates are written as y,x (latitude, longitude);
									// Intent.getIntent parses the intent URI, which names the
									// Baidu Map package.
									Intent intent = Intent.getIntent("intent://map/direction?origin=" 
											+ coordinateOf(originY) + "," + coordinateOf(originX)
											+ "&destination=" + coordinateOf(destY) + "," + coordinateOf(destX) 
											+ "&mode=driving&region="+ ResourceTaker.MY_LOCATION.cityName + "&src=" 
											+ getString(R.string.app_name) + "|" 
											+ getString(R.string.app_name) +  "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
									startActivity(intent);
								} catch (URISyntaxException e) {
									e.printStackTrace();
								} catch (JSONException e) {
									e.printStackTrace();
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}
							}
						}
					});
			} else if (currentNaviType == 2) {
					// Pinning the package makes only that app handle the androidamap navi URI; it
					// receives the destination only.
					Intent intent = new Intent("android.intent.action.VIEW");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.setData(Uri.parse(("androidamap://navi?sourceApplication=" + getString(R.string.app_name) + "&lat=" + lat + "&lon=" + lon + "&dev=1&style=2")));
					intent.setPackage("com.autonavi.minimap");
					startActivity(intent);
			} else if (currentNaviType == 3) {
				// No package is set, so any app that handles the google.navigation scheme may
				// open.
				Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("google.navigation:q=" + lat + "," + lon));
				startActivity(intent);
			}
	}
	
	/** 校验坐标转换接口返回的数值 **/
	private static String coordinateOf(byte[] value) {
		// Bytes are read with the default charset and trimmed; the trimmed text, not the parsed
		// double, is returned, so " 39.9 " gives "39.9". "NaN" or "Infinity" parse without error
		// and are rejected explicitly.
		String text = new String(value).trim();
		double parsed = Double.parseDouble(text);
		if (Double.isNaN(parsed) || Double.isInfinite(parsed)) {
			throw new NumberFormatException(text);
		}
		return text;
	}
	
	/** 导航软件选择列表adapter **/
	class ListDialogAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One row per entry in navis.
			return navis.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row is a new TextView with the app icon left of its name; the row's click
			// listener drives navigation.
			final ThirdPartyNavi navi = navis.get(position);
			TextView tv = new TextView(RestaurantInfolActivity.this);
			tv.setText(navi.appName);
			tv.setCompoundDrawablesWithIntrinsicBounds(navi.appIcon, null, null, null);
			tv.setCompoundDrawablePadding(30);

			tv.setPadding(25, 25, 25, 25);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setTextSize(20);
			tv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					// The type must be stored before either branch, since openMapApp reads
					// currentNaviType now or later from mListener.
					currentNaviType = navi.type;
					if(ResourceTaker.MY_LOCATION == null) {
						if(mAMapLocationManager == null)
							mAMapLocationManager = LocationManagerProxy.getInstance(RestaurantInfolActivity.this);
						currentNaviLat = navi.lat;
						currentNaviLon = navi.lon;
						showGPSLoadingDialog();
						// The last two arguments are the minimum time in milliseconds and minimum
						// distance in metres between updates; mListener stops after the first.
						mAMapLocationManager.requestLocationUpdates(
								"lbs", 5000, 10, mListener);
					} else {
						openMapApp(navi.lat, navi.lon);
					}
					// The list closes on either branch, while the location request or map launch
					// continues.
					listDialog.dismiss();
				}
			});
			return tv;
		}
	}
	
	/** 第三方软件解析类 **/
	class ThirdPartyNavi {
		public Drawable appIcon;		// 第三方软件ICON
		public String appName;			// 第三方软件名称
		public double lat;				// 纬度
		public double lon;				// 经度
		public int type = 1;			// 导航的软件的类型
	}
}
