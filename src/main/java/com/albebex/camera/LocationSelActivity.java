/*
 * Lets the user pin where a dish card was made and which shop it belongs to, then uploads the
 * card. A map centred on the saved draft position, or on a one-shot network location fix, drives a
 * nearby-shop list. That list is fetched from the app's server and sorted by distance to shared
 * reference points kept in ResourceTaker. A search overlay either filters the list by shop name or
 * geocodes a typed address. Picks and edits in the name, phone and address fields go straight back
 * into the draft, and the last picked shop is kept as a serialized baseline in shared preferences.
 * Sending hands the draft to UploadService and reacts to its broadcasts by retrying, saving the
 * post locally, optionally sharing to the WeChat timeline, and clearing the draft.
 */
package com.albebex.camera;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMap.OnCameraChangeListener;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.poisearch.PoiSearch.OnPoiSearchListener;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util._AbstractActivity;
import com.albebex.camera.data.CheckDraft;
import com.albebex.camera.data.PoiDate;
import com.albebex.camera.db.DatabaseHelper;
import com.albebex.camera.db.Draft;
import com.albebex.camera.db.DraftImage;
import com.albebex.camera.db.Location;
import com.albebex.camera.db.Photo;
import com.albebex.camera.db.Post;
import com.albebex.camera.db.Social;
import com.albebex.camera.service.UploadService;
import com.albebex.camera.taker.ResourceTaker;
import com.albebex.camera.tools.Utils;
import com.albebex.camera.wxapi.Util;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationSelActivity extends _AbstractActivity {
	private LocationManagerProxy locationManager;
	private AMap aMap;
	private LocationSource.OnLocationChangedListener mListener;
	private ListView poiList;
	/**
	 * normalPoiAdapter backs the nearby list under the map and is fed poiListData. poiAdapter
	 * backs the search overlay and is fed searchPoiDatas.
	 */
	private PoiAdapter normalPoiAdapter, poiAdapter;
	/**
	 * poiListData holds the server's nearby shops, or a single placeholder row, and is the pool
	 * the shop-name search filters. searchPoiDatas is cleared and rebuilt on every non-empty
	 * keystroke in the search box.
	 */
	private List<Object> poiListData = new ArrayList<Object>(), searchPoiDatas = new ArrayList<Object>();
	private AQuery aQuery;
	private TextView poiSearchInput;
	/**
	 * moveToLocation makes the next location fix recentre the map and reset both reference points.
	 * When needGeoCodeSearch is false, one camera settle passes without a reverse geocode and the
	 * flag is then set back to true. isShowWarning spares the warning bubble on the first settle
	 * only. isSending stops repeated taps on the send button from starting a second upload.
	 */
	private boolean isSearchMode = false, moveToLocation = false, autoSetText = true, needGeoCodeSearch = false,
			isShowWarning = true, isSending = false;
	/**
	 * 0 means no search overlay, 1 means shop-name search (opened from the shop name field), and 2
	 * means address search (opened from the search button); the search-list click handler and the
	 * text watcher branch on it.
	 */
	private int searchStatus = 0;
	private RotateAnimation rotateAnimation;
	private GeocodeSearch geocoderSearch;
	private Draft draft;
	private InputMethodManager imm;
	private GeocodeQuery addressQuery;
	private IWXAPI iwxapi;
	private LayoutInflater inflater;
	private MapView mapView;
	private String nameText = "",addressText = "";
	private PoiSearch.Query query, searchQuery;
	private Boolean iswaring = false;
	private String city = "";
    /**
     * Before each upload, draft is compared with this baseline. Any difference in phone, name or
     * address, or a moved position with those three unchanged, adds the poi_iswaring extra to the
     * upload intent.
     */
    private CheckDraft checkdraft;//用于保存的。记录用户上次处理位置的信息
	/**
	 * When needsort is true, runpoisearch refetches from the server; when false, it only re-sorts
	 * the current list. isclickpoi makes the next camera settle keep draft's coordinates instead
	 * of copying the camera target. addressSearched makes the next settle skip the reference-point
	 * bookkeeping and refetch.
	 */
	private boolean needsort = true,isclickpoi = false,addressSearched = false;
	private final double D2R = 0.017453; // degree-to-radian conversion
	private final double semiMajorAxis = 6378137; // earth's major semiaxis in [m] = GRS80/WGS84
	private final double eccentricitySquared = 0.006739496742337; // squared eccentricity of the ellipsoid
	
	/**
	 * The spinner over the nearby list; its touch listener set in onCreate swallows taps while it
	 * is visible, and runpoisearch hides it once a reply or a re-sort is done.
	 */
	private void showPoiSearchStatus() {
		findViewById(R.id.poi_search_progress).setVisibility(View.VISIBLE);
	}
	
	private void hidePoiSearchStatus() {
		findViewById(R.id.poi_search_progress).setVisibility(View.GONE);
	}
	
	/**
	 * The spin animation is built once and reused: a full turn every 1000 ms about the view's
	 * centre, repeated 100 times, played on the address tag while a reverse geocode runs.
	 * stopGeoCodeSearchProgress cancels it and swaps in the success icon.
	 */
	private void showGeoCodeSearchProgress() {
		if(rotateAnimation == null) {
			rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setDuration(1000);
			rotateAnimation.setRepeatCount(100);
		}
		aQuery.id(R.id.location_address_tag).image(R.drawable.location_tag_locating).animate(rotateAnimation);
	}
	
	private void stopGeoCodeSearchProgress() {
		if(rotateAnimation != null) {
			rotateAnimation.cancel();
		}
		aQuery.id(R.id.location_address_tag).image(R.drawable.location_tag_success);
	}
	
	/**
	 * Maps each draft image to a Photo: the edited picture becomes url, the draft image's url
	 * becomes saveKey, and the original picture and name are carried over.
	 */
	private ArrayList<Photo> getPhotoList(List<DraftImage> draftImage) {
		ArrayList<Photo> photos = new ArrayList<Photo>();
		for(DraftImage image : draftImage) {
			Photo photo = new Photo();
			photo.url = image.editpic;
			photo.saveKey = image.url;
			photo.originPic = image.originpic;
			photo.name = image.name;
			photos.add(photo);
		}
		return photos;
	}
	
	/**
	 * Builds a Post from the current draft and the logged-in user in ResourceTaker.userInfo, and
	 * stores it through ORMLite. It returns null when the DAO reports a negative local id or when
	 * anything throws, so callers must check for null.
	 */
	private Post saveCardTodb(int postId, int circleId) {
		DatabaseHelper helper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		try {
			// The draft is reloaded from storage here instead of trusting the field, so the post
			// reflects what the text watchers last saved.
			draft = Utils.getDraft(this);
			Post post = new Post();
			post.postId = postId;
			post.id = postId;
			post.circleId = circleId;
			post.isLocalCreated = true;
			post.uploaded = true;
			post.scoreCount = 1;
			post.time = draft.time;
			post.type = draft.timetype;
			Social social = new Social();
			social.id = ResourceTaker.userInfo.userId;
			social.nickname = ResourceTaker.userInfo.nickname;
			social.avatar = ResourceTaker.userInfo.avatar;
			ArrayList<Social> socials = new ArrayList<Social>();
			socials.add(social);
			post.socials = socials;
			post.images = getPhotoList(Utils.getDraftImages(this));
			post.phone = draft.shoptel;
			post.restaurantName = draft.shopname;
			post.businesscard = draft.businesscard;
			post.namecardImage = draft.businesscard;
			post.address = draft.address;
			// citycode is resolved in order: city name through Utils.getCityCode, then the stored
			// administrative code, then the literal "china". For example, a blank city with
			// cityadcode set uses cityadcode.
			if(draft.city != null && !draft.city.trim().equals("")) {
				post.citycode = Utils.getCityCode(this, draft.city);
			}else if(draft.cityadcode != null) {
				post.citycode = draft.cityadcode;
			}else {
				post.citycode = "china";
			}
			post.lat = draft.lat;
			post.lng = draft.lng;
			post.poiId = draft.poiId;
			post.nickname = ResourceTaker.userInfo.nickname;
			post.avatar = ResourceTaker.userInfo.avatar;
			post.uid = ResourceTaker.userInfo.userId;
			post.createdUserId = ResourceTaker.userInfo.userId;
			post.createdUserAvatar = ResourceTaker.userInfo.avatar;
			post.ownerComment = draft.ownercomment;
			post.ateCount = 1;
			post.wanted = false;
			post.ate = true;
			// For uid 42 and time 1000 this yields "a421000".
			post.shareId = "a" + post.uid + draft.time;
			// createIfNotExists returns the stored row, and its localId is taken as the saved id.
			int saveId = helper.getDao(Post.class).createIfNotExists(post).localId;
			if(saveId < 0) {
				post = null;
			}
			return post;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Listens on the POST_ACTION broadcast registered in onCreate. Exactly one branch runs per
	 * intent: upload failure, upload finished, or a progress update.
	 */
	private BroadcastReceiver postBroadcast = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// On failure the user may either retry the same upload or keep everything as a draft
			// and leave.
			if(intent.getBooleanExtra("failed_sending_sycon", false)) {
				hideLoadingDialog();
				new CustomPopupDialog(LocationSelActivity.this).setContent(R.string.card_send_failed_warning)
					.setFirstButton(getString(R.string.edit_retry_send), new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							showLoadingDialog();
							Intent intent = new Intent(LocationSelActivity.this, UploadService.class);
							intent.putExtra("task_type", UploadService.TASK_UPLOAD_CARD);
							// The baseline phone is null when the picked shop had no phone, so it
							// is normalised to "" before the string comparison below.
							if(checkdraft.shoptel == null) {
								checkdraft.shoptel = "";
							}
							// poi_iswaring is set when name, phone or address differ from the
							// baseline, or when all three match but the coordinates differ. Only
							// an untouched pick at its original position is sent without it.
							if(checkdraft.shoptel.equals(draft.shoptel == null ? "" : draft.shoptel) && draft.shopname.equals(checkdraft.shopname) && 
									draft.address.equals(checkdraft.address)) {
								if(draft.lat != checkdraft.lat || draft.lng != checkdraft.lng) {
									intent.putExtra("poi_iswaring", true);
								}
							}else{
								intent.putExtra("poi_iswaring", true);
							}
							intent.putExtra("dish_card_id", 1);
							startService(intent);
						}
					}).setSecondButton(getString(R.string.edit_save_draft), new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Marking the draft as located hides the warning bubble on the next
							// onResume, and the baseline is saved too so a later visit can compare
							// against it.
							draft.isLocationed = true;
							Utils.saveDraft(LocationSelActivity.this, draft);
							saveCheckpoi();
							finish();
						}
					}).show();
			}else if(intent.getBooleanExtra("finish_sending", false)) {
				hideLoadingDialog();
				//发送成功，保存入库
				Post post = saveCardTodb(intent.getIntExtra("post_id", 0), intent.getIntExtra("circle_id", 0));
				// Sharing happens only when the draft asked for it and the local save produced a
				// post.
				if(draft.isShare && post != null) {
					if(iwxapi.isWXAppInstalled() && iwxapi.isWXAppSupportAPI()) {
						WXWebpageObject webpage = new WXWebpageObject();
						webpage.webpageUrl = Utils.getShareUrl(post.uid+"", post.time+"", post.uid+"");
						WXMediaMessage msg = new WXMediaMessage();
						msg.mediaObject = webpage;
						// The thumbnail comes from the first draft image, which is decoded here
						// before Utils.clearDraft runs further down and removes the draft.
						Bitmap thumb = BitmapFactory.decodeFile(Utils.getDraftImages(LocationSelActivity.this).get(0).editpic);
						Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, 100, 100, true);
						msg.thumbData = Util.bmpToByteArray(thumbBmp, false);
						if(post.ownerComment != null && !post.ownerComment.equals("")) {
							msg.title = post.ownerComment+"\n"+post.restaurantName;
						}else{
							msg.title = getString(R.string.card_share_default_text)+"\n"+post.restaurantName;
						}
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						// The transaction id is the current time in milliseconds, and it is also
						// kept in ResourceTaker.wechat_transaction.
						req.transaction = String.valueOf(System.currentTimeMillis());
						ResourceTaker.wechat_transaction = req.transaction;
						req.message = msg;
						// WXSceneTimeline posts to the user's Moments timeline rather than to a
						// single chat.
						req.scene = SendMessageToWX.Req.WXSceneTimeline;
						iwxapi.sendReq(req);
						thumbBmp.recycle();
						// Clearing both the draft and the stored baseline means the next onResume
						// finds "draft_check" empty and starts with a fresh CheckDraft.
						Utils.clearDraft(LocationSelActivity.this);
						Editor edit = sharedPreferences.edit();
						edit.putString("draft_check", "");
						edit.commit();
						finish();
						ResourceTaker.BACK_FROM_LOCATIONSEL = true;
					}else {
						// If WeChat cannot take the request, only a dialog is shown, and the
						// activity and draft stay as they are.
						new CustomPopupDialog(LocationSelActivity.this).setContent(R.string.wechat_not_support).setFirstButton(R.string.text_yes, null).show();
					}
				}else{
					Utils.clearDraft(LocationSelActivity.this);
					Editor edit = sharedPreferences.edit();
					edit.putString("draft_check", "");
					edit.commit();
					finish();
					ResourceTaker.BACK_FROM_LOCATIONSEL = true;
				}
			}else if(intent.getStringExtra("sending_progress")!= null){
				// The service's progress string is appended to the localized sending text.
				setLoadingText(getString(R.string.card_sending_progress_text)+intent.getStringExtra("sending_progress"));
			}
		}
	};
	
	private OnGeocodeSearchListener geoListener = new OnGeocodeSearchListener() {
		
		@Override
		public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
			// Success needs code 0 and a formatted address. On failure only the address hint
			// changes.
			if(rCode == 0 && result != null && result.getRegeocodeAddress() != null 
				&& result.getRegeocodeAddress().getFormatAddress() != null) {
				aQuery.id(R.id.dish_location_input).text(result.getRegeocodeAddress().getFormatAddress());
				
				ResourceTaker.CHECK_LOCATIONA.address = result.getRegeocodeAddress().getFormatAddress();//保存收索记录中使用
				
				// The city comes from the reverse-geocode reply itself, and the administrative
				// code is taken from the first nearby POI when one exists.
				draft.city = result.getRegeocodeAddress().getCity();//转成城市编码，逆向搜索里就有该信息
				if(result.getRegeocodeAddress().getPois().size() > 0){
					if(result.getRegeocodeAddress().getPois().get(0).getAdCode()!=null){
						draft.cityadcode = result.getRegeocodeAddress().getPois().get(0).getAdCode();//用于海外的耍流氓获取方式 ，海外没城市编码，只有行政编码
					}
				}
				stopGeoCodeSearchProgress();
			}else{
				aQuery.id(R.id.dish_location_input).getEditText().setHint(R.string.hint_dish_location_failed);
			}
		}
		
		@Override
		public void onGeocodeSearched(GeocodeResult result, int rCode) {
			aQuery.id(R.id.poi_search_list_progress).visibility(View.GONE);
			// Replies are only used when they answer the query the latest keystroke issued.
			// Matches are appended to searchPoiDatas, which that keystroke already cleared.
			if(rCode == 0 && addressQuery != null && result.getGeocodeQuery().equals(addressQuery)) {
				if(result != null && result.getGeocodeAddressList() != null && result.getGeocodeAddressList().size() > 0) {
					searchPoiDatas.addAll(result.getGeocodeAddressList());
					poiAdapter.setData(searchPoiDatas, PoiAdapter.TYPE_ADDRESS_SEARCH);
				}
			}
		}
		
	};
	
	private AMapLocationListener listener = new AMapLocationListener() {

		@Override
		public void onLocationChanged(AMapLocation location){
			// The fix is forwarded to the map's my-location layer through the listener the map
			// passed to locationSource.activate.
			if(location != null) {
				if(mListener != null) {
					mListener.onLocationChanged(location);
				}
				 
				// When the city is empty, the province is used instead, and the result also
				// becomes draft.city.
				city = location.getCity();
				if(city == null || city.equals("")) {
					city = location.getProvince();
				}
				
				draft.city = city; //设置地市，“门市标注”标签出来后，图标－号消失
				draft.lat = location.getLatitude();//设置地址
				draft.lng = location.getLongitude();	
				
				
				
				// This branch runs after a relocate tap or a start without draft coordinates. Both
				// reference points are set to the same new Location, the camera moves, and the
				// list is refetched.
				if(moveToLocation){
					moveToLocation = false;
					
					ResourceTaker.CHECK_LOCATIONA=new Location();
					ResourceTaker.CHECK_LOCATIONA.lat = draft.lat;
					ResourceTaker.CHECK_LOCATIONA.lon = draft.lng;
					ResourceTaker.CHECK_LOCATIONA.cityName = location.getCity();
					ResourceTaker.CHECK_LOCATIONA.cityCode = draft.city;
					ResourceTaker.CHECK_LOCATIONB=ResourceTaker.CHECK_LOCATIONA ;

					
					aMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
					runpoisearch(true);
				}else{
					// For a fix without moveToLocation, if no reference point A exists yet, A is
					// created and the list is refetched. If the fix is more than 300 m from A, B
					// moves to the fix and the list is refetched. Otherwise the current list is
					// only re-sorted.
					if(ResourceTaker.CHECK_LOCATIONA==null){
						ResourceTaker.CHECK_LOCATIONA=new Location();
	                    ResourceTaker.CHECK_LOCATIONA.lat = draft.lat;
	                    ResourceTaker.CHECK_LOCATIONA.lon = draft.lng;
	                    ResourceTaker.CHECK_LOCATIONA.cityName = location.getCity();
	                    ResourceTaker.CHECK_LOCATIONA.cityCode = draft.city;
	                    needsort = true;
					}else{ 
						if(getDistance(ResourceTaker.CHECK_LOCATIONA,draft.lat,draft.lng)>300){
							ResourceTaker.CHECK_LOCATIONB=new Location();
			                ResourceTaker.CHECK_LOCATIONB.lat = draft.lat;
			                ResourceTaker.CHECK_LOCATIONB.lon = draft.lng;
			                ResourceTaker.CHECK_LOCATIONB.cityName = location.getCity();
			                ResourceTaker.CHECK_LOCATIONB.cityCode = draft.city;
			                needsort = true;
						}else{
							needsort = false;
						}
					}
					runpoisearch(needsort);
				}
				// A reverse geocode within 2000 m fills the address field and draft.city via
				// geoListener.
				RegeocodeQuery requery = new RegeocodeQuery(new LatLonPoint(location.getLatitude(), location.getLongitude()), 2000, GeocodeSearch.AMAP);
				geocoderSearch.getFromLocationAsyn(requery);
				showPoiSearchStatus();
				// poiListData is emptied here; the server callback started by runpoisearch refills
				// it when it arrives.
				poiListData.clear();
				normalPoiAdapter.setData(poiListData, PoiAdapter.TYPE_NORMAL);
			}else{
				aQuery.id(R.id.dish_location_input).text(R.string.location_failed);
			}
			// Updates are removed and the manager is destroyed after the first callback, so each
			// request yields one fix. The relocate button creates a new manager only while this
			// field is null.
			locationManager.removeUpdates(listener);
			locationManager.destory();
			locationManager = null;
		}

		@Override
		public void onLocationChanged(android.location.Location location) {  
			
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) { 
			
		}

		@Override
		public void onProviderEnabled(String provider) {
			
		}

		@Override
		public void onProviderDisabled(String provider) {
			
		} };
	
	/**
	 * The map calls activate when its my-location layer is enabled, and onPause calls deactivate
	 * to drop the listener and release any pending location manager.
	 */
	private LocationSource locationSource = new LocationSource() {
		
		@Override
		public void deactivate() {
			mListener = null;
			if(locationManager != null) {
				locationManager.removeUpdates(listener);
				locationManager.destory();
			}
			locationManager = null;
		}
		
		@Override
		public void activate(OnLocationChangedListener onLocationChangedListener) {
			mListener = onLocationChangedListener;
		}
	};
	
	/**
	 * Handles a nearby POI search reply. Only a reply whose query equals query appends its items.
	 * An empty reply, a mismatched query or a non-zero code adds one "no result" row instead.
	 */
	private OnPoiSearchListener roundPoiSearchListener = new OnPoiSearchListener() {
		
		@Override
		public void onPoiSearched(PoiResult poiResult, int rCode) {
			hidePoiSearchStatus();
			PoiItem noResultItem = new PoiItem("", new LatLonPoint(0, 0), getString(R.string.poi_search_no_result_des), "");
			noResultItem.setAdName("");
			noResultItem.setCityName("");
			if(rCode == 0) {
				if(poiResult != null && poiResult.getQuery() != null && poiResult.getQuery().equals(query)) {
					List<PoiItem> poiItems = poiResult.getPois();
					if(poiItems != null && poiItems.size() > 0) {
						poiListData.addAll(poiItems);
						normalPoiAdapter.setData(poiListData, PoiAdapter.TYPE_NORMAL, poiResult);
					}else {
						poiListData.add(noResultItem);
						normalPoiAdapter.setData(poiListData, PoiAdapter.TYPE_NORMAL);
					}
				}else{
					poiListData.add(noResultItem);
					normalPoiAdapter.setData(poiListData, PoiAdapter.TYPE_NORMAL);
				}
			}else {
				poiListData.add(noResultItem);
				normalPoiAdapter.setData(poiListData, PoiAdapter.TYPE_NORMAL);
			}
		}
		
		@Override
		public void onPoiItemDetailSearched(PoiItemDetail poiItemDetail, int rCode) {
			
		}
	};
	
	/**
	 * Handles a keyword POI search reply. Items are appended only when the code is 0 and the reply
	 * answers searchQuery; anything else leaves the list as it is.
	 */
	private OnPoiSearchListener poiSearchListener = new OnPoiSearchListener() {
		
		@Override
		public void onPoiSearched(PoiResult poiResult, int rCode) {
			aQuery.id(R.id.poi_search_list_progress).visibility(View.GONE);
			if(rCode == 0) {
				if(poiResult != null && poiResult.getQuery() != null && poiResult.getQuery().equals(searchQuery)) {
					List<PoiItem> poiItems = poiResult.getPois();
					if(poiItems != null && poiItems.size() > 0) {
						searchPoiDatas.addAll(poiItems);
						poiAdapter.setData(searchPoiDatas, PoiAdapter.TYPE_POI_SEARCH, poiResult);
					}
				}
			}
		}
		
		@Override
		public void onPoiItemDetailSearched(PoiItemDetail poiItemDetail, int rCode) {
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aQuery = new AQuery(this);
		// The app id comes from string resources and is registered before any share request is
		// sent.
		iwxapi = WXAPIFactory.createWXAPI(this, getString(R.string.wechat_id), true);
		iwxapi.registerApp(getString(R.string.wechat_id));
		isShowWarning = true;
		// Registered here and unregistered in onDestroy, so upload broadcasts reach the activity
		// for its whole lifetime, including while it is paused.
		registerReceiver(postBroadcast, new IntentFilter("com.albebex.camera.POST_ACTION"));
		setContentView(R.layout.activity_location_sel);
		inflater = LayoutInflater.from(this);
		draft = Utils.getDraft(LocationSelActivity.this);
		findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Any touch on the screen hides the warning bubble. Returning false lets the touch
		// continue to the views below.
		findViewById(R.id.location_full_view).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				findViewById(R.id.location_warning_layout).setVisibility(View.GONE);
				return false;
			}
		});
		
		// A draft latitude of -1 means no stored position. A stored one sets isclickpoi so the
		// first camera settle does not overwrite the draft coordinates with the camera target.
		if(draft.lat != -1) {
			isclickpoi = true;
		}
		
		poiSearchInput = (TextView) findViewById(R.id.poi_search_input);
		poiSearchInput.addTextChangedListener(watcher);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(geoListener);
		poiList = (ListView) findViewById(R.id.location_poi_list);
		normalPoiAdapter = new PoiAdapter(PoiAdapter.TYPE_NORMAL);
		poiList.setAdapter(normalPoiAdapter);
		poiList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				imm.hideSoftInputFromWindow(findViewById(R.id.poi_search_input).getWindowToken(), 0);
				// Rows come from the server list and are PoiDate objects.
				PoiDate item = (PoiDate) normalPoiAdapter.getItem(position);
				//判断为“门市标准”图标脱离，\地址标签选中为绿色(选中地址后设置，选地址时“门市标注图标”出来，但标记未选中)
				if(!item.poi.equals("")) {
					aQuery.id(R.id.location_warning_layout).visibility(View.GONE);
				//取得浮层信息
					draft.poiId = item.poi;
					draft.shoptel = item.phone;
					draft.shopname = item.name;
					draft.address = item.address;
					draft.city = item.city; //设置[选中门市后该参数不为“”]
					draft.lat = Double.parseDouble(item.lat);
					draft.lng = Double.parseDouble(item.lon);
					isclickpoi = true;
					//保存上传获取到的POI
					checkdraft.poiId = item.poi;
					checkdraft.lat = Double.parseDouble(item.lat);
					checkdraft.lng = Double.parseDouble(item.lon);
					
					// Phones can be comma separated, and only the first is kept, e.g. "123,456"
					// becomes "123".
					if(item.phone != null) {
						if(item.phone.contains(",")) {
							String[] phonels = item.phone.split(",");
							checkdraft.shoptel = phonels[0];
						}else {
							checkdraft.shoptel = item.phone;
						}
					}
					
					checkdraft.shopname = item.name;
					checkdraft.address = item.address;
					checkdraft.city = item.city; //设置[选中门市后该参数不为“”]
				//用于下次收索用
					ResourceTaker.CHECK_LOCATIONA.lat=Double.parseDouble(item.lat);
					ResourceTaker.CHECK_LOCATIONA.lon=Double.parseDouble(item.lon);
				
					autoSetText = true;
					Utils.saveDraft(LocationSelActivity.this, draft);
					saveCheckpoi();
					// Clearing needGeoCodeSearch makes the settle caused by the camera move below
					// skip the reverse geocode, which would otherwise replace the shop's address.
					// The zoom is fixed at 16.
					needGeoCodeSearch = false;
					aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(Double.parseDouble(item.lat), Double.parseDouble(item.lon)), 16, 0, 0)));
					aQuery.id(R.id.dish_shop_name_input).text(item.name);
					String tel = item.phone;
					if(tel != null && tel.contains(",")) {
						aQuery.id(R.id.dish_tel_input).text(tel.split(",")[0]);
					}else{
						aQuery.id(R.id.dish_tel_input).text(tel);
					}
					
					aQuery.id(R.id.dish_location_input).text(item.address);
				}
			}
			
		});
		
		ListView searchList = (ListView) findViewById(R.id.search_poi_list);
		poiAdapter = new PoiAdapter(PoiAdapter.TYPE_POI_SEARCH);
		searchList.setAdapter(poiAdapter);
		// Handles picks in the search overlay. The row type depends on searchStatus:
		// GeocodeAddress for address search, PoiDate for shop-name search.
		searchList.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				aQuery.id(R.id.location_warning_layout).visibility(View.GONE);
				imm.hideSoftInputFromWindow(findViewById(R.id.poi_search_input).getWindowToken(), 0);
				Utils.saveDraft(LocationSelActivity.this, draft);//保存草稿
				autoSetText = true;
				needGeoCodeSearch = false;
				// Reference point A is created if needed, because both branches below write its
				// coordinates.
				if(ResourceTaker.CHECK_LOCATIONA==null) ResourceTaker.CHECK_LOCATIONA=new Location();
				// Position 0 is the first geocode match in address search, or the "new shop" row
				// that the watcher inserts at index 0 in shop-name search.
				if(position == 0) {
					if(searchStatus == 2) {
						MobclickAgent.onEvent(LocationSelActivity.this, "RestInfoNewLocation");
						GeocodeAddress item = (GeocodeAddress) poiAdapter.getItem(position);
						//定位成功后设置编辑框的值
						draft.address = item.getFormatAddress();
						draft.city = item.getCity();
						draft.cityadcode = item.getAdcode();
						Utils.saveDraft(LocationSelActivity.this, draft);//保存草稿
						aQuery.id(R.id.dish_location_input).text(draft.address);
						needGeoCodeSearch = false;
						
						ResourceTaker.CHECK_LOCATIONA.lat=item.getLatLonPoint().getLatitude();//用于下次收索用
						ResourceTaker.CHECK_LOCATIONA.lon=item.getLatLonPoint().getLongitude();
						
						// Clearing B makes sorting use A, which now holds the picked address.
						// addressSearched forces a refetch on the next camera settle.
						ResourceTaker.CHECK_LOCATIONB = null;
						addressSearched = true;
						aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(item.getLatLonPoint().getLatitude(), item.getLatLonPoint().getLongitude()), 16, 0, 0)));
					}else {
						PoiDate item = (PoiDate) poiAdapter.getItem(position);
						draft.poiId = item.poi;
						draft.shoptel = item.phone;
						// The new-shop row's address is only the add-new-shop label, so the
						// address already typed in the address field is kept instead.
						if(item.address.equals(getString(R.string.add_new_shop_text))) {
							draft.address = aQuery.id(R.id.dish_location_input).getEditText().getText().toString();
						}else {
							draft.address = item.address;
						}
						aQuery.id(R.id.dish_shop_name_input).text(item.name);
						// A new shop has no known phone, so the phone field is emptied.
						aQuery.id(R.id.dish_tel_input).text("");
					}
				}else {
					if(searchStatus == 2) {
						MobclickAgent.onEvent(LocationSelActivity.this, "RestInfoNewLocation");
						GeocodeAddress item = (GeocodeAddress) poiAdapter.getItem(position);
						//定位成功后设置编辑框的值
						draft.address = item.getFormatAddress();
						draft.city = item.getCity();
						draft.cityadcode = item.getAdcode();
						Utils.saveDraft(LocationSelActivity.this, draft);//保存草稿
						aQuery.id(R.id.dish_location_input).text(draft.address);
						needGeoCodeSearch = false;
						
						ResourceTaker.CHECK_LOCATIONA.lat=item.getLatLonPoint().getLatitude();//用于下次收索用
						ResourceTaker.CHECK_LOCATIONA.lon=item.getLatLonPoint().getLongitude();
						ResourceTaker.CHECK_LOCATIONB = null;
						addressSearched = true;
						aMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(item.getLatLonPoint().getLatitude(), item.getLatLonPoint().getLongitude()), 16, 0, 0)));
					}else{
					PoiDate poi = (PoiDate) poiAdapter.getItem(position);
					draft.poiId = poi.poi;
					draft.shoptel = poi.phone;
					draft.shopname = poi.name;
					draft.address = poi.address;
					draft.city = poi.city; //也用于收索，选取后设置为不为""
					autoSetText = true;
					
					Utils.saveDraft(LocationSelActivity.this, draft);//保存草稿
					needGeoCodeSearch = false;
					// isclickpoi is not set here, so the settle copies the camera target, which is
					// the shop's position, into the draft coordinates. changeLatLng keeps the
					// current zoom.
					aMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(Double.parseDouble(poi.lat), Double.parseDouble(poi.lon))));
					aQuery.id(R.id.dish_shop_name_input).text(poi.name);
					String tel = poi.phone;
					if(tel != null && tel.contains(",")) {
						aQuery.id(R.id.dish_tel_input).text(tel.split(",")[0]);
					}else {
						aQuery.id(R.id.dish_tel_input).text(tel);
					}
					aQuery.id(R.id.dish_location_input).text(poi.address);
					}
				}
				// Restores the normal screen and closes the overlay. The map view is resumed again
				// in case it was paused.
				aQuery.id(R.id.search_mode_btn).visibility(View.VISIBLE);
				aQuery.id(R.id.title_layout).visibility(View.VISIBLE);
				aQuery.id(R.id.search_list_layout).visibility(View.GONE);
				poiSearchInput.setText("");
				mapView.onResume();
				isSearchMode = false;
			}
		});
		//当定位失败后，再次重启地图定位
		findViewById(R.id.relocation_btn).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new request starts only when no manager is active. The request uses the
				// network provider with a 1500 ms interval and a 10 m minimum distance.
				moveToLocation = true;//当启动定位为true时，退出和定位成功都收地
				if(locationManager == null) {
					MobclickAgent.onEvent(LocationSelActivity.this, "RestInfoRelocating");
					locationManager = LocationManagerProxy.getInstance(LocationSelActivity.this);
					locationManager.setGpsEnable(true);
					locationManager.requestLocationUpdates(LocationProviderProxy.AMapNetwork, 1500, 10, listener);
					//设置定位失败超时
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							// A.address is written only by a successful reverse geocode. So after
							// 25 s without one, the address hint switches to the failure text.
							if(ResourceTaker.CHECK_LOCATIONA==null || ResourceTaker.CHECK_LOCATIONA.address==null){
								aQuery.id(R.id.dish_location_input).getEditText().setHint(R.string.hint_dish_location_failed);
							}
						}
					}, 25000);
				}
			}
		});
		
		aQuery.id(R.id.location_bubble_close_btn).clicked(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				aQuery.id(R.id.location_warning_layout).visibility(View.GONE);
			}
		});
		
		aQuery.id(R.id.edit_del_btn).clicked(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				aQuery.id(R.id.poi_search_input).text("");
			}
		});
		
		aQuery.id(R.id.search_mode_btn).clicked(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(LocationSelActivity.this, "RestInfoSearchLocation");
				isSearchMode = true;
				// Address search uses geocoding and allows up to 40 characters.
				searchStatus = 2;
				poiSearchInput.requestFocus();
				aQuery.id(R.id.search_mode_btn).visibility(View.GONE);
				aQuery.id(R.id.title_layout).visibility(View.GONE);
				aQuery.id(R.id.poi_search_input).getEditText().setHint(R.string.hint_search_location);
				aQuery.id(R.id.poi_search_input).getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
				aQuery.id(R.id.search_list_layout).visibility(View.VISIBLE);
				imm.showSoftInput(findViewById(R.id.poi_search_input), InputMethodManager.SHOW_FORCED);
			}
		});
		
		aQuery.id(R.id.dish_shop_name_input).clicked(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(LocationSelActivity.this, "RestInfoSearchLocation");
				isSearchMode = true;
				// Shop-name search filters the loaded nearby list and allows up to 15 characters.
				searchStatus = 1;
				poiSearchInput.requestFocus();
				aQuery.id(R.id.poi_search_input).getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
				aQuery.id(R.id.search_mode_btn).visibility(View.GONE);
				aQuery.id(R.id.title_layout).visibility(View.GONE);
				aQuery.id(R.id.search_list_layout).visibility(View.VISIBLE);
				aQuery.id(R.id.poi_search_input).getEditText().setHint(R.string.hint_dish_shop_name);
				imm.showSoftInput(findViewById(R.id.poi_search_input), InputMethodManager.SHOW_FORCED);
			}
		});
		
		aQuery.id(R.id.search_cancel_btn).clicked(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// Returning true swallows touches, so the list behind cannot be tapped while it is
		// loading.
		findViewById(R.id.poi_search_list_progress).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		findViewById(R.id.poi_search_progress).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		mapView = (MapView) findViewById(R.id.location_map);
		mapView.onCreate(savedInstanceState);
		// 初始化地图对象
		if(aMap == null) {
			aMap = mapView.getMap();
		}
		// Starts at zoom 16 with the built-in zoom controls hidden, because the map_zoom_in and
		// map_zoom_out buttons replace them. The my-location layer gets its fixes from
		// locationSource.
		aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
		MyLocationStyle myLocationStyle = new MyLocationStyle(); //初始化定位蓝点样式类
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_mark));// 设置小蓝点的图标
		aMap.getUiSettings().setZoomControlsEnabled(false);
		aMap.setMyLocationStyle(myLocationStyle);
		aMap.setLocationSource(locationSource);// 设置定位监听
		aMap.setMyLocationEnabled(true);// 开启定位图层
		
		aMap.setOnCameraChangeListener(new OnCameraChangeListener() {
			
			@Override
			public void onCameraChangeFinish(CameraPosition cameraPosition) {
				// Each zoom button is disabled at its limit, for example zoom in is disabled at
				// the maximum level.
				if (cameraPosition.zoom == aMap.getMaxZoomLevel()) {
					aQuery.id(R.id.map_zoom_out).enabled(true);
					aQuery.id(R.id.map_zoom_in).enabled(false);
				} else if (cameraPosition.zoom == aMap.getMinZoomLevel()) {
					aQuery.id(R.id.map_zoom_in).enabled(true);
					aQuery.id(R.id.map_zoom_out).enabled(false);
				} else {
					aQuery.id(R.id.map_zoom_out).enabled(true);
					aQuery.id(R.id.map_zoom_in).enabled(true);
				}
				
				LatLng latlng = cameraPosition.target;
				
				LatLng currentPoint = null;
				// The rest runs only when the draft has positive latitude and longitude. A draft
				// with lat -1 has no position yet and skips it.
				if(draft.lat > 0 && draft.lng > 0) {
					currentPoint = new LatLng(draft.lat, draft.lng);
				}
				if(currentPoint != null) {
					aQuery.id(R.id.map_location_icon).animate(R.anim.location_up_down);
					// The warning bubble survives the first settle and is hidden on every later
					// one.
					if(isShowWarning) {
						isShowWarning = false;
					}else {
						aQuery.id(R.id.location_warning_layout).visibility(View.GONE);
					}
					currentPoint = latlng;
					showPoiSearchStatus();
					
					// A pending isclickpoi is used up by one settle, which keeps the coordinates
					// it protected.
					if(!isclickpoi){//点击标签inputpoint时不响应
						draft.lat = cameraPosition.target.latitude;
						draft.lng = cameraPosition.target.longitude;
					}else{
						isclickpoi = false;
					}
					normalPoiAdapter.showType=PoiAdapter.TYPE_POI_SEARCH;
					
					// This works in the opposite way to the location listener. Moving more than
					// 300 m from A re-anchors A and refetches, while a smaller move only updates B
					// and re-sorts. For example, a pan of 0.001 degrees of latitude is about 111
					// m, so B moves and needsort is false.
					if(!addressSearched){
					//用于下次进入定位和收索(这里收索过后有点不准)
					if(ResourceTaker.CHECK_LOCATIONA==null){
						ResourceTaker.CHECK_LOCATIONA=new Location();
						ResourceTaker.CHECK_LOCATIONA.lat = draft.lat;
						ResourceTaker.CHECK_LOCATIONA.lon = draft.lng;
						ResourceTaker.CHECK_LOCATIONA.cityCode = draft.city;
						
						ResourceTaker.CHECK_LOCATIONB=ResourceTaker.CHECK_LOCATIONA;
					    needsort = true;
					}else{
						if(getDistance(ResourceTaker.CHECK_LOCATIONA,draft.lat,draft.lng)>300){
							ResourceTaker.CHECK_LOCATIONA=new Location();
							ResourceTaker.CHECK_LOCATIONA.lat = draft.lat;
							ResourceTaker.CHECK_LOCATIONA.lon = draft.lng;
							ResourceTaker.CHECK_LOCATIONA.cityCode = draft.city;
							
						    needsort = true;
						}else{
							ResourceTaker.CHECK_LOCATIONB=new Location();
						    ResourceTaker.CHECK_LOCATIONB.lat = draft.lat;
						    ResourceTaker.CHECK_LOCATIONB.lon = draft.lng;
						    ResourceTaker.CHECK_LOCATIONB.cityCode = draft.city;
							needsort = false;
						}
					}
					}else{
						// After an address pick, the one settle it caused refetches around the new
						// point and clears the flag.
						addressSearched = false;
						needsort = true;
					}
					
					runpoisearch(needsort);
					
					// needGeoCodeSearch starts false, so the first settle does not reverse
					// geocode, and later settles do unless a pick cleared the flag again.
					if(needGeoCodeSearch) {
						aQuery.id(R.id.dish_location_input).text("");
						showGeoCodeSearchProgress();
						RegeocodeQuery requery = new RegeocodeQuery(new LatLonPoint(currentPoint.latitude, currentPoint.longitude), 2000, GeocodeSearch.AMAP);
						geocoderSearch.getFromLocationAsyn(requery);
					}else {
						needGeoCodeSearch = true;
					}
				}
			}
			
			@Override
			public void onCameraChange(CameraPosition cameraPosition){
				
			}
		});
		
		aQuery.id(R.id.map_zoom_out).clicked(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				aMap.animateCamera(CameraUpdateFactory.zoomOut());
			}
		});
		
		aQuery.id(R.id.map_zoom_in).clicked(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				aMap.animateCamera(CameraUpdateFactory.zoomIn());
			}
		});
		
		aQuery.id(R.id.next_btn).text(R.string.text_dish_share).clicked(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!isSending) {
				// A direct send needs both a phone and a shop name. A name without a phone asks
				// for confirmation first, and a missing name only shows a message.
				if(draft.shoptel != null && !draft.shoptel.equals("") && draft.shopname != null && !draft.shopname.equals("")) {
					MobclickAgent.onEvent(LocationSelActivity.this, "PostSubmit");//分享按钮
					showLoadingDialog(R.string.card_sending_progress_text);
					Intent intent = new Intent(LocationSelActivity.this, UploadService.class);
					intent.putExtra("task_type", UploadService.TASK_UPLOAD_CARD);
					// Logs the address being sent.
					Log.i(getClass().getName(), "draft.address+"+draft.address);
					if(checkdraft.shoptel == null) {
						checkdraft.shoptel = "";
					}
					if(draft.shoptel.equals(checkdraft.shoptel) && draft.shopname.equals(checkdraft.shopname) && 
							draft.address.equals(checkdraft.address)) {
						if(draft.lat != checkdraft.lat || draft.lng != checkdraft.lng) {
							intent.putExtra("poi_iswaring", true);
						}
					}else{
						intent.putExtra("poi_iswaring", true);
					}
					
					startService(intent);
					isSending = true;
				}else {
					if(draft.shopname != null && !draft.shopname.equals("")) {
						new CustomPopupDialog(LocationSelActivity.this).setContent(R.string.edit_no_tel_warning)
							.setFirstButton(R.string.text_dish_share, new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									MobclickAgent.onEvent(LocationSelActivity.this, "PostSubmit");//分享按钮
									showLoadingDialog(R.string.card_sending_progress_text);
									Intent intent = new Intent(LocationSelActivity.this, UploadService.class);
									intent.putExtra("task_type", UploadService.TASK_UPLOAD_CARD);
									Log.i(getClass().getName(), "draft.address+"+draft.address);
									if(checkdraft.shoptel == null) {
										checkdraft.shoptel = "";
									}
									if(checkdraft.shoptel.equals(draft.shoptel == null ? "" : draft.shoptel) && draft.shopname.equals(checkdraft.shopname) && 
											draft.address.equals(checkdraft.address)) {
										if(draft.lat != checkdraft.lat || draft.lng != checkdraft.lng) {
											intent.putExtra("poi_iswaring", true);
										}
									}else{
										intent.putExtra("poi_iswaring", true);
									}
									
									startService(intent);
									isSending = true;
								}
							}).setSecondButton(R.string.dish_back_edit, new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									isSending = false;	
								}
							}).show();
					}else {
						new CustomPopupDialog(LocationSelActivity.this).setContent(R.string.edit_no_shopname_warning)
							.setFirstButton(R.string.text_yes, new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									
								}
							}).show();
					}
				}
				}
			}
		});
		TextView shopName = (TextView) findViewById(R.id.dish_shop_name_input);
		shopName.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					MobclickAgent.onEvent(LocationSelActivity.this, "RestInfoTypeRestName");
				}
			}
		});
		// Each keystroke trims the name, stores it in the draft and saves the draft, so the fields
		// persist even when the screen is left without sending.
		shopName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				nameText = s.toString().trim();
				draft.shopname = nameText;
				Utils.saveDraft(LocationSelActivity.this, draft);
				//用于收索
				if(autoSetText) {
					autoSetText = false;
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		findViewById(R.id.dish_tel_input).setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					MobclickAgent.onEvent(LocationSelActivity.this, "RestInfoTypePhone");
				}
			}
		});
		TextView address = (TextView) findViewById(R.id.dish_location_input);//地址改变
		address.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The typed address is trimmed and saved into the draft on every change, including
				// changes made by setText from picks and geocoding.
				addressText = s.toString().trim();
				draft.address = addressText;
				Utils.saveDraft(LocationSelActivity.this, draft);
				if(autoSetText) {
					autoSetText = false;
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		TextView tel = (TextView) findViewById(R.id.dish_tel_input);
		tel.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The phone is saved untrimmed of commas, so a picked multi-number phone shown as
				// its first number is replaced by that number once the field's text is set.
				draft.shoptel = s.toString().trim();
				Utils.saveDraft(LocationSelActivity.this, draft);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		// The draft and baseline are saved before this activity finishes, so the business-card
		// capture can come back to the same state.
		aQuery.id(R.id.location_capture).clicked(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(LocationSelActivity.this, "RestInfoCapNamecard");
				showLoadingDialog(R.string.capture_openning_text);
				Utils.saveDraft(LocationSelActivity.this, draft);
				saveCheckpoi();
				startActivity(new Intent(LocationSelActivity.this, CaptureActivity.class).putExtra("get_business_card", true));
				finish();
			}
		});
		
		// A business card that starts with http is loaded remotely at a 200 px target width. Any
		// other value is treated as a local file path and decoded as RGB_565.
		if(draft.businesscard != null) {
			BitmapFactory.Options option = new Options();
			option.inPreferredConfig = Config.RGB_565;
			option.outHeight = 200;
			option.outWidth = 200;
			if(draft.businesscard.startsWith("http")) {
				ImageOptions options = new ImageOptions();
				options.targetWidth = 200;
				aQuery.id(R.id.location_capture).image(draft.businesscard, options);
			}else {
				Bitmap bitmap = BitmapFactory.decodeFile(draft.businesscard, option);
				aQuery.id(R.id.location_capture).image(bitmap);
			}
		}
		
		// The intro overlay is shown once: the flag is written false before the overlay appears.
		if(sharedPreferences.getBoolean("location_first_use", true)) {
			sharedPreferences.edit().putBoolean("location_first_use", false).commit();
			showIntro();
		}
	}
	
	/**
	 * Adds an overlay over the main layout that consumes every touch and removes itself on the
	 * first finger lift.
	 */
	private void showIntro() {
		final View intro = inflater.inflate(R.layout.item_location_intro, null, false);
		final ViewGroup main = ((ViewGroup)findViewById(R.id.main_layout));
		intro.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					main.removeView(intro);
				}
				return true;
			}
		});
		
		main.addView(intro);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		// The fields are refilled from the draft, with only the first of several comma-separated
		// phones shown.
		aQuery.id(R.id.dish_shop_name_input).text(draft.shopname);
		if(draft.shoptel != null) {
			if(draft.shoptel.contains(",")) {
				String[] phonels = draft.shoptel.split(",");
				aQuery.id(R.id.dish_tel_input).text(phonels[0]);
			}else {
				aQuery.id(R.id.dish_tel_input).text(draft.shoptel);
			}
		}
		
		// The baseline is created once per activity instance and filled from preferences only when
		// a serialized copy exists.
		if(checkdraft == null){
			 //用于收索地址用（也就是上次草稿中的POI信息)
			checkdraft = new CheckDraft();
			if(!sharedPreferences.getString("draft_check", "").equals("")){
				getcheckpoi();
			}
		}
		
		aQuery.id(R.id.dish_location_input).text(draft.address);
		if(draft.isLocationed) {
			aQuery.id(R.id.location_warning_layout).visibility(View.GONE);
		}
		
		// Positive draft coordinates reuse the stored position, and anything else, including -1,
		// asks for a location fix.
		if(draft.lat > 0 && draft.lng > 0) {//用草稿定位
			if(draft.city != null) {
				city = draft.city;
			}
			// A synthetic fix carrying the draft coordinates places the my-location marker without
			// a real location request.
			AMapLocation location = new AMapLocation("");
			location.setLatitude(draft.lat);
			location.setLongitude(draft.lng);
			showPoiSearchStatus();
			
			if(ResourceTaker.CHECK_LOCATIONA==null){          //初始化一下封装类
				ResourceTaker.CHECK_LOCATIONA=new Location();
                ResourceTaker.CHECK_LOCATIONA.lat = draft.lat;
                ResourceTaker.CHECK_LOCATIONA.lon = draft.lng;
                ResourceTaker.CHECK_LOCATIONA.cityCode = draft.city;
                
                ResourceTaker.CHECK_LOCATIONB=ResourceTaker.CHECK_LOCATIONA;
                needsort = true;
			}else{
                // In this branch needsort ends true either way, so resuming from a draft always
                // refetches. A point more than 300 m from A also becomes the new A.
                if(getDistance(ResourceTaker.CHECK_LOCATIONA,draft.lat,draft.lng)>300){
                	ResourceTaker.CHECK_LOCATIONA=new Location();
                	ResourceTaker.CHECK_LOCATIONA.lat = draft.lat;
                	ResourceTaker.CHECK_LOCATIONA.lon = draft.lng;
                	ResourceTaker.CHECK_LOCATIONA.cityCode = draft.city;
                	
                    needsort = true;
                }else{
                    needsort = true;
                }
			}
            
			runpoisearch(needsort);
			
			if(mListener != null) {
				mListener.onLocationChanged(location);
			}
			
			// A stored address is shown as it is, and the flag skips the reverse geocode on the
			// next settle. Only a missing address triggers a fresh reverse geocode.
			if(draft.address != null) {
				needGeoCodeSearch = false;
				aQuery.id(R.id.dish_location_input).text(draft.address); //在地址这设置的
			}else {
				showGeoCodeSearchProgress();
				RegeocodeQuery requery = new RegeocodeQuery(new LatLonPoint(draft.lat, draft.lng), 2000, GeocodeSearch.AMAP);
				geocoderSearch.getFromLocationAsyn(requery);//----> onRegeocodeSearched-----设置地址
			}
			aMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(draft.lat, draft.lng)));
		}else {                                  //用定位点定位
			if(locationManager == null) {
				locationManager = LocationManagerProxy.getInstance(LocationSelActivity.this);
				locationManager.setGpsEnable(true);
			}
			// With moveToLocation set, the first fix recentres the map and resets both reference
			// points.
			moveToLocation = true;//当启动定位为true时，退出和定位成功都收地
			locationManager.requestLocationUpdates(LocationProviderProxy.AMapNetwork, 1500, 10, listener);
			//设置定位失败超时
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(ResourceTaker.CHECK_LOCATIONA==null || ResourceTaker.CHECK_LOCATIONA.address==null){
						aQuery.id(R.id.dish_location_input).getEditText().setHint(R.string.hint_dish_location_failed);
					}
				}
			}, 25000);
		}
		
	}
	
	/**
	 * Releases any pending location request and detaches the map's location listener. onResume
	 * starts a new request when the draft has no position.
	 */
	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
		hideLoadingDialog();
		if(locationManager != null) {
			locationManager.removeUpdates(listener);
			locationManager.destory();
			locationManager = null;
		}
		
		locationSource.deactivate();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// MapView needs these lifecycle calls forwarded to keep its state across recreation.
		mapView.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(postBroadcast);
	}
	
	@Override
	public void onBackPressed() {
		MobclickAgent.onEvent(this, "RestInfoBack");//返回
		// In search mode, back only closes the overlay and resets searchStatus to 0. Otherwise it
		// returns to CardEditActivity and finishes.
		if(isSearchMode) {
			aQuery.id(R.id.search_mode_btn).visibility(View.VISIBLE);
			aQuery.id(R.id.title_layout).visibility(View.VISIBLE);
			aQuery.id(R.id.search_list_layout).visibility(View.GONE);
			poiSearchInput.setText("");
			mapView.onResume();
			imm.hideSoftInputFromWindow(findViewById(R.id.poi_search_input).getWindowToken(), 0);
			isSearchMode = false;
			searchStatus = 0;
		}else {
			startActivity(new Intent(this, CardEditActivity.class));
			finish();
		}
	}
	
	/**
	 * mType is fixed at construction and only decides whether the placeholder view shows. showType
	 * is set by each setData call and chooses how rows are read and drawn.
	 */
	private class PoiAdapter extends BaseAdapter {
		
		public static final int TYPE_NORMAL = 0, TYPE_POI_SEARCH = 1, TYPE_ADDRESS_SEARCH = 2;
		private List<Object> mData;
		private int mType, showType = -1;
		private PoiResult mResult;
		
		public PoiAdapter(int type) {
			mType = type;
		}
		
		public PoiResult getPoiResult() {
			return mResult;
		}
		
		public int getShowType() {
			return showType;
		}
		
		/**
		 * A null list becomes an empty one, so getCount returns 0. This overload also scrolls the
		 * nearby list back to the top.
		 */
		public void setData(List<Object> data, int type) {
			if(data == null) {
				mData = new ArrayList<Object>();
			}else {
				mData = data;
			}
			showType = type;
			notifyDataSetChanged();
			poiList.setSelection(0);
		}
		
		/**
		 * Like the two-argument form but keeps the POI search result, and it does not reset the
		 * scroll position.
		 */
		public void setData(List<Object> data, int type, PoiResult result) {
			if(data == null) {
				mData = new ArrayList<Object>();
			}else {
				mData = data;
			}
			showType = type;
			mResult = result;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Views are reused through convertView. Every visibility is set on each call, so a
		 * recycled row never keeps a stale icon.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.item_poi_item, null, false);
			}
			AQuery cQuery = new AQuery(convertView);
			if(showType == TYPE_POI_SEARCH) {
				PoiDate item = (PoiDate) mData.get(position);
				// The add icon marks rows with an empty poi, such as the new-shop row, unless the
				// list is the normal type.
				if(item.poi.equals("") && showType != TYPE_NORMAL) {
					cQuery.id(R.id.poi_add_icon).visibility(View.VISIBLE);
				}else {
					cQuery.id(R.id.poi_add_icon).visibility(View.INVISIBLE);
				}
				// The "no result" row at the top never shows the add icon.
				if(position == 0 && item.name.equals(getString(R.string.poi_search_no_result_des))) {
					cQuery.id(R.id.poi_add_icon).visibility(View.INVISIBLE);
				}
				// The placeholder view shows only in the adapter built as TYPE_NORMAL, i.e. the
				// list under the map.
				if(mType == TYPE_NORMAL) {
					cQuery.id(R.id.poi_place_holder).visibility(View.VISIBLE);
				}else {
					cQuery.id(R.id.poi_place_holder).visibility(View.GONE);
				}
				cQuery.id(R.id.poi_title).text(item.name);
				cQuery.id(R.id.poi_address).text(item.address);
			}else if(showType != TYPE_ADDRESS_SEARCH) {
				PoiDate item = (PoiDate) mData.get(position);
				if(item.poi.equals("") && showType != TYPE_NORMAL) {
					cQuery.id(R.id.poi_add_icon).visibility(View.VISIBLE);
				}else {
					cQuery.id(R.id.poi_add_icon).visibility(View.INVISIBLE);
				}
				if(position == 0 && item.name.equals(getString(R.string.poi_search_no_result_des))) {
					cQuery.id(R.id.poi_add_icon).visibility(View.INVISIBLE);
				}
				if(mType == TYPE_NORMAL) {
					cQuery.id(R.id.poi_place_holder).visibility(View.VISIBLE);
				}else {
					cQuery.id(R.id.poi_place_holder).visibility(View.GONE);
				}
				cQuery.id(R.id.poi_title).text(item.name);
				cQuery.id(R.id.poi_address).text(item.address);
			}else {
				// Address rows show the formatted address as the title and the city, or the
				// province when the city is empty, underneath.
				GeocodeAddress address = (GeocodeAddress) mData.get(position);
				cQuery.id(R.id.poi_title).text(address.getFormatAddress());
				String text;
				if(address.getCity() == null || address.getCity().equals("")) {
					text = address.getProvince();
				}else {
					text = address.getCity();
				}
				cQuery.id(R.id.poi_address).text(text);
			}
			return convertView;
		}
	}
	
	/**
	 * With needsort true, the city code is resolved, the list is cleared and a nearby-shop request
	 * for page 1 is sent with the draft coordinates and the user's token. With needsort false, the
	 * current list is only re-sorted and redisplayed.
	 */
	private void runpoisearch(boolean needsort){	 
		if(needsort==true){
		new ResourceTaker(this).searchCityCode(draft.city);
		String url = ResourceTaker.getPIOReportURL();
		url += "?lon=" + draft.lng + "&lat=" + draft.lat + "&page=1&auth_token=" + ResourceTaker.userInfo.authToken;
		poiListData.clear();
		cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				if (object!=null)
				{
					try{
						// Only result_code 1 adds rows, and each card becomes one PoiDate. Any
						// other code leaves the cleared list empty before it is sorted and shown.
						if(object.getInt("result_code")==1){ //搜索成功的接口
							JSONArray poilist=object.getJSONArray("cards");
							if(poilist.length()>0){
								for (int i=0;i<poilist.length();i++){
									JSONObject objpoiitem=(JSONObject) poilist.get(i);
									PoiDate poi = new PoiDate();
									poi.poi = objpoiitem.getString("poi");
									poi.city_code = objpoiitem.getString("city_code");
									poi.lon = objpoiitem.getString("lon");
									poi.lat = objpoiitem.getString("lat");
									poi.name = objpoiitem.getString("name");
									poi.city = objpoiitem.getString("city");
									poi.address = objpoiitem.getString("address");
									poi.phone = objpoiitem.getString("phone");
									poiListData.add(poi);
								}
							}
							else{
								PoiDate poitem = new PoiDate();
								poitem.poi = "";
								poitem.address = "";
								poitem.name = getString(R.string.poi_search_no_result_des);
								poiListData.add(poitem);
                            }
						}
						sortpoilist();
						hidePoiSearchStatus();
						normalPoiAdapter.setData(poiListData, PoiAdapter.TYPE_POI_SEARCH);
						
					}catch(Exception e){
						e.printStackTrace();
					}
				}else{
					hidePoiSearchStatus();
				}
			}
		});
		}else{
			sortpoilist();
			hidePoiSearchStatus();
			normalPoiAdapter.setData(poiListData, PoiAdapter.TYPE_POI_SEARCH);
		}
	}
	
	/**
	 * Sorts poiListData in place by ascending distance, using the reference point poiComparator
	 * picks.
	 */
	private void sortpoilist(){
		Collections.sort(poiListData, new poiComparator());
	}
	/**
	 * The reference point is MY_LOCATION when A is null, B when B is set, and A otherwise. Each
	 * call parses the rows' lat and lon strings.
	 */
	private class poiComparator implements Comparator<Object>{
		@Override
		public int compare(Object o1, Object o2) {
			int ret=0;
			PoiDate poi1 = (PoiDate)o1;
			PoiDate poi2 = (PoiDate)o2;
			
			if(ResourceTaker.CHECK_LOCATIONA==null){
				Double dist1=getDistance(ResourceTaker.MY_LOCATION,Double.parseDouble(poi1.lat), Double.parseDouble(poi1.lon));
				Double dist2=getDistance(ResourceTaker.MY_LOCATION,Double.parseDouble(poi2.lat), Double.parseDouble(poi2.lon));
				
				ret=dist1.compareTo(dist2);
			}else{
				if(ResourceTaker.CHECK_LOCATIONB!=null){
					Double dist1=getDistance(ResourceTaker.CHECK_LOCATIONB,Double.parseDouble(poi1.lat), Double.parseDouble(poi1.lon));
					Double dist2=getDistance(ResourceTaker.CHECK_LOCATIONB,Double.parseDouble(poi2.lat), Double.parseDouble(poi2.lon));
					
					ret=dist1.compareTo(dist2);
				}else{
					Double dist1=getDistance(ResourceTaker.CHECK_LOCATIONA,Double.parseDouble(poi1.lat), Double.parseDouble(poi1.lon));
					Double dist2=getDistance(ResourceTaker.CHECK_LOCATIONA,Double.parseDouble(poi2.lat), Double.parseDouble(poi2.lon));
                
					ret=dist1.compareTo(dist2);
				}
			}
			return ret;
		}
	}
	/**
	 * Returns the distance in metres between a stored point and a coordinate on the ellipsoid.
	 * Identical coordinates return 0 before any trigonometry. For two points 0.001 degrees of
	 * latitude apart near 30° latitude, the angle is about 1.745e-5 rad, the azimuth is 0 so fR
	 * equals fRho of about 6.35e6 m, and the result is about 111 m.
	 */
	private double getDistance(Location location,double lat,double lon){
        if ((location.lat==lat)&&(location.lon==lon))
        {
	        return 0;
	    }else{
		    double fdLambda = (location.lon - lon) * D2R;
			double fdPhi = (location.lat - lat) * D2R;
			double fPhimean = ((location.lat + lat) / 2.0) * D2R;
			// fRho is the meridian radius of curvature and fNu the prime-vertical radius, both
			// taken at the mean latitude.
			double fTemp = 1 - eccentricitySquared * Math.pow(Math.sin(fPhimean), 2);
			double fRho = (semiMajorAxis * (1. - eccentricitySquared)) / Math.pow(fTemp, 1.5);
			double fNu = semiMajorAxis/(Math.sqrt(1 - eccentricitySquared * (Math.sin(fPhimean) * Math.sin(fPhimean))));
			 // The haversine formula gives the central angle fz between the points.
			 double fz = Math.sqrt( Math.pow(Math.sin( fdPhi / 2.0 ),2) +
			           Math.cos(D2R * lat * 1) * Math.cos(D2R * location.lat * 1) * Math.pow(Math.sin( fdLambda / 2.0),2) );
			 
			 fz = 2 * Math.asin(fz);
			 
			 // fAlpha is the azimuth, and fR blends fRho and fNu into the radius of curvature
			 // along that direction. The distance is that radius times the central angle.
			 double fAlpha = Math.cos(D2R * lat)* Math.sin(fdLambda) * 1 / Math.sin(fz);
			 fAlpha = Math.asin (fAlpha);
			 double fR = (fRho * fNu) / ((fRho * Math.pow(Math.sin(fAlpha), 2)) + (fNu * Math.pow( Math.cos(fAlpha),2)));
			 
			 return fz * fR;

	    }
	}
	
	/**
	 * Serializes the baseline with Java serialization, encodes it as Base64 and stores it under
	 * "draft_check". getcheckpoi reverses this, and a successful send resets the key to "".
	 */
	private void saveCheckpoi(){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		 try {
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(checkdraft);
			String draftBase64 = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
			
			Editor edit = sharedPreferences.edit();
			edit.putString("draft_check", draftBase64);
			edit.commit();
		 } catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Decodes and deserializes "draft_check" into checkdraft. If either step throws, checkdraft
	 * stays the fresh instance onResume created.
	 */
	private void getcheckpoi(){
		String draftBase64 = sharedPreferences.getString("draft_check", "");
		byte[] base64Bytes = Base64.decode(draftBase64.getBytes(),Base64.DEFAULT);
        ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
        ObjectInputStream ois;
		try {
			ois = new ObjectInputStream(bais);
			checkdraft = (CheckDraft) ois.readObject();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drives the search overlay on every change in the search box. What it does depends on
	 * searchStatus, which the two search entry buttons set.
	 */
	private TextWatcher watcher = new TextWatcher() {
		
		@SuppressLint("DefaultLocale")
		@Override
		public void onTextChanged(final CharSequence s,final  int start, int before,final  int count) {
			// Blank input empties the overlay list and hides the clear button.
			if(s.toString().trim().equals("")) {
				poiAdapter.setData(null, -1);
				aQuery.id(R.id.edit_del_btn).visibility(View.INVISIBLE);
			}else {
				aQuery.id(R.id.edit_del_btn).visibility(View.VISIBLE);
				searchPoiDatas.clear();
				// Address search sends an async geocode for the whole trimmed text, and
				// geoListener fills the list later.
				if(searchStatus == 2) {
					poiAdapter.setData(searchPoiDatas, PoiAdapter.TYPE_ADDRESS_SEARCH);
					// addressQuery is kept so onGeocodeSearched can drop replies to earlier keystrokes.
					addressQuery = new GeocodeQuery(s.toString().trim(), "");
					aQuery.id(R.id.poi_search_list_progress).visibility(View.VISIBLE);
					geocoderSearch.getFromLocationNameAsyn(addressQuery);
				}else if(searchStatus == 1){
					aQuery.id(R.id.poi_search_list_progress).visibility(View.VISIBLE);
					PoiDate mypoi=new PoiDate();//在门市收索时加入 "新门市”
					mypoi.name=s.toString().trim();
					mypoi.poi="";
					mypoi.address=getString(R.string.add_new_shop_text);
					// The typed name is offered first as a new shop, which is why position 0 is
					// special in the overlay's click handler.
					searchPoiDatas.add(0,mypoi);//添加新门市
					
					// The filter is a case-sensitive substring match on the name, e.g. "ab"
					// matches "cabin" but not "AB".
					for(int i=0;i<poiListData.size();i++){   //遍历已在"加载"的店
						PoiDate poidate = (PoiDate)poiListData.get(i);
						if(poidate.name.contains(s.toString().trim())){
							searchPoiDatas.add(poidate);
						}
					}
					poiAdapter.setData(searchPoiDatas, PoiAdapter.TYPE_POI_SEARCH);
					aQuery.id(R.id.poi_search_list_progress).visibility(View.GONE);
				}
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			if(s.toString().trim().length() > 15) {
			}
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};

	
}
