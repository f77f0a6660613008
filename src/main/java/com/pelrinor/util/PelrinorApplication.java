/*
 * Runs once per process at start-up: it sets Android Query's network and bitmap cache limits,
 * chooses push debug logging from the environment string resource, then starts the push client. On
 * low memory it drops the bitmap cache.
 */
package com.pelrinor.util;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.albebex.camera.R;
import com.umeng.analytics.MobclickAgent;

public class PelrinorApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		MobclickAgent.openActivityDurationTrack(false);
		
		// Android Query setup
		AjaxCallback.setNetworkLimit(8);
		AjaxCallback.setSSF(SelfSignedCertsSSLSocketFactory.getSocketFactory());
		BitmapAjaxCallback.setIconCacheLimit(20);
		BitmapAjaxCallback.setCacheLimit(100);
		// Bitmaps larger than 720*720 = 518400 pixels are not memory-cached, and 3000000 caps the
		// total pixels held in that cache.
		BitmapAjaxCallback.setPixelLimit(720 * 720);
		BitmapAjaxCallback.setMaxPixelLimit(3000000);
		
		
		// Any value other than debug turns push logging off.
		if(this.getString(R.string.environment).equals("debug"))
			JPushInterface.setDebugMode(true); 	//非正式版时,打开日志
		else
			JPushInterface.setDebugMode(false); 	//正式版的时候设置false，关闭调试
		JPushInterface.init(this);     			// 初始化 JPush
	}
	
	@Override
	public void onLowMemory() {
		BitmapAjaxCallback.clearCache();
	}
}
