/*
 * Base activity: opens the "DishCamera" preferences on create, and on each resume reports the page
 * to analytics, clears push notifications, refreshes the HTTP root strings from resources and,
 * when no user is in memory but a token is saved, rebuilds ResourceTaker.userInfo from the stored
 * values. It also owns the loading popups and creates cQuery in setContentView, so subclasses must
 * set their layout before using cQuery. checkLogin redirects to the login screen when no user is
 * held.
 */
package com.pelrinor.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.albebex.camera.LoginActivity;
import com.albebex.camera.R;
import com.albebex.camera.data.UserInfo;
import com.albebex.camera.taker.ResourceTaker;
import com.umeng.analytics.MobclickAgent;

public class _AbstractActivity extends Activity {
	/**
	 * Separate popup that shows a percentage; hideLoadingDialog dismisses it along with the
	 * ordinary one.
	 */
	private CustomContactLoadingPopup contactLoadingDialog;
	private CustomLoadingPopup loadingDialog;
	/**
	 * Null until setContentView runs.
	 */
	public PelrinorQuery cQuery;
	public AQuery aQuery;
	public SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment base opens the same preferences name, so both restore the same stored user.
		sharedPreferences = getSharedPreferences("DishCamera", MODE_PRIVATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().getName());
		MobclickAgent.onResume(this);
		JPushInterface.clearAllNotifications(this);

		// Missing keys fall back to defaults, e.g. is_open_phone and is_open_posts become 1 and
		// wechat_login true.
		if (ResourceTaker.userInfo == null && sharedPreferences.getString("auth_token", null) != null) {
			// Get user info from shared perference
			UserInfo ui = new UserInfo();
			ui.userId = sharedPreferences.getInt("user_id", 0);
			ui.nickname = sharedPreferences.getString("nickname", null);
			ui.gender = sharedPreferences.getInt("gemder", 0);
			ui.avatar = sharedPreferences.getString("avatar", null);
			ui.phone = sharedPreferences.getString("phone", null);
			ui.isOpenPhone = sharedPreferences.getInt("is_open_phone", 1);
			ui.isOpenPosts = sharedPreferences.getInt("is_open_posts", 1);
			ui.authToken = sharedPreferences.getString("auth_token", null);
			ui.wechatLogin = sharedPreferences.getBoolean("wechat_login", true);
			ResourceTaker.userInfo = ui;
		}
		ResourceTaker.HTTP_ROOT = getString(R.string.url);
		ResourceTaker.HTTP_WEIXIN_LOGIN = getString(R.string.login_suffix);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getName());
		MobclickAgent.onPause(this);
	}

	/**
	 * A popup that is still showing is reused, so repeated calls during one request give one
	 * popup; only a missing or hidden one is replaced.
	 */
	public void showLoadingDialog(){
		if (loadingDialog != null){
			if (!loadingDialog.isShowing()){
				loadingDialog = null;
				loadingDialog = new CustomLoadingPopup(this);
				loadingDialog.show();
			}
		}else{
			loadingDialog = new CustomLoadingPopup(this);
			loadingDialog.show();
		}
	}

	public void showContactLoadingDialog() {
		if (contactLoadingDialog != null) {
			contactLoadingDialog.dismiss();
		}
		contactLoadingDialog = new CustomContactLoadingPopup(this);
		contactLoadingDialog.show();
	}

	public void setContactLoadingPercentage(String percentage) {
		// Needs showContactLoadingDialog first; until then the field is null.
		contactLoadingDialog.setPercentage(percentage);
	}

	/**
	 * Unlike the no-argument version, this always dismisses and replaces the current popup.
	 */
	public void showLoadingDialog(int contentId){
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		loadingDialog = new CustomLoadingPopup(this);
		loadingDialog.setContent(contentId);
		loadingDialog.show();
	}

	public void setLoadingText(String text) {
		if (loadingDialog != null) {
			loadingDialog.setContent(text);
		}
	}

	/**
	 * References are kept after dismissing, so a later showLoadingDialog sees a hidden popup and
	 * builds a new one.
	 */
	public void hideLoadingDialog(){
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		if (contactLoadingDialog != null) {
			contactLoadingDialog.dismiss();
		}
	}

	public void showGPSLoadingDialog(){
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		loadingDialog = new CustomLoadingPopup(this);
		loadingDialog.setContent(getString(R.string.getting_gps));
		loadingDialog.show();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		cQuery = new PelrinorQuery(this);
		// The timeout is static in the library, so 20000 ms (20 s) applies to every ajax call
		// app-wide.
		AjaxCallback.setTimeout(20000);
	}

	/**
	 * Returns false after launching login, so callers should stop the action that needed a user.
	 */
	public boolean checkLogin() {
		if(ResourceTaker.userInfo == null) {
			startActivity(new Intent(this, LoginActivity.class));
			return false;
		}
		return true;
	}
}
