/*
 * Settings screen for the logged-in user: it shows the avatar and phone number, opens the privacy,
 * message, about, terms, feedback and phone screens, shares a download page to WeChat, and logs
 * out. The avatar is cached in a local file and reused while the timestamp after "?" in its URL
 * equals the stored "avatar_time"; otherwise it is downloaded again and the callback stores the
 * new time. Logout clears the saved token, the post flags, the database and the push alias, and
 * tells the server. init reads ResourceTaker.userInfo, and onResume refreshes the phone section
 * after binding.
 */
package com.albebex.camera;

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

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.BaseFragment;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupViewDialog;
import com.pelrinor.util._AbstractActivity;
import com.albebex.camera.db.DatabaseHelper;
import com.albebex.camera.db.Post;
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
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class SettingsActivity extends _AbstractActivity {

	/**
	 * Created and registered with the WeChat app id in onCreate; shareWechat uses it to check
	 * support and to send.
	 */
	private IWXAPI iwxapi;
	private CustomPopupViewDialog shareDialog;
	/**
	 * Timestamp parsed from the avatar URL in init, or -1 when there is none. It is saved to
	 * preferences only after a download succeeds.
	 */
	private long avatarTime;
    /**
     * Runs when an avatar download ends. A null file leaves "avatar_time" unchanged, so the next
     * visit downloads again; a file is decoded straight into the image view.
     */
    private AjaxCallback<File> fileAjaxCallback = new AjaxCallback<File>() {
        @Override
        public void callback(String url, File file, AjaxStatus status) {
            super.callback(url, file, status);
            if (file!=null) {
            	Log.d("avatar", "get avatar file " + file.getAbsolutePath());
            	sharedPreferences.edit().putLong("avatar_time", avatarTime).commit();
            	cQuery.id(R.id.imgAvatar).image(BitmapFactory.decodeFile(file.getAbsolutePath()));
            }
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		findViewById(R.id.back_btn).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			}
		);
		iwxapi = WXAPIFactory.createWXAPI(this, getString(R.string.wechat_id), true);
		iwxapi.registerApp(getString(R.string.wechat_id));
		init();
	}
	
	private void init() {
		String avatar = ResourceTaker.userInfo.avatar;
		if (avatar != null && !avatar.equals("null") && !avatar.equals("")) {
			// The part after "?" must be a number, or parseLong throws. Example: "host/u.jpg?1400"
			// gives avatarTime 1400.
			String[] temps = avatar.split("\\?");
			avatarTime = -1;
			if (temps.length > 1) {
				avatarTime = Long.parseLong(temps[1]);
			}
			// A URL with no timestamp (-1) is always downloaded; the stored value defaults to 0.
			if (avatarTime != -1 && avatarTime == sharedPreferences.getLong("avatar_time", 0)) {
				cQuery.id(R.id.imgAvatar).image(Utils.getAvatarFile(SettingsActivity.this));
			}else{
				Log.d("avatar", "parse avatar loading");
				if (avatar.contains("://")) {
					cQuery.download(avatar, new File(Utils.getAvatarFile(SettingsActivity.this)), fileAjaxCallback);
				} else {
					cQuery.download("http://"+avatar, new File(Utils.getAvatarFile(SettingsActivity.this)), fileAjaxCallback);
				}
			}
		} else {
			// A null, empty or literal "null" avatar shows the default picture.
			cQuery.id(R.id.imgAvatar).image(R.drawable.default_avatar);
		}
		cQuery.id(R.id.btnLogout).clicked(
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					new CustomPopupDialog(SettingsActivity.this)
					.setContent(getString(R.string.setting_logout_hint))
					.setFirstButton(getString(R.string.setting_logout_cancel), 
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						}
					)
					.setSecondButton(getString(R.string.setting_logout_ok), 
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Clears the token and sets "circle_last_update" back to 0 in the
								// "DishCamera" preferences.
								SharedPreferences.Editor editor = getSharedPreferences("DishCamera", Context.MODE_PRIVATE).edit();
								editor.putString("auth_token", null);
								editor.putLong("circle_last_update", 0L);
								editor.commit();
								// The post lists are static on BaseFragment, so their wanted and
								// ate flags would otherwise keep this user's values; all three are
								// reset.
								for(int i=0; i < BaseFragment.recommendPost.size(); i++)
								{
									Post p = BaseFragment.recommendPost.get(i);
									p.wanted = false;
									p.ate = false;
								}
								for (int i=0; i < BaseFragment.friendPost.size(); i++)
								{
									Post p = BaseFragment.friendPost.get(i);
									p.wanted = false;
									p.ate = false;
								}
								for (int i=0; i < BaseFragment.latestPost.size(); i++)
								{
									Post p = BaseFragment.latestPost.get(i);
									p.wanted = false;
									p.ate = false;
								}
								// The token is put into params before userInfo is set to null
								// below, so the logout request still carries it. The response is
								// ignored.
								Map<String, Object> params = new HashMap<String, Object>();
								params.put("auth_token", ResourceTaker.userInfo.authToken);
								params.put("push_token", JPushInterface.getRegistrationID(SettingsActivity.this));
								AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>(){
									@Override
									public void callback(String url, JSONObject object, AjaxStatus status) {
									}
								};
								cQuery.ajax(ResourceTaker.getLogoutURL(), params, JSONObject.class, cb);
								ResourceTaker.userInfo = null;
								ResourceTaker.IS_LOGGED_OUT = true;
								finish();
                                // finish() only schedules closing, so the database clear and the
                                // alias reset below still run.
                                DatabaseHelper helper = OpenHelperManager.getHelper(SettingsActivity.this, DatabaseHelper.class);
                                helper.clearAll();
                                OpenHelperManager.releaseHelper();
                                JPushInterface.setAlias(SettingsActivity.this, null, new TagAliasCallback() {
                                    @Override
                                    public void gotResult(int stateCode, String alias, Set<String> tags) {

                                    }
                                });
							}
						}
					)
					.show();
				}
			}
		);
		// A phone that is only spaces counts as unset here. When a phone is set, the number fills
		// the first hint and the second hint is hidden.
		if (ResourceTaker.userInfo.phone != null && !ResourceTaker.userInfo.phone.trim().equals("")) {
			cQuery.id(R.id.txtPhone_hint1).text(ResourceTaker.userInfo.phone);
            cQuery.id(R.id.txtPhone_hint2).visibility(View.GONE);
		} else {
			cQuery.id(R.id.txtPhone_hint1).text(R.string.setting_phone_null1);
            cQuery.id(R.id.txtPhone_hint2).text(R.string.setting_phone_null2);
		}
		
		cQuery.id(R.id.layoutPrivacy).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this, PrivacyActivity.class));				
			}
		});
		
		cQuery.id(R.id.layoutMsg).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this, MessageBoxActivity.class).putExtra("fromHistory", true));				
			}
		});
		
		// The share layout is inflated once and wrapped in one dialog. Each target sends to its
		// WeChat scene (chat or timeline) and then dismisses the dialog.
		ViewGroup shareView = (ViewGroup)LayoutInflater.from(SettingsActivity.this).inflate(R.layout.dialog_share, null);
		final AQuery vQuery = new AQuery(shareView);
		
		shareDialog = new CustomPopupViewDialog(SettingsActivity.this)
		.title(R.string.share_text)
		.view(shareView);
		
		vQuery.id(R.id.share_wechat_layout).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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
			public void onClick(View view) {
				shareDialog.show();
			}
		});
		
		cQuery.id(R.id.layoutAbout).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this, AboutActivity.class));				
			}
		});
		
		cQuery.id(R.id.layoutTNC).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this, TNCActivity.class));				
			}
		});

		cQuery.id(R.id.layoutFeedback).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this, FeedbackActivity.class));
			}
		});
		
		// The button binds a phone when none is set and changes it otherwise. onResume turns it to
		// change once a phone is bound.
		if (ResourceTaker.userInfo.phone == null || ResourceTaker.userInfo.phone.equals("")) {
			cQuery.id(R.id.btnChange).text(getString(R.string.setting_bind)).clicked(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							startActivity(new Intent(SettingsActivity.this, PhoneBindingSimpleActivity.class).putExtra("fromSetting", true));
						}
					}
					);
		} else {
			cQuery.id(R.id.btnChange).text(getString(R.string.setting_change_phone_number)).clicked(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							startActivity(new Intent(SettingsActivity.this, ChangeNumberStepOneActivity.class));
						}
					}
					);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Repeats the phone check from init, so returning from binding shows the number and
		// switches the button to the change screen. The unset branch leaves the button as init set
		// it.
		if (ResourceTaker.userInfo.phone != null && !ResourceTaker.userInfo.phone.trim().equals("")) {
			cQuery.id(R.id.txtPhone_hint1).text(ResourceTaker.userInfo.phone);
            cQuery.id(R.id.txtPhone_hint2).visibility(View.GONE);
			cQuery.id(R.id.btnChange).text(getString(R.string.setting_change_phone_number)).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivity(new Intent(SettingsActivity.this, ChangeNumberStepOneActivity.class));
				}
			});
		} else {
			cQuery.id(R.id.txtPhone_hint1).text(R.string.setting_phone_null1);
            cQuery.id(R.id.txtPhone_hint2).text(R.string.setting_phone_null2);
		}
	}
	
	private void shareWechat(int scene) {
		// Without an installed WeChat that supports the API, only a notice is shown and nothing is
		// sent.
		if (!(iwxapi.isWXAppInstalled() && iwxapi.isWXAppSupportAPI())) {
			new CustomPopupDialog(SettingsActivity.this)
			.setContent(R.string.wechat_not_support)
			.setFirstButton(R.string.text_yes, null)
			.show();
			return;
		}
		
		WXWebpageObject webpage = new WXWebpageObject();
		// The shared link is HTTP_ROOT with "/api" replaced by "/download"; replace changes every
		// occurrence.
		webpage.webpageUrl = ResourceTaker.HTTP_ROOT.replace("/api", "/download");
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = webpage;
		msg.title = getString(R.string.share_app_title_text);
		msg.description = getString(R.string.share_app_des_text);
		
		final SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the request's transaction id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = scene;
		
		// The app icon is scaled to 100 by 100 pixels and its bytes become the thumbnail. msg is
		// already attached to req, so setting the thumbnail after building req still takes effect.
		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
		Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, 100, 100, true);
		msg.thumbData = Util.bmpToByteArray(thumbBmp, true);		
		
		iwxapi.sendReq(req);
	}
}
