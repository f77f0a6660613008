/*
 * Handles push-service broadcasts by action: a new registration id is sent to the server, a
 * delivered friend-request or recommendation notification triggers a message sync, and an opened
 * notification starts a screen picked from its msg_type extra. Custom messages are ignored. The
 * static ResourceTaker.userInfo is shared state: registration needs it already set, while
 * refreshMessageBox rebuilds it from shared preferences when it is null. The sync fetches pending
 * messages and merges each returned list into local data through ResourceTaker.
 */
package com.albebex.camera.push;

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
    public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		
		Log.i(this.getClass().getName(), "jpush onReceive");
		// The id is uploaded only when a user is in memory; otherwise it is logged and dropped,
		// and nothing here stores it for later.
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.i(this.getClass().getName(), "jpush regId=" + regId);
			if (ResourceTaker.userInfo != null) {
				AQuery aQuery = new AQuery(context);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("auth_token", ResourceTaker.userInfo.authToken);
				params.put("push_token", regId);
				params.put("platform", "android");
				// The response is ignored, so a failed upload is neither reported nor retried.
				aQuery.ajax(ResourceTaker.getUploadPushTokenURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
					public void callback(String url, JSONObject json, AjaxStatus status) {

					}
				});
			}
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			// 自定义消息不做处理
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			// Extras arrive as a JSON string; a missing msg_type makes getString throw, the catch
			// logs it and no sync happens.
			String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
			Log.i(this.getClass().getName(), "jpush extras: "+extras);
			try {
				JSONObject extrasJson=new JSONObject(extras);
				if(extrasJson.getString("msg_type").equals("req")
						||extrasJson.getString("msg_type").equals("rcd")){
                    refreshMessageBox(context);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			// Dispatch on msg_type: "req" or "pass" opens the main screen and marks friend
			// messages read, "rcd" opens recommendations and marks them read, "desire" or
			// "comment" opens the message box, "diary" and "card_detail" pass an id, and any other
			// value opens the main screen with that value as push_type.
			String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
			try {
				JSONObject extrasJson=new JSONObject(extras);
				if (extrasJson.getString("msg_type").equals("req")
						||extrasJson.getString("msg_type").equals("pass")) {
					Intent i = new Intent(context, MainFragmentActivity.class);
					i.putExtra("fromPush", true);
					// NEW_TASK is needed because the receiver context is not an activity.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
					
					new ResourceTaker(context).updateMessageFriendRead();
				}else if(extrasJson.getString("msg_type").equals("rcd")){
                    Intent i = new Intent(context, RecommendActivity.class);
                    i.putExtra("fromPush", true);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
					
					new ResourceTaker(context).updateMessageRecommendRead();
				}else if(extrasJson.getString("msg_type").equals("desire")
						||extrasJson.getString("msg_type").equals("comment")){
                    Intent i = new Intent(context, MessageBoxActivity.class);
                    i.putExtra("fromPush", true);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
					
				}else if(extrasJson.getString("msg_type").equals("diary")){
					Intent i=new Intent(context,DiaryActivity.class);
					// A missing user_id makes getInt throw, and the catch leaves no screen opened;
					// card_id below behaves the same way.
					i.putExtra("user_id", extrasJson.getInt("user_id"));
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				}
				else if(extrasJson.getString("msg_type").equals("card_detail")){
					Intent i=new Intent(context,PostDetailActivity.class);
					i.putExtra("card_id", extrasJson.getInt("card_id"));
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				}
				else{
					Intent i = new Intent(context, MainFragmentActivity.class);
					i.putExtra("fromPush", true);
					i.putExtra("push_type", extrasJson.getString("msg_type"));
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fills ResourceTaker.userInfo if absent, then fetches pending messages with its auth token
	 * and merges them asynchronously in the callback.
	 */
	public void refreshMessageBox(final Context context){
		AQuery aQuery=new AQuery(context);
		// Missing preferences give defaults: id and gender 0, strings null, both open flags 1. The
		// gender key is read as "gemder".
		if(ResourceTaker.userInfo==null){
			UserInfo userInfo=new UserInfo();
			SharedPreferences sp=context.getSharedPreferences("DishCamera", Context.MODE_PRIVATE);
			userInfo.userId=sp.getInt("user_id", 0);
			userInfo.nickname=sp.getString("nickname", null);
			userInfo.gender=sp.getInt("gemder", 0);
			userInfo.avatar=sp.getString("avatar", null);
			userInfo.phone=sp.getString("phone", null);
			userInfo.isOpenPhone=sp.getInt("is_open_phone", 1);
			userInfo.isOpenPosts=sp.getInt("is_open_posts", 1);
			userInfo.authToken=sp.getString("auth_token", null);
			ResourceTaker.userInfo=userInfo;
		}
		// The token is concatenated into the query, so a null token becomes the text "null".
		aQuery.ajax(ResourceTaker.getMessagesURL() + "?auth_token=" + ResourceTaker.userInfo.authToken, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					public void callback(String url, JSONObject json, AjaxStatus status) {
						Log.i(this.getClass().getName(),String.valueOf(json));
						try {
							// Only result_code 1 is processed. Lists are applied in order: new
							// message, friend requests, accepted friends, deletions by user_id,
							// recommendations. If one list is missing, getJSONArray throws and the
							// later lists are skipped, while earlier ones stay applied.
							if (json != null && json.getInt("result_code") == 1) {
								new ResourceTaker(context).addNewMessage(json);
								JSONArray array = json.getJSONArray("request_add_friend");
								for (int i = 0; i < array.length(); i++) {
									new ResourceTaker(context).addPendingFriend(array.getJSONObject(i));
								}
								array = json.getJSONArray("pass_add_friend");
								for (int i = 0; i < array.length(); i++) {
									new ResourceTaker(context).addFriend(array.getJSONObject(i));
								}
								array = json.getJSONArray("delete_friend");
								for (int i = 0; i < array.length(); i++) {
									new ResourceTaker(context).deleteFriend(array.getJSONObject(i).getInt("user_id"));
								}
								array = json.getJSONArray("recommend");
								for (int i = 0; i < array.length(); i++) {
									new ResourceTaker(context).addRecommendFriend(array.getJSONObject(i));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}
}
