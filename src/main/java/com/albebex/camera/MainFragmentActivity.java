package com.albebex.camera;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.BaseFragment;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util._AbstractFragmentActivity;
import com.albebex.camera.data.Restaurant;
import com.albebex.camera.db.Message;
import com.albebex.camera.db.Post;
import com.albebex.camera.fragments.CircleFragment;
import com.albebex.camera.fragments.DiaryFragment;
import com.albebex.camera.fragments.DiscoverV2Fragment;
import com.albebex.camera.fragments.FriendListFragment;
import com.albebex.camera.taker.ResourceTaker;
import com.albebex.camera.tools.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainFragmentActivity extends _AbstractFragmentActivity implements BaseFragment.FragmentCallback
{
	private boolean needLogin = false;
	private Fragment mContent;
	
	private View currentSelectedIcon;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Check whether we're recreating a previously destroyed instance
		if (savedInstanceState != null)
		{
			// Restore value of members from saved state
			mContent = getSupportFragmentManager().getFragment(savedInstanceState, "mContent");
		}
		
		if (mContent == null)
		{
			if (getIntent().getBooleanExtra("fromPush", false)&&getIntent().getStringExtra("push_type")==null)
			{
				mContent = new FriendListFragment();
			}
			else if (getIntent().getBooleanExtra("fromPush", false)&&getIntent().getStringExtra("push_type")!=null){
				if (getIntent().getStringExtra("push_type").equals("discover_recommend")) {
					mContent = new DiscoverV2Fragment(0);
				}else if (getIntent().getStringExtra("push_type").equals("discover_near_by")) {
					mContent = new DiscoverV2Fragment(1);
				}else if (getIntent().getStringExtra("push_type").equals("latest_cards")) {
					mContent = new DiscoverV2Fragment(2);
				}else {
					mContent = new DiscoverV2Fragment();
				}
			}
			else
			{
				mContent = new DiscoverV2Fragment();
			}
		}
		
		setContentView(R.layout.activity_main_fragment);
		
		getSupportFragmentManager().beginTransaction()
		.replace(R.id.content_frame, mContent)
		.commit();
		
		cQuery = new PelrinorQuery(this);
		
		long lastUpdate = sharedPreferences.getLong("about_last_update", 0);
		cQuery.ajax(ResourceTaker.getAgreementURL()+"?updated_at="+lastUpdate+"&kind=1", JSONObject.class, new AjaxCallback<JSONObject>()
		{
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status)
			{
				if (object!=null&&object.has("content"))
				{
					Editor edit = sharedPreferences.edit();
					try
					{
						edit.putString("about", object.getString("content"));
						edit.putLong("about_last_update", object.getLong("updated_at"));
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					edit.commit();
				}
			}
		});
		
		lastUpdate = sharedPreferences.getLong("tnc_last_update", 0);
		cQuery.ajax(ResourceTaker.getAgreementURL()+"?updated_at="+lastUpdate+"&kind=2", JSONObject.class, new AjaxCallback<JSONObject>()
		{
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status)
			{
				if (object!=null&&object.has("content"))
				{
					Editor edit = sharedPreferences.edit();
					try
					{
						edit.putString("tnc", object.getString("content"));
						edit.putLong("tnc_last_update", object.getLong("updated_at"));
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					edit.commit();
				}
			}
		});
		
		registerReceiver(postBroadcast, new IntentFilter("com.albebex.camera.POST_ACTION"));
		
		checkUpdate();
		
		cQuery.id(R.id.btnCircle).clicked(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (!(mContent instanceof CircleFragment))
				{
					if(cQuery.id(R.id.imgCircleUnread).getView().getVisibility() == View.VISIBLE){
						switchContent(new CircleFragment(true));
					}else{
						switchContent(new CircleFragment(false));
					}
					checkUnreads();

					currentSelectedIcon.setSelected(false);
					currentSelectedIcon = view;
					currentSelectedIcon.setSelected(true);
				}
			}
		});
		
		cQuery.id(R.id.btnDiscover).clicked(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (!(mContent instanceof DiscoverV2Fragment))
				{
					switchContent(new DiscoverV2Fragment());

					currentSelectedIcon.setSelected(false);
					currentSelectedIcon = view;
					currentSelectedIcon.setSelected(true);
				}
			}
		});
		
		cQuery.id(R.id.btnDiary).clicked(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (!(mContent instanceof DiaryFragment))
				{
					if (checkLogin())
					{
						switchContent(new DiaryFragment());

						currentSelectedIcon.setSelected(false);
						currentSelectedIcon = view;
						currentSelectedIcon.setSelected(true);
					}
				}
			}
		});
		
		cQuery.id(R.id.btnFriends).clicked(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (!(mContent instanceof FriendListFragment))
				{
					if (checkLogin())
					{
						switchContent(new FriendListFragment());
						
						new ResourceTaker(MainFragmentActivity.this).updateMessageFriendRead();
						checkUnreads();
						
						currentSelectedIcon.setSelected(false);
						currentSelectedIcon = view;
						currentSelectedIcon.setSelected(true);
					}
				}
			}
		});
		
		cQuery.id(R.id.btnCapture2).clicked(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (cQuery.id(R.id.layoutCapturePopup).getVisibility() == View.GONE)
				{
					if (checkLogin())
					{
						if(Utils.hasDraft(MainFragmentActivity.this)){
							new CustomPopupDialog(MainFragmentActivity.this).setContent(R.string.has_edit_card_des).setFirstButton(R.string.edit_go_on, new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									if(Utils.getDraft(MainFragmentActivity.this).isLocationed){
										startActivity(new Intent(MainFragmentActivity.this, LocationSelActivity.class));
									}else{
										startActivity(new Intent(MainFragmentActivity.this, CardEditActivity.class));
									}
								}
							}).setSecondButton(R.string.edit_create, new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Utils.clearDraft(MainFragmentActivity.this);
									openCapturePopup();
								}
							}).show();
						}else{
							openCapturePopup();
						}
					}
				}
				else
				{
					closeCapturePopup();
				}
			}
		});
		
		cQuery.id(R.id.btnPopupAlbum).clicked(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				;
			}
		});
		
		cQuery.id(R.id.btnPopupCapture).clicked(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				;
			}
		});
		
		currentSelectedIcon = cQuery.id(R.id.btnDiscover).getView();
		currentSelectedIcon.setSelected(true);
	}
	private void openCapturePopup()
	{
		if (cQuery.id(R.id.layoutCapturePopup).getVisibility() == View.GONE)
		{
			TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
			TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
			TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			
			animation.setDuration(500);
			
			cQuery.id(R.id.layoutCapturePopup).visible().animate(animation);

			cQuery.id(R.id.viewPopupBG).visible().clicked(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					closeCapturePopup();
				}
			});

			cQuery.id(R.id.btnPopupCapture).clicked(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					closeCapturePopup();
					startActivity(new Intent(MainFragmentActivity.this, CaptureActivity.class));
				}
			});
			
			cQuery.id(R.id.btnPopupAlbum).clicked(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					closeCapturePopup();
					startActivity(new Intent(MainFragmentActivity.this, AlbumActivity.class));
				}
			});
		}
	}
	private void closeCapturePopup()
	{
		if (cQuery.id(R.id.layoutCapturePopup).getVisibility() != View.GONE)
		{
			TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
			TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
			TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
			
			animation.setDuration(500);
			
			animation.setAnimationListener(new AnimationListener()
			{	
				@Override
				public void onAnimationStart(Animation animation)
				{
					;
				}
				
				@Override
				public void onAnimationRepeat(Animation animation)
				{
					;
				}
				
				@Override
				public void onAnimationEnd(Animation animation)
				{
					cQuery.id(R.id.layoutCapturePopup).gone();
					cQuery.id(R.id.viewPopupBG).gone();
				}
			});
			
			cQuery.id(R.id.layoutCapturePopup).animate(animation);
		}
	}
	private void checkProfile()
	{
		if(ResourceTaker.userInfo.wechatLogin){
			String access = sharedPreferences.getString("access_token", null);
			String openid = sharedPreferences.getString("open_id", null);
			
			String url = getString(R.string.wechat_api)+"/sns/userinfo?access_token="+access+"&openid="+openid;
			Log.i(getLocalClassName(), "wx profile url : https://api.weixin.qq.com/sns/userinfo");
			cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){
				
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					if(json!=null){
						Log.i(getClass().getName(), "wx profile result : "+json.toString());
						try {
							if (json.has("errcode")) {
								Log.w(getClass().getName(), "wx error: "+json.toString());
								if(json.getInt("errcode") == 42001 || json.getInt("errcode") == 40001){
									String refreshURL = getString(R.string.wechat_api)+"/sns/oauth2/refresh_token?appid="+
											getString(R.string.wechat_id)+"&refresh_token="+sharedPreferences.
											getString("refresh_token", null)+"&grant_type=refresh_token";
									// 需要刷新token
									cQuery.ajax(refreshURL, JSONObject.class, new AjaxCallback<JSONObject>(){
												
												@Override
												public void callback(String url, JSONObject json, AjaxStatus status) {
													if (json != null) {
														Log.i(getClass().getName(), "wx refresh result received");
														try {
															if (!json.has("errcode")) {
																// 更新数据
																Editor editor = sharedPreferences.edit();
																editor.putString("access_token", json.getString("access_token"));
																editor.putString("refresh_token", json.getString("refresh_token"));
																editor.putString("open_id", json.getString("openid"));
																editor.putLong("expire_time", new Date().getTime() + json.getInt("expires_in") * 1000);
																editor.commit();
																// 刷新后，重新取info
																checkProfile();
															} else {
																// 刷新失败，FORCE LOGOUT
																needLogin = true;
																ResourceTaker.userInfo  = null;
																Editor editor = getSharedPreferences("DishCamera", Context.MODE_PRIVATE).edit();
																editor.putString("auth_token", null);
																editor.putLong("circle_last_update", 0);
																editor.commit();
															}
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
												}
											});
								}
							}else{
								ResourceTaker.userInfo.nickname = json.getString("nickname");
								ResourceTaker.userInfo.gender = json.getInt("sex") == 1? 1:0;
								ResourceTaker.userInfo.avatar = json.getString("headimgurl");
								
								Editor edit = sharedPreferences.edit();
								edit.putString("nickname", ResourceTaker.userInfo.nickname);
								edit.putInt("gemder", ResourceTaker.userInfo.gender);
								edit.putString("avatar", ResourceTaker.userInfo.avatar);
								edit.commit();
								
								Map<String, Object> params = new HashMap<String, Object>();
								params.put("auth_token", ResourceTaker.userInfo.authToken);
								params.put("nickname", ResourceTaker.userInfo.nickname);
								params.put("gender", ResourceTaker.userInfo.gender);
								params.put("avatar", ResourceTaker.userInfo.avatar);
								
								cQuery.ajax(ResourceTaker.getUpdateProfileURL(), params, JSONObject.class, new AjaxCallback<JSONObject>(){
									@Override
									public void callback(String url, JSONObject json,
											AjaxStatus status) {
									}
								});
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				
			});
		}else if (ResourceTaker.userInfo.nickname == null || ResourceTaker.userInfo.nickname.equals("")
				|| sharedPreferences.getString("auth_token", null) == null)
		{
			needLogin = true;
			ResourceTaker.userInfo = null;
			Editor editor = getSharedPreferences("DishCamera", Context.MODE_PRIVATE).edit();
			editor.putString("auth_token", null);
			editor.putLong("circle_last_update", 0);
			editor.commit();
		}
	}
	
	private void checkUpdate(){
		String url = ResourceTaker.getCheckUpdateURL() + "?os=android";
		
		cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				try {
					if(json != null){
						JSONObject update_info = json.getJSONObject("update_info");
						if(update_info.has("url")){
							String update_url = update_info.getString("url");
							if (!update_url.startsWith("http"))
							{
								update_url = "http://" + update_url;
							}
							try {
								String[] latestVer = update_info.getString("version").split("\\.");
								String[] curVer = getString(R.string.app_version).split("\\.");
								int diff = 0;
								for (int i = 0; diff == 0 && i < Math.max(latestVer.length, curVer.length); i++)
									diff = (i < latestVer.length ? Integer.valueOf(latestVer[i]) : 0) - (i < curVer.length ? Integer.valueOf(curVer[i]) : 0);
								if (diff>0)
								{
									if (update_info.getInt("must_update") == 1)
									{
										final String finalUpdateUrl= update_url;
										new CustomPopupDialog(MainFragmentActivity.this).setContent(update_info.getString("desc")).setFirstButton(getString(R.string.login_update), new OnClickListener(){

											@Override
											public void onClick(View arg0) {
												Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUpdateUrl));
												startActivity(browserIntent);
												finish();
											}

										}).setSecondButton(getString(R.string.login_exit), new OnClickListener(){

											@Override
											public void onClick(View arg0) {
												System.exit(2);
											}

										}).setCancel(false).show();
									}
									else
									{
										final String finalUpdateUrl= update_url;
										new CustomPopupDialog(MainFragmentActivity.this)
										.setContent(update_info.getString("desc"))
										.setFirstButton(getString(R.string.login_update), new View.OnClickListener() {
											@Override
											public void onClick(View view) {
												Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalUpdateUrl));
												startActivity(browserIntent);
											}
										}).setSecondButton(getString(R.string.text_cancel), new View.OnClickListener() {
											@Override
											public void onClick(View view) {
											}
										}).show();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		});
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		getSupportFragmentManager().putFragment(outState, "mContent", mContent);
	}
	
	@Override
	protected void onDestroy()
	{
		unregisterReceiver(postBroadcast);
		super.onDestroy();
	}
	
	@Override
	public void switchContent(Fragment fragment)
	{
		closeCapturePopup();
		
		mContent = fragment;
		getSupportFragmentManager().beginTransaction()
		.replace(R.id.content_frame, fragment)
		.commit();
		currentSelectedIcon.setSelected(false);
		if (fragment instanceof DiscoverV2Fragment)
		{
			currentSelectedIcon = cQuery.id(R.id.btnDiscover).getView();
		}
		else if (fragment instanceof CircleFragment)
		{
			currentSelectedIcon = cQuery.id(R.id.btnCircle).getView();
		}
		else if (fragment instanceof FriendListFragment)
		{
			currentSelectedIcon = cQuery.id(R.id.btnFriends).getView();
		}
		else if (fragment instanceof DiaryFragment)
		{
			currentSelectedIcon = cQuery.id(R.id.btnDiary).getView();
		}
		currentSelectedIcon.setSelected(true);
		
		refreshMessages();
	}
	
	@Override
	public SharedPreferences getSharedPreferences()
	{
		return sharedPreferences;
	}
	
	@Override
	public void toggleSlidingMenu()
	{
	}
	
	@Override
	protected void onResume()
	{
		if (ResourceTaker.userInfo != null)
		{
			JPushInterface.setAlias(this, ""+ResourceTaker.userInfo.userId, new TagAliasCallback() {
				@Override
				public void gotResult(int arg0, String arg1,
						Set<String> arg2) {
				}
			}); 
			
			refreshMessages();
			checkProfile();
		}
		if (ResourceTaker.BACK_FROM_LOCATIONSEL)
		{
			if (!(mContent instanceof CircleFragment))
			{
				switchContent(new CircleFragment(false));
				
				currentSelectedIcon.setSelected(false);
				currentSelectedIcon = cQuery.id(R.id.btnCircle).getView();
				currentSelectedIcon.setSelected(true);
			}
			ResourceTaker.BACK_FROM_LOCATIONSEL = false;
		}
		
		if (ResourceTaker.IS_LOGGED_OUT)
		{
			if (!(mContent instanceof DiscoverV2Fragment))
			{
				switchContent(new DiscoverV2Fragment());
				
				currentSelectedIcon.setSelected(false);
				currentSelectedIcon = cQuery.id(R.id.btnDiscover).getView();
				currentSelectedIcon.setSelected(true);
			}
			ResourceTaker.IS_LOGGED_OUT = false;
		}
		
		if (ResourceTaker.DO_LOG_IN)
		{
			if(mContent instanceof DiscoverV2Fragment){
				((DiscoverV2Fragment)mContent).doLogin();
			}else if(mContent instanceof CircleFragment){
				((CircleFragment)mContent).refreshPost();
			}
			ResourceTaker.DO_LOG_IN = false;
		}
		super.onResume();
	}
	
	BroadcastReceiver postBroadcast = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.hasExtra("sending_progress"))
			{
				if (mContent instanceof CircleFragment)
				{
					((CircleFragment) mContent).showSendingNotification();
				}
			}
			else if (intent.getBooleanExtra("failed_sending_sycon", false))
			{
				if (mContent instanceof CircleFragment)
				{
					((CircleFragment) mContent).showFailedNotification(intent.getIntExtra("send_id", -1));
				}
			}
			else if (intent.getBooleanExtra("finish_sending", false))
			{
				if (mContent instanceof CircleFragment)
				{
					((CircleFragment) mContent).hideNotifications();
					((CircleFragment) mContent).moveListViewToTop();
				}
			}
			else if (intent.getBooleanExtra("post_draft", false))
			{
				if (mContent instanceof CircleFragment)
				{
					((CircleFragment) mContent).showDraftNotification();
				}
			}
		}
	};
	
	@Override
	public void checkUnreads()
	{
		ResourceTaker resourceTaker = new ResourceTaker(this);
		
		int unreadCount = 0;
		boolean newPost = false;
		boolean newFriendInfo = false;
		
		List<Message> messages = resourceTaker.getMessage();
		Log.i(getLocalClassName(), "message count = "+messages.size());
		
		for (Iterator<Message> iterator = messages.iterator(); iterator.hasNext(); )
		{
			Message message = iterator.next();
			
			try
			{
				Log.i(getLocalClassName(), message.isMessageBoxRead+", "+message.isRecommendRead+", "+message.isFriendRead);
				JSONObject obj = new JSONObject(message.json);
				if (!message.isMessageBoxRead)
				{
					unreadCount += obj.getJSONArray("desire").length();
					unreadCount += obj.getJSONArray("ate").length();
					unreadCount += obj.getJSONArray("comment").length();
				}
				
				if (!message.isFriendRead)
				{
					newFriendInfo = true;
				}
				
				if (!message.isRecommendRead)
				{
					newFriendInfo = true;
				}
				
				if (obj.getInt("latest_card_id") >
				new ResourceTaker(MainFragmentActivity.this).getMaxPostId(9))
				{
					newPost = true;
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
		resourceTaker.clearMessages();
		
		if (unreadCount > 0 && !newPost)
		{
			Log.i(getClass().getName(),"view visible");
			cQuery.id(R.id.txtCircleNumber).visibility(View.VISIBLE).text(""+unreadCount);
			cQuery.id(R.id.imgCircleUnread).visibility(View.GONE);
		}
		else if(newPost){
			cQuery.id(R.id.txtCircleNumber).visibility(View.GONE);
			cQuery.id(R.id.imgCircleUnread).visibility(View.VISIBLE);
		}
		else
		{
			cQuery.id(R.id.txtCircleNumber).visibility(View.GONE);
			cQuery.id(R.id.imgCircleUnread).visibility(View.GONE);
		}
		
		if (newFriendInfo)
		{
			cQuery.id(R.id.txtFriendNumber).visibility(View.VISIBLE);
		}
		else
		{
			cQuery.id(R.id.txtFriendNumber).visibility(View.GONE);
		}
		
		if (mContent instanceof CircleFragment)
		{
			((CircleFragment) mContent).refreshList();
		}
	}
	
	@Override
	public boolean checkLogin()
	{
		boolean isLoggedIn = true;
		
		if (ResourceTaker.userInfo == null)
		{
			startActivity(new Intent(this, LoginActivity.class));
			isLoggedIn = false;
		}
		
		return isLoggedIn;
	}
	
	@Override
	public void refreshMessages()
	{
		if(ResourceTaker.userInfo != null){
			cQuery.ajax(ResourceTaker.getMessagesURL()+"?auth_token="+ResourceTaker.userInfo.authToken, JSONObject.class, new AjaxCallback<JSONObject>()
			{
				@Override
				public void callback(String url, JSONObject object, AjaxStatus status)
				{
					try
					{
						if (object != null && object.getInt("result_code") == 1)
						{
							new Thread(){
	
								@Override
								public void run() {
									try {
										new ResourceTaker(MainFragmentActivity.this).addNewMessage(object);
										JSONArray pendings = object.getJSONArray("request_add_friend");
										for (int i = 0; i < pendings.length(); i++) {
											new ResourceTaker(MainFragmentActivity.this).addPendingFriend(pendings.getJSONObject(i));
										}
										JSONArray friends = object.getJSONArray("pass_add_friend");
										for (int i = 0; i < friends.length(); i++) {
											new ResourceTaker(MainFragmentActivity.this).addFriend(friends.getJSONObject(i));
										}
										JSONArray deleteFriends = object.getJSONArray("delete_friend");
										for (int i = 0; i < deleteFriends.length(); i++) {
											new ResourceTaker(MainFragmentActivity.this).deleteFriend(deleteFriends.getJSONObject(i).getInt("user_id"));
										}
										JSONArray recommends = object.getJSONArray("recommend");
										for (int i = 0; i < recommends.length(); i++) {
											new ResourceTaker(MainFragmentActivity.this).addRecommendFriend(recommends.getJSONObject(i));
										}
										
										int unreadCount = 0;
										boolean newPost = false;
										boolean newFriendInfo = false;
										Log.i(getClass().getName(), ""+String.valueOf(object));
										
										ResourceTaker resourceTaker = new ResourceTaker(MainFragmentActivity.this);
										List<Message> messages = resourceTaker.getMessage();
										Log.i(getClass().getName(), "message count = "+messages.size());
										
										for (Iterator<Message> iterator = messages.iterator(); iterator.hasNext(); )
										{
											Message message = iterator.next();
											Log.i(getClass().getName(),message.isMessageBoxRead+", "+message.isRecommendRead+", "+message.isFriendRead);
											JSONObject obj = new JSONObject(message.json);
											if (!message.isMessageBoxRead)
											{
												unreadCount += obj.getJSONArray("desire").length();
												unreadCount += obj.getJSONArray("ate").length();
												unreadCount += obj.getJSONArray("comment").length();
											}
											
											if (!message.isFriendRead)
											{
												if ((obj.getJSONArray("request_add_friend").length() > 0) || 
												(obj.getJSONArray("recommend").length() > 0))
												{
													newFriendInfo = true;
												}
											}
											
											if (obj.getInt("latest_card_id") >
											new ResourceTaker(MainFragmentActivity.this).getMaxPostId(9))
											{
												newPost = true;
											}
										}
										
										if (sharedPreferences.getBoolean("need_recommend", false)) {
											newFriendInfo = true;
										}
										
										new ResourceTaker(MainFragmentActivity.this).clearMessages();
										
										Log.i(getClass().getName(),"unreadCount="+unreadCount+", newpost="+newPost+", newFI="+newFriendInfo);
										
										final int finalUnreadCount = unreadCount;
										final boolean finalNewPost = newPost;
										final boolean finalNewFriendInfo = newFriendInfo;
										
										runOnUiThread(new Runnable()
										{	
											@Override
											public void run()
											{
												if (mContent instanceof CircleFragment)
												{
													((BaseFragment)mContent).refreshTopBar((finalUnreadCount!=0)||finalNewPost||finalNewFriendInfo, finalNewPost);
													((CircleFragment) mContent).refreshList();
												}
												Log.i(getClass().getName(),"finalUnreadCount="+finalUnreadCount);
												if (finalUnreadCount > 0)
												{
													Log.i(getClass().getName(),"view visible");
													cQuery.id(R.id.txtCircleNumber).visibility(View.VISIBLE).text(""+finalUnreadCount);
												}
												else
												{
													cQuery.id(R.id.txtCircleNumber).visibility(View.GONE);
												}
												if (finalNewPost)
												{
													cQuery.id(R.id.imgCircleUnread).visibility(View.VISIBLE);
													cQuery.id(R.id.txtCircleNumber).visibility(View.GONE);
												}else{
													cQuery.id(R.id.imgCircleUnread).visibility(View.GONE);
												}
												if (finalNewFriendInfo)
												{
													cQuery.id(R.id.txtFriendNumber).visibility(View.VISIBLE);
												}
												else
												{
													cQuery.id(R.id.txtFriendNumber).visibility(View.GONE);
												}
											}
										});
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								
							}.start();
							
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(getLocalClassName(), "on Activity Result");
		if(mContent instanceof DiscoverV2Fragment){
			if (resultCode == Activity.RESULT_OK) {
				Log.i(getLocalClassName(), "on DiscoverFragment Result OK");
				((DiscoverV2Fragment)mContent).onResultFromDeleteCard();
			}else if (resultCode == 150) {
				Log.i(getLocalClassName(), "on DiscoverFragment Result 150");
				Post returnpost = (Post) data.getSerializableExtra("post");
				int cardIndex = data.getIntExtra("card_index", -1);
				if (cardIndex!=-1) {
					((DiscoverV2Fragment)mContent).onResultFromPostDetail(cardIndex, returnpost);
				}
				
			}else if (resultCode == 118) {
				Log.i(getLocalClassName(), "DiscoverSubFragment DiscoverV2Fragment Result 118");
				((DiscoverV2Fragment)mContent).onResultFromCityList(data.getStringExtra("sel_code"));
			}
		}else if (mContent instanceof DiaryFragment) {
			if (resultCode == Activity.RESULT_OK) {
				((DiaryFragment)mContent).deleteCard(data.getIntExtra("card_index", -1));
			}else if (resultCode == 150) {
				Log.i(getLocalClassName(), "on DiscoverFragment Result 150");
				Post returnpost = (Post) data.getSerializableExtra("post");
				int cardIndex = data.getIntExtra("card_index", -1);
				if (cardIndex!=-1) {
					((DiaryFragment)mContent).onResultFromPostDetail(cardIndex, returnpost);
				}
				
			}else if (resultCode == 180) {
				Log.i(getLocalClassName(), "on RestaurantActivity Result 180");
				Restaurant rstDetail = (Restaurant) data.getSerializableExtra("restaurant");
				int restau_index = data.getIntExtra("restau_index", -1);
				if (restau_index!=-1&&ResourceTaker.userInfo!=null
						&& data.getIntExtra("userid", -1) == ResourceTaker.userInfo.userId) {
					((DiaryFragment)mContent).onResultFromRestaurantDetail(restau_index, rstDetail);
				}
			}
		}
	}
}
