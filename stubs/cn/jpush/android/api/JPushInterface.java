// Stand-in for the JPush SDK (push service), which this machine cannot reach: the broadcast
// actions and extras the app's receiver reads; init keeps a registration id (made once,
// random, in the "jpush" preferences) that getRegistrationID returns ("" before init);
// setAlias keeps the alias there and answers 0; clearAllNotifications clears the
// app's notifications through NotificationManager.
package cn.jpush.android.api;

import java.util.UUID;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class JPushInterface {
	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	private static boolean debug;

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
	}

	public static void setDebugMode(boolean enable) {
		debug = enable;
	}

	/**
	 * No ACTION_REGISTRATION_ID broadcast is sent, unlike the JPush SDK, whose receiver gets the
	 * id that way.
	 */
	public static void init(Context context) {
		if (!prefs(context).contains("registration_id"))
			prefs(context).edit().putString("registration_id", UUID.randomUUID().toString().replace("-", "")).commit();
		if (debug)
			Log.d("JPush", "init, registration id " + getRegistrationID(context));
	}

	public static String getRegistrationID(Context context) {
		return prefs(context).getString("registration_id", "");
	}

	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		prefs(context).edit().putString("alias", alias).commit();
		if (debug)
			Log.d("JPush", "alias " + alias);
		// Called at once on the caller's thread; the SDK calls back later, once its server
		// answers.
		if (callback != null)
			callback.gotResult(0, alias, null);
	}

	public static void clearAllNotifications(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}
}
