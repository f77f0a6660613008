/*
 * Shows the user's friend list, built from locally stored friends and pending friend requests.
 * init loads both lists, sorts friends by lowercase pinyin, records where each initial starts, and
 * binds FriendListAdapter to the list view. The adapter lays the rows out in a fixed order: one
 * card per pending request, a header, a spacer, three fixed entries, then the sorted friends.
 * Accepting a request posts to the server. On success the request moves from the pending list and
 * storage into the friend list and storage, and the rows are redrawn.
 */
package com.albebex.camera.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util.UmengFragment;
import com.albebex.camera.R;
import com.albebex.camera.db.Friend;
import com.albebex.camera.db.Message;
import com.albebex.camera.db.PendingFriend;
import com.albebex.camera.taker.ResourceTaker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendListV2Fragment extends UmengFragment {

	private List<Friend> friends = new ArrayList<Friend>();
	private List<PendingFriend> pendingFriends = new ArrayList<PendingFriend>();
	private FriendListAdapter adapter;
	private Bitmap defaultAvatar;
	private InputMethodManager imm;
	/**
	 * Keyed by first initial. The value is the friend's index plus the number of initials seen
	 * before it, which is the row it would take if one header row preceded each new initial.
	 */
	private HashMap<String, Integer> letters = new HashMap<String, Integer>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_friend_list_v2, container, false);
		// init reaches every view through cQuery, so cQuery must be bound to the inflated layout
		// before init runs.
		cQuery = new PelrinorQuery(getActivity(), view);
		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		init();
		return view;
	}

	private void init() {

		// The placeholder is loaded once per fragment instance and reused for each avatar row and
		// each later onCreateView.
		if (defaultAvatar == null) {
			defaultAvatar = cQuery.getCachedImage(R.drawable.default_avatar);
		}
		// Both fields are replaced here, and the adapter reads them on every call. Changes made to
		// these lists later show up once notifyDataSetChanged is called.
		friends = new ResourceTaker(getActivity()).getFriend();
		pendingFriends = new ResourceTaker(getActivity()).getPendingFriend();
		// 按昵称拼音排序
		String chars = "";
		Collections.sort(friends, new NicknameComparator());
		// Example with pinyin "an", "bo", "bu": a maps to 0 and chars becomes "a"; b maps to 1 + 1
		// = 2 and chars becomes "ab"; the second b is skipped because it is already in chars.
		for (int i = 0; i < friends.size(); i++) {
			Friend f = friends.get(i);
			// substring(0, 1) needs a non-empty namepinyin; an empty one throws
			// StringIndexOutOfBoundsException.
			String c = f.namepinyin.toLowerCase().substring(0, 1);
			if (c.charAt(0) >= 'a' && c.charAt(0) <= 'z') {
				if (!chars.contains(c)) {
					letters.put(c, i + chars.length());
					chars += c;
				}
			} else {
				// All initials outside a to z share one '#' slot in chars. Only the first such
				// friend is recorded, and it is keyed by its own character.
				if (!chars.contains("#")) {
					letters.put(c, i + chars.length());
					chars += "#";
				}
			}
		}

		Log.i(getClass().getName(), "chars=" + letters.size() + ", \"" + chars + "\"");
		adapter = new FriendListAdapter();
		cQuery.id(R.id.lvFriends).adapter(adapter);
	}

	class FriendListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// pending friends, the pending header, a blank row, three fixed entries, then friends
			return pendingFriends.size() + 5 + friends.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is never reused, so each call inflates a fresh row and rereads any
			// stored data it shows. Example with 2 pending requests: rows 0 and 1 are requests, 2
			// is the header, 3 the spacer, 4 to 6 the fixed entries, and rows from 7 on are
			// friends.
			View v = null;
			if (position < pendingFriends.size()) {
				v = getActivity().getLayoutInflater().inflate(R.layout.item_friend_wait_card, null, false);
				aQuery = new AQuery(v);
				final PendingFriend pendingFriend = pendingFriends.get(position);
				String avatar = pendingFriend.avatar;
				// request the 132px avatar variant
				if (avatar != null && avatar.endsWith("/0")) {
					// Example: an avatar ending in "/0" gets its final "0" swapped for "132", and
					// any other non-null avatar gets "!132" appended.
					avatar = avatar.substring(0, avatar.length() - 1) + "132";
				} else if (avatar != null) {
					avatar = avatar + "!132";
				}
				ImageOptions options = new ImageOptions();
				// 66 is half of the 132 size requested above. The placeholder shows until the
				// network image fades in.
				options.round = 66;
				options.preset = defaultAvatar;
				options.animation = AQuery.FADE_IN_NETWORK;
				if (avatar == null) {
					aQuery.id(R.id.friend_card_avatar).image(defaultAvatar);
				} else {
					aQuery.id(R.id.friend_card_avatar).image(avatar, options);
				}
				aQuery.id(R.id.friend_card_text).text(pendingFriend.nickname);
				// The pending request rides on the button's tag, so the listener acts on the
				// request this row was built for.
				aQuery.id(R.id.friend_accept_btn).tag(pendingFriend).clicked(new View.OnClickListener() {

					@Override
					public void onClick(View btn) {
						final PendingFriend f = (PendingFriend) btn.getTag();
						// The loading dialog is shown here and hidden at the top of the callback,
						// whatever the outcome.
						mCallback.showLoadingDialog();
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("auth_token", ResourceTaker.userInfo.authToken);
						params.put("req_id", f.reqId);
						params.put("request_user_id", f.uid);
						cQuery.ajax(ResourceTaker.getPostAcceptFriendURL(), params, JSONObject.class,
								new AjaxCallback<JSONObject>() {

									@Override
									public void callback(String url, JSONObject object, AjaxStatus status) {
										mCallback.hideLoadingDialog();
										if (object != null) {
											try {
												// Only a result_code of 1 counts as accepted. Any
												// other code shows the server's error_msg for 1500
												// ms and leaves both lists as they were.
												if (object.getInt("result_code") == 1) {
													// Removes the request both from storage and from the
													// in-memory list, and saves it as a Friend in both,
													// before the rows are redrawn.
													new ResourceTaker(getActivity()).removePendingFriend(f.reqId);
													pendingFriends.remove(f);
													Friend friend = new Friend();
													friend.avatar = f.avatar;
													friend.userid = f.uid;
													friend.nickname = f.nickname;
													friend.phone = f.phone;
													friend.namepinyin = f.pinyin;
													friend.ownerid = ResourceTaker.userInfo.userId;
													new ResourceTaker(getActivity()).addFriend(friend);
													friends.add(friend);
													// Re-sorting puts the new friend into pinyin order
													// before the rows are redrawn.
													Collections.sort(friends, new NicknameComparator());
													adapter.notifyDataSetChanged();
												} else {
													new CustomPopupNoButton(getActivity())
															.setContent(object.getString("error_msg"))
															.setIcon(R.drawable.warning).show(1500);
												}
											} catch (JSONException e) {
												// A reply without result_code or error_msg only logs
												// here; the loading dialog is already hidden.
												e.printStackTrace();
											}
										} else {
											// A null object means no parsable JSON came back, so a
											// network-failure popup is shown.
											new CustomPopupNoButton(getActivity())
													.setContent(getString(R.string.failed_with_network_problem))
													.setIcon(R.drawable.warning).show(1500);
										}
									}
								});
					}
				});
			} else if (position == pendingFriends.size()) {
				// 等待验证
				v = new View(getActivity());
				// With no pending requests this row stays a bare View, so the header shows only
				// above actual requests.
				if (pendingFriends.size() != 0) {
					v = getActivity().getLayoutInflater().inflate(R.layout.item_friend_kind, null, false);
				}
			} else if (position == pendingFriends.size() + 1) {
				v = new View(getActivity());
			} else if (position == pendingFriends.size() + 2) {
				// 新朋友
				v = getActivity().getLayoutInflater().inflate(R.layout.item_friend_card, null, false);
				AQuery aQuery = new AQuery(v);
				aQuery.id(R.id.friend_card_avatar).image(R.drawable.new_friend);
				aQuery.id(R.id.friend_card_text).text(R.string.friend_list_new_friend);
				int recommendNumber = 0;
				// The need_recommend preference chooses the badge source: either stored contact
				// recommendations, or the recommend arrays of unread messages.
				if (mCallback.getSharedPreferences().getBoolean("need_recommend", false)) {
					// 获取联系人内推荐的好友数量总数
					recommendNumber = new ResourceTaker(getActivity()).getRecommendFriends().size();
				} else {
					// 获取消息中的推荐好友数量总数
					for (Message msg : new ResourceTaker(getActivity()).getMessage()) {
						try {
							// Each message is parsed before its read flag is checked. A message
							// whose JSON is malformed, or lacks a recommend array, adds nothing
							// and is only logged.
							JSONObject jsonMsg = new JSONObject(msg.json);
							if (!msg.isRecommendRead) {
								recommendNumber += jsonMsg.getJSONArray("recommend").length();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// The badge is set only for a positive count; otherwise it keeps the layout's own
				// visibility.
				if (recommendNumber > 0) {
					aQuery.id(R.id.txtRecommendNumber).visibility(View.VISIBLE).text(recommendNumber + "");
				}
			} else if (position == pendingFriends.size() + 3) {
				// 手机联系人
				v = getActivity().getLayoutInflater().inflate(R.layout.item_friend_card, null, false);
				AQuery aQuery = new AQuery(v);
				aQuery.id(R.id.friend_card_avatar).image(R.drawable.phone);
				aQuery.id(R.id.friend_card_text).text(R.string.friend_list_contact_friend);
			} else if (position == pendingFriends.size() + 4) {
				// 查找好友
				v = getActivity().getLayoutInflater().inflate(R.layout.item_friend_card, null, false);
				AQuery aQuery = new AQuery(v);
				aQuery.id(R.id.friend_card_avatar).image(R.drawable.contact);
				aQuery.id(R.id.friend_card_text).text(R.string.friend_list_search_friend);
			} else {
				// Friends start five rows after the last pending request. With 2 pending requests,
				// row 7 maps to friends.get(0).
				final Friend f = friends.get(position - pendingFriends.size() - 5);
				v = getActivity().getLayoutInflater().inflate(R.layout.item_friend_card, null, false);
				// Only friend rows carry a Boolean true tag on the row view.
				v.setTag(true);
				aQuery = new AQuery(v);
				String avatar = f.avatar;
				if (avatar != null && avatar.endsWith("/0")) {
					avatar = avatar.substring(0, avatar.length() - 1) + "132";
				} else if (avatar != null) {
					avatar = avatar + "!132";
				}
				ImageOptions options = new ImageOptions();
				options.round = 66;
				options.preset = defaultAvatar;
				options.animation = AQuery.FADE_IN_NETWORK;
				if (avatar == null) {
					aQuery.id(R.id.friend_card_avatar).image(defaultAvatar);
				} else {
					aQuery.id(R.id.friend_card_avatar).image(avatar, options);
				}
				// A non-empty note takes the place of the nickname as the row title.
				if (f.note == null || f.note.equals("")) {
					aQuery.id(R.id.friend_card_text).text(f.nickname);
				} else {
					aQuery.id(R.id.friend_card_text).text(f.note);
				}

				aQuery.id(R.id.friend_del_btn).clicked(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
			}
			return v;
		}
	}

	/**
	 * Both names must have a non-null namepinyin; names starting below 'a', such as digits, come
	 * first.
	 */
	private class NicknameComparator implements Comparator<Friend> {

		/**
		 * Lowercasing both names makes "Bo" and "bo" compare equal, so case never splits one
		 * initial into two groups.
		 */
		@Override
		public int compare(Friend arg0, Friend arg1) {
			// 按昵称拼音排序
			return arg0.namepinyin.toLowerCase().compareTo(arg1.namepinyin.toLowerCase());
		}
	}
}
