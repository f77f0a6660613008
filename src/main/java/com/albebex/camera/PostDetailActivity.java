/*
 * Shows one post card in full and lets the viewer react to it. The Post comes in as an intent
 * extra; if it is absent, init fetches it by card id, and initPost then rebuilds every view from
 * that shared post object and attaches the click handlers. The ate, want, comment and
 * comment-delete handlers change the in-memory post first, call initPost again to redraw, and send
 * a server request, saving through ResourceTaker either right away or once the server answers.
 * Navigation lists the installed map apps; when no current location is cached, it waits for one
 * AMap fix before launching. Sharing sends a WeChat webpage message with a thumbnail of the first
 * image, and onBackPressed hands the possibly changed post back to the caller.
 */
package com.albebex.camera;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupList;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util.SharePopupDialog;
import com.pelrinor.util._AbstractActivity;
import com.albebex.camera.db.Ate;
import com.albebex.camera.db.Comment;
import com.albebex.camera.db.Location;
import com.albebex.camera.db.Post;
import com.albebex.camera.db.Social;
import com.albebex.camera.db.Want;
import com.albebex.camera.taker.ResourceTaker;
import com.albebex.camera.tools.Utils;
import com.albebex.camera.wxapi.Util;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostDetailActivity extends _AbstractActivity {
	/**
	 * Placeholder bitmaps taken from cached drawables on the first initPost call and reused
	 * afterwards. defaultImage fills photo cells while they load; defaultAvatar stands in for
	 * avatars that are missing or still loading.
	 */
	private Bitmap defaultImage , defaultAvatar;
	/**
	 * The post that every handler reads and edits. It is null until init copies it from the intent
	 * or the card request returns, and initPost assumes it is set.
	 */
	private Post post;
	/**
	 * Send time of the card, re-read from the "post_at" extra on each initPost call. It drives the
	 * header's relative time and is sent as source_post_at with the ate, want and comment
	 * requests; it is 0 when the extra is missing.
	 */
	private long post_at;
	/**
	 * Navigation choices, one for each recognised map package found on the device. initPost clears
	 * and refills it, and ListDialogAdapter renders it.
	 */
	private List<ThirdPartyNavi> navis = new ArrayList<ThirdPartyNavi>();
	/**
	 * The popup list currently on screen, either the navigation chooser or the "more" menu. Item
	 * handlers dismiss it through this field, and each open replaces it.
	 */
	private CustomPopupList listDialog;
	/**
	 * Branch selector for openMapApp (1, 2 or 3), set from the tapped ThirdPartyNavi just before
	 * the app is opened.
	 */
	private int currentNaviType = 1;

	/**
	 * Destination kept while a location fix is pending, so mListener can pass it to openMapApp
	 * once the fix arrives.
	 */
	private double currentNaviLat = 1, currentNaviLon = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_post_detail);
		
		// The WeChat API object is created and registered before init, because the share buttons
		// wired in initPost call shareWechat, which uses iwxapi without a null check.
		iwxapi = WXAPIFactory.createWXAPI(this, getString(R.string.wechat_id),
				true);
		iwxapi.registerApp(getString(R.string.wechat_id));


		init();
	}

	@Override
	protected void onResume() {
		// onResume runs after onCreate, so when the post came with the intent, initPost runs twice
		// on start. That causes no duplication because initPost clears its lists and containers
		// before filling them. While the post is still being fetched, post is null and nothing
		// happens here.
		super.onResume();

		if (post != null) {
			// Flags are only ever set to true here. A scan of wants and ates for the signed-in
			// user's id marks the post as wanted or ate; a flag already true is never cleared, and
			// without a signed-in user both are left as they are.
			if (ResourceTaker.userInfo != null) {
				ArrayList<Want> wants = post.wants;
				for (int i = 0; i < wants.size(); i++) {
					Want want = wants.get(i);
					if (want.id == ResourceTaker.userInfo.userId) {
						post.wanted = true;
					}
				}

				ArrayList<Ate> ates = post.ates;
				for (int i = 0; i < ates.size(); i++) {
					Ate ate = ates.get(i);
					if (ate.id == ResourceTaker.userInfo.userId) {
						post.ate = true;
					}
				}
			}

			// Redraws from the current post, picking up any flags set just above.
			initPost();
		}
	}
	/**************************************************************************************
	微信分享
	 **************************************************************************************/
	private IWXAPI iwxapi;
	/**
	 * Last thumbnail made for a share; each share overwrites it.
	 */
	private Bitmap thumbBmp;
	/**
	 * Builds a WeChat webpage message pointing at the card's share URL and sends it to the given
	 * scene (WXSceneSession for a chat, WXSceneTimeline for the timeline). The thumbnail is the
	 * first image scaled to 100×100. A local path is decoded at once and the request is sent
	 * synchronously; an http URL is first downloaded into a cache file, and the request goes out
	 * from the download callback. If WeChat is missing or reports no API support, only a notice
	 * dialog appears.
	 */
	private void shareWechat(final int scene) {
		// 检查微信是否可用
		if (!iwxapi.isWXAppInstalled() || !iwxapi.isWXAppSupportAPI()) {
			new CustomPopupDialog(this).setContent(R.string.wechat_not_support)
					.setFirstButton(R.string.text_yes, null).show();
			return;
		}

		// 初始化网页类型的消息类
		final WXWebpageObject webpage = new WXWebpageObject();
		// Share link built from the post's share id and its owner's uid as a string.
		webpage.webpageUrl = Utils.getShareUrl(post.shareId, post.uid + "");

		final WXMediaMessage msg = new WXMediaMessage(webpage);

		// 封装场景数据
		if (!post.ownerComment.equals(""))
			msg.title = post.ownerComment;
		// The restaurant name becomes the description. The title is settled by the scene check
		// below, which overrides the title set just above in both branches.
		msg.description = post.restaurantName;

		// The timeline message puts the restaurant name on a second title line. For example, with
		// ownerComment "Great noodles" and restaurantName "Lan's", the timeline title is "Great
		// noodles\nLan's" while a chat title is just "Great noodles". An empty comment swaps in
		// card_share_default_text.
		if(scene == SendMessageToWX.Req.WXSceneTimeline){
			if (post.ownerComment != null && !post.ownerComment.equals(""))
				msg.title = post.ownerComment + "\n" + post.restaurantName;
			else
				msg.title = getString(R.string.card_share_default_text) + "\n" + post.restaurantName;
		}else{
			if (!post.ownerComment.equals(""))
				msg.title = post.ownerComment;
			else
				msg.title = getString(R.string.card_share_default_text);
		}

		final SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The transaction id is the current time in milliseconds as a string, so each request gets
		// its own id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = scene;// 并对应分享到朋友圈或者微信好友
		// Only the first image feeds the thumbnail, so images must hold at least one entry. The
		// "http" prefix decides between downloading the image and reading a local file.
		if (post.images.get(0).url.startsWith("http")) {
			// This dialog stays up until the download callback below closes it.
			showLoadingDialog(R.string.show_share_progress);
			// Runs after the download finishes. It sets the thumbnail, sends the request, then
			// closes the progress dialog opened above; a failed download only closes it and tells so.
			AjaxCallback<File> callback = new AjaxCallback<File>() {
				public void callback(String url, File file, AjaxStatus status) {
					super.callback(url, file, status);
					if (file == null) {
						hideLoadingDialog();
						new CustomPopupDialog(PostDetailActivity.this).setContent(R.string.card_send_failed_warning)
								.setFirstButton(R.string.ok, null).show();
						return;
					}
					// Decodes the downloaded file and scales it to a fixed 100 by 100. The byte
					// array must be in msg.thumbData before sendReq runs; otherwise the message
					// goes out without a thumbnail.
					thumbBmp = Bitmap.createScaledBitmap(
							BitmapFactory.decodeFile(file.getAbsolutePath()),
							100, 100, true);
					msg.thumbData = Util.bmpToByteArray(thumbBmp, false); // 设置缩略图
					iwxapi.sendReq(req);
					hideLoadingDialog();
				}
			};

			try {

				// The download target sits in a ".share_cache" folder under PHOTO_ROOT_DIR, and
				// every share writes to the same temp_cache.png path.
				File cacheFolder = new File(ResourceTaker.PHOTO_ROOT_DIR+".share_cache");
				if(!cacheFolder.exists())
					cacheFolder.mkdirs();

				File cache = new File(cacheFolder,"temp_cache.png");
				if(!cacheFolder.exists())
					cacheFolder.createNewFile();

				// Asynchronous; the callback above runs when the file has been written or the
				// download has failed.
				cQuery.download(post.images.get(0).url,cache,callback);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else
		{
			// Local images are decoded straight from the path held in the image url, and the
			// request is sent without any dialog.
			thumbBmp = Bitmap.createScaledBitmap(
					BitmapFactory.decodeFile(post.images.get(0).url),
					100, 100, true);
			msg.thumbData = Util.bmpToByteArray(thumbBmp, false); // 设置缩略图
			iwxapi.sendReq(req);
		}
	}
	
	/**************************************************************************************
	 * end 微信分享
	 **************************************************************************************/
	
	private void init(){
		// The back button goes through onBackPressed, so the result intent carrying the post is
		// set before the activity finishes.
		cQuery.id(R.id.btnBack).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// A serialized post in the extras skips the network entirely.
		post = (Post) getIntent().getSerializableExtra("post");
		if (post == null) {
			showLoadingDialog();
			Log.i(getLocalClassName(), "post null, refresh from network.");
			// Both extras default to -1. card_id is always sent; user_id is added only when
			// present and the viewer is signed in.
			final int userId = getIntent().getIntExtra("user_id", -1);
			final int cardId = getIntent().getIntExtra("card_id", -1);
			
			String url;
			// A signed-in viewer sends the auth token, the card id and, when present, the owner id
			// and a non-zero source_post_at. An anonymous viewer sends only the card id. Example:
			// token T, card 42 and user 7 give "?auth_token=T&card_id=42&post_user_id=7".
			if(ResourceTaker.userInfo != null){
				url = ResourceTaker.getGetCardURL() + "?auth_token=" + ResourceTaker.userInfo.authToken + "&card_id=" + cardId;
				if(userId != -1)
					url += "&post_user_id=" + userId;
				
				if(getIntent().getLongExtra("source_post_at", 0L) != 0L)
					url += "&source_post_at=" + getIntent().getLongExtra("source_post_at", 0L);
					
			}else{
				url = ResourceTaker.getGetCardURL() + "?card_id=" + cardId;
			}

			Log.i(getLocalClassName(), "http= " + url);
			// The loading dialog closes in every outcome. result_code 1 turns the "card" object
			// into a Post and draws it; any other code shows the server's error_msg. A JSON error
			// or a null response shows a generic error. All these error dialogs finish the
			// activity when confirmed.
			cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
				public void callback(String url, JSONObject object,
						AjaxStatus status) {
					hideLoadingDialog();
					if (object != null) {
						try {
							int result = object.getInt("result_code");
							if (result == 1) {
								post = new ResourceTaker(PostDetailActivity.this).generatePost(object.getJSONObject("card"));
								// isFriend turns false when the server reports is_friend 0 and the
								// viewer is not the user_id from the extras; this includes the
								// case where nobody is signed in.
								if(object.getJSONObject("card").getInt("is_friend") == 0  && (ResourceTaker.userInfo == null || userId != ResourceTaker.userInfo.userId)){
									isFriend = false;
								}
								initPost();
							} else {
								new CustomPopupDialog(
										PostDetailActivity.this)
										.setContent(object.getString("error_msg"))
										.setFirstButton(R.string.text_yes,
												new OnClickListener() {
													@Override
													public void onClick(View v) {
														finish();
													}
												}).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							new CustomPopupDialog(
									PostDetailActivity.this)
									.setContent(R.string.post_detail_get_error)
									.setFirstButton(R.string.text_yes,
											new OnClickListener() {
												@Override
												public void onClick(View v) {
													finish();
												}
											}).show();
						}
					}
					else{
						new CustomPopupDialog(
								PostDetailActivity.this)
								.setContent(R.string.post_detail_get_error)
								.setFirstButton(R.string.text_yes,
										new OnClickListener() {
											@Override
											public void onClick(View v) {
												finish();
											}
										}).show();
					}
				}
			});
		} else {
			Log.i(getLocalClassName(), "post not null:" + post.nickname);
			initPost();
		}
	}
	/**
	 * Starts true and is only cleared by the card request in init.
	 */
	private boolean isFriend = true;
	@Override
	public void onBackPressed() {

		// Returns the post, which may now carry ate, want or comment changes, under result code
		// 150. The card_index extra is passed through, or -1 when the caller sent none.
		int cardindex = getIntent().getIntExtra("card_index", -1);
		Intent intent = new Intent();
		intent.putExtra("post", post);
		intent.putExtra("card_index", cardindex);
		setResult(150, intent);
		finish();
	}

	/**
	 * Rebuilds the whole screen from post and re-attaches every handler; post must be non-null.
	 * Every change made on this screen calls it again, so each section clears its container or
	 * list before adding views; otherwise rows and photos would pile up on each redraw.
	 */
	private void initPost() {

		// The name card image shows only for a non-blank URL, and tapping it opens
		// PhotoViewActivity in name-card mode at position 0. Otherwise the view is hidden and its
		// listener removed.
		if (post.namecardImage != null && !post.namecardImage.trim().equals("")) {
			cQuery.id(R.id.imgNameCard).image(post.namecardImage, true,
					true, 0, 0, defaultImage, AQuery.FADE_IN);

			cQuery.id(R.id.imgNameCard).clicked(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(PostDetailActivity.this, PhotoViewActivity.class)
							.putExtra("isNameCard", true)
							.putExtra("pos", 0)
							.putExtra("namecard", post.namecardImage));
				}
			});
		} else {
			cQuery.id(R.id.imgNameCard).clicked(null).visibility(View.GONE);
		}
		
		// When the extra is missing this is 0, so the elapsed time computed below exceeds a day
		// and the date branch formats time 0.
		post_at = getIntent().getLongExtra("post_at", 0L);
		// 查找已安装的地图App
		PackageManager packageManager=getPackageManager();
		// Installed packages are matched by exact package name, so navis follows the device's
		// package order rather than a fixed app order.
		List<PackageInfo> packageInfos=packageManager.getInstalledPackages(0);

		// Cleared so that each redraw does not add the same map apps again.
		navis.clear();
		if (packageInfos!=null)
		{
			for (int i = 0; i <packageInfos.size(); i++) {
				String packName=packageInfos.get(i).packageName;
				// Each match gets the type number that openMapApp switches on: 1 for this package,
				// 2 for com.autonavi.minimap and 3 for com.google.android.apps.maps. All three use
				// the post's lat and lng as the destination.
				if (packName.equals("com.baidu.BaiduMap")) {
					ThirdPartyNavi navi = new ThirdPartyNavi();
					navi.appName = getString(R.string.post_detail_map_baidu);
					navi.appIcon = packageInfos.get(i).applicationInfo.loadIcon(packageManager);
					navi.lat = post.lat;
					navi.lon = post.lng;
					navi.type = 1;
					navis.add(navi);
				}
				if (packName.equals("com.autonavi.minimap")) {
					ThirdPartyNavi navi = new ThirdPartyNavi();
					navi.appName = getString(R.string.post_detail_map_gaode);
					navi.appIcon = packageInfos.get(i).applicationInfo.loadIcon(packageManager);
					navi.lat = post.lat;
					navi.lon = post.lng;
					navi.type = 2;
					navis.add(navi);
				}
				if (packName.equals("com.google.android.apps.maps")) {
					ThirdPartyNavi navi = new ThirdPartyNavi();
					navi.appName = getString(R.string.post_d4etail_map_google);
					navi.appIcon = packageInfos.get(i).applicationInfo.loadIcon(packageManager);
					navi.lat = post.lat;
					navi.lon = post.lng;
					navi.type = 3;
					navis.add(navi);
				}
			}
		}
		
		// Loaded only once; later calls keep the first bitmaps.
		if (defaultImage == null) {
			defaultImage = cQuery.getCachedImage(R.drawable.default_photo);
		}
		if (defaultAvatar == null) {
			defaultAvatar = cQuery.getCachedImage(R.drawable.default_avatar1);
		}

		cQuery.id(R.id.txtNickName).text(post.nickname);

		// Picks an avatar size variant. A URL ending in "/0" has its final "0" replaced by "132";
		// any other URL gets "!132" appended. For example "img/0" becomes "img/132" and
		// "img/a.jpg" becomes "img/a.jpg!132".
		String avatar = post.avatar;
		if (avatar.endsWith("/0")) {
			avatar = avatar.substring(0, avatar.length() - 1) + "132";
		} else {
			avatar += "!132";
		}
		ImageOptions options = new ImageOptions();
		// The radius is half of 132, so the avatar is drawn as a circle, and preset shows
		// defaultAvatar while loading. The creator avatar below reuses these same options.
		options.round = 132 / 2;
		options.preset = defaultAvatar;
		options.animation = AQuery.FADE_IN;
		if (avatar == null || avatar.equals("")
				|| avatar.equals("http://")) {

			cQuery.id(R.id.card_avatar).image(defaultAvatar);

		} else {

			cQuery.id(R.id.card_avatar).image(avatar, options);
		}
		// Applies the same size rewrite to the avatar of the card's creator. The creator can
		// differ from the poster; the uid check further down marks that case with the forwarding
		// badge.
		String creatorAvatar = post.createdUserAvatar;
		if (creatorAvatar.endsWith("/0")) {
			creatorAvatar = creatorAvatar.substring(0, creatorAvatar.length() - 1)
					+ "132";
		} else {
			creatorAvatar+="!132";
		}
		if (creatorAvatar == null || creatorAvatar.equals("")
				|| (creatorAvatar.equals("http://!132"))) {
			
			cQuery.id(R.id.imgCreatorAvatar).image(defaultAvatar);
		} else {
			
			cQuery.id(R.id.imgCreatorAvatar).image(creatorAvatar, options);
		}
		
		// Opens the creator's diary with createdUserId, passes post.nickname as user_name and
		// forwards the caller's fromDiary flag.
		cQuery.id(R.id.imgCreatorAvatar).getImageView().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(PostDetailActivity.this, DiaryActivity.class).putExtra(
						"user_id", post.createdUserId).putExtra("user_name", post.nickname)
						.putExtra("fromDiary", getIntent().getBooleanExtra("fromDiary", false)));
			}
		});
	
		// The display name prefers the viewer's remark for the poster; a null or empty remark
		// falls back to nickname. The lookup is repeated for each test rather than stored.
		if (new ResourceTaker(this).checkUsersRemark(post.uid) == null) {
			cQuery.id(R.id.card_nick_name)
					.text(post.nickname);
		} else if (new ResourceTaker(this).checkUsersRemark(post.uid).equals(""))
			cQuery.id(R.id.card_nick_name)
					.text(post.nickname);
		else 
			cQuery.id(R.id.card_nick_name)
					.text(new ResourceTaker(this).checkUsersRemark(post.uid.intValue()));
		
		// Elapsed milliseconds pick the label: under 10 s the circle_soon_ago text, under a minute
		// whole seconds, under an hour whole minutes, under a day whole hours, and otherwise the
		// date in circle_date_format. Example: 150000 ms gives 150000/1000/60 = 2 minutes, by
		// integer division.
		long past = new Date().getTime() - post_at;
		if (past < 10 * 1000) {

			cQuery.id(R.id.card_more_info)
			.text(" " + getString(R.string.circle_soon_ago));
		} else if (past < 60 * 1000) {
			long seconds = past / 1000;
			cQuery.id(R.id.card_more_info)
					.text(" " + seconds + getString(R.string.circle_seconds_ago));
		} else if (past < 60 * 60 * 1000) {
			long minutes = past / 1000 / 60;
			cQuery.id(R.id.card_more_info)
					.text(" " + minutes +  getString(R.string.circle_mintues_ago));
		} else if (past < 24 * 60 * 60 * 1000) {
			long hours = past / 1000 / 60 / 60;
			cQuery.id(R.id.card_more_info)
					.text(" " + hours +  getString(R.string.circle_hours_ago));
		} else {
			DateFormat df = new SimpleDateFormat(
					getString(R.string.circle_date_format));
			cQuery.id(R.id.card_more_info)
					.text(" " + df.format(new Date(post_at)));
		}

		// When opened with the discovernearby extra, the screen shows a distance whenever the
		// current location is known and hides the line otherwise. Under 1000 m prints rounded
		// metres; over 10 km prints rounded kilometres. In between, one decimal is shown: 4560 m
		// prints "4.6", 12400 m prints "12", and exactly 10000 m prints "10.0" because 10 is not
		// greater than 10.
		if (getIntent().getStringExtra("discovernearby") != null
				&& getIntent().getStringExtra("discovernearby").equals(
					"discovernearby")) {
			if (ResourceTaker.MY_LOCATION != null) {
				cQuery.id(R.id.card_loatcion).getTextView()
						.setVisibility(View.VISIBLE);
				double distance = getDistance(ResourceTaker.MY_LOCATION, post.lat,
						post.lng);
				if (distance < 1000) {
					cQuery.id(R.id.card_loatcion)
							.getTextView()
							.setText(
									Math.round(distance)+" "
											+ getString(R.string.circle_distance_meter));
				} else if (distance / 1000 > 10) {
					cQuery.id(R.id.card_loatcion)
							.getTextView()
							.setText(
									Math.round(distance / 1000)+" "
											+ getString(R.string.circle_distance_km));
				} else {
					DecimalFormat df = new DecimalFormat("#.0");
					cQuery.id(R.id.card_loatcion)
							.getTextView()
							.setText(
									df.format(distance / 1000)
											+ " "
											+ getString(R.string.circle_distance_km));
				}
			} else {
				cQuery.id(R.id.card_loatcion).getTextView()
						.setVisibility(View.GONE);
			}
		} else if (ResourceTaker.MY_LOCATION != null) {
			cQuery.id(R.id.card_loatcion).getTextView()
					.setVisibility(View.VISIBLE);
			if (post.citycode.equals(ResourceTaker.MY_LOCATION.cityCode)) {
				double distance = getDistance(ResourceTaker.MY_LOCATION, post.lat, post.lng);
				if (distance < 1000) {
					cQuery.id(R.id.card_loatcion)
							.getTextView()
							.setText(
									Math.round(distance)+" "
											+ getString(R.string.circle_distance_meter));
				} else if (distance / 1000 > 10) {
					cQuery.id(R.id.card_loatcion)
							.getTextView()
							.setText(
									Math.round(distance / 1000)+" "
											+ getString(R.string.circle_distance_km));
				} else {
					DecimalFormat df = new DecimalFormat("#.0");
					cQuery.id(R.id.card_loatcion)
							.getTextView()
							.setText(
									df.format( distance/1000) + " "
											+ getString(R.string.circle_distance_km));
				}
			} else if (post.citycode.equals("china")) {
				cQuery.id(R.id.card_loatcion).getTextView()
						.setVisibility(View.GONE);
			} else {
				cQuery.id(R.id.card_loatcion)
						.getTextView()
						.setText(" "+new ResourceTaker(this)
								.getCurrentCityName(post.citycode));
			}
		} else {
			cQuery.id(R.id.card_loatcion).getTextView()
					.setVisibility(View.VISIBLE);
			cQuery.id(R.id.card_loatcion)
					.getTextView()
					.setText(" "+new ResourceTaker(this)
							.getCurrentCityName(post.citycode));
		}
		
		// The boxed ids are compared with equals. A card whose poster is not its creator gets the
		// forwarding badge as the label background.
		if(!post.uid.equals(post.createdUserId))
			cQuery.id(R.id.card_laber).background(R.drawable.circle_forwarding_icon);

		// Two views carry the owner comment. textview_ownercomment is shown or hidden by an empty
		// check; txtOwnerComment is only ever made visible, when the trimmed comment is not empty.
		if (post.ownerComment != null && !post.ownerComment.equals("")) {

			cQuery.id(R.id.textview_ownercomment).getTextView().setText(post.ownerComment);
			cQuery.id(R.id.textview_ownercomment).getTextView()
					.setVisibility(View.VISIBLE);
		} else {
			cQuery.id(R.id.textview_ownercomment).getTextView()
					.setVisibility(View.GONE);
		}
		Log.i(getLocalClassName(), "comment = " + post.ownerComment);
		if (post.ownerComment != null && !post.ownerComment.trim().equals("")) {
			cQuery.id(R.id.txtOwnerComment).text(post.ownerComment).visibility(View.VISIBLE);
		}

		// Resets the grid before laying out photos: the second and third rows are hidden and all
		// three frames emptied. The add methods make a row visible again when they use it.
		cQuery.id(R.id.layoutPhotoSecondLine).visibility(View.GONE);
		cQuery.id(R.id.layoutPhotoThirdLine).visibility(View.GONE);
		((FrameLayout) cQuery.id(R.id.layoutPhotoFirstLine).getView()).removeAllViews();
		((FrameLayout) cQuery.id(R.id.layoutPhotoSecondLine).getView()).removeAllViews();
		((FrameLayout) cQuery.id(R.id.layoutPhotoThirdLine).getView()).removeAllViews();

		// The image count sets the layout. One image fills the width; 2 make one row of halves,
		// and 4 make two rows of halves (images 0–1 and 2–3). Counts 3, 5 and 6 use rows of
		// thirds, and 7 to 9 use three rows of thirds. addThreePhotos drops cells past the last
		// image, so 5 images show 0–2 and then 3–4. Any other count, including 0, draws no photos.
		switch (post.images.size()) {
		case 1:
			addOnlyOnePhoto(post);
			break;
		case 2:
			addTwoPhotos(post, 0);
			break;
		case 3:
			addThreePhotos(post, 0);
			break;
		case 4:
			addTwoPhotos(post, 0);
			addTwoPhotos(post, 1);
			break;
		case 5:
		case 6:
			addThreePhotos(post, 0);
			addThreePhotos(post, 1);
			break;
		case 7:
		case 8:
		case 9:
			addThreePhotos(post, 0);
			addThreePhotos(post, 1);
			addThreePhotos(post, 2);
			break;
		}

		// The counters show the stored totals, which the ate and want handlers increment locally.
		cQuery.id(R.id.txtAteCount).text(""+post.ateCount);
		cQuery.id(R.id.txtDesireCount).text(""+post.wantCount);

		// socials
		if (post.socials.size() == 0) {
			cQuery.id(R.id.layoutSocial).visibility(View.GONE);
			cQuery.id(R.id.dividerWant).visibility(View.GONE);
		} else {
			cQuery.id(R.id.layoutSocial).visibility(View.VISIBLE);
			cQuery.id(R.id.dividerWant).visibility(View.VISIBLE);
			
			((LinearLayout) cQuery.id(R.id.layoutWant).getView()).removeAllViews();

			// Screen size in pixels sets both the number of avatars per row and the row and avatar
			// sizes, using fixed resolution cases. Screens up to 480x854 get 10 per row; others
			// get PAGE_SOCIALS_LINECOUNT.
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			int width = wm.getDefaultDisplay().getWidth();
			int height = wm.getDefaultDisplay().getHeight();
			
			int linecount = ResourceTaker.PAGE_SOCIALS_LINECOUNT;
			
			if(width <= 480 && height <= 854) linecount = 10;
			// The row count is ceil(size/linecount), with a minimum of 1. Example: linecount 10
			// and 23 socials give ceil(2.3) = 3 rows; 4 socials give 4/10 = 0, so 1 row.
			int lines;
			if (post.socials.size()/linecount < 1)
				lines=1;
			else
				lines = (int) Math.ceil(post.socials.size()/(double)linecount);
			for(int j = 0; j < lines; j++) {
			LinearLayout wantLayout = new LinearLayout(this);
			wantLayout.setOrientation(LinearLayout.HORIZONTAL);
			wantLayout.setGravity(Gravity.CENTER_VERTICAL);
			
			// Row heights are raw pixels: 50 on small screens, 65 at 720 wide (1184 or 1280 tall),
			// 68 at 768x1280 and 105 otherwise.
			if (width<=480 && height<= 854) {
				wantLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 50));
			}else if (width==720 && height==1184) {
				wantLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 65));
			}else if (width==720 && height==1280) {
				wantLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 65));
			}else if(width == 768 && height == 1280)
				wantLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 68));
			else
				wantLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 105));
				
			// The last row stops at the end of the list. With 23 socials and linecount 10, row j =
			// 2 spans indices 20 to 22, because 30 exceeds 23.
			int endItems = linecount*(j+1) > post.socials.size() ? post.socials.size():linecount*(j+1);
			for (int i = linecount*j; i < endItems; i++) {
					final Social social = post.socials.get(i);
					ImageView imgView = new ImageView(this);
					AQuery imgAQuery = new AQuery(imgView);
					LinearLayout.LayoutParams params;
					// Avatar squares follow the same screen cases (34, 45, 48 or 69 px), with a 10
					// px right margin and 1 px padding inside the avatar_bg frame.
					if (width<=480 && height<= 854) {
						params = new LinearLayout.LayoutParams(34,34);
					}else if (width==720 && height==1184) {
						params = new LinearLayout.LayoutParams(45,45);
					}else if (width==720 && height==1280) {
						params = new LinearLayout.LayoutParams(45,45);
					}else if(width == 768 && height == 1280)
						params = new LinearLayout.LayoutParams(48,48);
					else
						params = new LinearLayout.LayoutParams(69,69);
					
					params.setMargins(0,0,10,0);
					imgView.setBackgroundResource(R.drawable.avatar_bg);
					imgView.setPadding(1,1,1,1);
					imgView.setLayoutParams(params);
					String avatarUrl = social.avatar;
					
					// Same size rewrite as the header avatar, at size 64: "/0" becomes "/64", and
					// anything else gets "!64". A radius of 32 draws it as a circle.
					if (avatarUrl.endsWith("/0")) {
						avatarUrl = avatarUrl
								.substring(0, avatarUrl.length() - 1) + "64";
					} else{
						avatarUrl+="!64"; 
					}
					ImageOptions option = new ImageOptions();
					option.round = 64 / 2;
					option.preset = defaultAvatar;
					option.animation = AQuery.FADE_IN;
					if (avatarUrl == null || avatarUrl.trim().equals("")
							|| avatarUrl.trim().equals("http://!64")) {
						
						imgAQuery
								.image(defaultAvatar);
					} else {
						
						imgAQuery.image(
								avatarUrl, option);
					}

				// Each avatar opens that user's diary and forwards the fromDiary flag, like the
				// creator avatar.
				imgAQuery.clicked(new OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(PostDetailActivity.this, DiaryActivity.class)
									.putExtra("user_id", social.id)
									.putExtra("user_name", social.nickname)
									.putExtra("fromDiary", getIntent().getBooleanExtra("fromDiary", false)));
						}
					});

					wantLayout.addView(imgView);
			}
			((LinearLayout) cQuery.id(R.id.layoutWant).getView()).addView(wantLayout);
		}}

		// comments
		if (post.comments.size() == 0) {
			// This block runs after the socials block, so its visibility settings win. The divider
			// depends on the comments alone, and the social layout is forced visible whenever
			// there are comments, even with no socials.
			cQuery.id(R.id.dividerWant).visibility(View.GONE);
			cQuery.id(R.id.layoutComments).visibility(View.GONE);
			if(post.socials.size()==0)
				cQuery.id(R.id.layoutSocial).visibility(View.GONE);
			else
				cQuery.id(R.id.layoutSocial).visibility(View.VISIBLE);
		} else {
			cQuery.id(R.id.layoutSocial).visibility(View.VISIBLE);
			cQuery.id(R.id.dividerWant).visibility(View.VISIBLE);
			cQuery.id(R.id.layoutComments).visibility(View.VISIBLE);
			((LinearLayout) cQuery.id(R.id.layoutScore).getView()).removeAllViews();

			int startPos = 0;
			for (int i = startPos; i < post.comments.size(); i++) {
				final Comment comment = post.comments.get(i);
				// Each comment gets a fresh row, inflated without a parent and appended to
				// layoutScore at the end of the loop. aQuery is repointed at that row for the
				// setters below.
				View v = getLayoutInflater().inflate(R.layout.item_detail_comment, null, false);
				aQuery = new AQuery(v);
				// The name shows the viewer's remark for the commenter when one is set and
				// non-empty, and otherwise userName. The comment is stored as the view tag, so the
				// handler reads the author from the clicked view.
				if (new ResourceTaker(this).checkUsersRemark(comment.userId) == null) {
					
					aQuery.id(R.id.txtNickName)
							.tag(comment).text(comment.userName)
							.clicked(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Comment comment = (Comment) v.getTag();
									Intent intent;
									
									intent = new Intent(
											PostDetailActivity.this,
											DiaryActivity.class).putExtra(
											"user_id", comment.userId).putExtra(
											"user_name", comment.userName);
									
									startActivity(intent);
								}
							});
				} else if (new ResourceTaker(this)
						.checkUsersRemark(comment.userId).equals("")) {

					aQuery.id(R.id.txtNickName)
							.tag(comment).text(comment.userName)
							.clicked(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Comment comment = (Comment) v.getTag();
									Intent intent;
									
									intent = new Intent(
											PostDetailActivity.this,
											DiaryActivity.class).putExtra(
											"user_id", comment.userId).putExtra(
											"user_name", comment.userName);
									
									startActivity(intent);
								}
							});
				} else {
					aQuery.id(R.id.txtNickName)
							.tag(comment)
							.text(new ResourceTaker(this)
									.checkUsersRemark(comment.userId.intValue()))
							.clicked(new OnClickListener() {
								@Override
								public void onClick(View v) {
									Comment comment = (Comment) v.getTag();
									Intent intent;
									
									intent = new Intent(
											PostDetailActivity.this,
											DiaryActivity.class).putExtra(
											"user_id", comment.userId).putExtra(
											"user_name", comment.userName);
									
									startActivity(intent);
								}
							});
				}
				// A non-zero targetId marks a reply: the reply row appears, and the target's
				// remark is looked up here and written into comment.targetRemark before the label
				// is chosen.
				if (comment.targetId != null && comment.targetId != 0) {
					aQuery.id(R.id.layoutReply).visibility(View.VISIBLE);
					comment.targetRemark = new ResourceTaker(this).checkUsersRemark(comment.targetId);
					if (comment.targetRemark == null) {
						aQuery.id(R.id.txtTargetName)
								.tag(comment).text(comment.targetName)
								.clicked(new OnClickListener() {
									@Override
									public void onClick(View v) {
										Comment comment = (Comment) v.getTag();
										Intent intent;
										
										intent =  new Intent(
												PostDetailActivity.this,
												DiaryActivity.class).putExtra(
												"user_id", comment.targetId).putExtra(
												"user_name",comment.targetName);
										
										startActivity(intent);
									}
								});
					}else if (comment.targetRemark.equals("")) {
						aQuery.id(R.id.txtTargetName)
								.tag(comment).text(comment.targetName)
								.clicked(new OnClickListener() {
									@Override
									public void onClick(View v) {
										Comment comment = (Comment) v.getTag();
										Intent intent;
										
										intent =  new Intent(
												PostDetailActivity.this,
												DiaryActivity.class).putExtra(
												"user_id", comment.targetId).putExtra(
												"user_name", comment.targetName);
										
										startActivity(intent);
									}
								});
					}
					
					else {
						aQuery.id(R.id.txtTargetName)
								.tag(comment).text(comment.targetRemark)
								.clicked(new OnClickListener() {
									@Override
									public void onClick(View v) {
										Comment comment = (Comment) v.getTag();
										Intent intent;
										
										intent = new Intent(
												PostDetailActivity.this,
												DiaryActivity.class).putExtra(
												"user_id", comment.targetId).putExtra(
												"user_name",new ResourceTaker(PostDetailActivity.this).checkUsersRemark(comment.targetId.intValue()));
										
										startActivity(intent);
									}
								});
					}
				}
				aQuery.id(R.id.txtComment).text(comment.comment);
				// past is reused for each comment's own timestamp, with the same thresholds as the
				// header but without the leading space.
				past = new Date().getTime() - comment.time;
				if (past < 10 * 1000) {
					aQuery.id(R.id.txtTime).text(getString(R.string.circle_soon_ago));
				} else if (past < 60 * 1000) {
					long seconds = past / 1000;
					aQuery.id(R.id.txtTime).text(seconds + getString(R.string.circle_seconds_ago));
				} else if (past < 60 * 60 * 1000) {
					long minutes = past / 1000 / 60;
					aQuery.id(R.id.txtTime).text(minutes +  getString(R.string.circle_mintues_ago));
				} else if (past < 24 * 60 * 60 * 1000) {
					long hours = past / 1000 / 60 / 60;
					aQuery.id(R.id.txtTime).text(hours + getString(R.string.circle_hours_ago));
				} else {
					DateFormat df = new SimpleDateFormat(
							getString(R.string.circle_date_format));
					aQuery.id(R.id.txtTime).text(
							df.format(new Date(comment.time)));
				}

				// The commenter avatar uses the 64 size rewrite and the circular placeholder.
				String avatarUrl = comment.avatar;
				if (avatarUrl.endsWith("/0")) {
					avatarUrl = avatarUrl
							.substring(0, avatarUrl.length() - 1) + "64";
				} else {
					avatarUrl+="!64";
				}
				ImageOptions option = new ImageOptions();
				option.round = 64 / 2;
				option.preset = defaultAvatar;
				option.animation = AQuery.FADE_IN;
				if (avatarUrl == null || avatarUrl.trim().equals("")
						|| avatarUrl.trim().equals("http://!64")) {

					aQuery.id(R.id.imgAvatar)
							.image(defaultAvatar);
				} else {

					
					aQuery.id(R.id.imgAvatar).image(
							avatarUrl, option);
				}

				aQuery.id(R.id.imgAvatar)
				.clicked(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(PostDetailActivity.this, DiaryActivity.class).putExtra(
								"user_id", comment.userId).putExtra("user_name", comment.userName));
					}
				});
				// The loop index is copied into a final for the handlers. It is the comment's
				// position in post.comments, which deleteComment and showCommentBar index into.
				final int pos = i;
				// Taps on the comment text depend on who is viewing. A signed-in viewer replies to
				// other people's comments and is offered deletion of their own. An id of 0 marks a
				// comment added here whose server id has not been stored yet (see showCommentBar),
				// and it gets the same prompt. Signed-out taps only call checkLogin.
				if (ResourceTaker.userInfo != null) {
					if (comment.userId != ResourceTaker.userInfo.userId) {
						aQuery.id(R.id.txtComment).tag(post)
								.clicked(new OnClickListener() {
									@Override
									public void onClick(View v) {

										showCommentBar(pos, (Post) v.getTag());
									}
								});
					} else {
						if (comment.id != 0) {
							aQuery.id(R.id.txtComment).tag(post)
									.clicked(new OnClickListener() {
										@Override
										public void onClick(final View view) {

											new CustomPopupDialog(
													PostDetailActivity.this)
													.setContent(
															R.string.circle_delete_my_comment)
													.setFirstButton(
															R.string.circle_delete,
															new OnClickListener() {
																@Override
																public void onClick(
																		View v) {
																	deleteComment(
																			pos,
																			(Post) view.getTag());
																}
															})
													.setSecondButton(
															R.string.text_cancel,
															new OnClickListener() {
																@Override
																public void onClick(
																		View v) {
																}
															}).show();
										}
									});
						} else {
							aQuery.id(R.id.txtComment).tag(post)
									.clicked(new OnClickListener() {
										@Override
										public void onClick(final View view) {

											new CustomPopupDialog(
													PostDetailActivity.this)
													.setContent(
															R.string.circle_delete_my_comment)
													.setFirstButton(
															R.string.circle_delete,
															new OnClickListener() {
																@Override
																public void onClick(
																		View v) {
																	deleteComment(
																			pos,
																			(Post) view.getTag());
																}
															})
													.setSecondButton(
															R.string.text_cancel,
															new OnClickListener() {
																@Override
																public void onClick(
																		View v) {
																}
															}).show();
										}
									});
						}
					}
				} else {
					aQuery.id(R.id.txtComment).tag(post)
							.clicked(new OnClickListener() {
								@Override
								public void onClick(View v) {

									checkLogin();
								}
							});
				}
				((LinearLayout) cQuery.id(R.id.layoutScore).getView()).addView(v);
			}
		}

		// Starts a new top-level comment; index -1 means there is no reply target.
		cQuery.id(R.id.btnPostComment).tag(post)
				.clicked(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (checkLogin()) {
							showCommentBar(-1, (Post) v.getTag());
						}
					}
				});

		// Meal kinds 1 to 4 pick the label; any other value leaves the text unchanged.
		if (post.type == 1)
			cQuery.id(R.id.txtKind).text(R.string.circle_morning);
		if (post.type == 2)
			cQuery.id(R.id.txtKind).text(R.string.circle_lunch);
		if (post.type == 3)
			cQuery.id(R.id.txtKind).text(R.string.circle_dinner);
		if (post.type == 4)
			cQuery.id(R.id.txtKind).text(R.string.circle_after_night);
		

		// The want button shows the selected icon once wanted. It is disabled for a locally
		// created post that has not been uploaded, and otherwise shows the normal icon with grey
		// text.
		if (post.wanted) {
			cQuery.id(R.id.btnWant)
					.getButton().setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.circle_want_icon_selected, 0, 0, 0);
		} else {
			if (post.isLocalCreated && !post.uploaded) {
				cQuery.id(R.id.btnWant).enabled(false);
			} else {
				cQuery.id(R.id.btnWant).textColor(Color.parseColor("#AEA8A5"));
				cQuery.id(R.id.btnWant)
						.getButton()
						.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.circle_want_icon_normal, 0, 0, 0);
			}

		}
		
		// The tag is the post, so the handler reads the uid and nickname of the post that was
		// current when initPost ran.
		cQuery.id(R.id.card_avatar).tag(post)
				.clicked(new OnClickListener() {
					@Override
					public void onClick(View v) {

						startActivity(new Intent(PostDetailActivity.this, DiaryActivity.class).putExtra(
								"user_id", ((Post) v.getTag()).uid).putExtra("user_name",
								((Post) v.getTag()).nickname));
					}
				});
		
		// Once disabled here, the ate button is never re-enabled by this method.
		if (post.ate) {
			cQuery.id(R.id.btnAte).enabled(false).getView().setSelected(true);
		} else if (post.isLocalCreated && !post.uploaded) {
			cQuery.id(R.id.btnAte).enabled(false);
		}
		
		// The ate handler proceeds only when checkLogin returns true and the post has no earlier
		// ate. The tagged post gets ate set, a new Ate for the current user at the front, and that
		// user's Social moved to the front. ResourceTaker.updateAte saves it, the count rises and
		// the screen redraws. Only then is the server told, with forwarding 1 or 0 taken from the
		// ate_repost preference, which defaults to true.
		cQuery.id(R.id.btnAte).tag(post).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!checkLogin())
					return;

				if (post.ate)
					return;

				((Post) v.getTag()).ate = true;
				//Ate
				Ate ate = new Ate();
				ate.id = ResourceTaker.userInfo.userId;
				ate.nickname = ResourceTaker.userInfo.nickname;
				ate.avatar = ResourceTaker.userInfo.avatar;
				((Post) v.getTag()).ates.add(0,ate);
				//Social
				Social social = new Social();
				social.id = ResourceTaker.userInfo.userId;
				social.nickname = ResourceTaker.userInfo.nickname;
				social.avatar = ResourceTaker.userInfo.avatar;
				
				// Breaking straight after remove keeps the for-each iterator from advancing over a
				// modified list, which would throw ConcurrentModificationException. At most one
				// existing entry for the user is removed.
				for (Social s :((Post) v.getTag()).socials) {
					if(s.id == ResourceTaker.userInfo.userId){
						((Post) v.getTag()).socials.remove(s);
						break;
					}
				}
				((Post) v.getTag()).socials.add(0,social);
				
				int uid = ((Post) v.getTag()).uid;
				int id = ((Post) v.getTag()).id;

				new ResourceTaker(PostDetailActivity.this).updateAte(uid,id, ate,social);
				post.ateCount++;

				// refresh
				initPost();

				// initPost just attached a new listener to this same button; clearing it leaves
				// the button without a handler until the next redraw, by which time post.ate has
				// also disabled it.
				v.setOnClickListener(null);

				// Both branches send the same fields except forwarding. post_at is the current
				// time as a string, and source_post_at is the card's time from the extras.
				if(sharedPreferences.getBoolean("ate_repost", true)){

					Map<String,Object> params = new HashMap<String,Object>();
					params.put("auth_token",ResourceTaker.userInfo.authToken);
					params.put("card_id",((Post) v.getTag()).id);
					params.put("post_user_id",((Post) v.getTag()).uid);
					params.put("forwarding",1);
					params.put("post_at",""+System.currentTimeMillis());
					params.put("source_post_at",post_at);

					cQuery.ajax(ResourceTaker.getAteCardURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject object, AjaxStatus status) {
							if (object == null)
								return;
							// The response is only parsed; nothing from it is shown or stored.
							try {
								int result = object.getInt("result_code");
								if (result == 1) {
									object.getInt("card_id");
									object.getInt("circle_id");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}else{
					Map<String,Object> params = new HashMap<String,Object>();
					params.put("auth_token",ResourceTaker.userInfo.authToken);
					params.put("card_id",((Post) v.getTag()).id);
					params.put("post_user_id",((Post) v.getTag()).uid);
					params.put("forwarding",0);
					params.put("post_at",""+System.currentTimeMillis());
					params.put("source_post_at",post_at);

					cQuery.ajax(ResourceTaker.getAteCardURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject object, AjaxStatus status) {
						}
					});
				}
			}
		});

		// The want handler mirrors the ate handler, with these differences: the Want is appended
		// at the end of wants; local saving is skipped when a "source" extra is present; the
		// listener stays attached, and post.wanted blocks repeats; the request goes to the desire
		// URL without a forwarding flag.
		cQuery.id(R.id.btnWant).tag(post).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!checkLogin())
					return;

				if (post.wanted)
					return;
				
				
				((Post) v.getTag()).wanted = true;

				Want want = new Want();
				
				want.id = ResourceTaker.userInfo.userId;
				want.nickname = ResourceTaker.userInfo.nickname;
				want.avatar = ResourceTaker.userInfo.avatar;
				((Post) v.getTag()).wants.add(want);
				
				Social social = new Social();
				social.id = ResourceTaker.userInfo.userId;
				social.nickname = ResourceTaker.userInfo.nickname;
				social.avatar = ResourceTaker.userInfo.avatar;
				for (Social s :((Post) v.getTag()).socials) {
					if(s.id == ResourceTaker.userInfo.userId){
						((Post) v.getTag()).socials.remove(s);
						break;
					}
				}
				((Post) v.getTag()).socials.add(0,social);
				int uid = ((Post) v.getTag()).uid;
				int id = ((Post) v.getTag()).id;
				if(getIntent().getStringExtra("source")==null)
					new ResourceTaker(PostDetailActivity.this).updateWant(uid,id, want,social);
				post.wantCount++;
				initPost();
				
				Map<String,Object> params = new HashMap<String,Object>();
				params.put("auth_token",ResourceTaker.userInfo.authToken);
				params.put("card_id",id);
				
				params.put("post_user_id",uid);
				params.put("post_at",""+System.currentTimeMillis());
				params.put("source_post_at",post_at);
				
				cQuery.ajax(ResourceTaker.getDesireCardURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object, AjaxStatus status) {
						// The reply is only logged.
						if (object != null)
							Log.i(getClass().getName(), object.toString());
					}
				});
			}
		});

		// 餐厅信息
		cQuery.id(R.id.txtRestName).text(post.restaurantName).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cQuery.id(R.id.layoutRestInfo).visibility(View.VISIBLE);
				cQuery.id(R.id.txtRestName).clicked(null);
			}
		});
		// Removes the handler attached just above; from here on, the name only gets an expand
		// handler after btnCloseExpand is tapped.
		cQuery.id(R.id.txtRestName).clicked(null);


		// Collapses the restaurant panel and re-arms the name, so the next tap expands it once and
		// then disarms itself.
		cQuery.id(R.id.btnCloseExpand).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cQuery.id(R.id.layoutRestInfo).visibility(View.GONE);
				cQuery.id(R.id.txtRestName).text(post.restaurantName)
						.clicked(new OnClickListener() {
							@Override
							public void onClick(View v) {
								cQuery.id(R.id.layoutRestInfo).visibility(View.VISIBLE);
								cQuery.id(R.id.txtRestName).clicked(null);
							}
						});
			}
		});
		// A phone number gets a confirm dialog: the word "phone" in detail_call_popup is replaced
		// by the number, and the second button dials directly with ACTION_CALL. Without a number,
		// the phone row and its divider line2 are hidden.
		if (post.phone != null && !post.phone.trim().equals("")) {
			cQuery.id(R.id.txtPhone).text(post.phone).clicked(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new CustomPopupDialog(PostDetailActivity.this)
							.setContent(
									getString(R.string.detail_call_popup)
											.replace("phone", post.phone))
							.setFirstButton(getString(R.string.text_cancel),
									new OnClickListener() {
										@Override
										public void onClick(View v) {
										}
									})
							.setSecondButton(getString(R.string.text_yes),
									new OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(
													Intent.ACTION_CALL, Uri
															.parse("tel:"
																	+ post.phone));
											startActivity(intent);
										}
									}).show();

				}
			});
		} else {
			cQuery.id(R.id.txtPhone).text(null).clicked(null).visibility(View.GONE);
			cQuery.id(R.id.line2).visibility(View.GONE);
		}

		// The address must be non-blank and not the literal "null". Tapping it offers navigation,
		// or shows a notice when the package scan at the top of initPost found no supported map
		// app.
		if (post.address != null && !post.address.trim().equals("") && !post.address.trim().equals("null")) {
			cQuery.id(R.id.txtLocation).text(post.address)
					.clicked(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (navis.size() == 0) {
								new CustomPopupDialog(
										PostDetailActivity.this)
										.setContent(
												getString(R.string.post_detail_no_navi_app))
										.setFirstButton(
												R.string.text_yes,
												new OnClickListener() {
													@Override
													public void onClick(View v) {
													}
												}).show();
							} else {
								listDialog = new CustomPopupList(
										PostDetailActivity.this)
										.title(getString(R.string.post_detail_choose_navigation)).adapter(
												new ListDialogAdapter());
								listDialog.show();
							}
						}
					});
		} else {
			cQuery.id(R.id.txtLocation).visibility(View.GONE);
		}
		
	// listDialog is replaced on each open, so the item handlers dismiss whichever list is showing.
	cQuery.id(R.id.btnMore).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listDialog = new CustomPopupList(PostDetailActivity.this).title(
						"更多").adapter(new MoreListAdapter());
				listDialog.show();
			}
		});


		// Both share targets go through shareWechat; only the scene differs.
		cQuery.id(R.id.btnShare).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new SharePopupDialog(PostDetailActivity.this)
						.setShareToFriend(new OnClickListener() {
							@Override
							public void onClick(View v) {
								shareWechat(SendMessageToWX.Req.WXSceneSession);
							}
						})
						.setShareToTimeline(new OnClickListener() {
							@Override
							public void onClick(View v) {
								shareWechat(SendMessageToWX.Req.WXSceneTimeline);
							}
						}).show();
			}
		});
	}

	/**
	 * A single image is a full-width square (side = screen width), stretched with FIT_XY. It loads
	 * the plain URL, without the size suffix the grid cells add, and opens the viewer at position
	 * 0.
	 */
	private void addOnlyOnePhoto(final Post post) {

		ImageView imgDish = new ImageView(this);
		AQuery imgDishQuery = new AQuery(imgDish).id(imgDish);

		Display display = getWindowManager().getDefaultDisplay();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				display.getWidth(), display.getWidth());
		
		imgDish.setLayoutParams(params);
		imgDish.setScaleType(ScaleType.FIT_XY);

		String url = post.images.get(0).url;
			
		imgDishQuery.image(url, true, true, 0,
				0, defaultImage, AQuery.FADE_IN)
				.clicked(new OnClickListener() {
					@Override
					public void onClick(View v) {
						
						startActivity(new Intent(PostDetailActivity.this, PhotoViewActivity.class)
								.putExtra("post", post)
								.putExtra("pos", 0));
					}
				});
		((FrameLayout) cQuery.id(R.id.layoutPhotoFirstLine).getView()).addView(imgDish);
	}

	private void addTwoPhotos(final Post post, final int line) {

		Display display = getWindowManager().getDefaultDisplay();
		// Each half cell is width × 0.99167 / 2, truncated. On a 720 px screen: 720 × 0.99167 =
		// 714.0, halved to 357, leaving a 6 px gap between the left cell and the right-aligned
		// one.
		int imageSize = (int) (display.getWidth() * 0.99167f / 2);
			ImageView imgDish1 = new ImageView(this);
			AQuery imgDishQuery = new AQuery(imgDish1).id(imgDish1);

			FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(imageSize, imageSize);
			
			imgDish1.setLayoutParams(params1);
			imgDish1.setScaleType(ScaleType.FIT_XY);

			String url;
			if (line == 0) {
				url = post.images.get(0).url;
			} else {
				url = post.images.get(2).url;
			}
			// The suffix is added only to http URLs, so local files load unchanged.
			if(url.startsWith("http")) url += "!half";

			imgDishQuery.image(url, true, true, 0,
					0, defaultImage, AQuery.FADE_IN
					).clicked(new OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(PostDetailActivity.this, PhotoViewActivity.class)
									.putExtra("post", post)
									.putExtra("pos", line == 0 ? 0 : 2));

						}
					});

			if (line == 0)
				((FrameLayout) cQuery.id(R.id.layoutPhotoFirstLine).getView()).addView(imgDish1);
			else
				((FrameLayout) cQuery.id(R.id.layoutPhotoSecondLine)
						.visibility(View.VISIBLE).getView()).addView(imgDish1);
				
			ImageView imgDish2 = new ImageView(this);
			AQuery imgDishQuery1 = new AQuery(imgDish2).id(imgDish2);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageSize, imageSize);

			// Right gravity pushes the second cell to the frame's right edge; the first cell keeps
			// the default top-left position.
			params.gravity = Gravity.RIGHT;
			imgDish2.setLayoutParams(params);
			imgDish2.setScaleType(ScaleType.FIT_XY);
			
			if (line == 0) {
			url = post.images.get(1).url;
			} else { 
				url = post.images.get(3).url;
			}
			
			if(url.startsWith("http")) url += "!half";
			imgDishQuery1.image(url,
					true, true, 0, 0, defaultImage, AQuery.FADE_IN
					).clicked(new OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(PostDetailActivity.this, PhotoViewActivity.class)
							.putExtra("post", post)
							.putExtra("pos", line == 0 ? 1 : 3));
						}
					});

			if (line == 0)
				((FrameLayout) cQuery.id(R.id.layoutPhotoFirstLine).getView()).addView(imgDish2);
			else
				((FrameLayout) cQuery.id(R.id.layoutPhotoSecondLine).getView()).addView(imgDish2);
	}

	private void addThreePhotos(final Post post, final int line) {
		
		Display display = getWindowManager().getDefaultDisplay();
		// Sizes the third-width cells. 720 × 0.98333 = 708.0, and dividing by 3 and truncating
		// gives 235, so three cells fill 705 px and leave two gaps of about 7 px.
		int imageSize = (int) (display.getWidth() * 0.98333f / 3);

		ImageView imgDish1 = new ImageView(this);
		AQuery imgDishQuery = new AQuery(imgDish1).id(imgDish1);

		FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(imageSize, imageSize);

		imgDish1.setLayoutParams(params1);
		imgDish1.setScaleType(ScaleType.FIT_XY);

		String url;
		switch (line) {
		case 0:
			url = post.images.get(0).url;
			break;
		case 1:
			url = post.images.get(3).url;
			break;
		default:
			url = post.images.get(6).url;
			break;
		}
		
		if(url.startsWith("http")) url += "!onethird";
		imgDishQuery.image(url,
				true, true, 0, 0, defaultImage, AQuery.FADE_IN
				).clicked(new OnClickListener() {
					@Override
					public void onClick(View v) {
						
						int i = 0;
						
						switch (line) {
						case 0:
							i = 0;
							break;
						case 1:
							i = 3;
							break;
						default:
							i =  6;
							break;
						}

						startActivity(new Intent(PostDetailActivity.this, PhotoViewActivity.class)
								.putExtra("post", post)
								.putExtra("pos", i));
					}
				});

		switch (line) {
		case 0:
			((FrameLayout) cQuery.id(R.id.layoutPhotoFirstLine).getView()).addView(imgDish1);
			break;
		case 1:
			((FrameLayout) cQuery.id(R.id.layoutPhotoSecondLine)
					.visibility(View.VISIBLE).getView()).addView(imgDish1);
			break;
		default:
			((FrameLayout) cQuery.id(R.id.layoutPhotoThirdLine)
					.visibility(View.VISIBLE).getView()).addView(imgDish1);
			break;
		}
		
		
		boolean hasSecond = true;
		if (line == 2 && post.images.size() < 8) {
			hasSecond = false;
		}

		if (hasSecond) {
			ImageView imgDish2 = new ImageView(this);
			AQuery imgDishQuery1 = new AQuery(imgDish2).id(imgDish2);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageSize, imageSize);
			
			params.gravity = Gravity.CENTER;
			imgDish2.setLayoutParams(params);
			imgDish2.setScaleType(ScaleType.FIT_XY);

			switch (line) {
			case 0:
				url = post.images.get(1).url;
				break;
			case 1:
				url = post.images.get(4).url;
				break;
			default:
				url = post.images.get(7).url;
				break;
			}
			
			if (url.startsWith("http")) url += "!onethird";

			imgDishQuery1.image(
					url, true, true, 0, 0, defaultImage, AQuery.FADE_IN
					).clicked(new OnClickListener() {
						@Override
						public void onClick(View v) {
							int i = 0;
							
							switch (line) {
							case 0:
								i = 1;
								break;
							case 1:
								i = 4;
								break;
							default:
								i = 7;
								break;
							}

							startActivity(new Intent(PostDetailActivity.this, PhotoViewActivity.class)
									.putExtra("post", post)
									.putExtra("pos", i));
						}
					});

			switch (line) {
			case 0:
				((FrameLayout) cQuery.id(R.id.layoutPhotoFirstLine).getView()).addView(imgDish2);
				break;
			case 1:
				((FrameLayout) cQuery.id(R.id.layoutPhotoSecondLine).getView()).addView(imgDish2);
				break;
			default:
				((FrameLayout) cQuery.id(R.id.layoutPhotoThirdLine).getView()).addView(imgDish2);
				break;
			}
			
		}

		boolean hasThird = true;
		if (line == 1 && post.images.size() < 6) {
			hasThird = false;
		}
		if (line == 2 && post.images.size() < 9) {
			hasThird = false;
		}

		if (hasThird) {
			ImageView imgDish3 = new ImageView(this);
			AQuery imgDishQuery1 = new AQuery(imgDish3).id(imgDish3);

			FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(
					imageSize, imageSize);

			params3.gravity = Gravity.RIGHT;
			imgDish3.setLayoutParams(params3);
			imgDish3.setScaleType(ScaleType.FIT_XY);

			switch (line) {
			case 0:
				url = post.images.get(2).url;
				break;
			case 1:
				url = post.images.get(5).url;
				break;
			default:
				url = post.images.get(8).url;
				break;
			}
			
			if (url.startsWith("http")) url += "!onethird";
			
			imgDishQuery1.image(
					url, true, true, 0, 0, defaultImage, AQuery.FADE_IN
					).clicked(new OnClickListener() {
						@Override
						public void onClick(View v) {
							int i = 0;
							
							switch (line) {
							case 0:
								i = 2;
								break;
							case 1:
								i = 5;
								break;
							default:
								i = 8;
								break;
							}

							startActivity(new Intent(PostDetailActivity.this, PhotoViewActivity.class)
									.putExtra("post", post)
									.putExtra("pos", i));
						}
					});

			switch (line) {
			case 0:
				((FrameLayout) cQuery.id(R.id.layoutPhotoFirstLine).getView()).addView(imgDish3);
				break;
			case 1:
				((FrameLayout) cQuery.id(R.id.layoutPhotoSecondLine).getView()).addView(imgDish3);
				break;
			default:
				((FrameLayout) cQuery.id(R.id.layoutPhotoThirdLine).getView()).addView(imgDish3);
				break;
			}
			
		}
	}

	/**
	 * Rows of the navigation chooser, one for each entry in navis. getItem returns null and ids
	 * are positions; each getView builds a new TextView with the app's icon on the left.
	 */
	class ListDialogAdapter extends BaseAdapter {

		@Override
		public int getCount() {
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ThirdPartyNavi navi = navis.get(position);
			TextView tv = new TextView(PostDetailActivity.this);

			tv.setText(navi.appName);
			tv.setCompoundDrawablesWithIntrinsicBounds(navi.appIcon, null, null, null);
			tv.setCompoundDrawablePadding(30);
			tv.setPadding(25, 25, 25, 25);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setTextSize(20);

			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping a row records its type. With a cached current location, the map app
					// opens at once. Otherwise the destination is kept, a location manager is
					// created on first use, and updates are requested (provider "lbs", 5000 ms
					// interval, 10 m distance); mListener opens the app when a fix arrives. Either
					// way the chooser closes.
					currentNaviType = navi.type;
	

					if (ResourceTaker.MY_LOCATION == null) {

						
						if (mAMapLocationManager == null) {
							mAMapLocationManager = LocationManagerProxy.getInstance(
									PostDetailActivity.this);
						}
						currentNaviLat = navi.lat;
						currentNaviLon = navi.lon;
						showGPSLoadingDialog();
						mAMapLocationManager.requestLocationUpdates(
								"lbs",
								5000,
								10,
								mListener);
					} else {
						openMapApp(navi.lat, navi.lon);
					}
					listDialog.dismiss();
				}
			});

			return tv;
		}
	}

	/**
	 * Entries of the "more" menu: 0 error correction, 1 report, 2 delete. getCount decides whether
	 * delete appears: 2 rows hide it and 3 show it.
	 */
	class MoreListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			int count = 3;
			// When the screen was opened from discover or a restaurant page, delete is not
			// offered. Otherwise it appears for the signed-in owner of the card, for any
			// "my_desire" source, and for "desire" or "ate" sources when the intent's user_id is
			// the signed-in user. The first test parses as (signed in and owner) or my_desire.
			if ("isfromdiscover".equals(getIntent().getStringExtra("isfromdiscover")) ||
					"isformrestaurant".equals(getIntent().getStringExtra("isformrestaurant"))) {
				count = 2;
			}else{
				//selfCard
				if(ResourceTaker.userInfo != null && post.uid == ResourceTaker.userInfo.userId || 
						(getIntent().getStringExtra("source") != null && getIntent().getStringExtra("source").equals("my_desire")))
					count = 3;
				else if(getIntent().getStringExtra("source") != null && (getIntent().getStringExtra("source").equals("my_desire") ||
						getIntent().getStringExtra("source").equals("desire") || getIntent().getStringExtra("source").equals("ate"))
						&& ResourceTaker.userInfo != null && getIntent().getIntExtra("user_id", 0) == ResourceTaker.userInfo.userId)
					count = 3;
				else
					count = 2;
			}
			return count;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			TextView tv = new TextView(PostDetailActivity.this);
			tv.setPadding(25, 25, 25, 25);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setTextSize(20);
			// Rows are built fresh on each call; positions past 2 get a blank row.
			switch (pos) {
				case 0:
					tv.setText(getString(R.string.title_error_correct));
					tv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							listDialog.dismiss();
							if (checkLogin()) {
								startActivity(new Intent(
										PostDetailActivity.this,
										ErrorCorrectActivity.class)
										.putExtra("card_id", post.id));
							}
						}
					});
					return tv;
				case 1:
					tv.setText("举报");
					tv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							listDialog.dismiss();
							if (checkLogin()) {
								startActivity(new Intent(
										PostDetailActivity.this,
										ReportActivity.class)
										.putExtra("card_id", post.id));
							}
						}
					});
					return tv;
				case 2:
					tv.setText("删除");
					tv.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							listDialog.dismiss();
							new CustomPopupDialog(PostDetailActivity.this)
									.setContent(getString(R.string.circle_delete_card))
									.setFirstButton(
											getString(R.string.text_cancel),
											new OnClickListener() {
												@Override
												public void onClick(View v) {
												}
											})
									.setSecondButton(
											getString(R.string.text_yes),
											new OnClickListener() {

												@Override
												public void onClick(View v) {
													// The delete request's kind defaults to 1 for a
													// "my_desire" source and to 2 otherwise, unless the
													// caller passed its own "kind". On result_code 1 the
													// post is removed locally and the activity finishes
													// with RESULT_OK. Any other code, or no response,
													// shows a warning popup; a JSON error only logs.
													showLoadingDialog();
													Map<String, Object> params = new HashMap<String, Object>();
													params.put("auth_token",
															ResourceTaker.userInfo.authToken);
													params.put("card_id",
															post.id);
													if (getIntent()
															.getStringExtra(
																	"source") != null
															&& getIntent()
																	.getStringExtra(
																			"source")
																	.equals("my_desire")) {
														params.put(
																"kind",
																getIntent()
																		.getIntExtra(
																				"kind",
																				1));
													} else {
														params.put(
																"kind",
																getIntent()
																		.getIntExtra(
																				"kind",
																				2));
													}
													cQuery.ajax(ResourceTaker.getDeleteCardURL(),
																	params,
																	JSONObject.class,
																	new AjaxCallback<JSONObject>() {
																		@Override
																		public void callback(
																				String url,
																				JSONObject object,
																				AjaxStatus status) {
																			hideLoadingDialog();
																			if (object != null) {
																				try {
																					int result = object.getInt("result_code");
																					if (result == 1) {
																						new ResourceTaker(PostDetailActivity.this).deletePost(post);
																						// card_index lets the caller drop the deleted card.
																						setResult(RESULT_OK, (new Intent()).putExtra("card_index", getIntent().getIntExtra("card_index", -1)));
																						finish();
																					} else {
																						new CustomPopupNoButton(PostDetailActivity.this).setContent(getString(R.string.card_delete_failed)).setIcon(R.drawable.warning).show(1500);
																					}
																				} catch (JSONException e) {
																					e.printStackTrace();
																				}
																			}
																			else{
																				new CustomPopupNoButton(PostDetailActivity.this).setContent(getString(R.string.card_delete_failed)).setIcon(R.drawable.warning).show(1500);
																			}
																		}
																	});
												}
											}).show();
						}
					});
					return tv;

			}
			return tv;
		}

	}

	/**
	 * Opens the comment bar with the keyboard, either to reply to the comment at index or, with
	 * -1, to write a new comment. A touch on the scroll view closes the keyboard and the bar and
	 * unhooks itself; returning false lets the scroll view still handle that touch. The send
	 * button builds the Comment and redraws before making the network call.
	 */
	private void showCommentBar(final int index, final Post post) {
		cQuery.id(R.id.layoutComment).visibility(View.VISIBLE);
		cQuery.id(R.id.edComment).getEditText().requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		
		cQuery.id(R.id.svDetail).getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                m.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                cQuery.id(R.id.layoutComment).visibility(View.GONE);
                cQuery.id(R.id.editor_confirm_btn).text(null);
                cQuery.id(R.id.svDetail).getView().setOnTouchListener(null);
                return false;
            }
        });
		
		// The hint names the replied-to author by remark when a non-empty one exists, and by
		// userName otherwise. A new comment gets the plain comment hint.
		if (index != -1) {
			if(new ResourceTaker(PostDetailActivity.this).checkUsersRemark(post.comments.get(index).userId) != null){
			if(new ResourceTaker(PostDetailActivity.this).checkUsersRemark(post.comments.get(index).userId).equals(""))
				cQuery.id(R.id.edComment).getEditText().setHint("回复 " + post.comments.get(index).userName +":");
			else
				cQuery.id(R.id.edComment).getEditText().setHint("回复 " + (new ResourceTaker(this).checkUsersRemark(post.comments.get(index).userId.intValue()))+":");
			}
				else
				cQuery.id(R.id.edComment).getEditText().setHint("回复 " + post.comments.get(index).userName +":");
		}else
			cQuery.id(R.id.edComment).getEditText().setHint("评论");
		

		cQuery.id(R.id.btnComment).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blank or whitespace-only text sends nothing, but the bar still closes below.
				if (cQuery.id(R.id.edComment).getText().toString() != null
						&& !cQuery.id(R.id.edComment).getText().toString().trim()
								.equals("")) {
					final Comment comment = new Comment();
					comment.userId = ResourceTaker.userInfo.userId;
					comment.userName = ResourceTaker.userInfo.nickname;
					// A reply stores the author's id and name as its target, and the remark only
					// when it is non-empty, matching the label rules in initPost.
					if (index != -1) {
						comment.targetId = post.comments.get(index).userId;
						comment.targetName = post.comments.get(index).userName;
						if(new ResourceTaker(PostDetailActivity.this).checkUsersRemark(post.comments.get(index).userId) != null){
						if(!(new ResourceTaker(PostDetailActivity.this).checkUsersRemark(post.comments.get(index).userId)).equals(""))
						comment.targetRemark = new ResourceTaker(PostDetailActivity.this).checkUsersRemark(post.comments.get(index).userId);
						}
					}
					comment.comment = cQuery.id(R.id.edComment).getText().toString();
					comment.time = new Date().getTime();
					comment.avatar = ResourceTaker.userInfo.avatar;
					// An id of 0 marks the comment as not yet confirmed by the server; initPost
					// still offers its author the delete prompt.
					comment.id = 0;
					post.comments.add(comment);

					// Redraws before the request so the comment shows at once. The text is still
					// read from edComment for the request, since the field is cleared only at the
					// end of this handler.
					initPost();

					Map<String, Object> params = new HashMap<String, Object>();
					params.put("auth_token", ResourceTaker.userInfo.authToken);
					params.put("card_id", post.id);
					// parent_id carries the target author's user id from comment.targetId.
					if (index != -1)
						params.put("parent_id", comment.targetId);
					// The text is sent Base64-encoded from String.getBytes(), which uses the
					// platform default charset. The DEFAULT flags insert line breaks into long
					// output.
					params.put("content",Base64.encodeToString(cQuery.id(R.id.edComment).getText().toString().getBytes(), Base64.DEFAULT));
					params.put("post_user_id", post.uid);
					params.put("post_at",""+System.currentTimeMillis());
					params.put("source_post_at",post_at);

					cQuery.ajax(ResourceTaker.getCommentURL(), params, JSONObject.class,
							new AjaxCallback<JSONObject>() {
								@Override
								public void callback(String url,
										JSONObject object, AjaxStatus status) {
									if (object != null) {
										Log.i(getClass().getName(),
												object.toString());
										try {
											// Any parsed response saves the comment locally
											// through addComment. Its id stays 0 unless
											// result_code was 1, in which case the server's
											// comment_id is stored first.
											if (object.getInt("result_code") == 1) {
												comment.id = object
														.getInt("comment_id");
											}
											new ResourceTaker(PostDetailActivity.this).addComment(post.uid,post.id, comment);
											 
										} catch (JSONException e) {

											e.printStackTrace();
										}
									}
								}
							});

				}
				// Runs whether or not anything was sent: hides the keyboard and the bar, drops the
				// scroll touch hook and clears the text.
				InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				m.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
				 cQuery.id(R.id.layoutComment).visibility(View.GONE);
			     cQuery.id(R.id.svDetail).getView().setOnTouchListener(null);
			     cQuery.id(R.id.edComment).text(null);
			}
		});

	}

	/**
	 * Removes the comment at index locally and redraws at once, then asks the server; local
	 * storage drops the comment only when result_code is 1. The ids are read before removal
	 * because index no longer points at that comment afterwards. Catching Exception also covers a
	 * null response.
	 */
	public void deleteComment(int index, Post post) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("auth_token", ResourceTaker.userInfo.authToken);
		params.put("comment_id", post.comments.get(index).id);
		int commentId = post.comments.get(index).id;
		// cardId holds post.id.
		int cardId = post.id;

		post.comments.remove(index);

		initPost();

		cQuery.ajax(ResourceTaker.getDeleteCommentURL(), params, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						Log.i(getClass().getName(), "delete comment result: "
								+ object);
						try {
							int result = object
									.getInt("result_code");
							if (result == 1) {
								new ResourceTaker(PostDetailActivity.this).removePostComment(cardId,
										commentId);
							}
						}

						catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Holder for one navigation choice: type selects the branch in openMapApp, and lat/lon carry
	 * the post's coordinates.
	 */
	class ThirdPartyNavi {
		public String appName;
		public Drawable appIcon;
		public double lat, lon;
		public int type = 1;
	}

	/**
	 * Launches the map app chosen by currentNaviType toward lat, lon; any other type value does
	 * nothing. Type 1 needs ResourceTaker.MY_LOCATION, and both callers provide it: the chooser
	 * calls directly only when it is set, and mListener sets it first.
	 */
	private void openMapApp(double lat, double lon) {
		if (currentNaviType == 1) {
			// One conversion request carries both points: x holds "myLon,destLon" and y holds
			// "myLat,destLat". The reply array therefore has the current position at index 0 and
			// the destination at index 1, each with Base64 x and y values.
			String url = "http://api.map.baidu.com/ag/coord/convert?from=2&to=4&x="
					+ ResourceTaker.MY_LOCATION.lon
					+ ","
					+ lon
					+ "&y=" + ResourceTaker.MY_LOCATION.lat+ "," + lat + "&mode=1";


			showLoadingDialog();
			Log.i(getLocalClassName(), url);

			cQuery.ajax(url, JSONArray.class, new AjaxCallback<JSONArray>() {
				@Override
				public void callback(String url, JSONArray object,
									 AjaxStatus status) {
					// The dialog closes on every reply; a null reply simply opens nothing.
					hideLoadingDialog();
					if (object != null) {
						Log.i(getClass().getName(), object.toString());

						try {
							byte[] decodedBytesMyX = Base64.decode(
									object.getJSONObject(0).getString("x"),
									Base64.DEFAULT);
							byte[] decodedBytesMyY = Base64.decode(
									object.getJSONObject(0).getString("y"),
									Base64.DEFAULT);
							byte[] decodedBytesDeX = Base64.decode(
									object.getJSONObject(1).getString("x"),
									Base64.DEFAULT);
							byte[] decodedBytesDeY = Base64.decode(
									object.getJSONObject(1).getString("y"),
									Base64.DEFAULT);


							// Decoded y values go first as latitude and x values second as
							// longitude, matching how they were sent. The intent: URI names the
							// app package, and Intent.getIntent throws URISyntaxException if the
							// string cannot be parsed.
							Intent intent = Intent
									.getIntent("intent://map/direction?origin="
											+ new String(decodedBytesMyY)
											+ ","
											+ new String(decodedBytesMyX)
											+ "&destination="
											+ new String(decodedBytesDeY)
											+ ","
											+ new String(decodedBytesDeX)
											+ "&mode=driving&region="
											+ ResourceTaker.MY_LOCATION.cityName
											+ "&src="
											+ getString(R.string.app_name)
											+ "|"
											+ getString(R.string.app_name)
											+ "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
							startActivity(intent);
						} catch (URISyntaxException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
		} else if (currentNaviType == 2) {
			// Type 2 sends a VIEW intent with that app's own navi URI and lat/lon, restricted to
			// com.autonavi.minimap. Type 3 passes "lat,lon" as the navigation query.
			Intent intent = new Intent("android.intent.action.VIEW");
			intent.addCategory("android.intent.category.DEFAULT");

			intent.setData(Uri.parse("androidamap://navi?sourceApplication="
					+ getString(R.string.app_name) + "&lat=" + lat + "&lon="
					+ lon + "&dev=1&style=2"));

			intent.setPackage("com.autonavi.minimap");
			startActivity(intent);
		} else if (currentNaviType == 3) {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("google.navigation:q=" + lat + "," + lon));
			startActivity(intent);
		}
	}

	//高德定位，用于导航前获取当前位置
	private LocationManagerProxy mAMapLocationManager;
	/**
	 * One-shot listener. The first fix stops updates, destroys and drops the manager (so the next
	 * navigation tap creates a new one) and closes the GPS dialog. It then stores the fix as
	 * MY_LOCATION, and as LOCATION if that is unset, and opens the map with the destination saved
	 * in currentNaviLat and currentNaviLon.
	 */
	private AMapLocationListener mListener = new AMapLocationListener() {
		@Override
		public void onLocationChanged(AMapLocation amapLocation) {
			if (mAMapLocationManager != null) {
				mAMapLocationManager.removeUpdates(mListener);
				mAMapLocationManager.destory();
			}
			mAMapLocationManager = null;
			hideLoadingDialog();

			Location location = new Location();
			location.lat = amapLocation.getLatitude();
			location.lon = amapLocation.getLongitude();
			location.cityName = amapLocation.getCity();
			// The city code is looked up from the city name the fix reports.
			location.cityCode = new ResourceTaker(PostDetailActivity.this).searchCityCode(location.cityName);

			ResourceTaker.MY_LOCATION = location;
			if (ResourceTaker.LOCATION == null)
				ResourceTaker.LOCATION = location;

			openMapApp(currentNaviLat,currentNaviLon);
		}

		// Only the AMapLocation callback does anything; these platform callbacks are empty.
		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onLocationChanged(android.location.Location location) {
		}
	};

	/**
	 * Multiplier from degrees to radians; every angle in getDistance is converted with it.
	 */
	private final double D2R = 0.017453;
	private final double earthRadius = 6378137d; // 地球半径

	/**
	 * Returns the distance in metres between loc0 and a point given in degrees. z is the haversine
	 * central angle, and d is asin(cos(lat)·sin(Δλ)/sin z). The result is z times a radius that
	 * blends m and n, weighted by sin²d and cos²d. Equal points return 0 early, because z would
	 * then be 0 and dividing by sin z would give NaN.
	 */
	private double getDistance(Location loc0, double lat, double lon) {
		if (loc0.lat == lat && loc0.lon == lon)
			return 0d;

		double a = earthRadius;
		double e2 = 0.006739496742337d;

		double deltaLamda = (loc0.lon - lon) * D2R;
		double deltaPhi = (loc0.lat - lat) * D2R;
		double phiMean = (loc0.lat + lat) / 2 * D2R;
		// m and n are earthRadius scaled by powers of temp, which depends on the mean latitude
		// phiMean, so the blended radius varies with where the two points lie.
		double temp = 1 - e2 * Math.pow(Math.sin(phiMean), 2);
		double m = a * (1 - e2) / Math.pow(temp, 3d / 2d);
		double n = a / Math.sqrt(1 - e2 * (Math.sin(phiMean) * Math.sin(phiMean)));
		double z = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(deltaPhi / 2),
				2) + Math.cos(D2R * lat)
				* Math.cos(loc0.lat * D2R)
				* Math.pow(Math.sin(deltaLamda / 2), 2)));
		double d = Math.cos(lat * D2R) * Math.sin(deltaLamda)
				* 1 / Math.sin(z);
		d = Math.asin(d);
		
		double distance = z * (m * n) / (m * Math.pow(Math.sin(d), 2) + n
				* Math.pow(Math.cos(d), 2));
		return distance;
	}
}
