/*
 * Shows a three-column grid of posts that are fetched page by page from the discover URL, filtered
 * by meal kind, source and order and centred on a location. init either reuses
 * ResourceTaker.LOCATION or asks the AMap location service for a fix, with a 25-second fallback to
 * heat ordering. Both routes end in initPost, which attaches CardAdapter and loads page 1. Filter
 * taps and the results of the city, address and post-detail screens change kind, source, order,
 * cityCode or the shared ResourceTaker.LOCATION, then call refreshPost, while the list's load-more
 * calls loadMoreCards. All three loaders write the posts list, and CardAdapter reads it three
 * posts per row, with distances measured from ResourceTaker.MY_LOCATION.
 */
package com.albebex.camera.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupList;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util.UmengFragment;
import com.albebex.camera.CaptureActivity;
import com.albebex.camera.CardEditActivity;
import com.albebex.camera.CityChoiceActivity;
import com.albebex.camera.EditLocationActivity;
import com.albebex.camera.PostDetailActivity;
import com.albebex.camera.R;
import com.albebex.camera.db.DiscoverCard;
import com.albebex.camera.db.Location;
import com.albebex.camera.db.Post;
import com.albebex.camera.taker.ResourceTaker;
import com.albebex.camera.tools.Utils;
import com.albebex.camera.tools.maxwin.view.XListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverFragment extends UmengFragment {

	/**
	 * Created anew by each initPost and null until then, which is how refreshPost tells that no
	 * list has been set up yet.
	 */
	private CardAdapter adapter;
	/**
	 * Kept in a field so the option rows can dismiss the dialog that holds them.
	 */
	private CustomPopupList listDialog;
	/**
	 * Sent as city_code on every request; initPost overwrites it from
	 * ResourceTaker.LOCATION.cityCode, and the fix, city and address results also replace it.
	 */
	private String cityCode = "china";
	/**
	 * Sent as kind; init sets 9, the same value the all-kinds button uses, and the other kind
	 * buttons set 1 to 4.
	 */
	private int kind = 1;
	/**
	 * A value of 1 is sent as source=desire and any other value as source=ate; the two source
	 * buttons set 1 or 2.
	 */
	private int source = 2;
	/**
	 * Either distance or heat, sent as order; the no-fix timeout and failed city or address
	 * results force heat.
	 */
	private String order = "distance";
	/**
	 * Formatted address with the province and city names removed, passed as the address extra to
	 * EditLocationActivity.
	 */
	private String shortAddress;
	private String fullAddress;
	/**
	 * Placeholder shown by CardAdapter while a photo loads; init fetches it once.
	 */
	private Bitmap defaultImage;
	private Bitmap defaultAvatar;

	/**
	 * Shared by every loader and by CardAdapter: initPost and refreshPost replace it,
	 * loadMoreCards appends to it, and onResultFromPostDetail swaps single entries.
	 */
	private List<Post> posts = new ArrayList<Post>();
	/**
	 * Non-null only while location updates are requested; each path that stops updates destroys it
	 * and sets it back to null, and the relocate option starts a request only when it is null.
	 */
	private LocationManagerProxy mAMapLocationManager;
	/**
	 * Used only by getDistance: every degree value is multiplied by D2R before the trig calls, and
	 * the next two constants give the ellipsoid's radii of curvature.
	 */
	private final double D2R = 0.017453;
	private final double semiMajorAxis = 6378137.0;
	private final double eccentricitySquared = 0.006739496742337;
	/**
	 * Request code for EditLocationActivity, opened from the second row of the location dialog.
	 */
	public final int EDIT_LOCATION_REQUEST_CODE = 105;
	/**
	 * Page number sent with each request; initPost and refreshPost reset it to 1 and loadMoreCards
	 * raises it.
	 */
	private int currentPage = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_discover, container, false);
		cQuery = new PelrinorQuery(getActivity(), view);
		cQuery.id(R.id.btnMenu).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mCallback.toggleSlidingMenu();
			}
		});

		// On a first visit two tutorial overlays appear one after the other, and the preference is
		// written and init runs only when the second is tapped, so nothing loads while they are
		// up.
		if (mCallback.getSharedPreferences().getBoolean("discover_first_visit", true)) {
			cQuery.id(R.id.layoutFilterTutorial).visibility(View.VISIBLE).clicked(new OnClickListener() {

				@Override
				public void onClick(View v) {
					v.setVisibility(View.GONE);
					cQuery.id(R.id.layoutLocationTutorial).visibility(View.VISIBLE).clicked(new OnClickListener() {

						@Override
						public void onClick(View v) {
							v.setVisibility(View.GONE);
							SharedPreferences.Editor editor = mCallback.getSharedPreferences().edit();
							editor.putBoolean("discover_first_visit", false);
							editor.commit();
							init();
						}
					});
				}
			});
		} else {
			init();
		}

		return view;
	}

	/**
	 * Handles a fix from the AMap service. ResourceTaker.LOCATION and MY_LOCATION are both set to
	 * the same new object, so the list centre and the distance origin agree until the user picks
	 * another city or address.
	 */
	private AMapLocationListener mListener = new AMapLocationListener() {

		@Override
		public void onLocationChanged(android.location.Location location) {
		}

		@Override
		public void onLocationChanged(AMapLocation location) {
			Location l = new Location();
			l.lat = location.getLatitude();
			l.lon = location.getLongitude();
			l.cityName = location.getCity();
			// The city code is looked up from the city name the service reports.
			l.cityCode = new ResourceTaker(getActivity()).searchCityCode(l.cityName);
			ResourceTaker.LOCATION = l;
			ResourceTaker.MY_LOCATION = l;
			Log.i(getClass().getName(), "got location: cityName=" + l.cityName + ", cityCode=" + l.cityCode);
			cityCode = l.cityCode;
			// Drops every occurrence of the literal character, then keeps at most four characters,
			// so a six-character result shows its first four; the same trimming appears wherever
			// btnCity is set.
			String btncityname = new ResourceTaker(getActivity()).getCurrentCityName(cityCode).replace("市", "");
			if (btncityname.length() > 4) {
				btncityname = btncityname.substring(0, 4);
			}
			cQuery.id(R.id.btnCity).text(btncityname);
			// The reverse geocode is asynchronous and onLocationChanged below starts loading posts
			// without waiting, so the address line may fill in after the list.
			GeocodeSearch geocodeSearch = new GeocodeSearch(getActivity());
			geocodeSearch.setOnGeocodeSearchListener(new OnGeocodeSearchListener() {

				@Override
				public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
					// Only rCode 0 with a formatted address updates anything; other results leave
					// the address line unchanged.
					if (rCode == 0) {
						if (result != null && result.getRegeocodeAddress() != null && result.getRegeocodeAddress().getFormatAddress() != null) {
							// Each name is removed wherever it occurs: with province P and city C,
							// a formatted address P + C + X leaves X.
							shortAddress = result.getRegeocodeAddress().getFormatAddress().replace(result.getRegeocodeAddress().getProvince(), "").replace(result.getRegeocodeAddress().getCity(), "");
							fullAddress = result.getRegeocodeAddress().getFormatAddress();
							// Storing the address on ResourceTaker.LOCATION lets a later init
							// reuse it and skip asking for a fix.
							ResourceTaker.LOCATION.address = fullAddress;
							cQuery.id(R.id.txtLocation).text("当前 " + fullAddress);
						}
					}
				}

				@Override
				public void onGeocodeSearched(GeocodeResult result, int rCode) {

				}
			});
			RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(l.lat, l.lon), 100f, GeocodeSearch.AMAP);
			geocodeSearch.getFromLocationAsyn(query);
			// Calls the fragment's own no-argument method, not one of the listener's overloads.
			DiscoverFragment.this.onLocationChanged();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * Ends the location request after the first fix: removing the listener and destroying the
	 * manager means later fixes are ignored until the relocate option asks again. It also undoes
	 * the heat fallback by re-enabling the order filter and selecting distance, then loads page 1.
	 */
	private void onLocationChanged() {
		mCallback.hideLoadingDialog();
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(mListener);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
		cQuery.id(R.id.txtOrder).text(R.string.discover_filter_distance);
		cQuery.id(R.id.layoutFilterOrder).enabled(true);
		order = "distance";
		cQuery.id(R.id.btnOrderDistance).textColor(Color.parseColor("#F88421")).selected(true).id(R.id.dividerOrderDistance).backgroundColor(Color.parseColor("#F88421"));
		cQuery.id(R.id.btnOrderHeat).textColor(Color.parseColor("#99928F")).selected(false).id(R.id.dividerOrderHeat).backgroundColor(Color.parseColor("#D0C9C6"));
		// The loading dialog takes the place of the GPS dialog hidden above; initPost's callback
		// hides it.
		mCallback.showLoadingDialog();
		// initPost changes views, so it is posted to the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				initPost();
			}
		});
	}

	/**
	 * Shows the location error when no location is known. Otherwise it sets the city button,
	 * attaches a new CardAdapter and loads page 1, replacing posts on success.
	 */
	private void initPost() {
		if (ResourceTaker.LOCATION == null) {
			new CustomPopupNoButton(getActivity()).setContent(getString(R.string.circle_searchlocation_error)).setIcon(R.drawable.warning).show(1500);
		} else {
			// cityCode is taken from LOCATION here, overriding any value set before.
			cityCode = ResourceTaker.LOCATION.cityCode;
			String btncityname = new ResourceTaker(getActivity()).getCurrentCityName(cityCode).replace("市", "");
			if (btncityname.length() > 4) {
				btncityname = btncityname.substring(0, 4);
			}
			cQuery.id(R.id.btnCity).text(btncityname);
			adapter = new CardAdapter();
			// Load-more starts on and pull-to-refresh off; a short first page turns load-more off
			// again in the callback.
			currentPage = 1;
			((XListView) cQuery.id(R.id.lvDiscover).getView()).setPullRefreshEnable(false);
			((XListView) cQuery.id(R.id.lvDiscover).getView()).setPullLoadEnable(true);
			((XListView) cQuery.id(R.id.lvDiscover).getView()).setXListViewListener(new XListView.IXListViewListener() {
				public void onRefresh() {
				}

				public void onLoadMore() {
					loadMoreCards();
				}
			});
			cQuery.id(R.id.lvDiscover).adapter(adapter);
			// lat and lon come from LOCATION, the place being browsed, not from MY_LOCATION.
			String url = ResourceTaker.getDiscoverURL() + "?auth_token=" + ResourceTaker.userInfo.authToken + "&kind=" + kind + "&order=" + order + "&source=" + (source == 1 ? "desire" : "ate")
					+ "&lat=" + ResourceTaker.LOCATION.lat + "&lon=" + ResourceTaker.LOCATION.lon + "&page=" + currentPage + "&city_code=" + cityCode;
			Log.i(getClass().getName(), "url=" + ResourceTaker.getDiscoverURL());
			// The callback hides the loading dialog at its end in every branch, including error
			// responses.
			cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					if (json != null) {
						try {
							// Any other result_code leaves posts and the list unchanged.
							if (json.getInt("result_code") == 1) {
								// posts is replaced, not appended to; CardAdapter reads the field
								// on each call, so notifyDataSetChanged shows the new list.
								posts = new ResourceTaker(getActivity()).getPostInList(json);
								Log.i(getClass().getName(), "posts size " + posts.size());
								// A total below 24 of posts plus skip_item_count stops load-more:
								// 20 posts with 3 skipped gives 23, so no further page is
								// requested, while 21 and 3 gives 24 and leaves it on.
								if (posts.size() + json.getInt("skip_item_count") < 24) {
									((XListView) cQuery.id(R.id.lvDiscover).getView()).setPullLoadEnable(false);
								}
								// The empty view needs both counts to be zero, so a page whose
								// items were all skipped is not treated as empty. Its capture
								// button asks whether to continue a saved draft in
								// CardEditActivity or clear it and start CaptureActivity.
								if (posts.size() + json.getInt("skip_item_count") == 0) {
									cQuery.id(R.id.layoutNoRecord).visibility(View.VISIBLE);
									cQuery.id(R.id.btnCapture).clicked(new OnClickListener() {
										@Override
										public void onClick(View v) {
											if (Utils.hasDraft(getActivity())) {
												new CustomPopupDialog(getActivity()).setContent(R.string.has_edit_card_des).setFirstButton(R.string.edit_go_on, new OnClickListener() {
													@Override
													public void onClick(View v) {
														startActivity(new Intent(getActivity(), CardEditActivity.class));
													}
												}).setSecondButton(R.string.edit_create, new OnClickListener() {
													@Override
													public void onClick(View v) {
														Utils.clearDraft(getActivity());
														startActivity(new Intent(getActivity(), CaptureActivity.class));
													}
												}).show();
											} else {
												startActivity(new Intent(getActivity(), CaptureActivity.class));
											}
										}
									});
								} else {
									cQuery.id(R.id.layoutNoRecord).visibility(View.GONE);
								}
								adapter.notifyDataSetChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							new CustomPopupNoButton(getActivity()).setContent(getString(R.string.circle_refresh_error)).setIcon(R.drawable.warning).show(1500);
						}
					} else {
						new CustomPopupNoButton(getActivity()).setContent(getString(R.string.circle_refresh_error)).setIcon(R.drawable.warning).show(1500);
					}
					mCallback.hideLoadingDialog();
				}
			});
		}
	}

	/**
	 * Reloads page 1 with the current kind, source, order and city. Until initPost has created
	 * adapter, which it does only once ResourceTaker.LOCATION is set, initPost runs instead.
	 */
	private void refreshPost() {
		if (adapter == null) {
			initPost();
			return;
		}
		mCallback.showLoadingDialog();
		// Load-more is switched back on because an earlier short page may have switched it off.
		currentPage = 1;
		((XListView) cQuery.id(R.id.lvDiscover).getView()).setPullLoadEnable(true);
		String url = ResourceTaker.getDiscoverURL() + "?auth_token=" + ResourceTaker.userInfo.authToken + "&kind=" + kind + "&order=" + order + "&source=" + (source == 1 ? "desire" : "ate") + "&lat="
				+ ResourceTaker.LOCATION.lat + "&lon=" + ResourceTaker.LOCATION.lon + "&page=" + currentPage + "&city_code=" + cityCode;
		Log.i(getClass().getName(), "url=" + ResourceTaker.getDiscoverURL());
		cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json != null) {
					try {
						if (json.getInt("result_code") == 1) {
							posts = new ResourceTaker(getActivity()).getPostInList(json);
							Log.i(getClass().getName(), "cards size " + posts.size());
							if (posts.size() + json.getInt("skip_item_count") < 24) {
								((XListView) cQuery.id(R.id.lvDiscover).getView()).setPullLoadEnable(false);
							}
							adapter.notifyDataSetChanged();
							((XListView) cQuery.id(R.id.lvDiscover).getView()).setSelection(0);
							// Unlike initPost, the empty view here depends on posts alone and
							// ignores skip_item_count.
							if (posts.size() == 0) {
								cQuery.id(R.id.layoutNoRecord).visibility(View.VISIBLE);
								cQuery.id(R.id.btnCapture).clicked(new OnClickListener() {
									@Override
									public void onClick(View v) {
										if (Utils.hasDraft(getActivity())) {
											new CustomPopupDialog(getActivity()).setContent(R.string.has_edit_card_des).setFirstButton(R.string.edit_go_on, new OnClickListener() {
												@Override
												public void onClick(View v) {
													startActivity(new Intent(getActivity(), CardEditActivity.class));
												}
											}).setSecondButton(R.string.edit_create, new OnClickListener() {
												@Override
												public void onClick(View v) {
													Utils.clearDraft(getActivity());
													startActivity(new Intent(getActivity(), CaptureActivity.class));
												}
											}).show();
										} else {
											startActivity(new Intent(getActivity(), CaptureActivity.class));
										}
									}
								});
							} else {
								cQuery.id(R.id.layoutNoRecord).visibility(View.GONE);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						new CustomPopupNoButton(getActivity()).setContent(getString(R.string.circle_refresh_error)).setIcon(R.drawable.warning).show(1500);
					}
				} else {
					new CustomPopupNoButton(getActivity()).setContent(getString(R.string.circle_refresh_error)).setIcon(R.drawable.warning).show(1500);
				}
				mCallback.hideLoadingDialog();
			}
		});

	}

	/**
	 * Fetches the next page with the current filters and appends it to posts. currentPage is
	 * raised before the request, so page 2 is requested after page 1. No loading dialog is shown,
	 * and errors show only a popup.
	 */
	private void loadMoreCards() {
		currentPage++;
		String url = ResourceTaker.getDiscoverURL() + "?auth_token=" + ResourceTaker.userInfo.authToken + "&kind=" + kind + "&order=" + order + "&source=" + (source == 1 ? "desire" : "ate") + "&lat="
				+ ResourceTaker.LOCATION.lat + "&lon=" + ResourceTaker.LOCATION.lon + "&page=" + currentPage + "&city_code=" + cityCode;
		Log.i(getClass().getName(), "url=" + ResourceTaker.getDiscoverURL());
		cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json != null) {
					try {
						if (json.getInt("result_code") == 1) {
							// Hands the raw cards array to ResourceTaker before the posts are read
							// from the same response.
							new ResourceTaker(getActivity()).generateCardsForDiscover(json.getJSONArray("cards"));
							List<Post> morePosts = new ResourceTaker(getActivity()).getPostInList(json);
							posts.addAll(morePosts);
							// The short-page test counts only this page: 10 new posts with none
							// skipped turns further loading off.
							if (morePosts.size() + json.getInt("skip_item_count") < 24) {
								((XListView) cQuery.id(R.id.lvDiscover).getView()).setPullLoadEnable(false);
							}
							adapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						new CustomPopupNoButton(getActivity()).setContent(getString(R.string.circle_refresh_error)).setIcon(R.drawable.warning).show(1500);
					}
				} else {
					new CustomPopupNoButton(getActivity()).setContent(getString(R.string.circle_refresh_error)).setIcon(R.drawable.warning).show(1500);
				}
			}
		});
	}

	/**
	 * Sets up the filters, the location line and every tap handler, then starts the first load,
	 * either at once when LOCATION already has an address or after a fix or the 25-second timeout.
	 * onCreateView calls it either at once or after the tutorial.
	 */
	private void init() {

		// The null checks keep the cached bitmaps from being fetched again when init runs for a
		// new view.
		if (defaultImage == null) {
			defaultImage = cQuery.getCachedImage(R.drawable.default_photo);
		}

		if (defaultAvatar == null) {
			defaultAvatar = cQuery.getCachedImage(R.drawable.default_avatar);
		}

		// Every init starts with all kinds selected, whatever kind held before.
		kind = 9;
		cQuery.id(R.id.txtKind).text(R.string.discover_filter_all);
		cQuery.id(R.id.btnKindAll).textColor(Color.parseColor("#F88421")).id(R.id.dividerKindAll).backgroundColor(Color.parseColor("#F88421"));

		// A stored address means an earlier fix or edit, so the list loads at once without asking
		// for a new fix.
		if (ResourceTaker.LOCATION != null && ResourceTaker.LOCATION.address != null) {
			fullAddress = ResourceTaker.LOCATION.address;
			shortAddress = fullAddress.replace(ResourceTaker.LOCATION.cityName, "");
			cQuery.id(R.id.txtLocation).text("当前 " + fullAddress);
			onLocationChanged();
		} else {
			if (mAMapLocationManager == null) {
				mAMapLocationManager = LocationManagerProxy.getInstance(getActivity());
			}
			mCallback.showGPSLoadingDialog();
			// Registers mListener with the arguments 5000 and 10; the listener's first fix ends
			// the request in onLocationChanged.
			mAMapLocationManager.requestLocationUpdates("lbs", 5000, 10, mListener);
			// Fall back to ordering by heat if no location arrives in time
			new Handler().postDelayed(new Runnable() {
				public void run() {
					// Acts only if no fix arrived within 25 s and the fragment is still attached.
					// After a fix LOCATION is set, and this does nothing.
					if (ResourceTaker.LOCATION == null && isAdded()) {
						if (mAMapLocationManager != null) {
							mAMapLocationManager.removeUpdates(mListener);
							mAMapLocationManager.destory();
						}
						mAMapLocationManager = null;
						mCallback.hideLoadingDialog();
						cQuery.id(R.id.txtOrder).text(R.string.discover_filter_heat);
						// Disabling the order layout keeps the order box closed until
						// onLocationChanged re-enables it after a fix.
						cQuery.id(R.id.layoutFilterOrder).enabled(false);
						order = "heat";
						initPost();
					}
				}
			}, 25000);
		}

		// Opens a two-row list dialog backed by LocationOptionAdapter.
		cQuery.id(R.id.layoutLocation).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listDialog = new CustomPopupList(getActivity()).title("更多").adapter(new LocationOptionAdapter());
				listDialog.show();
			}
		});

		cQuery.id(R.id.layoutFilterSource).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each filter layout's selected flag records whether its choice box is open, so a
				// second tap closes the box and removes the overlay.
				if (!cQuery.id(R.id.layoutFilterSource).getSelected()) {
					openSourceChoices();
				} else {
					closeSourceChoices();
					hideBlackBG();
				}
			}
		});

		cQuery.id(R.id.layoutFilterKind).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!cQuery.id(R.id.layoutFilterKind).getSelected()) {
					openKindChoices();
				} else {
					closeKindChoices();
					hideBlackBG();
				}
			}
		});

		cQuery.id(R.id.btnOrderDistance).selected(true);
		cQuery.id(R.id.layoutFilterOrder).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The order box opens only once a location exists, because distance ordering needs
				// one.
				if (ResourceTaker.LOCATION != null) {
					if (!cQuery.id(R.id.layoutFilterOrder).getSelected()) {
						openOrderChoices();
					} else {
						closeOrderChoices();
						hideBlackBG();
					}
				}
			}
		});

		// Tapping the dark overlay closes whichever box is open.
		cQuery.id(R.id.vBlackBG).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeAllChoicesBoxes();
				hideBlackBG();
			}
		});

		cQuery.id(R.id.btnCity).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing first keeps the overlay and any open box from staying over the list
				// while the picker is shown.
				closeAllChoicesBoxes();
				hideBlackBG();
				// Opens the picker at the device's own city, not the one being browsed, or at a
				// placeholder while the device has no location.
				startActivityForResult(new Intent(getActivity(), CityChoiceActivity.class).putExtra("city_code", ResourceTaker.MY_LOCATION != null ? ResourceTaker.MY_LOCATION.cityCode : "定位中"), 118);
			}
		});
	}

	/**
	 * Closes only boxes whose layout is selected, so a box that is already closed is not animated
	 * again.
	 */
	private void closeAllChoicesBoxes() {
		if (cQuery.id(R.id.layoutFilterSource).getSelected()) {
			closeSourceChoices();
		}
		if (cQuery.id(R.id.layoutFilterKind).getSelected()) {
			closeKindChoices();
		}
		if (cQuery.id(R.id.layoutFilterOrder).getSelected()) {
			closeOrderChoices();
		}
	}

	/**
	 * Slides the box up by its own height over 300 ms; it stays visible while sliding and is set
	 * to GONE when the animation ends.
	 */
	private void closeOrderChoices() {
		cQuery.id(R.id.txtOrder).textColor(Color.parseColor("#99928F"));
		cQuery.id(R.id.layoutFilterOrder).selected(false).background(0);
		TranslateAnimation animChoices = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f);
		animChoices.setDuration(300);
		animChoices.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				cQuery.id(R.id.layoutOrderChoices).visibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		cQuery.id(R.id.layoutOrderChoices).animate(animChoices);
	}

	/**
	 * Closing the others first keeps at most one box open. The button listeners are set again on
	 * each open and replace the earlier ones.
	 */
	private void openOrderChoices() {
		closeAllChoicesBoxes();
		cQuery.id(R.id.txtOrder).textColor(Color.parseColor("#F88421"));
		cQuery.id(R.id.layoutFilterOrder).selected(true).backgroundColor(Color.parseColor("#FFFFFF")).id(R.id.layoutFilterSource).selected(false).background(0).id(R.id.layoutFilterKind).selected(false).background(0);
		TranslateAnimation animChoices = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f);
		animChoices.setDuration(300);
		cQuery.id(R.id.layoutOrderChoices).visibility(View.VISIBLE);
		cQuery.id(R.id.layoutOrderChoices).animate(animChoices);
		showBlackBG();
		cQuery.id(R.id.btnOrderDistance).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cQuery.id(R.id.btnOrderDistance).textColor(Color.parseColor("#F88421")).selected(true).id(R.id.dividerOrderDistance).backgroundColor(Color.parseColor("#F88421"));
				cQuery.id(R.id.btnOrderHeat).textColor(Color.parseColor("#99928F")).selected(false).id(R.id.dividerOrderHeat).backgroundColor(Color.parseColor("#D0C9C6"));
				cQuery.id(R.id.txtOrder).text(R.string.discover_filter_distance).textColor(Color.parseColor("#99928F"));
				closeAllChoicesBoxes();
				hideBlackBG();
				// order is set after the views change and before refreshPost, which copies it into
				// the request.
				order = "distance";
				refreshPost();
			}
		});
		cQuery.id(R.id.btnOrderHeat).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cQuery.id(R.id.btnOrderHeat).textColor(Color.parseColor("#F88421")).selected(true).id(R.id.dividerOrderHeat).backgroundColor(Color.parseColor("#F88421"));
				cQuery.id(R.id.btnOrderDistance).textColor(Color.parseColor("#99928F")).selected(false).id(R.id.dividerOrderDistance).backgroundColor(Color.parseColor("#D0C9C6"));
				cQuery.id(R.id.txtOrder).text(R.string.discover_filter_heat);
				closeAllChoicesBoxes();
				hideBlackBG();
				order = "heat";
				refreshPost();
			}
		});
	}

	/**
	 * Same slide-up and hide as closeOrderChoices, applied to the kind box.
	 */
	private void closeKindChoices() {
		cQuery.id(R.id.txtKind).textColor(Color.parseColor("#99928F"));
		cQuery.id(R.id.layoutFilterKind).selected(false).background(0);
		TranslateAnimation animChoices = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f);
		animChoices.setDuration(300);
		animChoices.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				cQuery.id(R.id.layoutKindChoices).visibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		cQuery.id(R.id.layoutKindChoices).animate(animChoices);
	}

	/**
	 * Each kind button highlights itself, greys the other four and sets kind: all 9, breakfast 1,
	 * lunch 2, dinner 3, after 4, then reloads page 1.
	 */
	private void openKindChoices() {
		closeAllChoicesBoxes();
		cQuery.id(R.id.txtKind).textColor(Color.parseColor("#F88421"));
		cQuery.id(R.id.layoutFilterKind).selected(true).backgroundColor(Color.parseColor("#FFFFFF")).id(R.id.layoutFilterSource).selected(false).background(0).id(R.id.layoutFilterOrder).selected(false).background(0);
		TranslateAnimation animChoices = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f);
		animChoices.setDuration(300);
		cQuery.id(R.id.layoutKindChoices).visibility(View.VISIBLE);
		cQuery.id(R.id.layoutKindChoices).animate(animChoices);
		showBlackBG();
		cQuery.id(R.id.btnKindAll).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cQuery.id(R.id.btnKindAll).textColor(Color.parseColor("#F88421")).id(R.id.dividerKindAll).backgroundColor(Color.parseColor("#F88421"));
				cQuery.id(R.id.btnKindLunch).textColor(Color.parseColor("#99928F")).id(R.id.dividerKindLunch).backgroundColor(Color.parseColor("#D0C9C6"));
				cQuery.id(R.id.btnKindDinner).textColor(Color.parseColor("#99928F")).id(R.id.dividerKindDinner).backgroundColor(Color.parseColor("#D0C9C6"));
				cQuery.id(R.id.btnKindAfter).textColor(Color.parseColor("#99928F")).id(R.id.dividerKindAfter).backgroundColor(Color.parseColor("#D0C9C6"));
				cQuery.id(R.id.btnKindBreakfast).textColor(Color.parseColor("#99928F")).id(R.id.dividerKindBreakfast).backgroundColor(Color.parseColor("#D0C9C6"));
				cQuery.id(R.id.txtKind).text(R.string.discover_filter_all);
				closeAllChoicesBoxes();
				hideBlackBG();
				kind = 9;
				refreshPost();
			}
		});
		cQuery.id(R.id.btnKindBreakfast).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cQuery.id(R.id.btnKindBreakfast).textColor(Color.parseColor("#F88421")).id(R.id.dividerKindBreakfast).backgroundColor(Color.parseColor("#F88421"));
				cQuery.id(R.id.btnKindLunch).textColor(Color.parseColor("#99928F")).id(R.id.dividerKindLunch).backgroundColor(Color.parseColor("#D0C9C6"));
				cQuery.id(R.id.btnKindDinner).textColor(Color.parseColor("#99928F")).id(R.id.dividerKindDinner).backgroundColor(Color.parseColor("#D0C9C6"));
				cQuery.id(R.id.btnKindAfter).textColor(Color.parseColor("#99928F")).id(R.id.dividerKindAfter).backgroundColor(Color.parseColor("#D0C9C6"));
				cQuery.id(R.id.btnKindAll).textColor(Color.parseColor("#99928F")).id(R.id.dividerKindAll).backgroundColor(Color.parseColor("#D0C9C6"));
				cQuery.id(R.id.txtKind).text(R.string.discover_filter_breakfast);
				closeAllChoicesBoxes();
				hideBlackBG();
				kind = 1;
				refreshPost();
			}
		});
		cQuery.id(R.id.btnKindLunch).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cQuery.id(R.id.btnKindLunch).textColor(Color.parseColor("#F88421")).id(R.id.dividerKindLunch).backgroundColor(Color.parseColor("#F88421"));
				cQuery.id(R.id.btnKindBreakfast).textColor(Color.parseColor("#99928F")).id(R.id.dividerKindBreakfast).backgroundColor(Color.parseColor("#D0C9C6"));
				cQuery.id(R.id.btnKindDinner).textColor(Color.parseColor("#99928F")).id(R.id.dividerKindDinner).backgroundColor(Color.parseColor("#D0C9C6"));
				cQuery.id(R.id.btnKindAfter).textColor(Color.parseColor("#99928F")).id(R.id.dividerKindAfter).backgroundColor(Color.parseColor("#D0C9C6"));
				cQuery.id(R.id.btnKindAll).textColor(Color.parseColor("#99928F")).id(R.id.dividerKindAll).backgroundColor(Color.parseColor("#D0C9C6"));
				cQuery.id(R.id.txtKind).text(R.string.discover_filter_lunch);
				closeAllChoicesBoxes();
				hideBlackBG();
				kind = 2;
				refreshPost();
			}
		});
		cQuery.id(R.id.btnKindDinner).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cQuery.id(R.id.btnKindDinner).textColor(Color.parseColor("#F88421")).id(R.id.dividerKindDinner).backgroundColor(Color.parseColor("#F88421"));
				cQuery.id(R.id.btnKindLunch).textColor(Color.parseColor("#99928F")).id(R.id.dividerKindLunch).backgroundColor(Color.parseColor("#D0C9C6"));
				cQuery.id(R.id.btnKindBreakfast).textColor(Color.parseColor("#99928F")).id(R.id.dividerKindBreakfast).backgroundColor(Color.parseColor("#D0C9C6"));
				cQuery.id(R.id.btnKindAfter).textColor(Color.parseColor("#99928F")).id(R.id.dividerKindAfter).backgroundColor(Color.parseColor("#D0C9C6"));
				cQuery.id(R.id.btnKindAll).textColor(Color.parseColor("#99928F")).id(R.id.dividerKindAll).backgroundColor(Color.parseColor("#D0C9C6"));
				cQuery.id(R.id.txtKind).text(R.string.discover_filter_dinner);
				closeAllChoicesBoxes();
				hideBlackBG();
				kind = 3;
				refreshPost();
			}
		});
		cQuery.id(R.id.btnKindAfter).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cQuery.id(R.id.btnKindAfter).textColor(Color.parseColor("#F88421")).id(R.id.dividerKindAfter).backgroundColor(Color.parseColor("#F88421"));
				cQuery.id(R.id.btnKindLunch).textColor(Color.parseColor("#99928F")).id(R.id.dividerKindLunch).backgroundColor(Color.parseColor("#D0C9C6"));
				cQuery.id(R.id.btnKindDinner).textColor(Color.parseColor("#99928F")).id(R.id.dividerKindDinner).backgroundColor(Color.parseColor("#D0C9C6"));
				cQuery.id(R.id.btnKindBreakfast).textColor(Color.parseColor("#99928F")).id(R.id.dividerKindBreakfast).backgroundColor(Color.parseColor("#D0C9C6"));
				cQuery.id(R.id.btnKindAll).textColor(Color.parseColor("#99928F")).id(R.id.dividerKindAll).backgroundColor(Color.parseColor("#D0C9C6"));
				cQuery.id(R.id.txtKind).text(R.string.discover_filter_after);
				closeAllChoicesBoxes();
				hideBlackBG();
				kind = 4;
				refreshPost();
			}
		});
	}

	/**
	 * Same slide-up and hide as closeOrderChoices, applied to the source box.
	 */
	private void closeSourceChoices() {
		cQuery.id(R.id.txtSource).textColor(Color.parseColor("#99928F"));
		cQuery.id(R.id.layoutFilterSource).selected(false).background(0);
		TranslateAnimation animChoices = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f);
		animChoices.setDuration(300);
		animChoices.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				cQuery.id(R.id.layoutSourceChoices).visibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		cQuery.id(R.id.layoutSourceChoices).animate(animChoices);
	}

	/**
	 * btnSourceAll sets source 2, sent as ate, and btnSourceFriend sets source 1, sent as desire;
	 * each choice reloads page 1.
	 */
	private void openSourceChoices() {
		closeAllChoicesBoxes();
		cQuery.id(R.id.txtSource).textColor(Color.parseColor("#F88421"));
		cQuery.id(R.id.layoutFilterSource).selected(true).backgroundColor(Color.parseColor("#FFFFFF")).id(R.id.layoutFilterKind).selected(false).background(0).id(R.id.layoutFilterOrder).selected(false).background(0);
		TranslateAnimation animChoices = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f);
		animChoices.setDuration(300);
		cQuery.id(R.id.layoutSourceChoices).visibility(View.VISIBLE);
		cQuery.id(R.id.layoutSourceChoices).animate(animChoices);
		showBlackBG();
		cQuery.id(R.id.btnSourceAll).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cQuery.id(R.id.btnSourceAll).textColor(Color.parseColor("#F88421")).id(R.id.dividerSourceAll).backgroundColor(Color.parseColor("#F88421"));
				cQuery.id(R.id.btnSourceFriend).textColor(Color.parseColor("#99928F")).id(R.id.dividerSourceFriend).backgroundColor(Color.parseColor("#D0C9C6"));
				cQuery.id(R.id.txtSource).text(R.string.discover_source_filter_ate);
				closeAllChoicesBoxes();
				hideBlackBG();
				source = 2;
				refreshPost();
			}
		});
		cQuery.id(R.id.btnSourceFriend).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cQuery.id(R.id.btnSourceFriend).textColor(Color.parseColor("#F88421")).id(R.id.dividerSourceFriend).backgroundColor(Color.parseColor("#F88421"));
				cQuery.id(R.id.btnSourceAll).textColor(Color.parseColor("#99928F")).id(R.id.dividerSourceAll).backgroundColor(Color.parseColor("#D0C9C6"));
				cQuery.id(R.id.txtSource).text(R.string.discover_source_filter_want);
				closeAllChoicesBoxes();
				hideBlackBG();
				source = 1;
				refreshPost();

			}
		});
	}

	/**
	 * vBlackBG covers the list while a box is open, and the open methods show it.
	 */
	public void showBlackBG() {
		cQuery.id(R.id.vBlackBG).visibility(View.VISIBLE);
	}

	public void hideBlackBG() {
		cQuery.id(R.id.vBlackBG).visibility(View.GONE);
	}

	/**
	 * Backs the location dialog with exactly two rows that are built fresh on every call; getItem
	 * and getItemId carry no data.
	 */
	class LocationOptionAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = new TextView(getActivity());
			tv.setPadding(25, 25, 25, 25);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setTextSize(20);
			switch (position) {
			case 0:
				tv.setText("重新定位");
				tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						listDialog.dismiss();
						// A new request starts only when none is pending; otherwise the tap just
						// closes the dialog. A fix that arrives in time goes through mListener and
						// reloads the list.
						if (mAMapLocationManager == null) {
							mCallback.showGPSLoadingDialog();
							mAMapLocationManager = LocationManagerProxy.getInstance(getActivity());
							mAMapLocationManager.requestLocationUpdates("lbs", 5000, 10, mListener);
							// After 25 s the request is torn down whether or not a fix came; the
							// error popup appears only if MY_LOCATION is still null and the
							// fragment is attached.
							new Handler().postDelayed(new Runnable() {
								public void run() {
									if (mAMapLocationManager != null) {
										mAMapLocationManager.removeUpdates(mListener);
										mAMapLocationManager.destory();
									}
									mAMapLocationManager = null;
									mCallback.hideLoadingDialog();
									if (ResourceTaker.MY_LOCATION == null && isAdded()) {
										new CustomPopupNoButton(getActivity()).setContent(getString(R.string.circle_searchlocation_error)).setIcon(R.drawable.warning).show(1500);
									}
								}
							}, 25000);
						}
					}

				});
				break;
			case 1:
				tv.setText("自定义地址");
				tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						listDialog.dismiss();
						Intent intent = new Intent(getActivity(), EditLocationActivity.class);
						// Without a location the activity is started with no extras.
						if (ResourceTaker.LOCATION != null) {
							intent.putExtra("city_code", cityCode);
							intent.putExtra("lat", ResourceTaker.LOCATION.lat);
							intent.putExtra("lon", ResourceTaker.LOCATION.lon);
							intent.putExtra("address", shortAddress);
						}
						startActivityForResult(intent, EDIT_LOCATION_REQUEST_CODE);
					}
				});
				break;
			}
			return tv;
		}
	}

	// Each list row shows up to three posts side by side
	class CardAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Rounds up to whole rows: 7 posts give 2 full rows plus 1, so 3 rows, while 6 give
			// exactly 2.
			return (posts.size() % 3 == 0) ? (posts.size() / 3) : (posts.size() / 3 + 1);
		}

		@Override
		public Object getItem(int position) {
			return posts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call and points aQuery at it.
			final View view = getActivity().getLayoutInflater().inflate(R.layout.item_discover_v2, null, false);
			aQuery = new AQuery(view);
			// Row p shows posts 3p, 3p+1 and 3p+2, so with 7 posts row 2 shows only post 6.
			final Post post1 = posts.get(position * 3);
			// Only each post's first image is shown, so every post needs at least one; URLs
			// containing http get !300 appended, and any other URL is used as it is.
			String url = post1.images.get(0).url;
			if (url.contains("http")) {
				url += "!300";
			}
			aQuery.id(R.id.imgPhoto1).image(url, true, true, 0, 0, defaultImage, AQuery.FADE_IN_NETWORK);
			aQuery.id(R.id.imgPhoto1).tag(post1).clicked(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final Post post = (Post) v.getTag();
					// card_index is the post's index in posts, which is handed back to
					// onResultFromPostDetail.
					startActivityForResult(
							new Intent(getActivity(), PostDetailActivity.class).putExtra("source", "discover").putExtra("card_id", post.id).putExtra("card_index", position * 3).putExtra("user_id", post.uid)
									.putExtra("post", post).putExtra("kind", source).putExtra("post_at", post.time).putExtra("source_user_id", post.uid).putExtra("discover_kind", source == 1 ? "desire" : "ate"), 150);
				}
			});

			// Distance is measured from MY_LOCATION, blank while unknown. Under 1000 m shows "<1",
			// over 10 km a whole number, and anything between one decimal. So 3456 m gives "3.5",
			// 12600 m gives "13", and exactly 10000 m gives "10.0".
			double de = getDistance(ResourceTaker.MY_LOCATION, post1.lat, post1.lng);
			if (de < 0) {
				aQuery.id(R.id.txtDistance1).text("");
			} else if (de < 1000) {
				aQuery.id(R.id.txtDistance1).text("<1 " + getString(R.string.circle_distance_km));
			} else if (de / 1000 > 10) {
				aQuery.id(R.id.txtDistance1).text(Math.round(de / 1000) + " " + getString(R.string.circle_distance_km));
			} else {
				DecimalFormat df = new DecimalFormat("#.0");
				aQuery.id(R.id.txtDistance1).text(df.format(de / 1000) + " " + getString(R.string.circle_distance_km));
			}

			// The second and third slots are filled only when the list reaches that far.
			if (position * 3 + 1 < posts.size()) {
				final Post post2 = posts.get(position * 3 + 1);
				url = post2.images.get(0).url;
				if (url.contains("http")) {
					url += "!300";
				}
				aQuery.id(R.id.imgPhoto2).image(url, true, true, 0, 0, defaultImage, AQuery.FADE_IN_NETWORK);
				aQuery.id(R.id.imgPhoto2).tag(post2).clicked(new OnClickListener() {
					@Override
					public void onClick(View v) {
						final Post post = (Post) v.getTag();
						startActivityForResult(
								new Intent(getActivity(), PostDetailActivity.class).putExtra("source", "discover").putExtra("card_id", post.id).putExtra("user_id", post.uid).putExtra("post_at", post.time)
										.putExtra("card_index", position * 3 + 1).putExtra("post", post).putExtra("kind", source).putExtra("source_user_id", post.uid)
										.putExtra("discover_kind", source == 1 ? "desire" : "ate"), 150);
					}
				});
				// Formatted the same way as the first card's distance.
				de = getDistance(ResourceTaker.MY_LOCATION, post2.lat, post2.lng);
				if (de < 0) {
					aQuery.id(R.id.txtDistance2).text("");
				} else if (de < 1000) {
					aQuery.id(R.id.txtDistance2).text("<1 " + getString(R.string.circle_distance_km));
				} else if (de / 1000 > 10) {
					aQuery.id(R.id.txtDistance2).text(Math.round(de / 1000) + " " + getString(R.string.circle_distance_km));
				} else {
					DecimalFormat df = new DecimalFormat("#.0");
					aQuery.id(R.id.txtDistance2).text(df.format(de / 1000) + " " + getString(R.string.circle_distance_km));
				}
			} else {
				// INVISIBLE rather than GONE keeps the empty slot's space, so the row's layout
				// stays the same.
				aQuery.id(R.id.layoutCard2).visibility(View.INVISIBLE);
			}
			if (position * 3 + 2 < posts.size()) {
				final Post post3 = posts.get(position * 3 + 2);
				url = post3.images.get(0).url;
				if (url.contains("http")) {
					url += "!300";
				}
				aQuery.id(R.id.imgPhoto3).image(url, true, true, 0, 0, defaultImage, AQuery.FADE_IN_NETWORK);
				aQuery.id(R.id.imgPhoto3).tag(post3).clicked(new OnClickListener() {
					@Override
					public void onClick(View v) {
						final Post post = (Post) v.getTag();
						startActivityForResult(
								new Intent(getActivity(), PostDetailActivity.class).putExtra("source", "discover").putExtra("card_id", post.id).putExtra("card_index", position * 3 + 2)
										.putExtra("user_id", post.uid).putExtra("post_at", post.time).putExtra("post", post).putExtra("kind", source).putExtra("source_user_id", post.uid)
										.putExtra("discover_kind", source == 1 ? "desire" : "ate"), 150);
					}
				});
				de = getDistance(ResourceTaker.MY_LOCATION, post3.lat, post3.lng);
				if (de < 0) {
					aQuery.id(R.id.txtDistance3).text("");
				} else if (de < 1000) {
					aQuery.id(R.id.txtDistance3).text("<1 " + getString(R.string.circle_distance_km));
				} else if (de / 1000 > 10) {
					aQuery.id(R.id.txtDistance3).text(Math.round(de / 1000) + " " + getString(R.string.circle_distance_km));
				} else {
					DecimalFormat df = new DecimalFormat("#.0");
					aQuery.id(R.id.txtDistance3).text(df.format(de / 1000) + " " + getString(R.string.circle_distance_km));
				}
			} else {
				aQuery.id(R.id.layoutCard3).visibility(View.INVISIBLE);
			}
			return view;
		}
	}

	/**
	 * Stops location updates while paused. A pending 25 s timer from init still runs, and if no
	 * fix has come and the fragment is attached, it falls back to heat.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (mAMapLocationManager != null) {
			mAMapLocationManager.removeUpdates(mListener);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
	}

	/**
	 * Replaces the post at index with the one returned from PostDetailActivity, keeping the list's
	 * size and order. index is the card_index sent when the detail opened, so it must still be in
	 * range, and adapter must already exist.
	 */
	public void onResultFromPostDetail(int index, Post post) {
		posts.remove(index);
		posts.add(index, post);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Sets the city button at once, then geocodes the city's name and, on a hit, makes the first
	 * result the new ResourceTaker.LOCATION. MY_LOCATION is untouched, so card distances are still
	 * measured from the device.
	 */
	public void onResultFromCityList(String code) {
		cityCode = code;
		String btncityname = new ResourceTaker(getActivity()).getCurrentCityName(cityCode).replace("市", "");
		if (btncityname.length() > 4) {
			btncityname = btncityname.substring(0, 4);
		}
		cQuery.id(R.id.btnCity).text(btncityname);
		mCallback.showLoadingDialog();
		GeocodeSearch geocodeSearch = new GeocodeSearch(getActivity());
		geocodeSearch.setOnGeocodeSearchListener(new OnGeocodeSearchListener() {

			@Override
			public void onRegeocodeSearched(RegeocodeResult result, int rCode) {

			}

			@Override
			public void onGeocodeSearched(GeocodeResult result, int rCode) {
				mCallback.hideLoadingDialog();
				// rCode 0 with at least one address is the only path that moves LOCATION.
				if (rCode == 0) {
					if (result != null && result.getGeocodeAddressList() != null && result.getGeocodeAddressList().size() > 0) {
						GeocodeAddress address = result.getGeocodeAddressList().get(0);
						Location l = new Location();
						l.cityCode = cityCode;
						l.cityName = new ResourceTaker(getActivity()).getCurrentCityName(cityCode);
						l.address = l.cityName;
						l.lat = address.getLatLonPoint().getLatitude();
						l.lon = address.getLatLonPoint().getLongitude();
						ResourceTaker.LOCATION = l;
						// The new location is a city centre, so shortAddress is emptied, the
						// address line shows only the city name, and order switches to heat with
						// its button selected.
						shortAddress = "";
						fullAddress = l.cityName;
						cQuery.id(R.id.txtLocation).text("当前 " + fullAddress);
						cQuery.id(R.id.txtOrder).text(R.string.discover_filter_heat);
						order = "heat";
						cQuery.id(R.id.btnOrderHeat).textColor(Color.parseColor("#F88421")).selected(true).id(R.id.dividerOrderHeat).backgroundColor(Color.parseColor("#F88421"));
						cQuery.id(R.id.btnOrderDistance).textColor(Color.parseColor("#99928F")).selected(false).id(R.id.dividerOrderDistance).backgroundColor(Color.parseColor("#D0C9C6"));
						refreshPost();
					} else {
						// With no result or an error code LOCATION stays as it was; order is
						// forced to heat and the order filter disabled before reloading.
						cQuery.id(R.id.txtOrder).text(R.string.discover_filter_heat);
						cQuery.id(R.id.layoutFilterOrder).enabled(false);
						order = "heat";
						refreshPost();
					}
				} else {
					cQuery.id(R.id.txtOrder).text(R.string.discover_filter_heat);
					cQuery.id(R.id.layoutFilterOrder).enabled(false);
					order = "heat";
					refreshPost();
				}
			}
		});
		// The query passes the city name as its second argument.
		GeocodeQuery q = new GeocodeQuery("", new ResourceTaker(getActivity()).getCurrentCityName(cityCode));
		geocodeSearch.getFromLocationNameAsyn(q);
	}

	/**
	 * When has_lat_lon is set, the new place is read from ResourceTaker.LOCATION, which must then
	 * hold an address, a city name and a code; shortAddress drops the city name from the address.
	 * Otherwise order falls back to heat with the order filter disabled, and the list reloads
	 * around the old location.
	 */
	public void onResultFromEditLocation(Intent data) {
		if (data.getBooleanExtra("has_lat_lon", false)) {
			fullAddress = ResourceTaker.LOCATION.address;
			cityCode = ResourceTaker.LOCATION.cityCode;
			cQuery.id(R.id.txtLocation).text("当前 " + fullAddress);
			shortAddress = fullAddress.replace(ResourceTaker.LOCATION.cityName, "");
			String btncityname = new ResourceTaker(getActivity()).getCurrentCityName(cityCode).replace("市", "");
			if (btncityname.length() > 4) {
				btncityname = btncityname.substring(0, 4);
			}
			cQuery.id(R.id.btnCity).text(btncityname);
			refreshPost();
		} else {
			cQuery.id(R.id.txtOrder).text(R.string.discover_filter_heat);
			cQuery.id(R.id.layoutFilterOrder).enabled(false);
			order = "heat";
			refreshPost();
		}
	}

	// Ellipsoidal distance in metres between the location and the given coordinates, or -1
	// without a location
	private double getDistance(Location loc, double lat, double lon) {
		double de = 0;
		if (loc == null) {
			return -1;
		}
		// Exactly equal points return 0 early; otherwise z below would be 0 and 1/sin(z) would
		// divide by zero.
		if (loc.lat == lat && loc.lon == lon) {
			return de;
		}

		// The coordinate differences and the mean latitude are scaled by D2R before any trig call.
		double deltaLambda = (loc.lon - lon) * D2R;
		double deltaPhi = (loc.lat - lat) * D2R;
		double phimean = ((loc.lat + lat) / 2.0) * D2R;
		double temp = 1 - eccentricitySquared * Math.pow(Math.sin(phimean), 2);
		// rho and nu are the meridian and prime-vertical radii of curvature at the mean latitude,
		// built from semiMajorAxis and eccentricitySquared.
		double rho = (semiMajorAxis * (1 - eccentricitySquared)) / Math.pow(temp, 1.5);
		double nu = semiMajorAxis / Math.sqrt(1 - eccentricitySquared * (Math.sin(phimean) * Math.sin(phimean)));
		// Haversine central angle between the two points, later doubled through asin.
		double z = Math.sqrt(Math.pow(Math.sin(deltaPhi / 2.0), 2) + Math.cos(lat * D2R) * Math.cos(loc.lat * D2R) * Math.pow(Math.sin(deltaLambda / 2.0), 2));
		z = 2 * Math.asin(z);
		// a is the azimuth of the line between the points, taken from the spherical sine rule.
		double a = Math.cos(lat * D2R) * Math.sin(deltaLambda) * (1 / Math.sin(z));
		a = Math.asin(a);
		// Euler's radius of curvature along azimuth a; multiplying it by the central angle gives
		// the distance.
		double r = (rho * nu) / ((rho * Math.pow(Math.sin(a), 2)) + (nu * Math.pow(Math.cos(a), 2)));
		de = z * r;
		return de;
	}

	/**
	 * Orders DiscoverCard objects by their distance from MY_LOCATION, nearest first; without
	 * MY_LOCATION every distance is -1, so all cards compare equal.
	 */
	private class DiscoverComparator implements Comparator<DiscoverCard> {

		@Override
		public int compare(DiscoverCard card1, DiscoverCard card2) {
			Double de1 = getDistance(ResourceTaker.MY_LOCATION, card1.lat, card1.lon);
			Double de2 = getDistance(ResourceTaker.MY_LOCATION, card2.lat, card2.lon);
			return de1.compareTo(de2);
		}

	}
}
