/*
 * Lists notification cards and lets the user open or delete them. `onCreate` either builds the
 * list at once with `init`, or, when started with `fromPush`, first fetches messages from the
 * server with `refreshMessageBox` and runs `init` in the callback. `init` fills `cards` from
 * stored history or from unread stored messages, sorts it and hands the same list to
 * `MessageAdapter`. Later removals change `cards` and call `setData` again. Tapping a card opens
 * `PostDetailActivity` with request code 214, and `onActivityResult` uses the returned index to
 * drop that card.
 */
package com.albebex.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CommentNameClickableSpan;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.albebex.camera.db.History;
import com.albebex.camera.db.Message;
import com.albebex.camera.taker.ResourceTaker;
import com.albebex.camera.ui.SwipListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageBoxActivity extends _AbstractActivity {

	/**
	 * Filled by `init` and passed by reference to the adapter, so `remove` or `clear` here changes
	 * what the list shows once the adapter is notified.
	 */
	private List<History> cards;

	// Messages
	private SwipListView lvMessage;
	private MessageAdapter adapter;
	/**
	 * Loaded from the cache once in `init` and reused as the placeholder and fallback for every
	 * row's avatar.
	 */
	private Bitmap defaultAvatar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);

		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Delete-all button; `init` hides it while there are no cards.
		cQuery.id(R.id.btn_del).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearHistory();

			}
		});

		adapter = new MessageAdapter();
		lvMessage = (SwipListView) findViewById(R.id.lvMessage);
		lvMessage.setAdapter(adapter);

		// A push launch shows the loading dialog and defers `init` to the network callback, so the
		// list reflects the data just stored.
		if (getIntent().getBooleanExtra("fromPush", false)) {
			showLoadingDialog();
			refreshMessageBox();
		} else {
			init();
		}

	}

	// remove all history showed in message box
	private void clearHistory() {
		// The stored history and the in-memory list are both cleared; after `init` the adapter
		// holds this same list, so `notifyDataSetChanged` shows it empty.
		new ResourceTaker(this).removeAllHistory();
		this.cards.clear();

		TextView txthint=(TextView) findViewById(R.id.message_null_hint);
		txthint.setVisibility(View.VISIBLE);
		
		adapter.notifyDataSetChanged();
	}

	public void refreshMessageBox() {
		// The auth token is read from shared preferences and sent as a query parameter.
		cQuery.ajax(ResourceTaker.getMessagesURL() + "?auth_token=" + sharedPreferences.getString("auth_token", null), JSONObject.class,
			new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject result, AjaxStatus status) {
				Log.i(this.getClass().getName(), String.valueOf(result));
				// A null result is treated as a network failure: a warning popup shows for 1500 ms
				// and the activity finishes when it is dismissed.
				if (result != null) {
					try {
						// Only result code 1 is applied. `getJSONArray` throws if an array is
						// missing, and the catch then skips every array after it.
						if (result.getInt("result_code") == 1) {
							new ResourceTaker(MessageBoxActivity.this).addNewMessage(result);
							JSONArray requestAddFriend = result.getJSONArray("request_add_friend");
							for (int i = 0; i < requestAddFriend.length(); i++) {
								JSONObject item = requestAddFriend.getJSONObject(i);
								new ResourceTaker(MessageBoxActivity.this).addPendingFriend(item);
							}
							JSONArray passAddFriend = result.getJSONArray("pass_add_friend");
							for (int i = 0; i < passAddFriend.length(); i++) {
								JSONObject item = passAddFriend.getJSONObject(i);
								new ResourceTaker(MessageBoxActivity.this).addFriend(item);
							}
							JSONArray deleteFriend = result.getJSONArray("delete_friend");
							for (int i = 0; i < deleteFriend.length(); i++) {
								JSONObject item = deleteFriend.getJSONObject(i);
								new ResourceTaker(MessageBoxActivity.this).deleteFriend(item.getInt("user_id"));
							}
							JSONArray recommend = result.getJSONArray("recommend");
							for (int i = 0; i < recommend.length(); i++) {
								JSONObject item = recommend.getJSONObject(i);
								new ResourceTaker(MessageBoxActivity.this).addRecommendFriend(item);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// Show error network
					new CustomPopupNoButton(MessageBoxActivity.this).setIcon(R.drawable.warning)
						.setContent(R.string.login_no_network).setListener(new CustomPopupNoButton.CustomPopupListener() {
							@Override
							public void onDismiss() {
								finish();
							}
						}).show(1500);
				}
				// Runs whether the request worked or not, so the list is built from whatever is
				// stored and the loading dialog always closes.
				MessageBoxActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						init();
						hideLoadingDialog();
					}
				});

			}
			});

	}

	private void init() {
		if (defaultAvatar == null) {
			defaultAvatar = cQuery.getCachedImage(R.drawable.default_avatar);
		}
		// Starts empty so the later size check and sort never see null, even when no branch adds a
		// card.
		cards = new ArrayList<History>();
		if (getIntent().getBooleanExtra("fromHistory", false)) {
			cards = new ResourceTaker(MessageBoxActivity.this).getHistory();
		} else {
			List<Message> messages = new ResourceTaker(MessageBoxActivity.this).getMessage();
			for (Message msg : messages) {
				// Only unread messages become cards. Each message's JSON holds `desire`, `ate` and
				// `comment` arrays, and each entry becomes a `History` with type 1, 2 or 3.
				if (!msg.isMessageBoxRead) {
					JSONObject object;
					try {
						object = new JSONObject(msg.json);
						JSONArray arrayDesire = object.getJSONArray("desire");
						for (int i = 0; i < arrayDesire.length(); i++) {
							JSONObject desire = arrayDesire.getJSONObject(i);
							History card = new History();
							card.uid = desire.getInt("desire_user_id");
							card.postUserId = desire.getInt("post_user_id");
							card.nickname = desire.getString("desire_user_nickname");
							card.type = 1;
							card.avatar = desire.getString("desire_user_avatar");
							card.cardId = desire.getInt("card_id");
							card.time = desire.getLong("created_at");
							card.postTime = desire.getLong("post_at");
							card.sourcePostTime = desire.getLong("source_post_at");
							JSONArray arrPhoto = desire.getJSONArray("dishes");
							// Only the first dish's URL is kept as the card image; an empty
							// `dishes` array throws and ends parsing of this message.
							JSONObject objPhoto = arrPhoto.getJSONObject(0);
							card.image = objPhoto.getString("url");
							cards.add(card);
						}
						JSONArray arrayAte = object.getJSONArray("ate");
						for (int i = 0; i < arrayAte.length(); i++) {
							JSONObject ate = arrayAte.getJSONObject(i);
							History card = new History();
							card.uid = ate.getInt("ate_user_id");
							card.postUserId = ate.getInt("post_user_id");
							card.nickname = ate.getString("ate_user_nickname");
							card.type = 2;
							card.avatar = ate.getString("ate_user_avatar");
							card.cardId = ate.getInt("card_id");
							card.time = ate.getLong("created_at");
							card.postTime = ate.getLong("post_at");
							card.sourcePostTime = ate.getLong("source_post_at");
							JSONArray arrPhoto = ate.getJSONArray("dishes");
							JSONObject objPhoto = arrPhoto.getJSONObject(0);
							card.image = objPhoto.getString("url");
							cards.add(card);
						}
						JSONArray arrayComment = object.getJSONArray("comment");
						for (int i = 0; i < arrayComment.length(); i++) {
							JSONObject comment = arrayComment.getJSONObject(i);
							History card = new History();
							card.uid = comment.getInt("comment_user_id");
							card.postUserId = comment.getInt("post_user_id");
							card.nickname = comment.getString("comment_user_nickname");
							card.type = 3;
							card.avatar = comment.getString("comment_user_avatar");
							card.cardId = comment.getInt("card_id");
							card.time = comment.getLong("created_at");
							card.postTime = comment.getLong("post_at");
							card.sourcePostTime = comment.getLong("source_post_at");
							JSONArray arrPhoto = comment.getJSONArray("dishes");
							JSONObject objPhoto = arrPhoto.getJSONObject(0);
							card.image = objPhoto.getString("url");
							// Parent fields are set only for replies; `getView` shows the reply
							// prefix only when `parentId` is non-null and non-zero.
							if (comment.has("comment_parent_user_id")) {
								card.parentId = comment.getInt("comment_parent_user_id");
								card.parentNickname = comment.getString("comment_parent_user_nickname");
							}
							// The comment text arrives Base64-encoded and is decoded into a string
							// with the platform default charset.
							card.comment = new String(Base64.decode(comment.getString("content"), Base64.DEFAULT));
							cards.add(card);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		}

		if (cards.size() == 0) {
			cQuery.id(R.id.btn_del).visibility(View.GONE);
		} else {
			cQuery.id(R.id.btn_del).visibility(View.VISIBLE);
		}
		// Sorted by the ordering `History` defines, so the list order depends on that comparison
		// and not on the order of the JSON arrays.
		Collections.sort(cards);
		adapter.setData(cards);
		new ResourceTaker(this).updateMessageBoxRead();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 214 matches the request started from a row tap; `card_index` is the card's position
		// in `cards` at tap time, with -1 meaning none.
		if (requestCode == 214 && resultCode == RESULT_OK) {
			int index = data.getIntExtra("card_index", -1);
			if (index != -1) {
				cards.remove(index);
				lvMessage.hideExtra();
				adapter.setData(cards);
			}
		}

	}

	class MessageAdapter extends BaseAdapter {

		private List<History> histories = new ArrayList<History>();

		/**
		 * Keeps the caller's list rather than a copy and toggles the empty hint, so callers must
		 * pass `cards` again after changing it.
		 */
		public void setData(List<History> historylist) {
			this.histories = historylist;
			
			TextView txthint=(TextView) findViewById(R.id.message_null_hint);
			if (this.histories.size()>0){
				txthint.setVisibility(View.GONE);
			}
			else
			{

				txthint.setVisibility(View.VISIBLE);
			}
			
			
			
			this.notifyDataSetChanged();
			lvMessage.invalidate();
		}

		@Override
		public int getCount() {
			return histories.size();
		}

		@Override
		public Object getItem(int position) {
			return histories.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_message, null, false);
			}
			// The shared `aQuery` field is rebound to each row view before it is filled.
			aQuery = new AQuery(convertView);
			final History card = histories.get(position);
			String remarkname = new ResourceTaker(MessageBoxActivity.this).checkUsersRemark(card.uid);
			// A remark name stored for the user takes priority over the nickname from the message.
			if (remarkname != null && !remarkname.equals("")) {
				aQuery.id(R.id.txtNickName).text(remarkname);
			} else {
				aQuery.id(R.id.txtNickName).text(card.nickname);
			}
			String avatar = card.avatar;
			// Rewrites the avatar URL to the 132 size: a URL ending in "/0" has its last character
			// replaced, so ".../0" becomes ".../132", while any other URL gets "!132" appended.
			if (avatar.endsWith("/0")) {
				avatar = avatar.substring(0, avatar.length() - 1) + "132";
			} else {
				avatar += "!132";
			}
			ImageOptions options = new ImageOptions();
			// Avatars are rounded with radius 66 and show the default avatar while loading.
			options.round = 66;
			options.preset = defaultAvatar;
			options.animation = AQuery.FADE_IN_NETWORK;
			if (avatar == null) {
				aQuery.id(R.id.imgAvatar).image(defaultAvatar);
			} else {
				aQuery.id(R.id.imgAvatar).image(avatar, options);
			}

			// Elapsed time picks the label: under 10 s "just now", under 60 s seconds, under an
			// hour minutes, under a day hours, otherwise a formatted date. For example, 90 000 ms
			// becomes 90 s, then 1 minute.
			long timePassTime = new Date().getTime() - card.time;
			if (timePassTime < 10000) {
				aQuery.id(R.id.txtTime).text(getString(R.string.circle_soon_ago));
			} else if (timePassTime < 60000) {
				timePassTime = timePassTime / 1000;
				aQuery.id(R.id.txtTime).text(timePassTime + getString(R.string.circle_seconds_ago));
			} else if (timePassTime < 1000 * 60 * 60) {
				timePassTime = timePassTime / 1000;
				timePassTime = timePassTime / 60;
				aQuery.id(R.id.txtTime).text(timePassTime + getString(R.string.circle_mintues_ago));
			} else if (timePassTime < 1000 * 60 * 60 * 24) {
				timePassTime = timePassTime / 1000;
				timePassTime = timePassTime / 60;
				timePassTime = timePassTime / 60;
				aQuery.id(R.id.txtTime).text(timePassTime + getString(R.string.circle_hours_ago));
			} else {
				DateFormat df = new SimpleDateFormat(getString(R.string.circle_date_format));
				aQuery.id(R.id.txtTime).text(df.format(new Date(card.time)));
			}
			// Loads the dish photo using memory and file caches at a target width of 250.
			aQuery.id(R.id.imgPhoto).image(card.image, true, true, 250, 0);
			// Exactly one label is visible per row: type 1 shows `txtWant`, type 2 shows `txtAte`,
			// and any other type shows the comment text.
			if (card.type == 1) {
				aQuery.id(R.id.txtWant).visibility(View.VISIBLE);
				aQuery.id(R.id.txtAte).visibility(View.GONE);
				aQuery.id(R.id.txtComment).visibility(View.GONE);
			} else if (card.type == 2) {
				aQuery.id(R.id.txtWant).visibility(View.GONE);
				aQuery.id(R.id.txtAte).visibility(View.VISIBLE);
				aQuery.id(R.id.txtComment).visibility(View.GONE);
			} else {
				aQuery.id(R.id.txtWant).visibility(View.GONE);
				aQuery.id(R.id.txtAte).visibility(View.GONE);
				aQuery.id(R.id.txtComment).visibility(View.VISIBLE);
				SpannableStringBuilder sb = new SpannableStringBuilder();
				// For a reply, the parent nickname follows a reply prefix and is wrapped in a
				// clickable span; `LinkMovementMethod` below lets taps on it reach the span.
				if (card.parentId != null && card.parentId != 0) {
					sb.append(getString(R.string.messagebox_reply));
					sb.append(card.parentNickname);
					CommentNameClickableSpan nameCSpan = new CommentNameClickableSpan(card.parentNickname, card.parentId,
						MessageBoxActivity.this);
					sb.setSpan(nameCSpan, 3, card.parentNickname.length() + 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					sb.append(":");
				}
				sb.append(card.comment);
				aQuery.id(R.id.txtComment).getTextView().setText(sb);
				aQuery.id(R.id.txtComment).getTextView().setMovementMethod(LinkMovementMethod.getInstance());
			}
			assert convertView != null;
			convertView.setTag(Boolean.valueOf(true));
			convertView.findViewById(R.id.content_layout).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Passes everything the detail screen needs to locate the post, plus the
					// card's index so the result can remove it from `cards`.
					startActivityForResult(new Intent(MessageBoxActivity.this, PostDetailActivity.class).putExtra("source",
						"msg").putExtra("card_id", card.cardId).putExtra("user_id", card.postUserId).putExtra(
						"card_index", cards.indexOf(card)).putExtra("post_at", card.postTime).putExtra(
						"source_post_at", card.sourcePostTime).putExtra("message_box",true), 214);
				}
			});
			// When opened from history, the row's delete removes the stored entry by its `id`;
			// otherwise it passes the `History` object itself. Both paths remove the card from
			// `cards`, hide the swipe area and refresh the adapter.
			if (getIntent().getBooleanExtra("fromHistory", false)) {
				// 删除一条history
				convertView.findViewById(R.id.message_del_btn).setTag(card);
				convertView.findViewById(R.id.message_del_btn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						History card = (History) v.getTag();
						new ResourceTaker(MessageBoxActivity.this).removeHistory(card.id);
						cards.remove(card);
						lvMessage.hideExtra();
						adapter.setData(cards);
					}
				});
			} else {
				convertView.findViewById(R.id.message_del_btn).setTag(card);
				convertView.findViewById(R.id.message_del_btn).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.w("", "tag = " + v.getTag());
						History h = (History) v.getTag();
						new ResourceTaker(MessageBoxActivity.this).removeHistory(h);
						cards.remove(h);
						lvMessage.hideExtra();
						adapter.setData(cards);
					}
				});
			}
			return convertView;
		}

	}
}
