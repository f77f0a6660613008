/*
 * Lists recommended friends from ResourceTaker and lets the user open a friend's diary or send a
 * friend request. init caches a default avatar bitmap, loads the list once, and binds it to
 * lvRecommend through the inner adapter. The adapter reads the shared recommendFriends list for
 * its count, items and rows. Tapping a row opens DiaryActivity when the entry has a nonzero uid.
 * Tapping a row's add button removes the entry from ResourceTaker's store and posts a request. On
 * success it marks the contact requested and drops the entry from the shown list.
 */
package com.albebex.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.albebex.camera.db.RecommendFriend;
import com.albebex.camera.taker.ResourceTaker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendActivity extends _AbstractActivity {
	
	/**
	 * Backing list shared by the activity and the adapter; removing from it and then calling
	 * notifyDataSetChanged is how a row disappears.
	 */
	private List<RecommendFriend> recommendFriends;	
	private RecommendAdapter adapter;	
	private Bitmap defaultAvatar;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommend);
		
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		init();
	}
	
	private void init()
	{
		// Loaded once and reused both as the placeholder while network avatars load and as the
		// image for rows with no avatar URL.
		if(defaultAvatar==null)
			defaultAvatar = cQuery.getCachedImage(R.drawable.default_avatar);
		recommendFriends = new ResourceTaker(RecommendActivity.this).getRecommendFriends();
		adapter = new RecommendAdapter();
		cQuery.id(R.id.lvRecommend).adapter(adapter);
		cQuery.id(R.id.lvRecommend).itemClicked(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				RecommendFriend recom = adapter.getItem(position);
				// uid is compared with null, so it is a reference type; null or 0 means there is
				// no user to open and the tap is ignored.
				if(!(recom.uid==null||recom.uid==0))
				{
					startActivity(new Intent(RecommendActivity.this,DiaryActivity.class).putExtra("user_id",recom.uid)
							.putExtra("user_name",recom.nickname).putExtra("is_friend",false));
				}
			}});
	}
	
	private class RecommendAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return recommendFriends.size();
		}

		@Override
		public RecommendFriend getItem(int i) {
			return recommendFriends.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup group) {
			// Rows are recycled: a new one is inflated only when there is none to reuse. Every
			// field below is rebound so a reused row shows no stale data.
			if(view == null)
			{
				view = getLayoutInflater().inflate(R.layout.item_recommend, null, false);	
			}
			// A new AQuery bound to this row replaces the inherited aQuery field on every call, so
			// the field points at the most recently bound row.
			aQuery = new AQuery(view);
			final RecommendFriend rec = recommendFriends.get(i);
			String avatar = rec.avatar;
			if(avatar!=null)
			{
				// Rewrites the avatar URL to request size 132: "…/0" drops its final "0" and gets
				// "132", giving "…/132"; any other URL gets "!132" appended, so "a.jpg" becomes
				// "a.jpg!132".
				if(avatar.endsWith("/0"))
				{
					avatar = avatar.substring(0,avatar.length()-1);
					avatar = avatar + "132";
				}
				else
					avatar=avatar+"!132";
			}
			ImageOptions options = new ImageOptions();
			// Rounded corners of 66, the cached default avatar as the placeholder, and a fade-in
			// for images fetched over the network.
			options.round = 66;
			options.preset = defaultAvatar;
			options.animation = AQuery.FADE_IN_NETWORK;
			if(avatar==null) {
				aQuery.id(R.id.imgAvatar).image(defaultAvatar);
			}else{
				aQuery.id(R.id.imgAvatar).image(avatar,options);
			}
			aQuery.id(R.id.txtNickName).text(rec.nickname);
			aQuery.id(R.id.txtPhone).text(rec.phone);
			// Requested rows show a plain label, and clicked(null) clears any add listener left on
			// a recycled row.
			if(rec.requested)
			{
				aQuery.id(R.id.btnAdd).background(0).text(getString(R.string.friend_requested)).textColor(Color.parseColor("#e5deda")).clicked(null);
			}else{
				// The tag holds this same RecommendFriend object so the success callback can
				// remove it from the list through v.getTag().
				aQuery.id(R.id.btnAdd).tag(recommendFriends.get(i)).background(R.drawable.add_box).text(getString(R.string.search_phone_add)).textColor(Color.parseColor("#FFFFFF"))
					.clicked(new View.OnClickListener() {	
					@SuppressWarnings({ "rawtypes", "unchecked" })
					@Override
					public void onClick(final View v) {
						showLoadingDialog();
						Map<String,Object> params = new HashMap<String,Object>();
						params.put("auth_token", ResourceTaker.userInfo.authToken);
						params.put("user_id", rec.uid);
						// The entry is removed from ResourceTaker's store before the request is
						// sent, so that removal happens whatever the reply.
						new ResourceTaker(RecommendActivity.this).removeRecommendFriend(rec.uid);
						cQuery.ajax(ResourceTaker.getRequestAddFriendURL(),params,JSONObject.class,new AjaxCallback<JSONObject>(){
							@Override
							public void callback(String url, JSONObject json, AjaxStatus status) {
								hideLoadingDialog();
								// A null reply only dismisses the loading dialog; no popup is
								// shown and the row stays.
								if(json!=null)
								{								
									try {
										if(json.getInt("result_code")==1)	
										{
											new ResourceTaker(RecommendActivity.this).updateRequestedContact(rec.uid);
											new CustomPopupNoButton(RecommendActivity.this).setContent(R.string.add_friend_success).setIcon(R.drawable.tick).show(1500);
											// remove(Object) drops the element equal to the tag;
											// since the tag is the list element itself, this
											// removes exactly this row's entry.
											recommendFriends.remove(v.getTag());
											adapter.notifyDataSetChanged();
										}
										else
										{
											new CustomPopupNoButton(RecommendActivity.this).setContent(json.getString("error_msg")).setIcon(R.drawable.tick).show(1500);
										}
									} catch (JSONException e) {
										e.printStackTrace();
										new CustomPopupNoButton(RecommendActivity.this).setContent(R.string.failed_with_network_problem).setIcon(R.drawable.tick).show(1500);
									}		
								}
							}});
					}
				});
			}
			return view;
		}
		
	}
	
}
