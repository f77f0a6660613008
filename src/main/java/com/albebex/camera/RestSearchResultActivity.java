/*
 * Shows restaurants found near the place a search keyword names, in a paged list. The keyword from
 * the launching intent is geocoded within the current city's name, and the first matching
 * coordinate becomes the search center. Page 1 of nearby restaurants is then fetched from the
 * discover-by-POI URL, and later pages are appended through the list's load-more callback using
 * the same center. If the geocode or the first page fails or returns nothing, the screen finishes
 * with result code 208. Each row shows photo, name, hours, price, area, up to three colored tags,
 * and a distance from the user's location computed on an ellipsoid.
 */
package com.albebex.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.albebex.camera.data.Restaurant;
import com.albebex.camera.db.Location;
import com.albebex.camera.taker.ResourceTaker;
import com.albebex.camera.tools.maxwin.view.XListView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RestSearchResultActivity extends _AbstractActivity {

	private RestaurantsAdapter restAdapter;
	/**
	 * Starts at 1, is reset to 1 by the first request, and is incremented before every load-more
	 * request, so the second request asks for page=2.
	 */
	private int currentPage = 1;
	/**
	 * Backs the adapter and the item-click handler. The first page replaces this field and later
	 * pages are appended to it. Both readers look the field up on each call, so they see the
	 * replacement.
	 */
	private List<Restaurant> restaurants = new ArrayList<Restaurant>();
	private DateFormat df;
	private Bitmap defaultRestImage;
	/**
	 * Filled from the geocode result before the first request is built, and reused unchanged in
	 * every load-more URL.
	 */
	private double lat;
	private double lng;
	String keyword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rest_search_result);
		findViewById(R.id.back_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		init();
	}

	private void init() {
		// The launching intent must carry a "keyword" string extra. It is shown in the header and
		// used as the geocode query.
		keyword = getIntent().getExtras().getString("keyword");
		restAdapter = new RestaurantsAdapter();
		if (defaultRestImage == null) {
			defaultRestImage = cQuery.getCachedImage(R.drawable.rest_default);
		}
		cQuery.id(R.id.txtKeyword).text("当前搜索：" + keyword);
		df = new SimpleDateFormat("MM-dd HH:mm");
		((XListView) cQuery.id(R.id.lvDiscover).getView()).setPullLoadEnable(false);
		((XListView) cQuery.id(R.id.lvDiscover).getView()).setPullRefreshEnable(false);

		((XListView) cQuery.id(R.id.lvDiscover).getView()).setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
			}

			@Override
			public void onLoadMore() {
				currentPage++;
				String url = ResourceTaker.getDiscoverByPoiURL() + "?page=" + currentPage
						+ (ResourceTaker.userInfo != null ? ("&auth_token=" + ResourceTaker.userInfo.authToken) : "")
						+ "&lat=" + lat + "&lon=" + lng + "&city_code=" + ResourceTaker.MY_LOCATION.cityCode;
				Log.i(getClass().getName(), "url=" + url);
				cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object, AjaxStatus status) {
						if (object != null) {
							try {
								if (object.getInt("result_code") == 1) {
									List<Restaurant> newRests = new ResourceTaker(RestSearchResultActivity.this)
											.getRestaurantInList(object);
									restaurants.addAll(newRests);
									// Pages hold 15 items, so a shorter page is taken as the last
									// one and load-more is turned off.
									if (newRests.size() < 15) {
										((XListView) cQuery.id(R.id.lvDiscover).getView()).setPullLoadEnable(false);
									}
									restAdapter.notifyDataSetChanged();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								new CustomPopupNoButton(RestSearchResultActivity.this).setContent(getString(R.string.circle_refresh_error))
										.setIcon(R.drawable.warning).show(1500);
							}
						} else {
							new CustomPopupNoButton(RestSearchResultActivity.this).setContent(getString(R.string.circle_refresh_error))
									.setIcon(R.drawable.warning).show(1500);
						}
					}
				});
				((XListView) cQuery.id(R.id.lvDiscover).getView()).stopLoadMore();
			}
		});

		cQuery.id(R.id.lvDiscover).adapter(restAdapter);
		cQuery.id(R.id.lvDiscover).itemClicked(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// position 0 is the list header
				startActivity(new Intent(RestSearchResultActivity.this, RestaurantActivity.class).putExtra("restaurant",
						restaurants.get(i - 1)));
			}
		});

		// The dialog is hidden only in the first page's callback. The geocode failure paths finish
		// the activity instead.
		showLoadingDialog();
		GeocodeSearch geocoderSearch = new GeocodeSearch(RestSearchResultActivity.this);
		geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
			@Override
			public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {

			}

			@Override
			public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
				// Only rCode 0 with at least one address leads to a request. Every other outcome
				// finishes with result 208.
				if (rCode == 0) {
					if (geocodeResult != null && geocodeResult.getGeocodeAddressList() != null
							&& geocodeResult.getGeocodeAddressList().size() > 0) {
						GeocodeAddress address = geocodeResult.getGeocodeAddressList().get(0);
						lat = address.getLatLonPoint().getLatitude();
						lng = address.getLatLonPoint().getLongitude();

						currentPage = 1;
						String url = ResourceTaker.getDiscoverByPoiURL() + "?page=" + currentPage
								+ (ResourceTaker.userInfo != null ? ("&auth_token=" + ResourceTaker.userInfo.authToken) : "")
								+ "&lat=" + lat + "&lon=" + lng + "&city_code=" + ResourceTaker.MY_LOCATION.cityCode;
						Log.i(getClass().getName(), "url=" + url);
						cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
							@Override
							public void callback(String url, JSONObject object, AjaxStatus status) {

								hideLoadingDialog();
								if (object != null) {
									try {
										if (object.getInt("result_code") == 1) {

											// Replaces the list rather than appending, so this
											// first load starts from exactly the returned page.
											RestSearchResultActivity.this.restaurants = new ResourceTaker(RestSearchResultActivity.this)
													.getRestaurantInList(object);
											Log.i(getClass().getName(), "posts size " + restaurants.size());
											
											// With exactly 15 results, load-more is enabled and
											// onLoadMore requests page 2.
											if (restaurants.size() < 15) {
												((XListView) cQuery.id(R.id.lvDiscover).getView()).setPullLoadEnable(false);
											} else {
												((XListView) cQuery.id(R.id.lvDiscover).getView()).setPullLoadEnable(true);
											}
											((XListView) cQuery.id(R.id.lvDiscover).getView()).setRefreshTime(df.format(new Date()));

											// An empty first page finishes the screen with 208. A
											// result_code other than 1 leaves the list empty and
											// the screen open.
											if (restaurants.size() == 0) {
												setResult(208);
												finish();
											}
											else{
												restAdapter.notifyDataSetChanged();
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
										setResult(208);
										finish();
									}
								}
								else{
									setResult(208);
									finish();
								}
								((XListView) cQuery.id(R.id.lvDiscover).getView()).stopRefresh();
							}
						});
					}
					else{
						setResult(208);
						finish();
					}
				}
				else{
					setResult(208);
					finish();
				}
			}
		});
		// The search is asynchronous. Its outcome arrives in onGeocodeSearched above, which must
		// be registered before this call.
		GeocodeQuery geocodeQuery = new GeocodeQuery(keyword, ResourceTaker.MY_LOCATION.cityName);
		geocoderSearch.getFromLocationNameAsyn(geocodeQuery);
	}

	/**
	 * Caches one row's child views in the row's tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	class RestaurantsViewHolder {
		ImageView imgPhoto;
		TextView txtName;
		TextView txtTime;
		TextView txtPrice;
		TextView txtArea;
		TextView txtTag1;
		TextView txtTag2;
		TextView txtTag3;
		TextView txtDistance;
	}

	class RestaurantsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return restaurants.size();
		}

		@Override
		public Object getItem(int i) {
			return restaurants.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Row ids are just positions and change when the list is replaced.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			RestaurantsViewHolder vh;
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.item_restaurant_discover, null, false);
				vh = new RestaurantsViewHolder();
				vh.imgPhoto = (ImageView) view.findViewById(R.id.imgPhoto);
				vh.txtName = (TextView) view.findViewById(R.id.txtName);
				vh.txtTime = (TextView) view.findViewById(R.id.txtTime);
				vh.txtPrice = (TextView) view.findViewById(R.id.txtPrice);
				vh.txtArea = (TextView) view.findViewById(R.id.txtArea);
				vh.txtTag1 = (TextView) view.findViewById(R.id.txtTag1);
				vh.txtTag2 = (TextView) view.findViewById(R.id.txtTag2);
				vh.txtTag3 = (TextView) view.findViewById(R.id.txtTag3);
				vh.txtDistance = (TextView) view.findViewById(R.id.txtDistance);
				view.setTag(vh);
			} else {
				vh = (RestaurantsViewHolder) view.getTag();
			}
			// Rebinds the activity-wide aQuery to this row, so the later id() lookups, including
			// layoutTags, resolve inside this row's view.
			aQuery = new AQuery(view);
			Restaurant restaurant = restaurants.get(i);

			String url = restaurant.url;
			// The "!300" suffix is added only when the URL contains both "http" and "upaiyun".
			// Other URLs are used as stored.
			if (url.contains("http") && url.contains("upaiyun")) {
				url += "!300";
			}
			if (url.equals(""))
				aQuery.id(vh.imgPhoto).image(defaultRestImage);
			else {
				// Loads with memory and file caching and no target width. The default bitmap is
				// shown as the fallback, and the image fades in.
				aQuery.id(vh.imgPhoto).image(url, true, true, 0, 0, defaultRestImage, AQuery.FADE_IN);
			}
			aQuery.id(vh.txtName).text(restaurant.name);
			aQuery.id(vh.txtTime).text(restaurant.businessHours);

			aQuery.id(vh.txtPrice).text(restaurant.priceRange);
			aQuery.id(vh.txtArea).text(restaurant.area);

			// Shared shape settings for the tag badges. Each badge gets its own GradientDrawable
			// with a 15-pixel corner radius, no stroke, and its own fill color.
			int strokeWidth = 0;
			int radius = 15;
			int strokeColor = Color.parseColor("#FFFFFF");
			int fillColor = Color.parseColor("#F99D4D");
			// With no tags the whole tag row is hidden. The second and third badges are hidden
			// individually when their tag is absent.
			if (restaurant.tags.size() > 0) {
				aQuery.id(R.id.layoutTags).visible();
				GradientDrawable myGrad = new GradientDrawable();
				myGrad.setColor(fillColor);
				myGrad.setCornerRadius(radius);
				myGrad.setStroke(strokeWidth, strokeColor);

				aQuery.id(vh.txtTag1).text(restaurant.tags.get(0).desc).getTextView().setBackgroundDrawable(myGrad);
			} else {
				aQuery.id(R.id.layoutTags).gone();
			}
			if (restaurant.tags.size() > 1) {
				GradientDrawable myGrad = new GradientDrawable();
				strokeColor = Color.parseColor("#FFFFFF");
				fillColor = Color.parseColor("#87BCFD");
				myGrad.setColor(fillColor);
				myGrad.setCornerRadius(radius);
				myGrad.setStroke(strokeWidth, strokeColor);
				aQuery.id(vh.txtTag2).visible().text(restaurant.tags.get(1).desc).getTextView().setBackgroundDrawable(myGrad);
			} else {
				aQuery.id(vh.txtTag2).gone();
			}
			if (restaurant.tags.size() > 2) {
				GradientDrawable myGrad = new GradientDrawable();
				strokeColor = Color.parseColor("#FFFFFF");
				fillColor = Color.parseColor("#F4656F");
				myGrad.setColor(fillColor);
				myGrad.setCornerRadius(radius);
				myGrad.setStroke(strokeWidth, strokeColor);
				aQuery.id(vh.txtTag3).visible().text(restaurant.tags.get(2).desc).getTextView().setBackgroundDrawable(myGrad);
			} else {
				aQuery.id(vh.txtTag3).gone();
			}
			double distance = getDistance(ResourceTaker.MY_LOCATION, restaurant.lat, restaurant.lng);
			// For example, 850 m shows "850m", 3456 m shows "3.5" km, and 25400 m shows "25" km.
			// Exactly 10000 m is not over 10, so it shows "10.0" km.
			if (distance < 1000)
				aQuery.id(vh.txtDistance).text((int) distance + "m");
			else if (distance / 1000 > 10)
				aQuery.id(vh.txtDistance).text(Math.round(distance / 1000) + " " + getString(R.string.circle_distance_km));
			else {
				DecimalFormat kmFormat = new DecimalFormat("#.0");
				aQuery.id(vh.txtDistance).text(kmFormat.format(distance / 1000) + " " + getString(R.string.circle_distance_km));
			}
			return view;
		}
	}

	/**
	 * Multiplied into every degree value before trigonometry, since Math.sin and Math.cos take
	 * radians.
	 */
	private final double D2R = 0.017453;

	// Ellipsoid model constants (actual values here are for WGS84)
	private final double equatorialRadius = 6378137.0;
	private final double eccentricitySquared = 0.006739496742337;

	// Distance in meters between the location and the given point on the ellipsoid
	private double getDistance(Location lc, double lat, double lon) {
		// Identical points return 0 early. Otherwise fz would be 0, and the division by
		// Math.sin(fz) below would be undefined.
		if (lc.lat == lat && lc.lon == lon)
			return 0;

		double fdLambda = (lc.lon - lon) * D2R;
		double fdPhi = (lc.lat - lat) * D2R;
		double fPhimean = ((lc.lat + lat) / 2.0) * D2R;
		// fRho is the meridian radius of curvature at the mean latitude, from the shared fTemp
		// term.
		double fTemp = 1 - eccentricitySquared * (Math.pow(Math.sin(fPhimean), 2));
		double fRho = (equatorialRadius * (1 - eccentricitySquared)) / Math.pow(fTemp, 1.5);
		// fNu is the radius of curvature perpendicular to the meridian at the same latitude.
		double fNu = equatorialRadius / (Math.sqrt(1 - eccentricitySquared
				* (Math.sin(fPhimean) * Math.sin(fPhimean))));
		// Haversine form. After the asin below, fz is the central angle between the two points in
		// radians.
		double fz = Math.sqrt(Math.pow(Math.sin(fdPhi / 2.0), 2) +
				Math.cos(lat * D2R) * Math.cos(lc.lat * D2R) * Math.pow(Math.sin(fdLambda / 2.0), 2));
		fz = 2 * Math.asin(fz);
		// The sine of the azimuth comes from the longitude difference and the central angle.
		double fAlpha = Math.cos(lat * D2R) * Math.sin(fdLambda) * 1 / Math.sin(fz);
		fAlpha = Math.asin(fAlpha);
		// Blends fRho and fNu by the azimuth. A pure north-south line yields fRho, and an
		// east-west line yields fNu.
		double fR = (fRho * fNu) / ((fRho * Math.pow(Math.sin(fAlpha), 2)) + (fNu * Math.pow(Math.cos(fAlpha), 2)));

		// The arc length is the central angle times that radius, in meters because
		// equatorialRadius is in meters.
		return fz * fR;
	}
}
