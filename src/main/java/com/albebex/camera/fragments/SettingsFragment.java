/*
 * Runs the settings screen: the user's avatar, phone binding status, logout, links to other
 * screens, and sharing the app to WeChat. onCreateView registers the WeChat API and then calls
 * init, which wires every view once. The avatar is downloaded again only when the timestamp in its
 * URL differs from the one saved in shared preferences. After a successful download the callback
 * saves that timestamp. onResume redraws the phone text each time the screen comes back to the
 * front.
 */
package com.albebex.camera.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupViewDialog;
import com.pelrinor.util.UmengFragment;
import com.albebex.camera.AboutActivity;
import com.albebex.camera.ChangeNumberStepOneActivity;
import com.albebex.camera.FeedbackActivity;
import com.albebex.camera.LoginActivity;
import com.albebex.camera.MessageBoxActivity;
import com.albebex.camera.PhoneBindingSimpleActivity;
import com.albebex.camera.PrivacyActivity;
import com.albebex.camera.R;
import com.albebex.camera.TNCActivity;
import com.albebex.camera.db.DatabaseHelper;
import com.albebex.camera.taker.ResourceTaker;
import com.albebex.camera.tools.Utils;
import com.albebex.camera.wxapi.Util;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;

public class SettingsFragment extends UmengFragment {
	private IWXAPI iwxapi;
	/**
	 * Built once in init and reused each time the share text is tapped.
	 */
	private CustomPopupViewDialog shareDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_setting, container, false);
		cQuery = new PelrinorQuery(getActivity(), view);
		iwxapi = WXAPIFactory.createWXAPI(getActivity(), getString(R.string.wechat_id), true); 
	    // Registration with the app id comes before any sendReq in shareWechat.
	    iwxapi.registerApp(getString(R.string.wechat_id));  
		init();
		return view;
	}

	/**
	 * Written by init before a download starts and read by fileAjaxCallback when it ends, so the
	 * saved time matches the URL just fetched.
	 */
	private long avatarTime;
	private AjaxCallback<File> fileAjaxCallback = new AjaxCallback<File>() {
		@Override
		public void callback(String url, File file, AjaxStatus status) {
			super.callback(url, file, status);
			Log.d("avatar", "get avatar file " + (file != null ? file.getAbsolutePath() : null));
			// The timestamp is saved only when a file arrived. A failed download leaves the old
			// time, so the next init tries again.
			if(file != null){
				mCallback
				.getSharedPreferences()
				.edit()
				.putLong("avatar_time", avatarTime)
				.commit();
				cQuery.id(R.id.imgAvatar).image(BitmapFactory.decodeFile(file.getAbsolutePath()));
			}
		}
	};
	
	 
	private void init() {
		String avatar = ResourceTaker.userInfo.avatar;
		// The literal string "null" is treated like a missing avatar and shows the default image.
		if(avatar != null && !avatar.equals("null") && !avatar.equals("")){
			// the avatar URL carries its timestamp after "?"; reuse the cached file when it matches
			String[] temps = avatar.split("\\?");
			// -1 means the URL carries no timestamp, which always forces a download.
			avatarTime = -1; 
			if(temps.length > 1){
				// Example: "a.jpg?12345" gives 12345. A suffix that is not a number throws
				// NumberFormatException.
				avatarTime = Long.parseLong(temps[1]);
			}
			// The stored avatar_time defaults to 0, so the first run with a timestamped URL
			// downloads unless that timestamp is 0.
			if((avatarTime == -1) ||(avatarTime != mCallback.getSharedPreferences().getLong("avatar_time", 0))){
				Log.d("avatar", "parse avatar loading");
					cQuery.download(avatar.contains("://") ? avatar : "http://" + avatar, new File(Utils
							.getAvatarFile(getActivity())), fileAjaxCallback);
			}else{
				cQuery.id(R.id.imgAvatar).image(Utils.getAvatarFile(getActivity()));
			}
		}else{
			cQuery.id(R.id.imgAvatar).image(R.drawable.default_avatar);
		}
		cQuery.id(R.id.btnLogout).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The first button only closes the dialog; logout happens only through the second
				// button.
				final CustomPopupDialog cpd = new CustomPopupDialog(getActivity());
				cpd.setContent(getString(R.string.setting_logout_hint));
				cpd.setFirstButton(getString(R.string.setting_logout_cancel), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cpd.dismiss();
					}
				});
				cpd.setSecondButton(getString(R.string.setting_logout_ok), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Logout clears the token under the private "DishCamera" preferences,
						// drops the in-memory user, and clears the database.
						final SharedPreferences.Editor edit = getActivity().getSharedPreferences("DishCamera", Context.MODE_PRIVATE).edit();
						edit.putString("auth_token", null);
						edit.commit();
						ResourceTaker.userInfo = null;
						getActivity().finish();
						startActivity(new Intent(getActivity(), LoginActivity.class));
						// OpenHelperManager counts helper users, so each getHelper is balanced by
						// releaseHelper after the tables are cleared.
						DatabaseHelper databaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
						databaseHelper.clearAll();
						OpenHelperManager.releaseHelper();
					}
				});
				cpd.show();

			}
		});

		// A number made only of spaces counts as unbound here, because of trim.
		if (ResourceTaker.userInfo.phone != null && !ResourceTaker.userInfo.phone.trim().equals("")) {
			// 已经绑定手机
			cQuery.id(R.id.txtPhone_hint1).text(ResourceTaker.userInfo.phone);
			cQuery.id(R.id.txtPhone_hint2).visibility(View.GONE);
		} else {
			cQuery.id(R.id.txtPhone_hint1).text(R.string.setting_phone_null1);
			cQuery.id(R.id.txtPhone_hint2).text(R.string.setting_phone_null2);
		}
		
		cQuery.id(R.id.layoutPrivacy).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), PrivacyActivity.class));
			}
		});
		cQuery.id(R.id.layoutMsg).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), MessageBoxActivity.class).putExtra("fromHistory", true));
			}
		});
		ViewGroup shareView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_share, null);
		AQuery vQuery = new AQuery(shareView);
		// The share view is attached to the dialog once; its two layouts below differ only in the
		// scene they pass to shareWechat.
		shareDialog = new CustomPopupViewDialog(getActivity())
				.title(R.string.share_text).view(shareView);
		vQuery.id(R.id.share_wechat_layout).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// WXSceneSession sends to a WeChat chat; WXSceneTimeline (below) posts to the timeline.
				shareWechat(SendMessageToWX.Req.WXSceneSession);
				shareDialog.dismiss();
			}
		});
		vQuery.id(R.id.share_timeline_layout).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shareWechat(SendMessageToWX.Req.WXSceneTimeline);
				shareDialog.dismiss();
			}
		});
		
		cQuery.id(R.id.txtShare).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shareDialog.show();
			}
		});
		cQuery.id(R.id.layoutAbout).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), AboutActivity.class));
			}
		});
		cQuery.id(R.id.layoutTNC).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), TNCActivity.class));
			}
		});
		cQuery.id(R.id.layoutFeedback).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), FeedbackActivity.class));
			}
		});

		// This check does not trim, so a phone made only of spaces gets the change-number button.
		if (ResourceTaker.userInfo.phone != null && !ResourceTaker.userInfo.phone.equals("")) {
			cQuery.id(R.id.btnChange).text(getActivity().getString(R.string.setting_change_phone_number)).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(), ChangeNumberStepOneActivity.class));
				}
			});
		} else {
			cQuery.id(R.id.btnChange).text(getActivity().getString(R.string.setting_bind)).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(), PhoneBindingSimpleActivity.class).putExtra("fromSetting", true));
				}
			});

		}
	}
	
	@Override
    public void onResume() {
		super.onResume();
        // The same check as in init runs here, so a number bound or changed on another screen
        // shows when this one returns.
        if (ResourceTaker.userInfo.phone != null && !ResourceTaker.userInfo.phone.trim().equals("")) {
    			// 已经绑定手机
    			cQuery.id(R.id.txtPhone_hint1).text(ResourceTaker.userInfo.phone);
    			cQuery.id(R.id.txtPhone_hint2).visibility(View.GONE);
    		} else {
			cQuery.id(R.id.txtPhone_hint1).text(R.string.setting_phone_null1);
			cQuery.id(R.id.txtPhone_hint2).text(R.string.setting_phone_null2);
		}
    }
	 
	//分享微信
	private void shareWechat(int scene) {
		// WeChat must be installed and support this API. Otherwise a single-button dialog says
		// sharing is not supported.
		if(iwxapi.isWXAppInstalled() && iwxapi.isWXAppSupportAPI()){
			WXWebpageObject webpage = new WXWebpageObject();
			// Example: a root ending in "/api" becomes one ending in "/download". replace swaps
			// every occurrence, not just the last.
			webpage.webpageUrl = ResourceTaker.HTTP_ROOT.replace("/api", "/download");
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = getString(R.string.share_app_title_text);
			msg.description = getString(R.string.share_app_des_text); 
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The current time in milliseconds serves as this request's transaction id.
			req.transaction = String.valueOf(System.currentTimeMillis());  
			req.message = msg;
			req.scene = scene;
			Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
			// The app icon is scaled to 100 by 100 before being turned into the message thumbnail
			// bytes.
			Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, 100, 100, true);
			msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
			iwxapi.sendReq(req);
		}else{
			new CustomPopupDialog(getActivity()).setContent(R.string.wechat_not_support).setFirstButton(R.string.text_yes, null).show();
		}
	}
}
