/*
 * Fragment-activity counterpart of the base activity: opens the same preferences and restores the
 * saved user in both onCreate and onResume, also restoring UPYUN_KEY and PAGE_SIZE (default 25)
 * when it does so. HTTP_ROOT is set only in onCreate. It keeps a single loading popup, and the
 * Back key moves the task to the background instead of finishing the activity.
 */
package com.pelrinor.util;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import cn.jpush.android.api.JPushInterface;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.albebex.camera.R;
import com.albebex.camera.data.UserInfo;
import com.albebex.camera.taker.ResourceTaker;
import com.umeng.analytics.MobclickAgent;

public class _AbstractFragmentActivity extends FragmentActivity {
	private CustomLoadingPopup loadingDialog;
	public PelrinorQuery cQuery;
	public AQuery aQuery;
	public SharedPreferences sharedPreferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sharedPreferences = getSharedPreferences("DishCamera", MODE_PRIVATE);
		// Runs in onCreate so a subclass's onCreate, after super, can already read userInfo.
		refreshUserInfo();
		ResourceTaker.HTTP_ROOT = getString(R.string.url);
	}

	/**
	 * Does nothing when a user is already in memory or no token is saved.
	 */
	private void refreshUserInfo() {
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
			ResourceTaker.UPYUN_KEY = sharedPreferences.getString("upyun_key", null);
			ResourceTaker.PAGE_SIZE = sharedPreferences.getInt("page_size", 25);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		JPushInterface.clearAllNotifications(this);
		// If userInfo was cleared while paused and a token is still stored, the user is restored
		// on return.
		refreshUserInfo();
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Unlike the no-argument version in _AbstractActivity, this always creates a new popup, even
	 * if one is showing; the old one is dismissed.
	 */
	public void showLoadingDialog(){
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		loadingDialog = new CustomLoadingPopup(this);
		loadingDialog.show();
	}

	public void hideLoadingDialog(){
		if (loadingDialog != null) {
			loadingDialog.dismiss();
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
		// Static timeout of 20000 ms shared by every ajax call app-wide.
		AjaxCallback.setTimeout(20000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res;
		// Back sends the whole task behind other apps without finishing, so state survives;
		// returning true consumes the event, while other keys get default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}
}
