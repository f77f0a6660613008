/*
 * Handles JPush broadcasts: a new registration ID is uploaded with the signed-in user's auth
 * token, a received notification of msg_type req or rcd triggers a message fetch, and an opened
 * notification starts the screen that matches its msg_type. refreshMessageBox rebuilds the static
 * ResourceTaker.userInfo from the DishCamera preferences when it is null, then requests the
 * messages URL and hands each part of the reply to ResourceTaker to store. Message and friend
 * state lives in ResourceTaker, not in this receiver; ACTION_MESSAGE_RECEIVED broadcasts are
 * ignored.
 */
package com.albebex.camera.dev.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.albebex.camera.DiaryActivity;
import com.albebex.camera.MainFragmentActivity;
import com.albebex.camera.MessageBoxActivity;
import com.albebex.camera.PostDetailActivity;
import com.albebex.camera.RecommendActivity;
import com.albebex.camera.data.UserInfo;
import com.albebex.camera.taker.ResourceTaker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JPushMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.i(getClass().getName(), "jpush onReceive");
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.i(getClass().getName(), "jpush regId=" + regId);
			// The token is uploaded only when a user is already loaded in memory; otherwise the
			// registration ID is just logged.
			if (ResourceTaker.userInfo != null) {

				AQuery aq = new AQuery(context);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("auth_token", ResourceTaker.userInfo.authToken);
				params.put("push_token", regId);
				params.put("platform", "android");

				// The callback ignores the reply, so a failed upload is neither reported nor
				// retried here.
				aq.ajax(ResourceTaker.getUploadPushTokenURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
					}
				});
			}

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {

		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			String jsonExtra = bundle.getString(JPushInterface.EXTRA_EXTRA);
			Log.i(getClass().getName(), "jpush extras: " + jsonExtra);
			try {
				JSONObject json = new JSONObject(jsonExtra);
				// Only msg_type req or rcd triggers a refresh; a missing msg_type key throws
				// JSONException, which is printed and ends handling.
				if (json.getString("msg_type").equals("req") || json.getString("msg_type").equals("rcd")) {
					refreshMessageBox(context);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			String jsonExtra = bundle.getString(JPushInterface.EXTRA_EXTRA);
			try {
				JSONObject json = new JSONObject(jsonExtra);
				// Each branch reads msg_type again; req and pass open the main screen and mark
				// friend messages read through ResourceTaker.
				if (json.getString("msg_type").equals("req") || json.getString("msg_type").equals("pass")) {
					// FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an
					// Activity.
					context.startActivity(new Intent(context, MainFragmentActivity.class).putExtra("fromPush", true)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					new ResourceTaker(context).updateMessageFriendRead();

				} else if (json.getString("msg_type").equals("rcd")) {
					context.startActivity(new Intent(context, RecommendActivity.class).putExtra("fromPush", true)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					new ResourceTaker(context).updateMessageRecommendRead();

				} else if (json.getString("msg_type").equals("desire") || json.getString("msg_type").equals("comment")) {
					context.startActivity(new Intent(context, MessageBoxActivity.class).putExtra("fromPush", true)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

				} else if (json.getString("msg_type").equals("diary")) {
					// getInt throws if user_id is missing or not numeric, so no activity is
					// started in that case.
					context.startActivity(new Intent(context, DiaryActivity.class)
							.putExtra("user_id", json.getInt("user_id")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

				} else if (json.getString("msg_type").equals("card_detail")) {
					context.startActivity(new Intent(context, PostDetailActivity.class)
							.putExtra("card_id", json.getInt("card_id")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

				} else {
					// Any other msg_type still opens the main screen, passing the raw type as
					// push_type for that screen to act on.
					context.startActivity(new Intent(context, MainFragmentActivity.class).putExtra("fromPush", true)
							.putExtra("push_type", json.getString("msg_type")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// 刷新消息盒留言
	public void refreshMessageBox(final Context context) {
		AQuery aq = new AQuery(context);

		// When no user is in memory, one is rebuilt from preferences, with 0 or null when a value
		// was never saved and 1 for the is_open flags. It is stored in the static field so later
		// calls reuse it.
		if (ResourceTaker.userInfo == null) {
			UserInfo userInfo = new UserInfo();
			SharedPreferences sharedPref = context.getSharedPreferences("DishCamera", Context.MODE_PRIVATE);

			userInfo.userId = sharedPref.getInt("user_id", 0);
			userInfo.nickname = sharedPref.getString("nickname", null);
			userInfo.gender = sharedPref.getInt("gemder", 0);
			userInfo.avatar = sharedPref.getString("avatar", null);
			userInfo.phone = sharedPref.getString("phone", null);
			userInfo.isOpenPhone = sharedPref.getInt("is_open_phone", 1);
			userInfo.isOpenPosts = sharedPref.getInt("is_open_posts", 1);
			userInfo.authToken = sharedPref.getString("auth_token", null);

			ResourceTaker.userInfo = userInfo;
		}

		// The auth token goes in as a query parameter; string concatenation turns a null token
		// into the text null.
		aq.ajax(ResourceTaker.getMessagesURL() + "?auth_token=" + ResourceTaker.userInfo.authToken, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
						Log.i(getClass().getName(), String.valueOf(json));
						if (json != null) {
							try {
								// Only result_code 1 is processed; getJSONArray throws on a
								// missing key, which skips every array after it.
								if (json.getInt("result_code") == 1) {
									// addNewMessage receives the whole reply before the friend
									// lists are applied one entry at a time.
									new ResourceTaker(context).addNewMessage(json);
									
									JSONArray requestArray = json.getJSONArray("request_add_friend");
									for (int i = 0; i < requestArray.length(); i++) {
										new ResourceTaker(context).addPendingFriend(requestArray.getJSONObject(i));
									}
									
									JSONArray passArray = json.getJSONArray("pass_add_friend");
									for (int i = 0; i < passArray.length(); i++) {
										new ResourceTaker(context).addFriend(passArray.getJSONObject(i));
									}
									
									JSONArray deleteArray = json.getJSONArray("delete_friend");
									for (int i = 0; i < deleteArray.length(); i++) {
										// Deletions use only each entry's user_id.
										new ResourceTaker(context).deleteFriend(deleteArray.getJSONObject(i).getInt("user_id"));
									}
									
									JSONArray recommendArray = json.getJSONArray("recommend");
									for (int i = 0; i < recommendArray.length(); i++) {
										new ResourceTaker(context).addRecommendFriend(recommendArray.getJSONObject(i));
									}
									
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

}
