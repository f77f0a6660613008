/*
 * Shows a pull-to-refresh feed of posts behind three header rows, and handles commenting, want and
 * ate marks, comment deletion and WeChat sharing from each card. onResume fills the shared posts
 * list from local storage, then either starts a network refresh or reloads the friend list. The
 * XListView listener replaces posts on refresh or extends them on load more, and keeps maxCardId,
 * friends and the shared page counter up to date. PostAdapter rebuilds every row from posts and
 * friends on each getView; card click handlers edit a Post in place, redraw, then report to the
 * server. onCreateView must run setCards before onResume can do its work.
 */
package com.albebex.camera.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CommentNameClickableSpan;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util.SharePopupDialog;
import com.pelrinor.util.UmengFragment;
import com.albebex.camera.CaptureActivity;
import com.albebex.camera.CardEditActivity;
import com.albebex.camera.ContactListActivity;
import com.albebex.camera.DiaryActivity;
import com.albebex.camera.LocationSelActivity;
import com.albebex.camera.LoginActivity;
import com.albebex.camera.MessageBoxActivity;
import com.albebex.camera.PhotoViewActivity;
import com.albebex.camera.PostDetailActivity;
import com.albebex.camera.R;
import com.albebex.camera.db.Ate;
import com.albebex.camera.db.Comment;
import com.albebex.camera.db.Friend;
import com.albebex.camera.db.Post;
import com.albebex.camera.db.Social;
import com.albebex.camera.db.Want;
import com.albebex.camera.service.UploadService;
import com.albebex.camera.taker.ResourceTaker;
import com.albebex.camera.tools.Utils;
import com.albebex.camera.tools.maxwin.view.XListView;
import com.albebex.camera.wxapi.Util;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleFragment extends UmengFragment {
	/**
	 * Holds only the id and avatar that header row 0 needs. It is filled from the local Friend
	 * store in init and onResume, from the contact download, and from the friends array of refresh
	 * and load-more replies.
	 */
	private class CircleFriend {
		public int id;
		public String avatar;
	}

	/**
	 * Backing list for PostAdapter, offset by the three header rows. Refresh, load more and
	 * onResume assign a new list instead of editing this one, and the adapter reads the field on
	 * every call, so it shows the latest assignment; card click handlers edit Post objects inside
	 * it in place.
	 */
	private List<Post> posts = new ArrayList<Post>();
	private PostAdapter adapter;
	private IWXAPI iwxapi;

	/**
	 * Request code sent with the PostDetailActivity launch from a card's user-info bar.
	 */
	private int REFRESH_RESULT = 121;
	/**
	 * Message codes for handler. Only this class sends them, and TOGGLE_MENU is only sent from
	 * inside the CLOSE_IMM branch.
	 */
	private static final int TOGGLE_MENU = 11;
	private static final int CLOSE_IMM = 22;

	/**
	 * The one card action layout that btnMore currently has open; the list touch listener
	 * installed at the same time hides it on the next touch anywhere on the list.
	 */
	private LinearLayout curLayoutMore;

	/**
	 * Loaded once from resources in init. defaultAvatar is the preset shown while a network avatar
	 * loads and the image used when an avatar URL fails the placeholder test.
	 */
	private Bitmap defaultImage, defaultAvatar;

	/**
	 * Formats the pull-to-refresh time label as month-day and 24-hour time.
	 */
	private DateFormat df;

	/**
	 * Largest circleId seen in posts. Load more sends it as last_receive_circle_id, while refresh
	 * sends 0. Both update loops only raise it, even when a refresh replaces the whole list.
	 */
	private int maxCardId = 0;
	/**
	 * Set by the boolean constructor; the next onResume that finds an adapter starts a network
	 * refresh and then clears it.
	 */
	private boolean needRefresh = false;

	private List<CircleFriend> friends = new ArrayList<CircleFriend>();
	/**
	 * Friend total last learned; -1 means not known yet, which keeps header row 0 empty. It comes
	 * from a positive friends_count in a reply, or from the friend list size in onResume.
	 */
	private int friendCount = -1;

	/**
	 * Adapter positions (post index plus 3) at which the next getView shows the want or ate
	 * tutorial overlay; -1 means none is pending. The click handlers set them only while the
	 * matching first-click preference is still true.
	 */
	private int wantEatTutorialIndex = -1;
	private int hadEatTutorialIndex = -1;

	public CircleFragment() {
		super();
	}

	/**
	 * Passing true makes the first onResume after setCards start a network refresh even when
	 * stored posts exist.
	 */
	public CircleFragment(boolean refresh) {
		super();
		this.needRefresh = refresh;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_circle, container, false);
		// cQuery is bound to this inflated view. init, setCards and every later lookup of the list
		// and notification views go through it, so it must be set before init runs.
		cQuery = new PelrinorQuery(getActivity(), v);

		// Kept for handler, which hides the keyboard when the menu button is tapped.
		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		// The menu tap goes through handler, so the keyboard and comment bar close before the
		// sliding menu is toggled.
		cQuery.id(R.id.btnMenu).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(CLOSE_IMM);
			}
		});
		// init relies on cQuery and imm, which are set above.
		init();

		System.out.println(Math.abs(Integer.MIN_VALUE));

		return v;
	}

	/**
	 * Sets up WeChat, the notification bar, placeholder bitmaps, the date format, the friend list
	 * and the list adapter. It then wires the capture button, a contact-import watcher thread and
	 * the title tap. Runs once per onCreateView.
	 */
	private void init() {

		// Registers with the WeChat SDK using the app id string; shareToWechat sends its requests
		// through this iwxapi instance.
		iwxapi = WXAPIFactory.createWXAPI(getActivity(), getString(R.string.wechat_id), true);
		iwxapi.registerApp(getString(R.string.wechat_id));

		if (Utils.hasDraft(getActivity())) {
			showDraftNotification();
		} else {
			hideNotifications();
		}

		// The null checks keep bitmaps left from an earlier view creation instead of loading them
		// again.
		if (defaultImage == null)
			defaultImage = cQuery.getCachedImage(R.drawable.default_photo);
		if (defaultAvatar == null)
			defaultAvatar = cQuery.getCachedImage(R.drawable.default_avatar1);

		df = new SimpleDateFormat("MM-dd HH:mm");

		// Sets the shared city code to a fixed value; both feed URLs append it as city_code.
		ResourceTaker.curCityCode = "china";
		// Seeds the friends strip from the local Friend store only for a logged-in user.
		// friendCount stays -1 here, so header row 0 stays empty until onResume or a reply sets
		// it.
		if (ResourceTaker.userInfo != null) {
			friends.clear();
			for (Friend f : new ResourceTaker(getActivity()).getFriend()) {
				CircleFriend cf = new CircleFriend();
				cf.id = f.userid;
				cf.avatar = f.avatar;
				friends.add(cf);
			}
		}
		// Creates the adapter; onResume does its loading only once adapter is non-null.
		setCards();

		cQuery.id(R.id.btnCapture).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With a saved draft the user chooses: continue it (LocationSelActivity when the
				// draft already has a location, CardEditActivity otherwise), or clear it and start
				// a fresh capture.
				if (Utils.hasDraft(getActivity())) {
					new CustomPopupDialog(getActivity()).setContent(R.string.has_edit_card_des).setFirstButton(R.string.edit_go_on, new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (Utils.getDraft(getActivity()).isLocationed) {
								startActivity(new Intent(getActivity(), LocationSelActivity.class));
							} else {
								startActivity(new Intent(getActivity(), CardEditActivity.class));
							}
						}
					}).setSecondButton(R.string.edit_create, new OnClickListener() {

						@Override
						public void onClick(View v) {
							Utils.clearDraft(getActivity());
							startActivity(new Intent(getActivity(), CaptureActivity.class));
						}
					}).show();
				} else
					startActivity(new Intent(getActivity(), CaptureActivity.class));
			}
		});

		// Checks the shared contact-upload flag every 2 s and shows the import notification again
		// on each round while the flag stays true. Once it turns false, the bar is hidden unless a
		// draft exists, which leaves the draft notice in place. getActivity is checked each time
		// because the fragment can be detached while the thread sleeps.
		new Thread() {
			public void run() {
				while (ResourceTaker.CONTACT_UPLOAD_INPROGRESS) {
					if (getActivity() != null)
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							cQuery.id(R.id.layoutNotification).visibility(View.VISIBLE);
							cQuery.id(R.id.txtNotification).text(R.string.circle_notification_import_contacts);
						}
					});
					try {
						sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				if (getActivity() != null)
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						if (!Utils.hasDraft(getActivity())) {
							cQuery.id(R.id.layoutNotification).visibility(View.GONE);
						}
					}
				});
			}
		}.start();

		// The list always ends with stackFromBottom false. The true call runs only when the flag
		// is false, so the final call is always a real change and makes the list lay out again.
		cQuery.id(R.id.txtTitle).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!cQuery.id(R.id.dish_list).getListView().isStackFromBottom())
					cQuery.id(R.id.dish_list).getListView().setStackFromBottom(true);
				cQuery.id(R.id.dish_list).getListView().setStackFromBottom(false);
			}
		});
	}

	/**
	 * Creates and attaches PostAdapter, then installs the sticky user-info scroll effect and the
	 * refresh and load-more handlers. Pull-load starts enabled; replies and onResume switch it
	 * with the page-size test.
	 */
	private void setCards() {
		adapter = new PostAdapter();

		// One slot per post index for the first-comment tutorial overlay, filled in getView while
		// that tutorial is still pending.
		tutorialLayouts = new FrameLayout[1000];
		cQuery.id(R.id.dish_list).adapter(adapter);
		((XListView) cQuery.id(R.id.dish_list).getView()).setPullLoadEnable(true);

		// Keeps each card's user-info bar in view while the top card scrolls off. Only the first
		// visible child can get a non-zero top margin, and every other visible child is set back
		// to 0. Nothing is adjusted while the list is idle.
		cQuery.id(R.id.dish_list).scrolled(new AbsListView.OnScrollListener() {
			int mScrollState = SCROLL_STATE_IDLE;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mScrollState = scrollState;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (mScrollState == SCROLL_STATE_IDLE)
					return;
				for (int index = 0; index < visibleItemCount; index++) {
					View item = view.getChildAt(index);
					// A missing child ends the pass for all later children in this call.
					if (item == null)
						return;
					LinearLayout avatarLayout = (LinearLayout) item.findViewById(R.id.layoutUserInfo);
					if (avatarLayout == null)
						continue;
					int margin = 0;
					// Example for the first child, with card height 400 and bar height 80. At top
					// -100 the visible part is 300, so margin is 100. At top -350 only 50 is
					// visible, so margin is 400 - 80 = 320. When top is 0 or more, margin stays 0.
					if (index == 0) {
						int top = item.getTop();
						int height = item.getHeight();

						if (top < 0) {
							if (avatarLayout.getHeight() < (top + height)) {// 可见部分仍容纳得下头像栏，让它贴住列表顶部
								margin = -top;
							} else {// 否则让头像栏贴在条目底部
								margin = height - avatarLayout.getHeight();
							}
						}
					}
					if (avatarLayout.getLayoutParams() != null) {
						((ViewGroup.MarginLayoutParams) avatarLayout.getLayoutParams()).topMargin = margin;
					}
					// requestLayout is needed for the changed margin to take effect.
					item.requestLayout();
				}
			}
		});

		((XListView) cQuery.id(R.id.dish_list).getView()).setXListViewListener(new XListView.IXListViewListener() {

			// Pull-to-refresh asks for page 1 with last_receive_circle_id 0 and purpose refresh.
			// The auth token is added only for a logged-in user.
			@Override
			public void onRefresh() {
				Log.i(getClass().getName(), "on List Refresh");
				String url = ResourceTaker.getGetCircleURL();
				url += "?kind=9";
				url += (ResourceTaker.userInfo != null) ? "&auth_token=" + ResourceTaker.userInfo.authToken : "";
				url += "&city_code=";
				url += ResourceTaker.curCityCode;
				url += "&page=1";
				url += "&last_receive_circle_id=0";
				url += "&purpose=refresh";
				// There are three outcomes. result_code 1 replaces the feed and stores paging
				// data. Any other result_code marks a refresh error without a popup. A JSON error
				// or a missing reply marks the error and shows a 1.5 s warning. Each path ends by
				// stopping the refresh animation.
				cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
						if (json != null) {
							try {
								if (json.getInt("result_code") == 1) {
									// The list built by refreshPosts replaces posts, and the
									// shared page counter is set to 1 so the next load more asks
									// for page 2.
									posts = new ResourceTaker(getActivity()).refreshPosts(json);
									ResourceTaker.CIRCLE_CURRENT_PAGE = 1;
									adapter.notifyDataSetChanged();
									for (Post p : posts) {
										if (p.circleId > maxCardId) {
											maxCardId = p.circleId;
										}
									}
									// Friends are replaced only when friends_count is positive; a
									// zero count keeps the previous list and friendCount.
									if (json.getInt("friends_count") > 0) {
										friendCount = json.getInt("friends_count");
										friends.clear();
										JSONArray array = json.getJSONArray("friends");
										for (int i = 0; i < array.length(); i++) {
											JSONObject jFriend = array.getJSONObject(i);
											CircleFriend f = new CircleFriend();
											f.id = jFriend.getInt("id");
											f.avatar = jFriend.getString("avatar");
											friends.add(f);
										}
									}
									// skip_item_count and page_size are kept so onResume can make
									// the same load-more decision from storage without a request.
									mCallback
											.getSharedPreferences()
											.edit()
											.putInt("circle_skip_count",
													json.getInt("skip_item_count")).commit();
									ResourceTaker.PAGE_SIZE = json.getInt("page_size");
									// Load more stays on only if a full page came back, counting
									// skipped items. With page_size 20, 15 posts plus 3 skipped is
									// 18, so it is turned off; 17 plus 3 is 20, so it stays on.
									if ((posts.size() + json.getInt("skip_item_count")) < json
											.getInt("page_size")) {
										((XListView) cQuery.id(R.id.dish_list).getView())
												.setPullLoadEnable(false);
									} else {
										((XListView) cQuery.id(R.id.dish_list).getView())
												.setPullLoadEnable(true);
									}
									((XListView) cQuery.id(R.id.dish_list).getView()).setRefreshTime(df
											.format(new Date()));
									mCallback.refreshMessages();
									// The list is made visible only when there is something to
									// show; an empty result leaves its visibility as it was.
									if (posts.size() != 0)
										cQuery.id(R.id.dish_list).visibility(View.VISIBLE);
									// Clears the flag that header row 2 uses to show the error
									// row.
									isRefreshError = false;
									Editor edit = mCallback.getSharedPreferences()
											.edit();
									// circle_last_update feeds the refresh-time label in onResume
									// and the empty-feed test in header row 2.
									edit.putLong("circle_last_update", new Date()
											.getTime());
									edit.commit();
								} else {
									isRefreshError = true;
									adapter.notifyDataSetChanged();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								isRefreshError = true;
								new CustomPopupNoButton(getActivity())
										.setContent(getString(R.string.circle_refresh_error))
										.setIcon(R.drawable.warning).show(1500);
								adapter.notifyDataSetChanged();
							}
						} else {
							isRefreshError = true;
							new CustomPopupNoButton(getActivity())
									.setContent(getString(R.string.circle_refresh_error))
									.setIcon(R.drawable.warning).show(1500);
							adapter.notifyDataSetChanged();
						}

						((XListView) cQuery.id(R.id.dish_list).getView()).stopRefresh();

					}
				});
			}

			// The shared page counter is increased before the request is sent and taken back when
			// no reply comes; a refresh later resets it to 1.
			@Override
			public void onLoadMore() {
				ResourceTaker.CIRCLE_CURRENT_PAGE++;
				// The request carries maxCardId as last_receive_circle_id, along with the page
				// number that was just incremented.
				String url = ResourceTaker.getGetCircleURL();
				url += "?kind=9";
				url += (ResourceTaker.userInfo != null) ? "&auth_token=" + ResourceTaker.userInfo.authToken : "";
				url += "&city_code=";
				url += ResourceTaker.curCityCode;
				url += "&page=";
				url += ResourceTaker.CIRCLE_CURRENT_PAGE;
				url += "&last_receive_circle_id=";
				url += maxCardId;
				url += "&purpose=load_more";
				// The auth token value is masked before the URL is logged.
				Log.i(getClass().getName(), url.replaceAll("auth_token=[^&]*", "auth_token=***"));
				cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
						Log.i(getClass().getName(), "load more result: " + json);
						if (json != null) {
							// loadMorePosts receives the current list and the reply, and its
							// result replaces posts.
							posts = new ResourceTaker(getActivity()).loadMorePosts(posts, json);
							adapter.notifyDataSetChanged();
							try {
								// Friend parsing has its own try block, so a missing friends field
								// does not skip the end-of-paging check below.
								if (json.getInt("friends_count") > 0) {
									friendCount = json.getInt("friends_count");
									friends.clear();
									JSONArray array = json.getJSONArray("friends");
									for (int i = 0; i < array.length(); i++) {
										JSONObject jFriend = array.getJSONObject(i);
										CircleFriend f = new CircleFriend();
										f.id = jFriend.getInt("id");
										f.avatar = jFriend.getString("avatar");
										friends.add(f);
									}
								}
							} catch (JSONException e2) {
								e2.printStackTrace();
							}
							try {
								// Load more only switches pull-load off; refresh and onResume turn
								// it back on. With page_size 20, a reply of 12 cards plus 2
								// skipped (14) ends paging.
								JSONArray cards = json.getJSONArray("cards");
								if ((cards.length() + json.getInt("skip_item_count")) < json
										.getInt("page_size")) {
									Log.i(getClass().getName(), "no more cards");
									((XListView) cQuery.id(R.id.dish_list).getView())
											.setPullLoadEnable(false);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								new CustomPopupNoButton(getActivity())
										.setContent(getString(R.string.circle_loadmore_error))
										.setIcon(R.drawable.warning).show(1500);
							}
						} else {
							ResourceTaker.CIRCLE_CURRENT_PAGE--;
							new CustomPopupNoButton(getActivity())
									.setContent(getString(R.string.circle_loadmore_error))
									.setIcon(R.drawable.warning).show(1500);
						}

						((XListView) cQuery.id(R.id.dish_list).getView()).stopLoadMore();
					}
				});
			}
		});
	}

	/**
	 * Calls startRefresh on the list 500 ms later on this Handler's looper; the log line runs at
	 * once.
	 */
	public void refreshPost() {
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				((XListView) cQuery.id(R.id.dish_list).getView()).startRefresh();
			}
		}, 500);
		Log.i(getActivity().getLocalClassName(), "refreshing!");

	}

	@Override
	public void onResume() {
		Log.w(getClass().getName(), "circle on resume start");
		// Runs only once setCards has made the adapter, and only when there are no posts in memory
		// or a refresh was requested. Otherwise posts already in memory are kept as they are.
		if (adapter != null && (posts.size() == 0 || needRefresh)) {
			// Loads stored posts of kind 9, the same kind the feed URLs request.
			posts = new ResourceTaker(getActivity()).getCurrentPost(9);
			long lastUpdate = mCallback.getSharedPreferences().getLong(
					"circle_last_update", 0L);
			// A zero timestamp means no refresh has succeeded yet, so the label reads never.
			if (lastUpdate == 0l) {
				((XListView) cQuery.id(R.id.dish_list).getView()).setRefreshTime(getActivity().getString(R.string.circle_refresh_time_never));
			} else {
				((XListView) cQuery.id(R.id.dish_list).getView()).setRefreshTime(df
						.format(new Date(lastUpdate)));
			}
			// maxCardId is raised from the stored posts so a load more right after resume asks
			// beyond them.
			for (Post p : posts) {
				if (p.circleId > maxCardId) {
					maxCardId = p.circleId;
				}
			}
			// Same page-size test as in a refresh reply, but from stored values: the saved skip
			// count and the shared PAGE_SIZE.
			if (posts.size()
					+ mCallback.getSharedPreferences().getInt(
							"circle_skip_count", 0) < ResourceTaker.PAGE_SIZE) {
				((XListView) cQuery.id(R.id.dish_list).getView())
						.setPullLoadEnable(false);
			} else {
				((XListView) cQuery.id(R.id.dish_list).getView()).setPullLoadEnable(true);
			}
			// With stored posts and no forced refresh, no feed request is made and only the
			// friends strip is refreshed. Otherwise a refresh is started and needRefresh is
			// cleared, so the forced refresh happens once.
			if (!needRefresh && posts.size() != 0) {
				if (ResourceTaker.userInfo != null) {
					// With no friends stored, contacts are downloaded. Each entry is stored by
					// addNewFriend and, when that call returns a friend, added to the strip.
					if (new ResourceTaker(getActivity()).getFriend().size() <= 0) {
						Log.i(getClass().getName(),
								"friend count: "
										+ new ResourceTaker(getActivity())
												.getFriend().size() + ", url: "
										+ String.format(ResourceTaker
												.getGetContactURL(),
												ResourceTaker.userInfo.authToken).replaceAll("auth_token=[^&]*", "auth_token=***"));
						cQuery.ajax(String.format(ResourceTaker.getGetContactURL(),
								ResourceTaker.userInfo.authToken), JSONObject.class,
								new AjaxCallback<JSONObject>() {
									@Override
									public void callback(String url, JSONObject json,
											AjaxStatus status) {
										if (json != null) {
											try {
												JSONArray array = null;
												// When result_code is not 1, the array stays null,
												// the loop is skipped and friendCount becomes 0, so
												// header row 0 shows eight invite slots.
												if (json.getInt("result_code") == 1) {
													array = json.getJSONArray("friends");
												}
												friends.clear();
												for (int i = 0; array != null && i < array.length(); i++) {
													Friend friend = new ResourceTaker(
															getActivity())
															.addNewFriend(array
																	.getJSONObject(i));
													if (friend != null) {
														CircleFriend f = new CircleFriend();
														f.id = friend.userid;
														f.avatar = friend.avatar;
														friends.add(f);
													}
												}
												Log.i(getClass().getName(), "friends:"
														+ friends.size());
												friendCount = friends.size();
												adapter.notifyDataSetChanged();
											} catch (JSONException e) {
												e.printStackTrace();
											}

										}
									}
								});
						// Redraws right away with the old data; the callback redraws again when
						// contacts arrive.
						adapter.notifyDataSetChanged();
					} else {
						friends.clear();
						for (Friend f : new ResourceTaker(getActivity()).getFriend()) {
							CircleFriend cf = new CircleFriend();
							cf.id = f.userid;
							cf.avatar = f.avatar;
							friends.add(cf);
						}
						Log.i(getClass().getName(), "friends:"
								+ friends.size());
						friendCount = friends.size();
						adapter.notifyDataSetChanged();
					}
				}
			} else {
				Log.i(getClass().getName(), "resume refresh");
				refreshPost();
				needRefresh = false;
			}
		} else {
			((XListView) cQuery.id(R.id.dish_list).getView()).setRefreshTime(getActivity().getString(R.string.circle_refresh_time_never));
		}
		// The notification bar is reset on every resume: the draft notice if a draft exists,
		// hidden otherwise.
		if (Utils.hasDraft(getActivity())) {
			showDraftNotification();
		} else {
			hideNotifications();
		}
		Log.w(getClass().getName(), "circle on resume finished");
		super.onResume();
	}

	/**
	 * Removes post.comments[index] from the card and redraws at once, then asks the server to
	 * delete it. The stored copy is removed only when the reply has result_code 1, so a failed or
	 * missing reply leaves the comment gone from the card but still stored. Needs a logged-in user
	 * and a valid index.
	 */
	public void deleteComment(int index, Post post) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("auth_token", ResourceTaker.userInfo.authToken);
		params.put("comment_id", post.comments.get(index).id);
		// The ids are read before the removal because index refers to the list as it was.
		final int commentId = post.comments.get(index).id;
		final int cardId = post.id;
		post.comments.remove(index);
		adapter.notifyDataSetChanged();
		cQuery.ajax(ResourceTaker.getDeleteCommentURL(), params, JSONObject.class,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						Log.i(getClass().getName(), "delete comment result: "
								+ object);
						// Catching Exception also covers a null reply, which would throw on
						// getInt.
						try {
							if (object.getInt("result_code") == 1) {
								new ResourceTaker(getActivity())
										.removePostComment(cardId, commentId);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Opens the comment bar for a new comment on post (index -1) or for a reply to
	 * post.comments[index]. The keyboard is toggled, and a one-shot list touch listener closes the
	 * bar and keyboard and then removes itself.
	 */
	private void showCommentBar(final int index, final Post post) {

		cQuery.id(R.id.layoutComment).visibility(View.VISIBLE);
		cQuery.id(R.id.edComment).getEditText().requestFocus();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		cQuery.id(R.id.dish_list).getListView().setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent arg1) {

				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
						.getWindowToken(), 0);
				cQuery.id(R.id.layoutComment).visibility(View.GONE);
				cQuery.id(R.id.editor_confirm_btn).text(null);

				cQuery.id(R.id.dish_list).getListView().setOnTouchListener(null);
				// Returning false lets the touch still reach the list.
				return false;
			}
		});
		// Reply hint: the commenter's user name when checkUsersRemark gives null or an empty
		// string; otherwise the comment's own remark field, which getView filled from the same
		// lookup.
		if (index != -1) {
			if (new ResourceTaker(getActivity()).checkUsersRemark(post.comments
					.get(index).userId) != null) {
				if (new ResourceTaker(getActivity()).checkUsersRemark(
						post.comments.get(index).userId).equals("")) {
					cQuery.id(R.id.edComment)
							.getEditText()
							.setHint(
									"回复 " + post.comments.get(index).userName
											+ ":");
				} else {
					cQuery.id(R.id.edComment)
							.getEditText()
							.setHint(
									"回复 " + post.comments.get(index).remark + ":");
				}
			} else {
				cQuery.id(R.id.edComment)
						.getEditText()
						.setHint(
								"回复 " + post.comments.get(index).userName
										+ ":");
			}
		} else {
			// A top-level comment gets the plain comment hint.
			cQuery.id(R.id.edComment).getEditText().setHint("评论");
		}
		// Blank or whitespace-only text sends nothing but still closes the bar. Otherwise a
		// Comment with id 0 is added to the post and shown at once, and the request follows. Its
		// callback sets the server id when result_code is 1 and stores the comment through
		// addComment whenever the reply parses.
		cQuery.id(R.id.btnComment).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (cQuery.id(R.id.edComment).getText().toString() != null
						&& !cQuery.id(R.id.edComment).getText().toString()
								.trim().equals("")) {
					final Comment comment = new Comment();
					comment.userId = ResourceTaker.userInfo.userId;
					comment.userName = ResourceTaker.userInfo.nickname;
					// Replies copy the target user's id, name and non-empty remark; parent_id
					// below is this target user id.
					if (index != -1) {
						comment.targetId = post.comments.get(index).userId;
						comment.targetName = post.comments.get(index).userName;
						if (post.comments.get(index).remark != null
								&& !post.comments.get(index).remark.equals("")) {
							comment.targetRemark = post.comments.get(index).remark;
						}
					}
					comment.comment = cQuery.id(R.id.edComment).getText()
							.toString();
					comment.id = 0;
					comment.time = new Date().getTime();
					comment.avatar = ResourceTaker.userInfo.avatar;
					post.comments.add(comment);
					adapter.notifyDataSetChanged();
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("auth_token", ResourceTaker.userInfo.authToken);
					params.put("card_id", post.id);
					if (index != -1)
						params.put("parent_id", comment.targetId);
					params.put("post_user_id", post.uid);
					// post_at is the send time in ms as a string; source_post_at is the post's own
					// time.
					params.put("post_at", "" + System.currentTimeMillis());
					params.put("source_post_at", post.time);
					// Content is the Base64 of the text's bytes in the platform default charset;
					// Base64.DEFAULT wraps long output with line breaks.
					params.put(
							"content",
							Base64.encodeToString(cQuery.id(R.id.edComment)
									.getText().toString().getBytes(),
									Base64.DEFAULT));
					Log.i(getClass().getName(),
							"comment content: "
									+ comment.comment
									+ ", encoded: "
									+ Base64.encodeToString(
											comment.comment.getBytes(),
											Base64.DEFAULT));

					cQuery.ajax(ResourceTaker.getCommentURL(), params,
							JSONObject.class, new AjaxCallback<JSONObject>() {

								@Override
								public void callback(String url,
										JSONObject object, AjaxStatus status) {
									if (object != null) {
										Log.i(getClass().getName(),
												object.toString());
										try {
											if (object.getInt("result_code") == 1) {
												comment.id = object
														.getInt("comment_id");
											}
											new ResourceTaker(getActivity())
													.addComment(post.uid,
															post.id, comment);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							});
				}
				// These steps run on every tap, whether or not anything was sent: the keyboard is
				// hidden, the bar closed, the list touch listener removed and the editor cleared.
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
						.getWindowToken(), 0);
				cQuery.id(R.id.layoutComment).visibility(View.GONE);
				cQuery.id(R.id.dish_list).getListView().setOnTouchListener(null);
				cQuery.id(R.id.edComment).text(null);
			}
		});

	}

	/**
	 * Position 0 is the friends strip, 1 the message-box summary, 2 the empty or error row, and 3
	 * onward show post i - 3. Every call inflates a fresh view without reusing convertView, so
	 * each bind rebuilds its listeners and child views from scratch.
	 */
	private class PostAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return posts.size() + 3;
		}

		@Override
		public Object getItem(int i) {
			return i < 3 ? null : posts.get(i - 3);
		}

		@Override
		public long getItemId(int i) {
			// Header rows get ids -3 to -1.
			return i - 3;
		}

		@Override
		public View getView(final int i, View v, ViewGroup viewGroup) {
			View view;
			if (i > 2) {
				view = getActivity().getLayoutInflater().inflate(R.layout.item_dish_card_v3, null, false);

				final Post post = posts.get(i - 3);
				// aQuery now points at this card. addOnlyOnePhoto, addTwoPhotos and addThreePhotos
				// add views through it, so they must run after this line and before the next bind.
				aQuery = aQuery.recycle(view);
				String avatarurl = post.avatar;
				// Avatar size suffix: a URL ending in /0 has its final 0 replaced by 132, and any
				// other URL gets !132 appended.
				if (avatarurl.endsWith("/0"))
					avatarurl = avatarurl.substring(0, avatarurl.length() - 1) + "132";
				else
					avatarurl += "!132";

				ImageOptions options = new ImageOptions();
				// Rounds corners by 66, half the requested 132 size.
				options.round = 66;
				options.preset = defaultAvatar;
				options.animation = AQuery.FADE_IN_NETWORK;

				if (avatarurl != null && !avatarurl.trim().equals("") && !avatarurl.trim().equals("http://")) {
					aQuery.id(R.id.card_avatar).image(avatarurl, options);
				} else {
					aQuery.id(R.id.card_avatar).image(defaultAvatar);
				}
				// While the first-comment tutorial preference is still true, this card's overlay
				// is recorded under its post index for the btnMore handler.
				if (mCallback.getSharedPreferences().getBoolean("post_first_commit_cliick", true)) {
					if (i > 2)
						tutorialLayouts[i - 3] = (FrameLayout) aQuery.id(R.id.layout_PostComment_tutorial).getView();
				}
				// btnMore's tag is this card's action layout. Opening it hides other tutorials and
				// shows the first-comment tutorial once, saving the preference as false and hiding
				// the overlay after 3 s. It also installs a list touch listener that closes the
				// layout on the next touch. Closing the layout removes that listener.
				aQuery.id(R.id.btnMore).tag(view.findViewById(R.id.layoutMore)).clicked(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (((View) v.getTag()).getVisibility() == View.INVISIBLE) {
							((View) v.getTag()).setVisibility(View.VISIBLE);
							clearAllTutorials();
							if (mCallback.getSharedPreferences()
									.getBoolean("post_first_commit_cliick", true)) {
								commentTutorialLayout = tutorialLayouts[i - 3];
								if (commentTutorialLayout != null) {
									commentTutorialLayout.setVisibility(View.VISIBLE);
									final Editor edit = mCallback
											.getSharedPreferences().edit();
									edit.putBoolean("post_first_commit_cliick", false);
									edit.commit();
									new Thread(new Runnable() {
										@Override
										public void run() {
											try {
												Thread.sleep(3000);
												if (getActivity() != null) {
													getActivity().runOnUiThread(
															new Runnable() {
																@Override
																public void run() {
																	if (commentTutorialLayout != null) {
																		commentTutorialLayout
																				.setVisibility(View.GONE);
																		tutorialLayouts = null;
																	}
																}
															});
												}
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
									}).start();
								}
							}
							curLayoutMore = (LinearLayout) v.getTag();
							cQuery.id(R.id.dish_list)
									.getView()
									.setOnTouchListener(
											new OnTouchListener() {
												@Override
												public boolean onTouch(
														View view,
														MotionEvent arg1) {
													curLayoutMore
															.setVisibility(View.INVISIBLE);
													cQuery.id(R.id.dish_list)
															.getListView()
															.setOnTouchListener(
																	null);
													return false;
												}
											});
						} else {
							((View) v.getTag()).setVisibility(View.INVISIBLE);
							cQuery.id(R.id.dish_list).getListView()
									.setOnTouchListener(null);
						}
					}
				});

				// Shows the viewer's remark for the poster when it is non-blank, and the nickname
				// otherwise.
				if (post.remark != null && !post.remark.trim().equals(""))
					aQuery.id(R.id.card_nick_name).text(post.remark);
				else
					aQuery.id(R.id.card_nick_name).text(post.nickname);
				if (post.ownerComment != null && !post.ownerComment.trim().equals(""))
					aQuery.id(R.id.txtOwnerComment).text(post.ownerComment).visibility(View.VISIBLE);

				// The lower photo rows start hidden; the helpers make visible only the rows they
				// fill.
				aQuery.id(R.id.layoutPhotoSecondLine).visibility(View.GONE);
				aQuery.id(R.id.layoutPhotoThirdLine).visibility(View.GONE);
				// The grid depends on the photo count. 1 gives a full-width square, 2 one row of
				// halves, 3 one row of thirds, and 4 two rows of halves. 5 or 6 give two rows of
				// thirds, and 7 to 9 three rows of thirds, with short last rows trimmed by
				// addThreePhotos. Any other count adds no photo.
				switch (post.images.size()) {
				case 1:
					addOnlyOnePhoto(post);
					break;
				case 2:
					addTwoPhotos(post, 0);
					break;
				case 3:
					addThreePhotos(post, 0);
					break;
				case 4:
					addTwoPhotos(post, 0);
					addTwoPhotos(post, 1);
					break;
				case 5:
				case 6:
					addThreePhotos(post, 0);
					addThreePhotos(post, 1);
					break;
				case 7:
				case 8:
				case 9:
					addThreePhotos(post, 0);
					addThreePhotos(post, 1);
					addThreePhotos(post, 2);
					break;
				}

				// Tapping the user-info bar opens PostDetailActivity with the post and its time,
				// under request code REFRESH_RESULT.
				aQuery.id(R.id.layoutUserInfo).clicked(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivityForResult(
								new Intent(getActivity(),
										PostDetailActivity.class).putExtra(
										"post_at", post.time).putExtra("post",
										post), REFRESH_RESULT);
					}
				});

				// Relative time is now minus post.time in ms. Under 10 s it reads soon, under 1
				// min seconds, under 1 h minutes, under 24 h hours; older posts show a formatted
				// date. For example, 150000 ms gives 150000/1000/60 = 2 minutes. A post time in
				// the future gives a negative value and reads soon.
				long past = new Date().getTime() - post.time;
				if (past < 10000) {
					aQuery.id(R.id.txtTime)
							.text(getString(R.string.circle_soon_ago));
				} else if (past < 60 * 1000) {
					long seconds = past / 1000;
					aQuery.id(R.id.txtTime)
							.text(seconds
									+ getString(R.string.circle_seconds_ago));
				} else if (past < 60 * 60 * 1000) {
					long minutes = past / 1000 / 60;
					aQuery.id(R.id.txtTime)
							.text(minutes
									+ getString(R.string.circle_mintues_ago));
				} else if (past < 24 * 60 * 60 * 1000) {
					long hours = past / 1000 / 60 / 60;
					aQuery.id(R.id.txtTime).text(
							hours + getString(R.string.circle_hours_ago));
				} else {
					DateFormat df = new SimpleDateFormat(
							getString(R.string.circle_date_format));
					aQuery.id(R.id.txtTime).text(
							df.format(new Date(post.time)));
				}

				// A post whose uid differs from its creator's id gets the forwarding icon.
				if (!post.uid.equals(post.createdUserId)) {
					aQuery.id(R.id.card_laber).background(
							R.drawable.circle_forwarding_icon);
				}

				// The owner comment shows in textview_ownercomment with the divider image hidden;
				// without one, the text is hidden and the divider is shown.
				if (post.ownerComment != null && !post.ownerComment.equals("")) {
					aQuery.id(R.id.textview_ownercomment).getTextView()
							.setText(post.ownerComment);
					aQuery.id(R.id.textview_ownercomment).getTextView()
							.setVisibility(View.VISIBLE);
					aQuery.id(R.id.imageview_comment_drive).getImageView()
							.setVisibility(View.GONE);
				} else {
					aQuery.id(R.id.textview_ownercomment).getTextView()
							.setVisibility(View.GONE);
					aQuery.id(R.id.imageview_comment_drive).getImageView()
							.setVisibility(View.VISIBLE);
				}

				// Rows of small social avatars are rebuilt from post.socials on each bind, after
				// layoutWant is cleared.
				if (post.socials.size() == 0) {
					aQuery.id(R.id.layoutSocial).visibility(View.GONE);
					aQuery.id(R.id.dividerWant).visibility(View.GONE);
				} else {
					aQuery.id(R.id.layoutSocial).visibility(View.VISIBLE);
					aQuery.id(R.id.dividerWant).visibility(View.VISIBLE);
					((LinearLayout) aQuery.id(R.id.layoutWant).getView())
							.removeAllViews();
					WindowManager wm = (WindowManager) getActivity()
							.getSystemService(Context.WINDOW_SERVICE);
					// Sizes come from raw display pixels. Screens up to 480x854 use 10 per row, 50
					// px rows and 34 px icons. 720x1184 and 720x1280 use 65/45, 768x1280 uses
					// 68/48, and any other size uses 105/69. All but the smallest use the shared
					// PAGE_SOCIALS_LINECOUNT per row.
					int width = wm.getDefaultDisplay().getWidth();
					int height = wm.getDefaultDisplay().getHeight();
					int linecount = ResourceTaker.PAGE_SOCIALS_LINECOUNT;
					if (width <= 480 && height <= 854) {
						linecount = 10;
					}
					// The row count is the ceiling of socials over the per-row count, at least 1:
					// 23 socials at 10 per row give 3 rows holding 0-9, 10-19 and 20-22.
					int lines = (post.socials.size() / linecount < 1) ? 1
							: (int) Math.ceil(post.socials.size()
									/ (double) linecount);
					for (int s = 0; s < lines; s++) {
						LinearLayout wantLayout = new LinearLayout(
								getActivity());
						wantLayout.setOrientation(LinearLayout.HORIZONTAL);
						wantLayout
								.setGravity(Gravity.CENTER_VERTICAL);
						if (width <= 480 && height <= 854) {
							wantLayout
									.setLayoutParams(new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.MATCH_PARENT,
											50));
						} else if (width == 720 && height == 1184) {
							wantLayout
									.setLayoutParams(new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.MATCH_PARENT,
											65));
						} else if (width == 720 && height == 1280) {
							wantLayout
									.setLayoutParams(new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.MATCH_PARENT,
											65));
						} else if (width == 768 && height == 1280) {
							wantLayout
									.setLayoutParams(new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.MATCH_PARENT,
											68));
						} else {
							wantLayout
									.setLayoutParams(new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.MATCH_PARENT,
											105));
						}
						// endItems clamps the last row to the list size.
						int endItems = (linecount * (s + 1));
						if (endItems > post.socials.size())
							endItems = post.socials.size();
						for (int j = (linecount * s); j < endItems; j++) {
							final Social social = post.socials.get(j);
							ImageView imgView = new ImageView(getActivity());
							final AQuery imgAQuery = new AQuery(imgView);
							LinearLayout.LayoutParams params;
							if (width <= 480 && height <= 854) {
								params = new LinearLayout.LayoutParams(
										34, 34);
							} else if (width == 720 && height == 1184) {
								params = new LinearLayout.LayoutParams(
										45, 45);
							} else if (width == 720 && height == 1280) {
								params = new LinearLayout.LayoutParams(
										45, 45);
							} else if (width == 768 && height == 1280) {
								params = new LinearLayout.LayoutParams(
										48, 48);
							} else {
								params = new LinearLayout.LayoutParams(
										69, 69);
							}
							params.setMargins(0, 0, 10, 0);
							imgView.setBackgroundResource(R.drawable.avatar_bg);
							imgView.setPadding(1, 1, 1, 1);
							imgView.setLayoutParams(params);
							String avatarUrl = social.avatar;
							if (avatarUrl.endsWith("/0"))
								avatarUrl = avatarUrl.substring(0,
										avatarUrl.length() - 1) + "64";
							else
								avatarUrl += "!64";

							ImageOptions option = new ImageOptions();
							option.round = 32;
							option.preset = defaultAvatar;
							option.animation = AQuery.FADE_IN_NETWORK;
							if (avatarUrl != null
									&& !avatarUrl.trim().equals("")
									&& !avatarUrl.trim().equals("http://!64")) {
								imgAQuery.image(avatarUrl, option);
							} else {
								imgAQuery.image(defaultAvatar);
							}
							// Tapping a social avatar opens that user's diary and passes on the
							// host activity's fromDiary flag.
							imgAQuery.clicked(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									startActivity(new Intent(getActivity(),
											DiaryActivity.class).putExtra(
											"user_id", social.id).putExtra(
											"user_name", social.nickname).putExtra("fromDiary", getActivity().getIntent().getBooleanExtra("fromDiary", false)));
								}
							});
							wantLayout.addView(imgView);
						}
						((LinearLayout) aQuery.id(R.id.layoutWant).getView())
								.addView(wantLayout);
					}
				}

				// Each comment becomes a TextView made of clickable name spans, an optional reply
				// target, a colon and the text.
				if (post.comments.size() == 0) {
					aQuery.id(R.id.layoutComments).visibility(View.GONE);
				} else {
					((LinearLayout) aQuery.id(R.id.layoutScore).getView())
							.removeAllViews();
					for (int j = 0; j < post.comments.size(); j++) {
						final Comment comment = post.comments.get(j);
						TextView tv = new TextView(getActivity());
						tv.setTextSize(12);
						tv.setTextColor(Color.parseColor("#6B6865"));
						tv.setIncludeFontPadding(false);
						// Every comment after the first gets a 14 px top margin.
						if (j != 0) {
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.FILL_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							layoutParams.setMargins(0, 14, 0, 0);
							tv.setLayoutParams(layoutParams);
						}
						int nameLength;
						SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
						// Remarks are looked up again on each bind and written back onto the
						// Comment; showCommentBar reads that field for its hint.
						comment.remark = new ResourceTaker(getActivity()).checkUsersRemark(comment.userId);
						if (comment.remark != null && !comment.remark.trim().equals("")) {
							// nameLength marks where the author name ends; the reply target span
							// is placed relative to it.
							nameLength = comment.remark.length();
							spannableStringBuilder.append(comment.remark);
							spannableStringBuilder.setSpan(new CommentNameClickableSpan(comment.remark, comment.userId, getActivity()), 0, comment.remark.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						} else {
							spannableStringBuilder.append(comment.userName);
							spannableStringBuilder.setSpan(new CommentNameClickableSpan(comment.userName, comment.userId, getActivity()), 0, comment.userName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
							nameLength = comment.userName.length();
						}
						// A target id of null or 0 means a plain comment. For replies, the reply
						// string is appended and the target span starts at nameLength + 2, so that
						// string must stay two characters long. With a three-character author
						// name, the target span starts at 5.
						if (comment.targetId != null
								&& comment.targetId != 0) {
							spannableStringBuilder.append(getActivity().getString(R.string.comment_reply));
							comment.targetRemark = new ResourceTaker(getActivity()).checkUsersRemark(comment.targetId);
							// A null or blank target remark shows the stored target name;
							// otherwise the remark is shown.
							if (comment.targetRemark != null) {
								if (comment.targetRemark.trim().equals("")) {
									spannableStringBuilder.append(comment.targetName);
									spannableStringBuilder.setSpan(new CommentNameClickableSpan(comment.targetName, comment.targetId, getActivity()),
											nameLength + 2, nameLength + 2 + comment.targetName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
								} else {
									spannableStringBuilder.append(comment.targetRemark);
									spannableStringBuilder.setSpan(new CommentNameClickableSpan(comment.targetRemark, comment.targetId, getActivity()), 
											nameLength + 2, nameLength + 2 + comment.targetRemark.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
								}
							} else {
								spannableStringBuilder.append(comment.targetName);
								spannableStringBuilder.setSpan(new CommentNameClickableSpan(comment.targetName, comment.targetId, getActivity()), 
										nameLength + 2, nameLength + 2 + comment.targetName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
							}
						}
						spannableStringBuilder.append(":");
						spannableStringBuilder.append(comment.comment);
						tv.setText(spannableStringBuilder);
						// LinkMovementMethod lets the CommentNameClickableSpan spans receive taps.
						tv.setMovementMethod(LinkMovementMethod.getInstance());
						// The post travels in the tag and the comment index in pos, so the
						// handlers act on the right list entry.
						tv.setTag(post);
						final int pos = j;
						// A logged-out tap opens LoginActivity. A tap on another user's comment
						// opens the reply bar. A tap on the user's own comment offers deletion,
						// with the same dialog whether or not the comment has a server id yet.
						if (ResourceTaker.userInfo != null) {
							if (comment.userId != ResourceTaker.userInfo.userId) {
								tv.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										showCommentBar(pos, (Post) v.getTag());
									}
								});
							} else {
								if (comment.id != 0) {
									tv.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(final View commentView) {
											new CustomPopupDialog(
													getActivity())
													.setContent(
															R.string.circle_delete_my_comment)
													.setFirstButton(
															R.string.circle_delete,
															new OnClickListener() {
																@Override
																public void onClick(
																		View v) {
																	deleteComment(
																			pos,
																			(Post) commentView
																					.getTag());
																}
															})
													.setSecondButton(
															R.string.text_cancel,
															new OnClickListener() {
																@Override
																public void onClick(
																		View v) {

																}
															}).show();
										}
									});
								} else {
									tv.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(final View commentView) {
											new CustomPopupDialog(
													getActivity())
													.setContent(
															R.string.circle_delete_my_comment)
													.setFirstButton(
															R.string.circle_delete,
															new OnClickListener() {
																@Override
																public void onClick(
																		View v) {
																	deleteComment(
																			pos,
																			(Post) commentView
																					.getTag());
																}
															})
													.setSecondButton(
															R.string.text_cancel,
															new OnClickListener() {
																@Override
																public void onClick(
																		View v) {

																}
															}).show();
										}
									});
								}
							}
						} else {
							tv.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									startActivity(new Intent(getActivity(),
											LoginActivity.class));
								}
							});
						}
						((LinearLayout) aQuery.id(R.id.layoutScore).getView()).addView(tv);
					}
				}

				// Opens the comment bar for a new comment once mCallback.checkLogin passes.
				aQuery.id(R.id.btnPostComment).tag(post).clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mCallback.checkLogin()) {
							showCommentBar(-1, (Post) v.getTag());
						}
					}
				});

				// The want and ate buttons are disabled once marked (and shown selected), or while
				// the post is locally created and not yet uploaded.
				if (post.wanted) {
					aQuery.id(R.id.btnWant).enabled(false).getView().setSelected(true);
				} else if (post.isLocalCreated && !post.uploaded) {
					aQuery.id(R.id.btnWant).enabled(false);
				}

				if (post.ate) {
					aQuery.id(R.id.btnAte).enabled(false).getView().setSelected(true);
				} else if (post.isLocalCreated && !post.uploaded) {
					aQuery.id(R.id.btnAte).enabled(false);
				}
				// Shows the ate tutorial on the card at hadEatTutorialIndex, which the ate click
				// sets. The preference is saved as false at once so the tutorial appears only
				// once, and the index is reset. A thread then hides it after 3 s if the fragment
				// is still attached.
				if (hadEatTutorialIndex != -1) {
					if (mCallback.getSharedPreferences().getBoolean("post_first_hadeat_cliick", true)) {
						if (hadEatTutorialIndex == i) {
							clearAllTutorials();
							aQuery.id(R.id.layout_hadeat_tutorial).tag(post)
									.getView().setVisibility(View.VISIBLE);
							Editor edit = mCallback.getSharedPreferences().edit();
							edit.putBoolean("post_first_hadeat_cliick", false);
							edit.commit();
							hadEatTutorialIndex = -1;
							hadEatTutorialLayout = (FrameLayout) aQuery.id(R.id.layout_hadeat_tutorial).getView();
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										Thread.sleep(3000);
										if (getActivity() != null) {
											getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													if (hadEatTutorialLayout != null) {
														hadEatTutorialLayout.setVisibility(View.GONE);
													}
												}
											});
										}
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}).start();
						}
					}
				}
				aQuery.id(R.id.btnAte).tag(post)
						.clicked(new View.OnClickListener() {
							@Override
							public void onClick(final View view) {
								// Marking ate updates the Post first: the flag is set, an Ate for
								// the user goes to the front, the user's Social moves to the
								// front, the count rises and the view is redrawn. Then the
								// listener is removed and the request sent. A failed reply does
								// not undo these changes; only a result_code 1 reply is stored,
								// through updateAte with the returned card and circle ids.
								if (mCallback.checkLogin() && !post.ate) {
									((Post) view.getTag()).ate = true;

									if (mCallback.getSharedPreferences().getBoolean("post_first_hadeat_cliick", true)) {
										hadEatTutorialIndex = i;
									}

									final Ate ate = new Ate();
									ate.id = ResourceTaker.userInfo.userId;
									ate.nickname = ResourceTaker.userInfo.nickname;
									ate.avatar = ResourceTaker.userInfo.avatar;
									((Post) view.getTag()).ates.add(0, ate);
									final Social social = new Social();
									social.id = ResourceTaker.userInfo.userId;
									social.nickname = ResourceTaker.userInfo.nickname;
									social.avatar = ResourceTaker.userInfo.avatar;
									// Breaking right after remove keeps the for-each from
									// iterating over the changed list.
									for (Social s : ((Post) view.getTag()).socials) {
										if (s.id == ResourceTaker.userInfo.userId) {
											((Post) view.getTag()).socials
													.remove(s);
											break;
										}
									}
									((Post) view.getTag()).socials.add(0, social);
									adapter.notifyDataSetChanged();
									view.setOnClickListener(null);
									Map<String, Object> params = new HashMap<String, Object>();
									params.put("auth_token", ResourceTaker.userInfo.authToken);
									params.put("card_id", ((Post) view.getTag()).id);
									params.put("post_user_id", ((Post) view.getTag()).uid);
									params.put("post_at", "" + System.currentTimeMillis());
									params.put("source_post_at", post.time);
									// forwarding follows the ate_repost preference, which defaults
									// to on.
									if (mCallback.getSharedPreferences()
											.getBoolean("ate_repost", true)) {
										params.put("forwarding", 1);
									} else {
										params.put("forwarding", 0);
									}
									post.ateCount = post.ateCount + 1;
									cQuery.ajax(ResourceTaker.getAteCardURL(),
											params, JSONObject.class,
											new AjaxCallback<JSONObject>() {
												@Override
												public void callback(String url,
														JSONObject json,
														AjaxStatus status) {
													try {
														if (json != null
																&& json.getInt("result_code") == 1) {
															boolean forwarding = mCallback.getSharedPreferences().getBoolean("ate_repost", true);
															int cardId = json.getInt("card_id");
															int circleId = json.getInt("circle_id");
															new ResourceTaker(getActivity()).updateAte(((Post) view.getTag()).uid, ((Post) view.getTag()).id, ate, social, forwarding, cardId, circleId);
														}
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}
											});

								}
							}
						});

				// Tapping the card avatar opens the poster's diary.
				aQuery.id(R.id.card_avatar).tag(post)
						.clicked(new OnClickListener() {
							@Override
							public void onClick(View view) {
								startActivity(new Intent(getActivity(),
										DiaryActivity.class)
										.putExtra("user_id",
												((Post) view.getTag()).uid)
										.putExtra("user_name",
												((Post) view.getTag()).nickname));
							}
						});

				// Both share-dialog choices call shareToWechat, one for a chat and one for the
				// timeline.
				aQuery.id(R.id.btnShare).tag(post)
						.clicked(new View.OnClickListener() {
							@Override
							public void onClick(final View view) {
								new SharePopupDialog(getActivity())
										.setShareToFriend(new OnClickListener() {
											@Override
											public void onClick(View v) {
												shareToWechat(
														(Post) view.getTag(),
														false);
											}
										})
										.setShareToTimeline(
												new OnClickListener() {
													@Override
													public void onClick(View v) {
														shareToWechat(
																(Post) view.getTag(),
																true);
													}
												}).show();
							}
						});

				// Same one-time tutorial flow as the ate tutorial, for want.
				if (wantEatTutorialIndex != -1) {
					if (mCallback.getSharedPreferences().getBoolean("post_first_wanteat_cliick", true)) {
						if (wantEatTutorialIndex == i) {
							clearAllTutorials();
							aQuery.id(R.id.layout_wanteat_tutorial).tag(post)
									.getView().setVisibility(View.VISIBLE);
							Editor edit = mCallback.getSharedPreferences().edit();
							edit.putBoolean("post_first_wanteat_cliick", false);
							edit.commit();
							wantEatTutorialIndex = -1;
							wantEatTutorialLayout = (FrameLayout) aQuery
									.id(R.id.layout_wanteat_tutorial).getView();
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										Thread.sleep(3000);
										if (getActivity() != null)
										getActivity().runOnUiThread(
												new Runnable() {
													@Override
													public void run() {
														if (wantEatTutorialLayout != null) {

															wantEatTutorialLayout
																	.setVisibility(View.GONE);

														}
													}
												});
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}).start();
						}
					}
				}
				aQuery.id(R.id.btnWant).tag(post).clicked(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						// Marking want follows the ate flow without a forwarding flag; a
						// result_code 1 reply is stored through updateWant.
						if (mCallback.checkLogin() && !post.wanted) {
							((Post) view.getTag()).wanted = true;
							if (mCallback.getSharedPreferences().getBoolean("post_first_wanteat_cliick", true)) {
								wantEatTutorialIndex = i;
							}
							final Want want = new Want();
							want.id = ResourceTaker.userInfo.userId;
							want.nickname = ResourceTaker.userInfo.nickname;
							want.avatar = ResourceTaker.userInfo.avatar;
							((Post) view.getTag()).wants.add(0, want);
							final Social social = new Social();
							social.id = ResourceTaker.userInfo.userId;
							social.nickname = ResourceTaker.userInfo.nickname;
							social.avatar = ResourceTaker.userInfo.avatar;
							for (Social s : ((Post) view.getTag()).socials) {
								if (s.id == ResourceTaker.userInfo.userId) {
									((Post) view.getTag()).socials.remove(s);
									break;
								}
							}
							((Post) view.getTag()).socials.add(0, social);
							adapter.notifyDataSetChanged();
							Map<String, Object> params = new HashMap<String, Object>();
							params.put("auth_token", ResourceTaker.userInfo.authToken);
							params.put("card_id", ((Post) view.getTag()).id);
							params.put("post_user_id", ((Post) view.getTag()).uid);
							params.put("post_at", "" + System.currentTimeMillis());
							params.put("source_post_at", post.time);
							view.setOnClickListener(null);
							post.wantCount = post.wantCount + 1;
							cQuery.ajax(ResourceTaker.getDesireCardURL(),
									params, JSONObject.class,
									new AjaxCallback<JSONObject>() {
										@Override
										public void callback(String url,
												JSONObject json, AjaxStatus status) {
											try {
												if (json != null
														&& json.getInt("result_code") == 1) {
													new ResourceTaker(
															getActivity())
															.updateWant(
																	((Post) view
																			.getTag()).uid,
																	((Post) view
																			.getTag()).id,
																	want,
																	social);
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									});
						}
					}
				});

				aQuery.id(R.id.txtRestName).text(post.restaurantName);
			} else if (i == 1) {
				// Position 1 counts the entries in the desire, ate and comment arrays of every
				// unread message and keeps the avatar with the newest created_at. A message with 2
				// desire, 1 ate and 0 comment entries adds 3. A JSON error stops counting that
				// message's later arrays but keeps what was already counted.
				view = getActivity().getLayoutInflater().inflate(R.layout.item_circle_time, null, false);

				aQuery = new AQuery(view);

				List<com.albebex.camera.db.Message> messages = new ResourceTaker(getActivity()).getMessage();

				if (messages.size() != 0) {

					int messageCount = 0;
					long latestUpdate = 0;
					String avatar = "";
					for (com.albebex.camera.db.Message message : messages) {
						// Messages already read in the message box are skipped.
						if (!message.isMessageBoxRead) {

							try {

								JSONObject jsonObject = new JSONObject(
										message.json);
								JSONArray desire = jsonObject
										.getJSONArray("desire");

								for (int j = 0; j < desire.length(); j++) {
									messageCount++;
									JSONObject jDesire = desire
											.getJSONObject(j);
									if (jDesire.getLong("created_at") > latestUpdate) {
										latestUpdate = jDesire
												.getLong("created_at");
										avatar = jDesire
												.getString("desire_user_avatar");
									}
								}

								JSONArray ate = jsonObject.getJSONArray("ate");
								for (int j = 0; j < ate.length(); j++) {
									messageCount++;
									JSONObject jAte = ate.getJSONObject(j);

									if (jAte.getLong("created_at") > latestUpdate) {
										latestUpdate = jAte
												.getLong("created_at");
										avatar = jAte
												.getString("ate_user_avatar");
									}
								}

								JSONArray comment = jsonObject
										.getJSONArray("comment");
								for (int j = 0; j < comment.length(); j++) {
									messageCount++;
									JSONObject jComment = comment
											.getJSONObject(j);

									if (jComment.getLong("created_at") > latestUpdate) {
										latestUpdate = jComment
												.getLong("created_at");
										avatar = jComment
												.getString("comment_user_avatar");
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					// The box appears only with a positive count; tapping it hides the box and
					// opens MessageBoxActivity.
					if (messageCount > 0) {
						aQuery.id(R.id.txtMessageCount).text(
								messageCount + "");
						if (avatar.endsWith("/0"))
							avatar = avatar.substring(0,
									avatar.length() - 1) + "132";
						else
							avatar += "!132";
						ImageOptions options = new ImageOptions();
						options.round = 66;
						options.preset = defaultAvatar;
						options.animation = AQuery.FADE_IN_NETWORK;
						if (avatar != null && !avatar.trim().equals("") && !avatar.trim().equals("http://")) {
							aQuery.id(R.id.imgAvatar).image(avatar, options);
						} else {
							aQuery.id(R.id.imgAvatar).image(defaultAvatar);
						}
						aQuery.id(R.id.layoutMessageBox)
								.visibility(View.VISIBLE)
								.clicked(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										view.setVisibility(View.INVISIBLE);
										startActivity(new Intent(
												getActivity(),
												MessageBoxActivity.class));
									}
								});
					}
				}
			} else if (i == 2) {
				// Position 2 shows the no-record row when the feed is empty after an earlier
				// successful refresh, or when the last refresh failed. An empty feed after a
				// failure gets the network error text; otherwise the row offers capture. In any
				// other case an empty View fills the slot.
				if ((posts.size() == 0 && mCallback.getSharedPreferences().getLong("circle_last_update", 0L) != 0L) || isRefreshError) {
					view = getActivity().getLayoutInflater().inflate(R.layout.item_circle_no_record, null, false);
					aQuery = new AQuery(view);
					if (isRefreshError && posts.size() == 0) {
						aQuery.id(R.id.txt_norecord).text("无法连网，请检查网络");
					} else {
						// Unlike the title-bar capture button, continuing a draft here opens
						// CardEditActivity without checking isLocationed.
						aQuery.id(R.id.btnNoRecordCapture).clicked(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (Utils.hasDraft(getActivity())) {
									new CustomPopupDialog(getActivity()).setContent(R.string.has_edit_card_des).setFirstButton(R.string.edit_go_on, new OnClickListener() {

										@Override
										public void onClick(View v) {
											startActivity(new Intent(getActivity(), CardEditActivity.class));
										}
									}).setSecondButton(R.string.edit_create, new OnClickListener() {

										@Override
										public void onClick(View v) {
											Utils.clearDraft(getActivity());
											startActivity(new Intent(getActivity(), CaptureActivity.class));
										}
									}).show();
								} else
									startActivity(new Intent(getActivity(), CaptureActivity.class));
							}
						});
					}
				} else {
					view = new View(getActivity());
				}
			} else {
				// Position 0 shows the friends strip only once friendCount is known and both it
				// and the list size are below 8. Eight slots map to imgFriend1 to imgFriend8. With
				// 3 friends, slots 1-3 show avatars that open each friend's diary, and slots 4-8
				// open ContactListActivity to add friends.
				if (friends.size() < 8 && friendCount < 8 && friendCount != -1) {
					view = getActivity().getLayoutInflater().inflate(R.layout.item_circle_friends, null, false);
					aQuery = new AQuery(view);

					for (int j = 0; j < 8; j++) {
						int imgId = R.id.imgFriend1;
						switch (j) {
						case 0:
							imgId = R.id.imgFriend1;
							break;
						case 1:
							imgId = R.id.imgFriend2;
							break;
						case 2:
							imgId = R.id.imgFriend3;
							break;
						case 3:
							imgId = R.id.imgFriend4;
							break;
						case 4:
							imgId = R.id.imgFriend5;
							break;
						case 5:
							imgId = R.id.imgFriend6;
							break;
						case 6:
							imgId = R.id.imgFriend7;
							break;
						case 7:
							imgId = R.id.imgFriend8;
							break;
						}
						if (friends.size() > j) {
							String avatar = friends.get(j).avatar;
							if (avatar.endsWith("/0"))
								avatar = avatar.substring(0, avatar.length() - 1) + "132";
							else
								avatar += "!132";
							ImageOptions options = new ImageOptions();
							options.round = 66;
							options.preset = defaultAvatar;
							options.animation = AQuery.FADE_IN_NETWORK;
							if (avatar != null && !avatar.trim().equals("") && !avatar.trim().equals("http://")) {
								aQuery.id(imgId).image(avatar, options);
							} else {
								aQuery.id(imgId).image(defaultAvatar);
							}
							aQuery.id(imgId).tag(friends.get(j)).clicked(new OnClickListener() {
								@Override
								public void onClick(View v) {
									startActivity(new Intent(getActivity(),DiaryActivity.class).
											putExtra("user_id", ((CircleFriend) v.getTag()).id).
											putExtra("user_name", ""));
								}
							});
						} else {
							aQuery.id(imgId).clicked(new OnClickListener() {
								@Override
								public void onClick(View v) {
									startActivity(new Intent(getActivity(),ContactListActivity.class).
											putExtra("fromNewFriend", true));
								}
							});
						}
					}
				} else {
					view = new View(getActivity());
				}
			}
			return view;
		}
	}

	/**
	 * Redraws from the current posts without loading anything; does nothing before setCards.
	 */
	public void refreshList() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Shows the sending notice without an icon and with taps disabled.
	 */
	public void showSendingNotification() {
		cQuery.id(R.id.txtNotification)
				.text(getActivity().getString(
						R.string.circle_sending_notification)).getTextView()
				.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		cQuery.id(R.id.layoutNotification).visibility(View.VISIBLE).clicked(null);
	}

	/**
	 * Tapping the draft notice resumes the draft, on LocationSelActivity when it already has a
	 * location.
	 */
	public void showDraftNotification() {
		cQuery.id(R.id.txtNotification)
				.text(getActivity().getString(
						R.string.circle_draft_notification)).getTextView()
				.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		cQuery.id(R.id.layoutNotification).visibility(View.VISIBLE)
				.clicked(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (Utils.getDraft(getActivity()).isLocationed) {
							startActivity(new Intent(getActivity(),
									LocationSelActivity.class));
						} else {
							startActivity(new Intent(getActivity(),
									CardEditActivity.class));
						}
					}
				});
		Log.i(getClass().getName(), "show draft notification");
	}

	/**
	 * Shows the failure notice with an icon; tapping hides the bar and starts UploadService with
	 * the card-upload task for card id.
	 */
	public void showFailedNotification(final int id) {
		cQuery.id(R.id.txtNotification)
				.text(getActivity().getString(
						R.string.circle_failed_notification))
				.getTextView()
				.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.circle_share_failed, 0, 0, 0);
		cQuery.id(R.id.layoutNotification).visibility(View.VISIBLE)
				.clicked(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						hideNotifications();
						Intent intent = new Intent(getActivity(),
								UploadService.class);
						intent.putExtra("task_type", UploadService.TASK_UPLOAD_CARD);
						intent.putExtra("dish_card_id", id);
						getActivity().startService(intent);
					}
				});
	}

	/**
	 * Hides the bar and removes its click listener.
	 */
	public void hideNotifications() {
		cQuery.id(R.id.layoutNotification).visibility(View.GONE).clicked(null);
	}

	public void moveListViewToTop() {
		((XListView) cQuery.id(R.id.dish_list).getView()).smoothScrollToPosition(0);
	}

	/**
	 * Set by a failed refresh and cleared only by a successful one; header row 2 reads it.
	 */
	private boolean isRefreshError = false;

	/**
	 * Created on the thread that builds the fragment, so its messages run there. CLOSE_IMM hides
	 * the keyboard with the comment editor's window token, queues TOGGLE_MENU 100 ms later and
	 * then hides the comment bar, so the menu opens after the keyboard is gone.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == CLOSE_IMM) {
				imm.hideSoftInputFromWindow(cQuery.id(R.id.edComment).getEditText().getWindowToken(), 0);
				handler.sendEmptyMessageDelayed(TOGGLE_MENU, 100);
				// 隐藏编辑栏
				cQuery.id(R.id.layoutComment).visibility(View.GONE);
			}
			if (msg.what == TOGGLE_MENU) {
				mCallback.toggleSlidingMenu();
			}
		}
	};
	/**
	 * Set in onCreateView; handler uses it, so menu taps depend on the view having been created.
	 */
	private InputMethodManager imm;

	/**
	 * The tutorial overlays currently shown, if any. clearAllTutorials hides all three so at most
	 * one is visible, and each hide thread checks its field for null.
	 */
	private FrameLayout wantEatTutorialLayout;

	private FrameLayout hadEatTutorialLayout;

	private FrameLayout commentTutorialLayout;

	private void clearAllTutorials() {
		if (wantEatTutorialLayout != null) {
			wantEatTutorialLayout.setVisibility(View.GONE);
		}
		if (hadEatTutorialLayout != null) {
			hadEatTutorialLayout.setVisibility(View.GONE);
		}
		if (commentTutorialLayout != null) {
			commentTutorialLayout.setVisibility(View.GONE);
		}

	}

	private FrameLayout[] tutorialLayouts;

	/**
	 * Adds one square photo, as wide as the display, to the current card's first row; tapping
	 * opens PhotoViewActivity at position 0. The URL is used without a size suffix.
	 */
	private void addOnlyOnePhoto(final Post post) {
		View item = getActivity().getLayoutInflater().inflate(R.layout.progress_bar, null, false);
		AQuery single = new AQuery(item);

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(display.getWidth(), display.getWidth());

		item.setLayoutParams(params);

		ImageView imgDish = single.id(R.id.imgDish).getImageView();
		imgDish.setScaleType(ScaleType.FIT_XY);
		String url = post.images.get(0).url;
		// Loads with memory and file caching, no target width, no fallback id or preset, and a
		// fade-in for network loads.
		single.id(R.id.imgDish).image(url, true, true, 0, 0, null, AQuery.FADE_IN_NETWORK).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getActivity(), PhotoViewActivity.class).putExtra("post", post).putExtra("pos", 0));
			}
		});

		((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView()).addView(item);
	}

	private void addTwoPhotos(final Post post, final int line) {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int imageSize = (int) (display.getWidth() * 0.99167f / 2f);

		View item = getActivity().getLayoutInflater().inflate(R.layout.progress_bar, null, false);
		AQuery single = new AQuery(item);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageSize, imageSize);

		item.setLayoutParams(params);
		ImageView imgDish = single.id(R.id.imgDish).getImageView();
		imgDish.setScaleType(ScaleType.FIT_XY);

		String url = (line == 0) ? post.images.get(0).url : post.images.get(2).url;
		if (url.startsWith("http"))
			url += "!half";
		single.id(R.id.imgDish).image(url, true, true, 0, 0, null, AQuery.FADE_IN_NETWORK).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getActivity(), PhotoViewActivity.class).putExtra("post", post).putExtra("pos", line == 0 ? 0 : 2));
			}
		});

		if (line == 0)
			((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView()).addView(item);
		else
			((FrameLayout) aQuery.id(R.id.layoutPhotoSecondLine).visibility(View.VISIBLE).getView()).addView(item);

		View item1 = getActivity().getLayoutInflater().inflate(R.layout.progress_bar, null, false);
		AQuery single1 = new AQuery(item1);
		FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(imageSize, imageSize);

		params1.gravity = Gravity.RIGHT;
		item1.setLayoutParams(params1);
		ImageView imgDish1 = single1.id(R.id.imgDish).getImageView();
		imgDish1.setScaleType(ScaleType.FIT_XY);
		url = (line == 0) ? post.images.get(1).url : post.images.get(3).url;
		if (url.startsWith("http"))
			url += "!half";
		single1.id(R.id.imgDish).image(url, true, true, 0, 0, null, AQuery.FADE_IN_NETWORK).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getActivity(), PhotoViewActivity.class).putExtra("post", post).putExtra("pos", line == 0 ? 1 : 3));
			}
		});

		if (line == 0)
			((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView()).addView(item1);
		else
			((FrameLayout) aQuery.id(R.id.layoutPhotoSecondLine).getView()).addView(item1);
	}

	/**
	 * Adds up to three third-width squares to row line, aligned left, center and right. The size
	 * is width x 0.98333 / 3, so 720 px gives 235.9992, cut to 235. Image and tap positions are
	 * line x 3 + slot, and only http URLs get !onethird.
	 */
	private void addThreePhotos(final Post post, final int line) {

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int imageSize = (int) (display.getWidth() * 0.98333f / 3f);
		View item = getActivity().getLayoutInflater().inflate(R.layout.progress_bar, null, false);
		AQuery single = new AQuery(item);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageSize, imageSize);

		item.setLayoutParams(params);
		ImageView imgDish = single.id(R.id.imgDish).getImageView();
		imgDish.setScaleType(ScaleType.FIT_XY);
		String url = (line == 0) ? post.images.get(0).url : post.images.get(mapPhotoIndex(line, 0)).url;
		if (url.startsWith("http"))
			url += "!onethird";
		single.id(R.id.imgDish).image(url, true, true, 0, 0, null, AQuery.FADE_IN_NETWORK).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getActivity(), PhotoViewActivity.class).putExtra("post", post).putExtra("pos", line == 0 ? 0 : line == 1 ? 3 : 6));
			}
		});
		switch (line) {
		case 0:
			((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView()).addView(item);
			break;
		case 1:
			((FrameLayout) aQuery.id(R.id.layoutPhotoSecondLine).visibility(View.VISIBLE).getView()).addView(item);
			break;
		case 2:
			((FrameLayout) aQuery.id(R.id.layoutPhotoThirdLine).visibility(View.VISIBLE).getView()).addView(item);
			break;
		}
		// Slots are dropped for short last rows. The middle slot on row 2 needs 8 images, and the
		// right slot needs 6 on row 1 and 9 on row 2. With 7 images, row 2 holds only image 6.
		boolean hasSecond = true;

		if (line == 2 && post.images.size() < 8)
			hasSecond = false;

		if (hasSecond) {

			View item1 = getActivity().getLayoutInflater().inflate(R.layout.progress_bar, null, false);

			AQuery single1 = new AQuery(item1);
			FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(imageSize, imageSize);

			params1.gravity = Gravity.CENTER;
			item1.setLayoutParams(params1);
			ImageView imgDish1 = single1.id(R.id.imgDish).getImageView();
			imgDish1.setScaleType(ScaleType.FIT_XY);
			url = (line == 0) ? post.images.get(1).url : post.images.get(mapPhotoIndex(line, 1)).url;
			if (url.startsWith("http"))
				url += "!onethird";
			single1.id(R.id.imgDish).image(url, true, true, 0, 0, null, AQuery.FADE_IN_NETWORK).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivity(new Intent(getActivity(), PhotoViewActivity.class).putExtra("post", post).putExtra("pos", line == 0 ? 1 : line == 1 ? 4 : 7));
				}
			});

			switch (line) {
			case 0:
				((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView()).addView(item1);
				break;
			case 1:
				((FrameLayout) aQuery.id(R.id.layoutPhotoSecondLine).getView()).addView(item1);
				break;
			case 2:
				((FrameLayout) aQuery.id(R.id.layoutPhotoThirdLine).getView()).addView(item1);
				break;
			}
		}
		boolean hasThird = true;

		if (line == 1 && post.images.size() < 6)
			hasThird = false;
		if (line == 2 && post.images.size() < 9)
			hasThird = false;
		if (hasThird) {

			View item2 = getActivity().getLayoutInflater().inflate(R.layout.progress_bar, null, false);
			AQuery single2 = new AQuery(item2);

			FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(imageSize, imageSize);
			params2.gravity = Gravity.RIGHT;
			item2.setLayoutParams(params2);

			ImageView imgDish2 = single2.id(R.id.imgDish).getImageView();
			imgDish2.setScaleType(ScaleType.FIT_XY);
			url = (line == 0) ? post.images.get(2).url : post.images.get(mapPhotoIndex(line, 2)).url;
			if (url.startsWith("http"))
				url += "!onethird";

			single2.id(R.id.imgDish).image(url, true, true, 0, 0, null, AQuery.FADE_IN_NETWORK).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivity(new Intent(getActivity(), PhotoViewActivity.class).putExtra("post", post).putExtra("pos", line == 0 ? 2 : line == 1 ? 5 : 8));
				}
			});

			switch (line) {
			case 0:
				((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView()).addView(item2);
				break;
			case 1:
				((FrameLayout) aQuery.id(R.id.layoutPhotoSecondLine).getView()).addView(item2);
				break;
			case 2:
				((FrameLayout) aQuery.id(R.id.layoutPhotoThirdLine).getView()).addView(item2);
				break;
			}
		}
	}

	private int mapPhotoIndex(int line, int second) {
		return line * 3 + second;
	}

	/**
	 * Shares post to WeChat as a web page link, to the timeline when timeline is true and to a
	 * chat otherwise. The first image is downloaded to a cache file; the callback turns it into a
	 * 100x100 thumbnail, fills in title and description, sends the request and deletes the file.
	 * Without a WeChat app that supports the API, a notice is shown instead.
	 */
	private void shareToWechat(final Post post, final boolean timeline) {
		if (iwxapi.isWXAppInstalled() && iwxapi.isWXAppSupportAPI()) {
			try {
				File cacheFolder = new File(ResourceTaker.PHOTO_ROOT_DIR + ".share_cache");

				if (!cacheFolder.exists()) {
					cacheFolder.mkdirs();
				}

				// Uses a fixed file name, so each share overwrites the previous download.
				final File cache = new File(cacheFolder, "temp_cache.png");
				if (!cacheFolder.exists()) {
					cacheFolder.createNewFile();
				}
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = Utils.getShareUrl(post.shareId, post.uid
						+ "");

				final WXMediaMessage msg = new WXMediaMessage(webpage);

				AjaxCallback<File> fileCall = new AjaxCallback<File>() {
					public void callback(String url, final File file,
							AjaxStatus status) {
						super.callback(url, file, status);
						// The loading dialog is hidden whether or not the download worked.
						mCallback.hideLoadingDialog();
						if (file == null) {
							new CustomPopupDialog(getActivity()).setContent(
									getString(R.string.card_send_failed_warning))
									.setFirstButton(R.string.ok, null).show();
						} else {
							Bitmap bmp = BitmapFactory
									.decodeFile(file.getAbsolutePath());
							Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp,
									100, 100, true);
							msg.thumbData = Util.bmpToByteArray(thumbBmp, false);
							// Timeline title: the owner comment or the default text, a newline,
							// then the restaurant name. For a chat, the title drops the
							// restaurant, which moves to the description.
							if (post.ownerComment != null && !post.ownerComment.equals("")) {
								msg.title = post.ownerComment
										+ "\n"
										+ post.restaurantName;
							} else
								msg.title = getString(R.string.card_share_default_text)
										+ "\n" + post.restaurantName;

							SendMessageToWX.Req req = new SendMessageToWX.Req();
							// The transaction id is the send time in ms, and it is also saved in
							// the shared wechat_transaction field.
							req.transaction = String.valueOf(System
									.currentTimeMillis());
							if (!timeline) {
								msg.description = post.restaurantName;
								if (post.ownerComment != null && !post.ownerComment.equals(""))
									msg.title = post.ownerComment;
								else
									msg.title = getString(R.string.card_share_default_text);
							}
							ResourceTaker.wechat_transaction = req.transaction;
							req.message = msg;
							if (timeline) {
								req.scene = SendMessageToWX.Req.WXSceneTimeline;
							} else {
								req.scene = SendMessageToWX.Req.WXSceneSession;
							}

							Log.d("CircleFragment", "iwxapi = "
									+ iwxapi
									+ " start share we chat time line");
							iwxapi.sendReq(req);
							thumbBmp.recycle();
							cache.delete();
						}
					}
				};
				// A post without images cannot supply a thumbnail, so the failure notice is shown
				// and nothing is sent.
				if (post.images.isEmpty()) {
					new CustomPopupDialog(getActivity()).setContent(
							getString(R.string.card_send_failed_warning))
							.setFirstButton(R.string.ok, null).show();
					return;
				}
				Log.d("CircleFragment",
						"image url = " + post.images.get(0).url
								+ " start share we chat time line");
				// Images whose url contains the fixed image host are fetched by url; all others
				// are fetched by saveKey.
				if (post.images.get(0).url != null
						&& post.images.get(0).url
								.contains("http://img-bucket.example")) {
					cQuery.download(post.images.get(0).url, cache, fileCall);
				} else {
					cQuery.download(post.images.get(0).saveKey, cache, fileCall);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// Shown when WeChat is missing or does not support the API.
			CustomPopupDialog d = new CustomPopupDialog(getActivity());
			d.setContent(R.string.wechat_not_support).setFirstButton(
					R.string.text_yes, null).show();
		}
	}
}
