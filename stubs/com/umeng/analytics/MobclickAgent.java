// Stand-in for the Umeng analytics SDK: logs what the app reports (android.util.Log).
package com.umeng.analytics;

import java.util.Map;

import android.content.Context;
import android.util.Log;

/**
 * These methods only log, while the Umeng SDK records sessions and events and sends them to
 * Umeng's servers.
 */
public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void openActivityDurationTrack(boolean enable) {
		Log.d(TAG, "activity duration track " + enable);
	}

	public static void onPageStart(String page) {
		Log.d(TAG, "page start " + page);
	}

	public static void onPageEnd(String page) {
		Log.d(TAG, "page end " + page);
	}

	public static void onResume(Context context) {
		Log.d(TAG, "resume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "pause " + context.getClass().getName());
	}

	public static void onEvent(Context context, String event) {
		Log.d(TAG, "event " + event);
	}

	public static void onEvent(Context context, String event, Map<String, String> values) {
		Log.d(TAG, "event " + event + " " + values);
	}
}
