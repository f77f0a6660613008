/*
 * Shows a pull-to-refresh feed of posts, preceded by three header rows. From the feed the user can
 * comment on a post, mark it as wanted or eaten, delete their own comments and share a post.
 * onCreateView sets up cQuery, then init wires the buttons and calls setCards, which creates the
 * PostAdapter and the refresh listeners; onResume needs that adapter before it reloads posts
 * through ResourceTaker and perhaps starts a refresh. Pull-down refresh replaces posts with page 1
 * from the server and pull-up appends the next page; both keep currentPage, maxCardId, friends and
 * the list's pull mode in step with the reply's page_size and skip_item_count. Rows are rebuilt
 * from the shared posts and friends lists, and user actions change the Post in memory and redraw
 * first, then send an ajax request and record the result through ResourceTaker when the reply
 * comes back. Tutorial overlays and the notification bar are driven by SharedPreferences flags and
 * by background threads that post back to the UI thread.
 */
package com.albebex.camera.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.albebex.camera.wxapi.Util;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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

/**
 * A fragment whose list rows come from the posts field through PostAdapter; cQuery addresses the
 * fragment's own layout, while aQuery is re-pointed at each post row as it is built.
 */
public class CircleFragmentV2 extends UmengFragment {
	/**
	 * Message codes for handler: CLOSE_IMM closes the keyboard and comment bar, and TOGGLE_MENU
	 * then opens or closes the sliding menu through mCallback.
	 */
	private final static int TOGGLE_MENU = 11;
	private final static int CLOSE_IMM = 22;
	/**
	 * Built in init with the pattern "MM-dd HH:mm" and used only for the "last updated" labels of
	 * the refresh header, e.g. a refresh on 3 March at 14:05 shows "03-03 14:05".
	 */
	private DateFormat df;

	public CircleFragmentV2() {

	}

	/**
	 * Lets the creator ask for a refresh on the first onResume; onResume clears needRefresh after
	 * it has started that refresh, so later resumes fall back to the cached posts.
	 */
	public CircleFragmentV2(boolean autoRefresh) {
		needRefresh = autoRefresh;
	}

	/**
	 * Backing list of PostAdapter: row i of the list shows posts.get(i - 3). Refresh and load-more
	 * replace the whole reference, so code holding the old list does not see the new posts.
	 */
	private List<Post> posts = new ArrayList<Post>();
	/**
	 * Last page loaded into posts; a refresh resets it to 1, and load-more asks for currentPage +
	 * 1 and only advances it when a full page came back.
	 */
	private int currentPage = 1;
	private PostAdapter adapter;
	private IWXAPI iwxapi;
	/**
	 * One slot per post position (i - 3), filled by getView only while the comment tutorial flag
	 * is still true; set to null once the tutorial has been shown and hidden.
	 */
	private FrameLayout[] tutorialLayouts;
	/**
	 * The "more" panel that is open right now, so the list's touch listener can close it again.
	 */
	private LinearLayout curLayoutMore;
	private FrameLayout wantEatTutorialLayout;
	private FrameLayout hadEatTutorialLayout;
	private FrameLayout commentTutorialLayout;

	/**
	 * Request code passed with the post detail screen in startActivityForResult.
	 */
	private int REFRESH_RESULT = 121;
	private Bitmap defaultImage;
	private Bitmap defaultAvatar;
	/**
	 * Highest circleId seen in the posts, sent as last_receive_circle_id when loading more; a
	 * refresh always sends 0 instead.
	 */
	private int maxCardId = 0;
	/**
	 * Set only by the boolean constructor; when true, the next onResume starts a refresh even if
	 * cached posts exist.
	 */
	private boolean needRefresh = false;
	private List<CircleFriend> friends = new ArrayList<CircleFriend>();
	/**
	 * Friend count reported by the server or rebuilt from the local friends; -1 means not yet
	 * known, which keeps the friends header row empty.
	 */
	private int friendCount = -1;

	/**
	 * Position of the row whose "want" tutorial should show on its next getView, or -1 for none;
	 * hadEatTutorialIndex works the same way for the "ate" button.
	 */
	private int wantEatTutorialIndex = -1;
	private int hadEatTutorialIndex = -1;
	/**
	 * True after the last refresh failed; row 2 uses it so the empty-circle notice can appear even
	 * when no refresh has ever succeeded.
	 */
	private boolean isRefreshError = false;
	private InputMethodManager imm;
	/**
	 * Uses the Looper of the thread that constructs the fragment; both messages touch views, so
	 * that must be the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == CLOSE_IMM) {
				imm.hideSoftInputFromWindow(cQuery.id(R.id.edComment).getEditText().getWindowToken(), 0);
				// TOGGLE_MENU is posted 100 ms later instead of being handled here, so the menu
				// toggles in a later message after the keyboard hide request has been made.
				handler.sendEmptyMessageDelayed(TOGGLE_MENU, 100);
				cQuery.id(R.id.layoutComment).visibility(View.GONE);
			}
			if (msg.what == TOGGLE_MENU) {
				mCallback.toggleSlidingMenu();
			}
		}
	};

	/**
	 * Inflates the circle layout, binds cQuery to it and runs init; cQuery must be set before
	 * init, because every step of init and setCards goes through it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.activity_circle_v2, container, false);
		cQuery = new PelrinorQuery(getActivity(), view);

		// Kept in a field because the CLOSE_IMM branch of handler needs it to hide the keyboard.
		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		cQuery.id(R.id.btnMenu).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				handler.sendEmptyMessage(CLOSE_IMM);
			}

		});
		// Everything below depends on the view tree inflated above; init also registers the
		// refresh listeners on the list inside it.
		init();
		System.out.println(Math.abs(Integer.MIN_VALUE));
		return view;
	}

	private void init() {
		// Registers this app id with the WeChat SDK before any share; shareToWechat later checks
		// with iwxapi that WeChat is installed and supports the API.
		iwxapi = WXAPIFactory.createWXAPI(getActivity(), getString(R.string.wechat_id), true);
		iwxapi.registerApp(getString(R.string.wechat_id));

		// A saved draft takes the notification bar first; the contact-import thread below also
		// leaves the bar open when a draft exists.
		if (Utils.hasDraft(getActivity())) {
			showDraftNotification();
		} else {
			hideNotifications();
		}

		// The null checks keep bitmaps that are already loaded when the view is created again for
		// the same fragment instance.
		if (defaultImage == null) {
			defaultImage = cQuery.getCachedImage(R.drawable.default_photo);
		}
		if (defaultAvatar == null) {
			defaultAvatar = cQuery.getCachedImage(R.drawable.default_avatar1);

		}

		df = new SimpleDateFormat("MM-dd HH:mm");
		// Every feed request below sends this value as city_code.
		ResourceTaker.curCityCode = "china";
		// Seeds the friends header from the local friends table when a user is signed in, so that
		// row can be drawn before any server reply.
		if(null != ResourceTaker.userInfo)
		{
			friends.clear();
			for (Friend friend : new ResourceTaker(getActivity()).getFriend()) {
				CircleFriend f = new CircleFriend();
				f.id = friend.userid;
				f.avatar = friend.avatar;
				friends.add(f);
			}
		}
		// Must run before onResume, which skips its reload while adapter is still null.
		setCards();

		cQuery.id(R.id.btnCapture).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With a draft pending, the user chooses between resuming it, which opens the
				// location or edit screen depending on the draft's isLocationed flag, and
				// discarding it to start a new capture.
				if (Utils.hasDraft(getActivity())) {
					new CustomPopupDialog(getActivity()).setContent(R.string.has_edit_card_des)
							.setFirstButton(R.string.edit_go_on, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (Utils.getDraft(getActivity()).isLocationed) {
										startActivity(new Intent(getActivity(), LocationSelActivity.class));
									} else {
										startActivity(new Intent(getActivity(), CardEditActivity.class));
									}
								}
							}).setSecondButton(R.string.edit_create, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Utils.clearDraft(getActivity());
									startActivity(new Intent(getActivity(), CaptureActivity.class));
								}
							}).show();
				} else {
					startActivity(new Intent(getActivity(), CaptureActivity.class));
				}
			}
		});

		// Polls ResourceTaker.CONTACT_UPLOAD_INPROGRESS every 2 s and keeps the "importing
		// contacts" notice visible while it is true; each UI update first checks getActivity()
		// because the fragment may have been detached in the meantime.
		new Thread() {
			public void run() {
				while (ResourceTaker.CONTACT_UPLOAD_INPROGRESS) {
					if (getActivity() != null)
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {

							cQuery.id(R.id.layoutNotification).visibility(View.VISIBLE);
							cQuery.id(R.id.txtNotification)
									.text(R.string.circle_notification_import_contacts);
						}
					});
					try {
						sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Runs once the upload flag is false (at once if it never was) and hides the bar
				// unless a draft notice should stay.
				if (getActivity() != null)
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!Utils.hasDraft(getActivity())) {
							cQuery.id(R.id.layoutNotification).visibility(View.GONE);
						}
					}
				});
			};
		}.start();
		// Tapping the title smooth-scrolls the inner ListView back to its first row.
		cQuery.id(R.id.txtTitle).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((PullToRefreshListView) cQuery.id(R.id.dish_list).getView()).getRefreshableView().smoothScrollToPosition(0);

			}
		});
	}

	/**
	 * Creates the adapter, puts the list in both pull modes and installs the scroll and refresh
	 * listeners; it is called once per view creation from init.
	 */
	private void setCards() {
		Log.i(getClass().getName(), "setCards");

		adapter = new PostAdapter();
		// Fixed at 1000 slots, indexed by post position i - 3 in getView.
		tutorialLayouts = new FrameLayout[1000];

		((PullToRefreshListView) cQuery.id(R.id.dish_list).getView()).getRefreshableView().setAdapter(adapter);
		((PullToRefreshListView) cQuery.id(R.id.dish_list).getView()).setMode(Mode.BOTH);
		((PullToRefreshListView) cQuery.id(R.id.dish_list).getView()).setLoadingDrawable(getActivity().getResources()
				.getDrawable(R.drawable.progress_img));

		// Pins a card's user-info header to the top of the list while its card scrolls off, by
		// moving the header's top margin inside the first visible row.
		cQuery.id(R.id.dish_list).scrolled(new AbsListView.OnScrollListener() {
			int mScrollState = 0;

			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {
				// Only the state is kept; onScroll returns early when it is idle, so margins stay
				// as they were when scrolling stopped.
				mScrollState = i;
			}

			@Override
			public void onScroll(AbsListView absListView, int firstItem, int visibleCount, int totalCount) {

				// This will give a grid like scrolling for first item
				if (mScrollState == SCROLL_STATE_IDLE) {
					return;
				}
				// Walks only the visible children; a null child ends the pass, and rows without
				// layoutUserInfo (the header rows) are skipped.
				for (int i = 0; i < visibleCount; i++) {
					View listItem = absListView.getChildAt(i);
					if (listItem == null) {
						return;
					}
					LinearLayout title = (LinearLayout) listItem.findViewById(R.id.layoutUserInfo);
					if (title != null) {
						int topMargin = 0;
						// Only the first visible row gets a margin; every other visible card is
						// set back to 0 on the same pass, which undoes the pin once a card is no
						// longer first.
						if (i == 0) {
							// if first item is visible and scrolling (not idle)
							// get the top of child view
							final int top = listItem.getTop();
							final int height = listItem.getHeight();
							// Example: top = -100, height = 600, title 80 high: 80 < 500, so
							// topMargin = 100 and the title stays at the list top; at top = -550
							// only 50 px show, so topMargin = 600 - 80 = 520 and the title rests
							// on the card's bottom edge.
							if (top < 0) {
								if (title.getHeight() < top + height) {
									topMargin = -top;
								} else {
									topMargin = height - title.getHeight();
								}
							}
						}

						// The margin is written straight into the existing layout params, and
						// requestLayout below makes it take effect.
						if (title.getLayoutParams() != null) {
							((ViewGroup.MarginLayoutParams) title.getLayoutParams()).topMargin = topMargin;
						}
						listItem.requestLayout();
					}
				}
			}
		});
		((PullToRefreshListView) cQuery.id(R.id.dish_list).getView())
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(final PullToRefreshBase<ListView> refreshView) {
						Log.i(getClass().getName(), "on List Refresh");
						// A refresh always asks for page 1 with last_receive_circle_id 0;
						// auth_token is left out when no user is signed in.
						String url = ResourceTaker.getGetCircleURL() + "?kind=9"
								+ (ResourceTaker.userInfo != null ?
										("&auth_token=" + ResourceTaker.userInfo.authToken) : "")
								+ "&city_code=" + ResourceTaker.curCityCode + "&page=" + 1
								+ "&last_receive_circle_id=" + 0 + "&purpose=refresh";
						cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
							@Override
							public void callback(String url, JSONObject object, AjaxStatus status) {

								if (object != null) {
									try {
										// Any result_code other than 1 is treated as a failed
										// refresh: posts stay as they are and only the error flag
										// and the list are updated.
										if (object.getInt("result_code") == 1) {
											// Replaces the posts reference with the list that
											// ResourceTaker builds from the reply; currentPage
											// goes back to 1 to match.
											posts = new ResourceTaker(getActivity()).refreshPosts(object);

											currentPage = 1;
											adapter.notifyDataSetChanged();

											// Raises maxCardId to the highest circleId of the new
											// page; it is never lowered.
											for (Post post : posts) {
												if (post.circleId > maxCardId) {
													maxCardId = post.circleId;
												}
											}

											/** 添加一个好友数的判断**/

											if (object.getInt("friends_count") > 0) {
												// Friends are replaced only when friends_count is
												// above 0; a reply with zero friends keeps the
												// current list and friendCount.
												friendCount = object.getInt("friends_count");
												friends.clear();
												JSONArray friendsArray = object.getJSONArray("friends");
												for (int friendIndex = 0; friendIndex < friendsArray.length(); friendIndex++) {
													JSONObject friend = friendsArray.getJSONObject(friendIndex);
													CircleFriend f = new CircleFriend();
													f.id = friend.getInt("id");
													f.avatar = friend.getString("avatar");
													friends.add(f);
												}
											}

											/**添加跳过数**/

											mCallback.getSharedPreferences().edit().putInt("circle_skip_count",
													object.getInt("skip_item_count")).commit();

											// Decides whether more pages exist: with page_size 20,
											// 15 posts and skip_item_count 3 the sum is 18 < 20,
											// so pull-up is switched off; with 17 posts it is 20,
											// so both modes stay on.
											if (posts.size() + object.getInt("skip_item_count") < object
													.getInt("page_size")) {
												((PullToRefreshListView) cQuery.id(R.id.dish_list).getView())
														.setMode(Mode.PULL_FROM_START);
											} else {
												((PullToRefreshListView) cQuery.id(R.id.dish_list).getView()).setMode(Mode.BOTH);
											}
											((PullToRefreshListView) cQuery.id(R.id.dish_list).getView())
													.getLoadingLayoutProxy()
													.setLastUpdatedLabel(
															getString(R.string.xlistview_header_last_time)
																	+ df.format(new Date()));
											// Asks mCallback to reload messages after a successful
											// refresh.
											mCallback.refreshMessages();

											if (posts.size() != 0) {
												cQuery.id(R.id.dish_list).visibility(View.VISIBLE);
											}
											// isRefreshError, together with circle_last_update,
											// decides whether row 2 shows the empty-circle notice.
											isRefreshError = false;

											// circle_last_update is what onResume shows as the
											// last refresh time, and a non-zero value lets row 2
											// show the empty-circle notice.
											SharedPreferences.Editor edit = mCallback.getSharedPreferences().edit();
											edit.putLong("circle_last_update",
													new Date().getTime());
											edit.commit();

										} else {
											// Redraws so row 2 can show the empty notice; no popup
											// is shown on this path.
											isRefreshError = true;
											adapter.notifyDataSetChanged();

										}
									} catch (JSONException e) {
										e.printStackTrace();
										// A reply missing any of the keys read above lands here,
										// and no further steps of the success path run.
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
								// Runs on every path so the pull header leaves its refreshing
								// state whether or not the request worked.
								refreshView.onRefreshComplete();
							}
						});
					}

					@Override
					public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
						// Load-more asks for the page after currentPage and sends maxCardId as
						// last_receive_circle_id.
						String url = ResourceTaker.getGetCircleURL() + "?kind=9"
								+ (ResourceTaker.userInfo != null ?
										("&auth_token=" + ResourceTaker.userInfo.authToken) : "")
								+ "&city_code=" + ResourceTaker.curCityCode + "&page=" + (currentPage + 1)
								+ "&last_receive_circle_id=" + maxCardId + "&purpose=load_more";
						Log.i(getClass().getName(), "load more page: " + (currentPage + 1));
						cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
							@Override
							public void callback(String url, JSONObject object, AjaxStatus status) {
								Log.i(getClass().getName(), "load more result: " + object);
								if (object != null) {
									// Appends through ResourceTaker.loadMorePosts, which receives
									// the current list and the reply, and stores the list it
									// returns.
									posts = new ResourceTaker(getActivity()).loadMorePosts(posts, object);
									adapter.notifyDataSetChanged();
									try {
										// Kept in its own try so that a reply without friends data
										// still goes on to the page check below.
										if (object.getInt("friends_count") > 0) {
											friendCount = object.getInt("friends_count");
											friends.clear();
											JSONArray friendsArray = object.getJSONArray("friends");
											for (int friendIndex = 0; friendIndex < friendsArray
													.length(); friendIndex++) {
												JSONObject friend = friendsArray.getJSONObject(friendIndex);
												CircleFriend f = new CircleFriend();
												f.id = friend.getInt("id");
												f.avatar = friend.getString("avatar");
												friends.add(f);
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									try {
										// Example: page_size 20, 18 cards and skip_item_count 2
										// give 20, so currentPage moves on; 12 cards and 2 skipped
										// give 14, so pull-up is switched off as the last page.
										JSONArray cards = object.getJSONArray("cards");
										if (cards.length() + object.getInt("skip_item_count") >= object
												.getInt("page_size")) {
											currentPage++;
										} else {
											Log.i(getClass().getName(), "no more cards");
											((PullToRefreshListView) cQuery.id(R.id.dish_list).getView())
													.setMode(Mode.PULL_FROM_START);
										}
									} catch (JSONException e) {
										e.printStackTrace();
										new CustomPopupNoButton(getActivity())
												.setContent(getString(R.string.circle_loadmore_error))
												.setIcon(R.drawable.warning).show(1500);
									}
								} else {
									new CustomPopupNoButton(getActivity())
											.setContent(getString(R.string.circle_loadmore_error))
											.setIcon(R.drawable.warning).show(1500);
								}
								// Ends the pull-up loading state on both success and error paths.
								refreshView.onRefreshComplete();
							}
						});
					}
				});
	}

	/**
	 * Starts a refresh 500 ms from now by putting the list into its refreshing state; in this
	 * pull-to-refresh library that runs the same onPullDownToRefresh listener as a manual pull.
	 */
	private void refreshPost() {
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				((PullToRefreshListView) cQuery.id(R.id.dish_list).getView()).setRefreshing(true);
			}
		}, 500);
		
		Log.i(
				getActivity().getLocalClassName(),"refreshing!");
	}

	/**
	 * Reloads the cached posts and the refresh label whenever the fragment comes back, then either
	 * refreshes from the server or rebuilds the friends header; the notification bar is updated on
	 * every resume.
	 */
	@Override
	public void onResume() {
		Log.w(getClass().getName(), "circle on resume start");
		// adapter is null only before setCards has run; in that case just the "never refreshed"
		// label is set.
		if (adapter != null) {
			// Reads the cached posts for the same kind value 9 that the feed URL sends.
			posts = new ResourceTaker(getActivity()).getCurrentPost(9);
			long lastUpdate = mCallback.getSharedPreferences().getLong("circle_last_update", 0);
			// 0 is the default when circle_last_update was never stored, i.e. no refresh has
			// succeeded yet.
			if (lastUpdate == 0) {
				((PullToRefreshListView) cQuery.id(R.id.dish_list).getView()).getLoadingLayoutProxy()
						.setLastUpdatedLabel(
								getString(R.string.xlistview_header_last_time)
										+ getString(R.string.circle_refresh_time_never));
			} else {
				((PullToRefreshListView) cQuery.id(R.id.dish_list).getView()).getLoadingLayoutProxy()
						.setLastUpdatedLabel(
								getString(R.string.xlistview_header_last_time)
										+ df.format(new Date(lastUpdate)));
			}
			// Here maxCardId is raised from post.circleId. It is never lowered, so a higher value from
			// an earlier refresh survives.
			for (Post post : posts) {
				if (post.circleId > maxCardId) {
					maxCardId = post.circleId;
				}
			}
			// Same more-pages test as after a refresh, with the stored skip count and
			// ResourceTaker.PAGE_SIZE standing in for values from a reply.
			if (posts.size() + mCallback.getSharedPreferences().getInt("circle_skip_count", 0) < ResourceTaker.PAGE_SIZE) {
				((PullToRefreshListView) cQuery.id(R.id.dish_list).getView()).setMode(Mode.PULL_FROM_START);
			} else {
				((PullToRefreshListView) cQuery.id(R.id.dish_list).getView()).setMode(Mode.BOTH);
			}
			// A refresh is started when it was asked for or nothing is cached; in this branch the
			// friends list is left for the refresh reply to fill.
			if (needRefresh || posts.size() == 0) {
				Log.i(getClass().getName(), "resume refresh");
				refreshPost();
				needRefresh = false;
			} else {
				if(ResourceTaker.userInfo != null)
				{
					// With no friends stored locally, the contact list is fetched; each entry is
					// saved through addNewFriend, and only those it returns are added to the
					// header.
					if (new ResourceTaker(getActivity()).getFriend().size() <= 0) {
						Log.i(getClass().getName(), "friend count: "
								+ new ResourceTaker(getActivity()).getFriend().size());
						cQuery.ajax(String.format(ResourceTaker.getGetContactURL(), ResourceTaker.userInfo.authToken),
								JSONObject.class, new AjaxCallback<JSONObject>() {
									@Override
									public void callback(String url, JSONObject json, com.androidquery.callback.AjaxStatus status) {
										if (json != null) {
											JSONArray array = null;
	
											try {
												// When result_code is not 1, array stays null, so
												// the loop adds nothing and friendCount becomes 0.
												if (json.getInt("result_code") == 1) {
													array = json.getJSONArray("friends");
												}
	
												friends.clear();
												for (int i = 0; array != null && i < array.length(); i++) {
													Friend friend = new ResourceTaker(getActivity()).addNewFriend(array
															.getJSONObject(i));
													if (friend != null) {
														CircleFriend f = new CircleFriend();
														f.id = friend.userid;
														f.avatar = friend.avatar;
														friends.add(f);
													}
												}
												Log.i(getClass().getName(), "friends:" + friends.size());
												friendCount = friends.size();
												adapter.notifyDataSetChanged();
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}
								});
						// Redraws at once with the current data; the ajax callback redraws again
						// when the contacts arrive.
						adapter.notifyDataSetChanged();
					} else {
						// Local friends exist, so the header is rebuilt from them and friendCount
						// takes their count.
						friends.clear();
						for (Friend friend : new ResourceTaker(getActivity()).getFriend()) {
							CircleFriend f = new CircleFriend();
							f.id = friend.userid;
							f.avatar = friend.avatar;
							friends.add(f);
						}
						Log.i(getClass().getName(), "friends:" + friends.size());
						friendCount = friends.size();
						adapter.notifyDataSetChanged();
					}
				}
			}
		} else {
			((PullToRefreshListView) cQuery.id(R.id.dish_list).getView()).getLoadingLayoutProxy().setLastUpdatedLabel(
					getString(R.string.xlistview_header_last_time) + getString(R.string.circle_refresh_time_never));
		}

		if (Utils.hasDraft(getActivity())) {
			showDraftNotification();
		} else {
			hideNotifications();
		}

		Log.w(getClass().getName(), "circle on resume finished");
		// The superclass onResume runs only after all the steps above.
		super.onResume();
	}

	/**
	 * Opens the comment bar for a post; index -1 means a new comment on the post, any other value
	 * a reply to post.comments.get(index).
	 */
	private void showCommentBar(final int index, final Post post) {
		cQuery.id(R.id.layoutComment).visibility(View.VISIBLE);
		cQuery.id(R.id.edComment).getEditText().requestFocus();

		InputMethodManager m = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flips the soft keyboard's state instead of forcing it open; together with the focus
		// request above it brings the keyboard up for the comment field.
		m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

		// While the bar is open, the first touch on the list closes the keyboard and the bar and
		// then removes this listener.
		cQuery.id(R.id.dish_list).getView().setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				InputMethodManager m = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				m.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
				cQuery.id(R.id.layoutComment).visibility(View.GONE);
				cQuery.id(R.id.editor_confirm_btn).text(null);
				cQuery.id(R.id.dish_list).getView().setOnTouchListener(null);
				// Returning false leaves the touch to the list, so the same gesture still scrolls.
				return false;
			}
		});

		if (index != -1) {
			// A non-empty remark lookup for the target user puts the comment's own remark field
			// into the hint; an empty or null lookup falls back to the user name.
			if (new ResourceTaker(getActivity()).checkUsersRemark(post.comments.get(index).userId) != null) {
				if (new ResourceTaker(getActivity()).checkUsersRemark(post.comments.get(index).userId).equals("")) {
					cQuery.id(R.id.edComment).getEditText()
							.setHint("回复 " + post.comments.get(index).userName + ":");
				} else {
					cQuery.id(R.id.edComment).getEditText()
							.setHint("回复 " + post.comments.get(index).remark + ":");
				}
			} else {
				cQuery.id(R.id.edComment).getEditText()
						.setHint("回复 " + post.comments.get(index).userName + ":");
			}
		} else {
			cQuery.id(R.id.edComment).getEditText().setHint("评论");
		}

        // Note: Comment bar is displayed when clicking on comment button
		// Below code do following: 1. handle send action
		cQuery.id(R.id.btnComment).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Blank or whitespace-only text sends nothing, but the keyboard and bar are still
				// closed below.
				if (cQuery.id(R.id.edComment).getText().toString() != null
						&& !cQuery.id(R.id.edComment).getText().toString().trim().equals("")) {

					// Create an empty new comment object
					final Comment comment = new Comment();
					// The comment is built from the signed-in user; the send button is reached
					// only after mCallback.checkLogin() or a reply tap made while signed in.
					comment.userId = ResourceTaker.userInfo.userId;
					comment.userName = ResourceTaker.userInfo.nickname;
					if (index != -1) {
						comment.targetId = post.comments.get(index).userId;
						comment.targetName = post.comments.get(index).userName;
						if (post.comments.get(index).remark == null ||
								post.comments.get(index).remark.equals("")) {
							// do nothing
						} else {
							comment.targetRemark = post.comments.get(index).remark;
						}
					}
					comment.comment = cQuery.id(R.id.edComment).getText().toString();
					// id stays 0 until the server returns a comment_id; a comment with id 0 still
					// gets the delete dialog in getView.
					comment.id = 0;
					comment.time = new Date().getTime();
					comment.avatar = ResourceTaker.userInfo.avatar;
					// Added and redrawn before the request, so the comment appears at once.
					post.comments.add(comment);

					adapter.notifyDataSetChanged();

					// The request carries the post's id, its owner and its creation time along
					// with the new comment.
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("auth_token", ResourceTaker.userInfo.authToken);
					params.put("card_id", post.id);
					if (index != -1) {
						// For replies, parent_id carries the target user's id taken from the
						// replied comment.
						params.put("parent_id", comment.targetId);
					}
					params.put("post_user_id", post.uid);
					params.put("post_at", "" + System.currentTimeMillis());
					params.put("source_post_at", post.time);
					// The text is sent Base64-encoded, built from the string's bytes in the
					// platform's default charset.
					params.put("content",
							Base64.encodeToString(cQuery.id(R.id.edComment).getText().toString().getBytes(),
									Base64.DEFAULT));
					Log.i(getClass().getName(),
							"comment content: " + comment.comment + ", encoded: "
									+ Base64.encodeToString(comment.comment.getBytes(), Base64.DEFAULT));
					
					// Post the comment to the server
					// Receive result with comment id
					cQuery.ajax(ResourceTaker.getCommentURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject object, AjaxStatus status) {
							if (object != null) {
								Log.i(getClass().getName(), object.toString());
								try {
									// The id is copied only on result_code 1, but addComment runs
									// for any reply that parses, leaving id 0 when it was not
									// confirmed.
									if (object.getInt("result_code") == 1) {
										comment.id = object.getInt("comment_id");
									}
									new ResourceTaker(getActivity()).addComment(post.uid, post.id, comment);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					});
				}

				// 2. Clear edit field and hide the comment bar
				InputMethodManager m = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden through the window that currently has focus.
				m.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
				cQuery.id(R.id.layoutComment).visibility(View.GONE);
				cQuery.id(R.id.dish_list).getView().setOnTouchListener(null);
				// Clears the field; the next showCommentBar installs a new send listener for its
				// own index and post.
				cQuery.id(R.id.edComment).text(null);
			}
		});
	}

	/**
	 * Removes comment index from post right away, then asks the server to delete it; the stored
	 * copy is removed only when the reply's result_code is 1.
	 */
	public void deleteComment(final int index, final Post post) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("auth_token", ResourceTaker.userInfo.authToken);
		params.put("comment_id", post.comments.get(index).id);

		// Both values are captured before the remove, after which index no longer points at this
		// comment. cardId holds post.id.
		final int commentId = post.comments.get(index).id;
		final int cardId = post.id;

		// Removing from the list here shifts every later comment down by one, so positions
		// captured in row listeners refer to new comments until the list is redrawn.
		post.comments.remove(index);
		adapter.notifyDataSetChanged();

		cQuery.ajax(ResourceTaker.getDeleteCommentURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				Log.i(getClass().getName(), "delete comment result: " + object);
				// catch (Exception) also takes the NullPointerException raised when no reply
				// object arrives.
				try {
					if (object.getInt("result_code") == 1) {
						new ResourceTaker(getActivity()).removePostComment(cardId, commentId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Adds one square image as wide as the screen to the current row's first photo line; tapping
	 * it opens the photo viewer at position 0.
	 */
	private void addOnlyOnePhoto(final Post post) {

		View v = getActivity().getLayoutInflater().inflate(R.layout.progress_bar, null, false);
		AQuery imgDishQuery = new AQuery(v);
		Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Width and height are both the display width, e.g. 720 x 720 on a 720-pixel-wide screen.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(display.getWidth(), display.getWidth());
		v.setLayoutParams(params);
		ImageView imgDish = imgDishQuery.id(R.id.imgDish).getImageView();
		imgDish.setScaleType(ImageView.ScaleType.FIT_XY);

		// The URL is used as stored, with no size suffix, unlike the two- and three-photo layouts.
		final String url = post.images.get(0).url;
		imgDishQuery.id(R.id.imgDish).image(url, true, true, 0, 0, null, AQuery.FADE_IN_NETWORK)
				.clicked(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startActivity(new Intent(getActivity(), PhotoViewActivity.class).putExtra("post", post)
								.putExtra("pos", 0));
					}
				});
		((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView()).addView(v);
	}

	private void addTwoPhotos(final Post post, final int line) {
		Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int imageSize = 0;
		// Example: on a 720-pixel screen 720 * 0.99167 = 714.0, halved to 357, so two tiles use
		// 714 px and the 6 px left over sit between them.
		imageSize = (int) (display.getWidth() * 0.99167f / 2);
		View v1 = getActivity().getLayoutInflater().inflate(R.layout.progress_bar, null, false);
		AQuery imgDishQuery = new AQuery(v1);
		FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(imageSize, imageSize);
		v1.setLayoutParams(params1);
		ImageView imgDish1 = imgDishQuery.id(R.id.imgDish).getImageView();
		imgDish1.setScaleType(ImageView.ScaleType.FIT_XY);

		String url = "";
		if (line == 0) {
			url = post.images.get(0).url;
		} else {
			url = post.images.get(2).url;
		}
		// Only http URLs get the "!half" suffix; other paths load unchanged.
		if (url.startsWith("http")) {
			url += "!half";
		}
		imgDishQuery.id(R.id.imgDish).image(url, true, true, 0, 0, null, AQuery.FADE_IN_NETWORK)
				.clicked(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startActivity(new Intent(getActivity(), PhotoViewActivity.class)
								.putExtra("post", post)
								.putExtra("pos", line == 0 ? 0 : 2));
					}
				});
		if (line == 0) {
			((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView()).addView(v1);
		} else {
			((FrameLayout) aQuery.id(R.id.layoutPhotoSecondLine).visibility(View.VISIBLE).getView()).addView(v1);
		}

		// Second one
		View v2 = getActivity().getLayoutInflater().inflate(R.layout.progress_bar, null, false);
		AQuery imgDishQuery1 = new AQuery(v2);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageSize, imageSize);
		// RIGHT gravity puts the second tile against the right edge of the FrameLayout, while the
		// first keeps the default top-left position.
		params.gravity = Gravity.RIGHT;
		v2.setLayoutParams(params);
		ImageView imgDish2 = imgDishQuery1.id(R.id.imgDish).getImageView();
		imgDish2.setScaleType(ImageView.ScaleType.FIT_XY);

		if (line == 0) {
			url = post.images.get(1).url;
		} else {
			url = post.images.get(3).url;
		}
		if (url.startsWith("http")) {
			url += "!half";
		}
		imgDishQuery1.id(R.id.imgDish).image(url, true, true, 0, 0, null, AQuery.FADE_IN_NETWORK)
				.clicked(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startActivity(new Intent(getActivity(), PhotoViewActivity.class)
								.putExtra("post", post)
								.putExtra("pos", line == 0 ? 1 : 3));
					}
				});
		if (line == 0) {
			((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView()).addView(v2);
		} else {
			((FrameLayout) aQuery.id(R.id.layoutPhotoSecondLine).getView()).addView(v2);
		}
	}

	private void addThreePhotos(final Post post, final int line) {
		Display display = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int imageSize = 0;
		// Example: 720 * 0.98333 = 707.998, divided by 3 gives 235.999, which the int cast
		// truncates to 235.
		imageSize = (int) (display.getWidth() * 0.98333f / 3);
		View v1 = getActivity().getLayoutInflater().inflate(R.layout.progress_bar, null, false);
		AQuery imgDishQuery = new AQuery(v1);
		FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(imageSize, imageSize);
		v1.setLayoutParams(params1);
		ImageView imgDish1 = imgDishQuery.id(R.id.imgDish).getImageView();
		imgDish1.setScaleType(ImageView.ScaleType.FIT_XY);

		String url = "";
		// The starting image index is 3 * line: 0, 3 or 6; the click listeners below repeat the
		// same mapping for the viewer position.
		switch (line) {
		case 0:
			url = post.images.get(0).url;
			break;
		case 1:
			url = post.images.get(3).url;
			break;
		default:
			url = post.images.get(6).url;
			break;
		}
		if (url.startsWith("http")) {
			url += "!onethird";
		}
		imgDishQuery.id(R.id.imgDish).image(url, true, true, 0, 0, null, AQuery.FADE_IN_NETWORK)
				.clicked(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int i;
						switch (line) {
						case 0:
							i = 0;
							break;
						case 1:
							i = 3;
							break;
						default:
							i = 6;
							break;
						}
						startActivity(new Intent(getActivity(), PhotoViewActivity.class).putExtra("post", post)
								.putExtra("pos", i));
					}
				});
		switch (line) {
		case 0:
			((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView()).addView(v1);
			break;
		case 1:
			((FrameLayout) aQuery.id(R.id.layoutPhotoSecondLine).visibility(View.VISIBLE).getView()).addView(v1);
			break;
		default:
			((FrameLayout) aQuery.id(R.id.layoutPhotoThirdLine).visibility(View.VISIBLE).getView()).addView(v1);
			break;
		}

		boolean hasSecond = true;
		// the third line has a second photo only with at least 8 images
		if (line == 2 && post.images.size() < 8) {
			hasSecond = false;
		}

		// Add second photo
		if (hasSecond) {
			View v2 = getActivity().getLayoutInflater().inflate(R.layout.progress_bar, null, false);
			AQuery imgDishQuery1 = new AQuery(v2);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageSize, imageSize);
			// The middle tile is centred, between the left tile at default gravity and the RIGHT
			// one.
			params.gravity = Gravity.CENTER;
			v2.setLayoutParams(params);
			ImageView imgDish2 = imgDishQuery1.id(R.id.imgDish).getImageView();
			imgDish2.setScaleType(ImageView.ScaleType.FIT_XY);

			switch (line) {
			case 0:
				url = post.images.get(1).url;
				break;
			case 1:
				url = post.images.get(4).url;
				break;
			default:
				url = post.images.get(7).url;
				break;
			}
			if (url.startsWith("http")) {
				url += "!onethird";
			}
			imgDishQuery1.id(R.id.imgDish).image(url, true, true, 0, 0, null, AQuery.FADE_IN_NETWORK)
					.clicked(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							int i;
							switch (line) {
							case 0:
								i = 1;
								break;
							case 1:
								i = 4;
								break;
							default:
								i = 7;
								break;
							}
							startActivity(new Intent(getActivity(), PhotoViewActivity.class).putExtra("post", post)
									.putExtra("pos", i));
						}
					});
			switch (line) {
			case 0:
				((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView()).addView(v2);
				break;
			case 1:
				((FrameLayout) aQuery.id(R.id.layoutPhotoSecondLine).getView()).addView(v2);
				break;
			default:
				((FrameLayout) aQuery.id(R.id.layoutPhotoThirdLine).getView()).addView(v2);
				break;
			}

		}

		// Example: 5 images give a second line with images 3 and 4 only; 9 images fill all three
		// lines.
		boolean hasThird = true;
		// the second line is full only with at least 6 images
		if (line == 1 && post.images.size() < 6) {
			hasThird = false;
		}
		// the third line is full only with 9 images
		if (line == 2 && post.images.size() < 9) {
			hasThird = false;
		}
		// Add the third photo
		if (hasThird) {
			View v3 = getActivity().getLayoutInflater().inflate(R.layout.progress_bar, null, false);
			AQuery imgDishQuery1 = new AQuery(v3);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(imageSize, imageSize);
			params.gravity = Gravity.RIGHT;
			v3.setLayoutParams(params);
			ImageView imgDish2 = imgDishQuery1.id(R.id.imgDish).getImageView();
			imgDish2.setScaleType(ImageView.ScaleType.FIT_XY);

			switch (line) {
			case 0:
				url = post.images.get(2).url;
				break;
			case 1:
				url = post.images.get(5).url;
				break;
			default:
				url = post.images.get(8).url;
				break;
			}
			if (url.startsWith("http")) {
				url += "!onethird";
			}
			imgDishQuery1.id(R.id.imgDish).image(url, true, true, 0, 0, null, AQuery.FADE_IN_NETWORK)
					.clicked(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							int i;
							switch (line) {
							case 0:
								i = 2;
								break;
							case 1:
								i = 5;
								break;
							default:
								i = 8;
								break;
							}
							startActivity(new Intent(getActivity(), PhotoViewActivity.class).putExtra("post", post)
									.putExtra("pos", i));
						}
					});
			switch (line) {
			case 0:
				((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView()).addView(v3);
				break;
			case 1:
				((FrameLayout) aQuery.id(R.id.layoutPhotoSecondLine).getView()).addView(v3);
				break;
			default:
				((FrameLayout) aQuery.id(R.id.layoutPhotoThirdLine).getView()).addView(v3);
				break;
			}
		}

	}

	/**
	 * Lets other code redraw the list after changing posts; it does nothing before setCards has
	 * created the adapter.
	 */
	public void refreshList() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Clears any icon and click handler, so tapping the bar does nothing while a post is being
	 * sent.
	 */
	public void showSendingNotification() {
		cQuery.id(R.id.txtNotification).text(getActivity().getString(R.string.circle_sending_notification))
				.getTextView().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

		cQuery.id(R.id.layoutNotification).visibility(View.VISIBLE).clicked(null);
	}

	/**
	 * Tapping the bar resumes the draft on the location or edit screen, depending on the draft's
	 * isLocationed flag.
	 */
	public void showDraftNotification() {
		cQuery.id(R.id.txtNotification).text(getActivity().getString(R.string.circle_draft_notification)).getTextView()
				.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		cQuery.id(R.id.layoutNotification).visibility(View.VISIBLE)
				.clicked(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (Utils.getDraft(getActivity()).isLocationed) {
							startActivity(new Intent(getActivity(), LocationSelActivity.class));
						} else {
							startActivity(new Intent(getActivity(), CardEditActivity.class));
						}
					}
				});

		Log.i(getClass().getName(), "show draft notification");
	}

	/**
	 * Shows the failure icon; tapping closes the bar and starts UploadService with task_type 1 and
	 * the given id as dish_card_id.
	 */
	public void showFailedNotification(final int id) {
		cQuery.id(R.id.txtNotification).text(getActivity().getString(R.string.circle_failed_notification)).getTextView()
				.setCompoundDrawablesWithIntrinsicBounds(R.drawable.circle_share_failed, 0, 0, 0);

		cQuery.id(R.id.layoutNotification).visibility(View.VISIBLE)
				.clicked(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						hideNotifications();
						Intent intent = new Intent(getActivity(), UploadService.class);
						intent.putExtra("task_type", 1);
						intent.putExtra("dish_card_id", id);
						getActivity().startService(intent);
					}
				});
	}

	/**
	 * Also drops the click handler, so a hidden bar keeps no stale action.
	 */
	public void hideNotifications() {
		cQuery.id(R.id.layoutNotification).visibility(View.GONE).clicked(null);
	}

	/**
	 * Scrolls the pull-to-refresh wrapper's own offset, unlike the title tap, which smooth-scrolls
	 * the inner list to position 0.
	 */
	public void moveListViewToTop() {
		cQuery.id(R.id.dish_list).getView().scrollTo(0, 0);
	}

	/**
	 * Rows 0 to 2 are headers (0 friends, 1 messages, 2 empty-circle notice) and row i from 3 on
	 * shows posts.get(i - 3).
	 */
	private class PostAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Three header rows come before the posts, so an empty feed still has 3 rows.
			return posts.size() + 3;
		}

		@Override
		public Object getItem(int i) {
			return i < 3 ? null : posts.get(i - 3);
		}

		@Override
		public long getItemId(int i) {
			// Header rows get ids -3, -2 and -1; post rows get their index in posts.
			return i - 3;
		}

		/**
		 * Builds every row from scratch; the recycled view argument is not reused, so photo frames
		 * and comment lists start empty and addView calls do not pile up.
		 */
		@Override
		public View getView(final int i, View view, ViewGroup viewGroup) {

			final View view1;
			if (i > 2) {
				view1 = getActivity().getLayoutInflater().inflate(R.layout.item_dish_card_v3, null, false);
				final Post post = posts.get(i - 3);
				// Re-points the shared aQuery at this row; the photo helpers called below use
				// aQuery and rely on this.
				aQuery = aQuery.recycle(view1);

				String avatar = post.avatar;
				// Example: an avatar ending in "/0" has that final 0 replaced by "132"; any other
				// URL gets "!132" appended.
				if (avatar.endsWith("/0")) {
					avatar = avatar.substring(0, avatar.length() - 1) + "132";
				} else {
					avatar += "!132";
				}

				ImageOptions options = new ImageOptions();
				options.round = 66;
				options.preset = defaultAvatar;
				options.animation = AQuery.FADE_IN_NETWORK;
				if (avatar != null && !avatar.trim().equals("") && !avatar.trim().equals("http://")) {
					aQuery.id(R.id.card_avatar).image(avatar, options);
				} else {
					aQuery.id(R.id.card_avatar).image(defaultAvatar);
				}
				// Remember each card's comment tutorial while it has not been shown yet
				if (mCallback.getSharedPreferences().getBoolean("post_first_commit_cliick",
						true) && i > 2) {
					tutorialLayouts[i - 3] = (FrameLayout) aQuery.id(R.id.layout_PostComment_tutorial)
							.getView();
				}

					// The button's tag holds this row's layoutMore panel, so the click handler
					// toggles the panel of the row it was tapped in.
					aQuery.id(R.id.btnMore).tag(view1.findViewById(R.id.layoutMore))
							.clicked(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									// Opening the panel clears the other tutorials and, on the
									// first open ever, shows this row's comment tutorial for 3 s.
									if (((View) view.getTag()).getVisibility() == View.INVISIBLE) {
										((View) view.getTag()).setVisibility(View.VISIBLE);
										clearAllTutorials();
										if (mCallback.getSharedPreferences().getBoolean(
												"post_first_commit_cliick", true)) {
											// The slot was filled earlier in this getView while
											// the flag was true; once the flag turns false,
											// nothing reads or writes the array.
											commentTutorialLayout = tutorialLayouts[i - 3];
											if (commentTutorialLayout != null) {
												commentTutorialLayout.setVisibility(View.VISIBLE);
												SharedPreferences.Editor edit = mCallback
														.getSharedPreferences().edit();
												edit.putBoolean("post_first_commit_cliick", false);
												edit.commit();
												new Thread(new Runnable() {

													@Override
													public void run() {
														try {
															Thread.sleep(3000);
															if (getActivity() != null) {
																getActivity().runOnUiThread(new Runnable() {

																	@Override
																	public void run() {
																		if (commentTutorialLayout != null) {
																			commentTutorialLayout
																					.setVisibility(View.GONE);
																			// Set to null after hiding; the flag is already
																			// false by now, so getView no longer uses the array.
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

										// While the panel is open, the first touch on the list
										// closes it and removes this listener.
										curLayoutMore = (LinearLayout) view.getTag();
										cQuery.id(R.id.dish_list).getView().setOnTouchListener(new OnTouchListener() {
											@Override
											public boolean onTouch(View view, MotionEvent motionEvent) {
												curLayoutMore.setVisibility(View.INVISIBLE);
												cQuery.id(R.id.dish_list).getView().setOnTouchListener(null);
												// false lets the same touch go on to scroll the
												// list.
												return false;
											}
										});
									} else {
										((View) view.getTag()).setVisibility(View.INVISIBLE);
										cQuery.id(R.id.dish_list).getView().setOnTouchListener(null);
									}
								}
							});

				// A non-blank remark is shown instead of the nickname.
				if (post.remark != null && !post.remark.trim().equals("")) {
					aQuery.id(R.id.card_nick_name).text(post.remark);
				} else {
					aQuery.id(R.id.card_nick_name).text(post.nickname);
				}

				if (post.ownerComment != null && !post.ownerComment.trim().equals("")) {
					aQuery.id(R.id.txtOwnerComment).text(post.ownerComment)
							.visibility(View.VISIBLE);
				}

				// The second and third photo lines start hidden; the photo helpers make them
				// visible only when they add tiles to them.
				aQuery.id(R.id.layoutPhotoSecondLine).visibility(View.GONE);
				aQuery.id(R.id.layoutPhotoThirdLine).visibility(View.GONE);
				// Image count to layout: 1 full width; 2 a pair; 3 one triple; 4 two pairs; 5–6
				// two triples; 7–9 three triples. Zero or more than 9 images add no photos.
				if (post.images.size() == 1) {
					addOnlyOnePhoto(post);
				} else if (post.images.size() == 2) {
					addTwoPhotos(post, 0);
				} else if (post.images.size() == 3) {
					addThreePhotos(post, 0);
				} else if (post.images.size() == 4) {
					addTwoPhotos(post, 0);
					addTwoPhotos(post, 1);
				} else if (post.images.size() >= 5 && post.images.size() <= 6) {
					addThreePhotos(post, 0);
					addThreePhotos(post, 1);
				} else if (post.images.size() >= 7 && post.images.size() <= 9) {
					addThreePhotos(post, 0);
					addThreePhotos(post, 1);
					addThreePhotos(post, 2);
				}

				aQuery.id(R.id.layoutUserInfo).clicked(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Opens the post detail screen with REFRESH_RESULT as the request code and
						// passes post.time as post_at.
						startActivityForResult(
								new Intent(getActivity(), PostDetailActivity.class)
										.putExtra("post_at", post.time).putExtra("post", post),
								REFRESH_RESULT);
					}
				});

				// Example: past = 125000 ms is under an hour, so 125000 / 1000 / 60 = 2 and the
				// text becomes 2 plus the "minutes ago" string.
				long past = new Date().getTime() - post.time.longValue();
				if (past < 10000) {
					aQuery.id(R.id.txtTime).text(getString(R.string.circle_soon_ago));
				} else if (past < 60000) {
					long seconds = past / 1000;
					aQuery.id(R.id.txtTime).text("" + seconds
							+ getString(R.string.circle_seconds_ago));
				} else if (past < 3600000) {
					long minutes = past / 1000 / 60;
					aQuery.id(R.id.txtTime).text("" + minutes
							+ getString(R.string.circle_mintues_ago));
				} else if (past < 86400000) {
					long hours = past / 1000 / 60 / 60;
					aQuery.id(R.id.txtTime).text("" + hours
							+ getString(R.string.circle_hours_ago));
				} else {
					SimpleDateFormat df = new SimpleDateFormat(
							getString(R.string.circle_date_format));
					aQuery.id(R.id.txtTime).text(df.format(new Date(post.time
							.longValue())));
				}

				// A post whose uid differs from createdUserId gets the forwarding background on
				// card_laber.
				if (!post.uid.equals(post.createdUserId)) {
					aQuery.id(R.id.card_laber).background(R.drawable.circle_forwarding_icon);
				}

				// With no owner comment, the divider image is shown in place of the comment text.
				if (post.ownerComment != null && !post.ownerComment.equals("")) {
					aQuery.id(R.id.textview_ownercomment).getTextView().setText(post.ownerComment);
					aQuery.id(R.id.textview_ownercomment).getTextView().setVisibility(View.VISIBLE);
					aQuery.id(R.id.imageview_comment_drive).getImageView().setVisibility(View.GONE);
				} else {
					aQuery.id(R.id.textview_ownercomment).getTextView().setVisibility(View.GONE);
					aQuery.id(R.id.imageview_comment_drive).getImageView().setVisibility(View.VISIBLE);
				}

				// Builds the avatar rows for the users who wanted or ate the post; each want or
				// ate tap in this adapter moves the user's entry to the front.
				if (post.socials.size() == 0) {
					aQuery.id(R.id.layoutSocial).visibility(View.GONE);
					aQuery.id(R.id.dividerWant).visibility(View.GONE);

				} else {
					aQuery.id(R.id.layoutSocial).visibility(View.VISIBLE);
					aQuery.id(R.id.dividerWant).visibility(View.VISIBLE);

					((LinearLayout) aQuery.id(R.id.layoutWant).getView()).removeAllViews();

					WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
					int width = wm.getDefaultDisplay().getWidth();
					int height = wm.getDefaultDisplay().getHeight();
					// ResourceTaker.PAGE_SOCIALS_LINECOUNT avatars per row, or 10 on screens up to
					// 480 x 854.
					int linecount = ResourceTaker.PAGE_SOCIALS_LINECOUNT;
					if (width <= 480 && height <= 854) {
						linecount = 10;
					}
					// Example: 23 avatars with 10 per row give 23 / 10 = 2, so ceil(2.3) = 3 rows;
					// fewer than 10 avatars give 1 row.
					int lines = post.socials.size() / linecount < 1 ? 1 : (int) Math.ceil(post.socials.size()
							/ (double) linecount);
					for (int s = 0; s < lines; s++) {
						LinearLayout wantLayout = new LinearLayout(getActivity());
						wantLayout.setOrientation(LinearLayout.HORIZONTAL);
						wantLayout.setGravity(Gravity.CENTER_VERTICAL);

						// Row height is picked from the exact screen size, with 105 for any size
						// not listed.
						if (width <= 480 && height <= 854) {
							wantLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 50));
						} else if (width == 720 && height == 1184) {
							wantLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 65));
						} else if (width == 720 && height == 1280) {
							wantLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 65));
						} else if (width == 768 && height == 1280) {
							wantLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 68));
						} else {
							wantLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 105));
						}

						// Row s holds avatars linecount * s up to linecount * (s + 1) - 1, e.g. 20
						// to 22 for the third of 23.
						for (int j = linecount * s;  j < linecount * (s + 1) && j < post.socials.size(); j++) {
							final Social social = post.socials.get(j);
							ImageView imgView = new ImageView(getActivity());
							AQuery imgAQuery = new AQuery(imgView);
							LinearLayout.LayoutParams params;
							if (width <= 480 && height <= 854) {
								params = new LinearLayout.LayoutParams(34, 34);
							} else if (width == 720 && height == 1184) {
								params = new LinearLayout.LayoutParams(45, 45);
							} else if (width == 720 && height == 1280) {
								params = new LinearLayout.LayoutParams(45, 45);
							} else if (width == 768 && height == 1280) {
								params = new LinearLayout.LayoutParams(48, 48);
							} else {
								params = new LinearLayout.LayoutParams(69, 69);
							}
							params.setMargins(0, 0, 10, 0);
							imgView.setBackgroundResource(R.drawable.avatar_bg);
							imgView.setPadding(1, 1, 1, 1);
							imgView.setLayoutParams(params);

							String avatarUrl = social.avatar;
							// Only URLs ending in "/0" are rewritten, to end in "64"; others are
							// loaded as they are.
							if (avatarUrl.endsWith("/0")) {
								avatarUrl = avatarUrl.substring(0, avatarUrl.length() - 1) + "64";
							}

							ImageOptions option = new ImageOptions();
							option.round = 32;
							option.preset = defaultAvatar;
							option.animation = AQuery.FADE_IN_NETWORK;

							if (avatarUrl != null && !avatarUrl.trim().equals("")
									&& !avatarUrl.trim().equals("http://")) {
								imgAQuery.image(avatarUrl, option);
							} else {
								imgAQuery.image(defaultAvatar);
							}

							imgAQuery.clicked(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									startActivity(new Intent(getActivity(), DiaryActivity.class).putExtra(
											"user_id", social.id).putExtra("user_name", social.nickname).putExtra("fromDiary", 
													getActivity().getIntent().getBooleanExtra("fromDiary", false)));
								}
							});
							wantLayout.addView(imgView);
						}

						((LinearLayout) aQuery.id(R.id.layoutWant).getView()).addView(wantLayout);
					}

				}

				// Each comment becomes a TextView with clickable names, added to layoutScore.
				if (post.comments.size() == 0) {
					aQuery.id(R.id.layoutComments).visibility(View.GONE);
				} else {
					((LinearLayout) aQuery.id(R.id.layoutScore).getView()).removeAllViews();

					for (int j = 0; j < post.comments.size(); j++) {
						final Comment comment = post.comments.get(j);
						TextView tv = new TextView(getActivity());
						tv.setTextSize(12);
						tv.setTextColor(Color.parseColor("#6B6865"));
						tv.setIncludeFontPadding(false);
						if (j != 0) {
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
							params.setMargins(0, 14, 0, 0);
							tv.setLayoutParams(params);
						}

						SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
						// The remark is looked up again on each draw and written back into the
						// comment, so later taps use the latest remark.
						comment.remark = new ResourceTaker(getActivity()).checkUsersRemark(comment.userId);

						int nameLength;
						if (comment.remark != null && !comment.remark.trim().equals("")) {
							spannableStringBuilder.append(comment.remark);
							spannableStringBuilder.setSpan(
									new CommentNameClickableSpan(comment.remark, comment.userId, getActivity()), 0,
									comment.remark.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
							nameLength = comment.remark.length();
						} else {
							spannableStringBuilder.append(comment.userName);
							spannableStringBuilder.setSpan(
									new CommentNameClickableSpan(comment.userName, comment.userId, getActivity()), 0,
									comment.userName.length(),
									Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
							nameLength = comment.userName.length();
						}


						// A null or 0 targetId means a plain comment, and nothing is added between
						// the name and the colon.
						if (comment.targetId != null && comment.targetId != 0) {
							spannableStringBuilder.append(getActivity().getString(R.string.comment_reply));
							comment.targetRemark = new ResourceTaker(getActivity()).checkUsersRemark(comment.targetId);
							if (comment.targetRemark != null){
								if (comment.targetRemark.trim().equals("")) {
									spannableStringBuilder.append(comment.targetName);
									// The target name is assumed to start 2 characters after the
									// author name, which matches comment_reply only if that string
									// is 2 characters long; e.g. author "Amy" puts the target span
									// at 5.
									int start = nameLength + 2 ;
									spannableStringBuilder.setSpan(
											new CommentNameClickableSpan(comment.targetName, comment.targetId,
													getActivity()), start, start + comment.targetName.length(),
											Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
								} else {
									spannableStringBuilder.append(comment.targetRemark);
									int start = nameLength + 2;
									spannableStringBuilder.setSpan(
											new CommentNameClickableSpan(comment.targetRemark, comment.targetId,
													getActivity()), start , start + comment.targetRemark.length(),
											Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
								}
							} else {
								spannableStringBuilder.append(comment.targetName);
								int start = nameLength + 2 ;
								spannableStringBuilder.setSpan(
										new CommentNameClickableSpan(comment.targetName, comment.targetId,
												getActivity()), start, start + comment.targetName.length(),
										Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
							}
						}
						spannableStringBuilder.append(":");
						spannableStringBuilder.append(comment.comment);
						tv.setText(spannableStringBuilder);
						tv.setMovementMethod(LinkMovementMethod.getInstance());
						// The tag carries the post, so the click handlers read it from the view
						// rather than from the loop variable.
						tv.setTag(post);
						final int pos = j;
						// Taps on others' comments open a reply, taps on the user's own comments
						// ask to delete them, and signed-out users are sent to login.
						if (ResourceTaker.userInfo != null) {
							if (comment.userId.longValue() != ResourceTaker.userInfo.userId) {
								tv.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										showCommentBar(pos, ((Post) view.getTag()));
									}
								});
							} else {
								// Both branches show the same delete dialog; comments with id 0 go
								// to deleteComment as well.
								if (comment.id != 0) {
									tv.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											new CustomPopupDialog(getActivity()).setContent(R.string.circle_delete_my_comment)
													.setFirstButton(R.string.circle_delete, new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															deleteComment(pos, (Post) view.getTag());
														}
													}).setSecondButton(R.string.text_cancel, new View.OnClickListener() {
														@Override
														public void onClick(View view) {

														}
													}).show();
										}
									});
								} else {
									tv.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											new CustomPopupDialog(getActivity()).setContent(R.string.circle_delete_my_comment)
													.setFirstButton(R.string.circle_delete, new View.OnClickListener() {
														@Override
														public void onClick(View v) {
															deleteComment(pos, (Post) view.getTag());
														}
													}).setSecondButton(R.string.text_cancel, new View.OnClickListener() {
														@Override
														public void onClick(View view) {

														}
													}).show();
										}
									});
								}
							}
						} else {
							tv.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									startActivity(new Intent(getActivity(), LoginActivity.class));
								}
							});
						}

						((LinearLayout) aQuery.id(R.id.layoutScore).getView()).addView(tv);
					}
				}

				// Asks mCallback.checkLogin() first; the comment bar opens only when it returns
				// true.
				aQuery.id(R.id.btnPostComment).tag(post)
						.clicked(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// check login status, then show the comment bar
									if (mCallback.checkLogin())
										showCommentBar(-1, (Post) view.getTag());
							}
						});

				// An already wanted post shows a selected, disabled button; a post created here
				// but not uploaded yet has the button disabled without selecting it.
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
				// Shows the "ate" tutorial on the row whose button set hadEatTutorialIndex, once
				// per install: the flag is written false and the index reset, and a thread hides
				// the overlay after 3 s.
				if (hadEatTutorialIndex != -1
						&& mCallback.getSharedPreferences().getBoolean("post_first_hadeat_cliick", true)
						&& hadEatTutorialIndex == i) {
					clearAllTutorials();
					aQuery.id(R.id.layout_hadeat_tutorial).tag(post).getView().setVisibility(View.VISIBLE);
					SharedPreferences.Editor edit = mCallback.getSharedPreferences().edit();
					edit.putBoolean("post_first_hadeat_cliick", false);
					edit.commit();
					hadEatTutorialIndex = -1;
					hadEatTutorialLayout = (FrameLayout) aQuery.id(R.id.layout_hadeat_tutorial).getView();
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								Thread.sleep(3000);
								if (getActivity() != null)
								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (hadEatTutorialLayout != null) {
											hadEatTutorialLayout.setVisibility(View.GONE);
										}

									}
								});

							} catch (InterruptedException e) {
								e.printStackTrace();
							}

						}
					}).start();
				}
				// Marks the post as eaten in memory, redraws, and sends the request; the stored
				// post is updated through updateAte only when result_code is 1.
				aQuery.id(R.id.btnAte).tag(post).clicked(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						// check login status
						if (mCallback.checkLogin()) {
							// post.ate is set before the request, so a second tap does nothing
							// even before the listener is removed below.
							if (!post.ate) {

								((Post) view.getTag()).ate = true;
								if (mCallback.getSharedPreferences().getBoolean(
										"post_first_hadeat_cliick", true)) {
									// Only records the row; the next getView of row i shows the
									// overlay.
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

								// Removes the user's earlier entry, if any, so they appear once,
								// at the front.
								for(Social s : ((Post)view.getTag()).socials){
									if( s.id == ResourceTaker.userInfo.userId){
										((Post) view.getTag()).socials.remove(s);
										// The break right after remove ends the for-each before
										// its iterator is used again, which would otherwise throw
										// a ConcurrentModificationException.
										break;
									}
								}
								((Post) view.getTag()).socials.add(0, social);
								adapter.notifyDataSetChanged();


								// Disable further clicks on this button
								view.setOnClickListener(null);
								Map<String, Object> params = new HashMap<String, Object>();
								params.put("auth_token", ResourceTaker.userInfo.authToken);
								params.put("card_id", ((Post) view.getTag()).id);
								params.put("post_user_id", ((Post) view.getTag()).uid);
								params.put("post_at", "" + System.currentTimeMillis());
								params.put("source_post_at", post.time);
								// forwarding is 1 when the "ate_repost" preference is true or
								// unset, else 0; the callback reads the same preference again to
								// pass to updateAte.
								if (mCallback.getSharedPreferences().getBoolean("ate_repost", true)) {
									params.put("forwarding", 1);
								} else {
									params.put("forwarding", 0);
								}
								// The count rises before the request and is not lowered if the
								// request fails.
								post.ateCount++;
								cQuery.ajax(ResourceTaker.getAteCardURL(), params, JSONObject.class,
										new AjaxCallback<JSONObject>() {
									@Override
									public void callback(String url, JSONObject object, AjaxStatus status) {
										try {
											if (object != null) {
												if (object.getInt("result_code") == 1) {
													boolean forwarding = mCallback.getSharedPreferences()
															.getBoolean(
																	"ate_repost",
																	true);
													int cardId = object
															.getInt("card_id");
													int circleId = object
															.getInt("circle_id");
													// Passes the card_id and circle_id from the reply
													// along with the new Ate and Social entries.
													new ResourceTaker(
															getActivity())
															.updateAte(
																	((Post) view
																			.getTag()).uid,
																	((Post) view
																			.getTag()).id,
																	ate,
																	social,
																	forwarding,
																	cardId,
																	circleId);
												}
											}

										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});

							}

						}
					}
				});

				aQuery.id(R.id.card_avatar).tag(post).clicked(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startActivity(new Intent(getActivity(), DiaryActivity.class).putExtra("user_id",
								((Post) view.getTag()).uid).putExtra("user_name",
								((Post) view.getTag()).nickname));
					}
				});

				aQuery.id(R.id.btnShare).tag(post).clicked(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						new SharePopupDialog(getActivity()).setShareToFriend(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								shareToWechat(((Post) view.getTag()), false);
							}
						}).setShareToTimeline(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								shareToWechat(((Post) view.getTag()), true);
							}
						}).show();
					}
				});

				// Same one-time tutorial flow as the "ate" one, for the "want" button and its own
				// preference key.
				if (wantEatTutorialIndex != -1
						&& mCallback.getSharedPreferences().getBoolean("post_first_wanteat_cliick", true)
						&& wantEatTutorialIndex == i) {
					clearAllTutorials();
					aQuery.id(R.id.layout_wanteat_tutorial).tag(post).getView().setVisibility(View.VISIBLE);
					SharedPreferences.Editor edit = mCallback.getSharedPreferences().edit();
					edit.putBoolean("post_first_wanteat_cliick", false);
					edit.commit();

					wantEatTutorialIndex = -1;
					wantEatTutorialLayout = (FrameLayout) aQuery.id(R.id.layout_wanteat_tutorial).getView();
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								Thread.sleep(3000);
								if (getActivity() != null)
								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (wantEatTutorialLayout != null) {
											wantEatTutorialLayout.setVisibility(View.GONE);

										}

									}
								});

							} catch (InterruptedException e) {
								e.printStackTrace();
							}

						}
					}).start();

				}
				// Like the "ate" button, without the forwarding option: the post is marked wanted
				// and redrawn first, and updateWant runs only on result_code 1.
				aQuery.id(R.id.btnWant).tag(post).clicked(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {

						if (mCallback.checkLogin()) {
							if (!post.wanted) {

								((Post) view.getTag()).wanted = true;
								if (mCallback.getSharedPreferences().getBoolean(
										"post_first_wanteat_cliick", true)) {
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

								for(Social s : ((Post)view.getTag()).socials){
									if(s.id == ResourceTaker.userInfo.userId){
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

								// Disable further clicks and send the desire to the server
								view.setOnClickListener(null);
								// Counted before the reply, like ateCount.
								post.wantCount++;
								cQuery.ajax(ResourceTaker.getDesireCardURL(), params, JSONObject.class,
										new AjaxCallback<JSONObject>() {
											@Override
											public void callback(String url, JSONObject object, AjaxStatus status) {
												try {
													if (object != null) {
														if (object.getInt("result_code") == 1) {
															new ResourceTaker(getActivity()).updateWant(
																	((Post) view.getTag()).uid,
																	((Post) view.getTag()).id, want, social);
														}
													}

												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										});

							}

						}
					}
				});
				aQuery.id(R.id.txtRestName).text(post.restaurantName);

			} else// Message Box frame
			if (i == 1) {
				// Row 1 is the message box; it counts unread entries and shows the avatar of the
				// newest one.
				view1 = getActivity().getLayoutInflater().inflate(R.layout.item_circle_time, null, false);
				aQuery = new AQuery(view1);

				List<com.albebex.camera.db.Message> messages = new ResourceTaker(getActivity()).getMessage();
				if (messages.size() != 0) {
					int messageCount = 0;
					long latestUpdate = 0;
					String avatar = "";

					for (com.albebex.camera.db.Message message : messages) {
						// Only unread messages count; each desire, ate and comment entry adds 1.
						if (!message.isMessageBoxRead) {
							try {
								// A JSONException stops the count for that message only; entries
								// already counted from it are kept.
								JSONObject object = new JSONObject(message.json);
								JSONArray desires = object.getJSONArray("desire");
								for (int j = 0; j < desires.length(); j++) {
									messageCount++;
									JSONObject desire = desires.getJSONObject(j);
									if (desire.getLong("created_at") > latestUpdate) {
										latestUpdate = desire.getLong("created_at");
										avatar = desire.getString("desire_user_avatar");
									}
								}

								JSONArray ate = object.getJSONArray("ate");
								for (int j = 0; j < ate.length(); j++) {
									messageCount++;
									JSONObject ateItem = ate.getJSONObject(j);
									if (ateItem.getLong("created_at") > latestUpdate) {
										latestUpdate = ateItem.getLong("created_at");
										avatar = ateItem.getString("ate_user_avatar");
									}
								}

								JSONArray comments = object.getJSONArray("comment");
								for (int j = 0; j < comments.length(); j++) {
									messageCount++;
									JSONObject comment = comments.getJSONObject(j);
									if (comment.getLong("created_at") > latestUpdate) {
										latestUpdate = comment.getLong("created_at");
										avatar = comment.getString("comment_user_avatar");
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					// With no unread entries, layoutMessageBox is not made visible and keeps its
					// state from the inflated layout.
					if (messageCount > 0) {
						aQuery.id(R.id.txtMessageCount).text(messageCount + "");

						if (avatar.endsWith("/0")) {
							avatar = avatar.substring(0, avatar.length() - 1) + "132";
						} else {
							avatar += "!132";
						}
						ImageOptions options = new ImageOptions();
						options.round = 66;
						options.preset = defaultAvatar;
						options.animation = AQuery.FADE_IN_NETWORK;
						if (avatar != null && !avatar.trim().equals("") && !avatar.trim().equals("http://")) {
							aQuery.id(R.id.imgAvatar).image(avatar, options);
						} else {
							aQuery.id(R.id.imgAvatar).image(defaultAvatar);
						}
						// Tapping hides the box and opens the message box screen.
						aQuery.id(R.id.layoutMessageBox).visibility(View.VISIBLE)
								.clicked(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										view.setVisibility(View.INVISIBLE);
										startActivity(new Intent(getActivity(), MessageBoxActivity.class));
									}
								});
					}
				}
			} else// Empty circle and friends frames
			{
				// Row 2 shows the empty notice only when posts is empty and either a refresh has
				// succeeded at some time or the last one failed; before any refresh it stays
				// blank.
				if (i == 2) {
					// Shown only when the circle has no posts
					if (posts.size() == 0
							&& (mCallback.getSharedPreferences()
									.getLong("circle_last_update", 0) != 0 ||
							isRefreshError)) {
						view1 = getActivity().getLayoutInflater().inflate(R.layout.item_circle_no_record, null, false);
						aQuery = new AQuery(view1);
						aQuery.id(R.id.btnNoRecordCapture).clicked(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if (Utils.hasDraft(getActivity())) {
									new CustomPopupDialog(getActivity()).setContent(R.string.has_edit_card_des)
											.setFirstButton(R.string.edit_go_on, new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													startActivity(new Intent(getActivity(), CardEditActivity.class));
												}
											}).setSecondButton(R.string.edit_create, new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													Utils.clearDraft(getActivity());
													startActivity(new Intent(getActivity(), CaptureActivity.class));
												}
											}).show();
								} else {
									startActivity(new Intent(getActivity(), CaptureActivity.class));
								}
							}
						});
					} else {
						// An empty View stands in so the row keeps its position while showing
						// nothing.
						view1 = new View(getActivity());
					}

				} else {
					// Row 0 shows the friend slots only when friendCount is known (not -1) and
					// both the count and the list are under 8.
					if (friends.size() < 8 && friendCount < 8 && friendCount != -1) {
						view1 = getActivity().getLayoutInflater().inflate(R.layout.item_circle_friends, null, false);
						aQuery = new AQuery(view1);

						// All 8 slots get a click: filled ones open that friend's diary, empty
						// ones open the contact list.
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
							default:
								break;
							}

							if (friends.size() > j) {
								String avatar = friends.get(j).avatar;
								if (avatar.endsWith("/0")) {
									avatar = avatar.substring(0, avatar.length() - 1) + "132";
								} else {
									avatar += "!132";
								}
								ImageOptions options = new ImageOptions();
								options.round = 66;
								options.preset = defaultAvatar;
								options.animation = AQuery.FADE_IN_NETWORK;
								if (avatar != null && !avatar.trim().equals("") && !avatar.trim().equals("http://")) {
									aQuery.id(imgId).image(avatar, options);
								} else {
									aQuery.id(imgId).image(defaultAvatar);
								}

								aQuery.id(imgId).tag(friends.get(j))
										.clicked(new View.OnClickListener() {
											@Override
											public void onClick(View view) {
												startActivity(new Intent(getActivity(), DiaryActivity.class).putExtra(
														"user_id", ((CircleFriend) view.getTag()).id).putExtra(
														"user_name", ""));
											}
										});
							} else {
								aQuery.id(imgId).clicked(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										startActivity(new Intent(getActivity(), ContactListActivity.class).putExtra(
												"fromNewFriend", true));
									}
								});
							}

						}
					} else {
						// Row 0 is blank once 8 or more friends are known, or while friendCount is
						// still -1.
						view1 = new View(getActivity());
					}
				}
			}

			return view1;
		}

	}

	/**
	 * Hides whichever tutorial overlays exist, so showing one never leaves another on screen.
	 */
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

	/**
	 * Entry of the friends header: a user id and avatar URL, from the local friends table or the
	 * server's friends array.
	 */
	private class CircleFriend {
		public int id;
		public String avatar;
	}

	/**
	 * Shares a post as a WeChat web page, either to a chat (timeline false) or to the timeline;
	 * the thumbnail is made from the post's first image after it is downloaded.
	 */
	private void shareToWechat(final Post post,
			final boolean timeline) {
		// Without WeChat installed, or without support for this API, only a dialog is shown.
		if (iwxapi.isWXAppInstalled() && iwxapi.isWXAppSupportAPI()) {
			try {
				File cacheFolder = new File(ResourceTaker.PHOTO_ROOT_DIR + ".share_cache");
				if (!cacheFolder.exists()) {
					cacheFolder.mkdirs();
				}

				// The first image is downloaded to this single fixed file, and the callback
				// deletes it after sending.
				final File cache = new File(cacheFolder, "temp_cache.png");
				if (!cacheFolder.exists()) {
					cacheFolder.createNewFile();
				}

				final WXWebpageObject webpageObject = new WXWebpageObject();

				webpageObject.webpageUrl = Utils.getShareUrl(post.shareId, post.uid + "");
				final WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = webpageObject;

				// On download failure a warning dialog is shown; on success the image is scaled to
				// a 100 x 100 thumbnail and the request is sent.
				AjaxCallback<File> callback = new AjaxCallback<File>() {
					@Override
					public void callback(String url, File object, AjaxStatus status) {
						super.callback(url, object, status);
						mCallback.hideLoadingDialog();
						if (object == null) {
							new CustomPopupDialog(getActivity())
									.setContent(getString(R.string.card_send_failed_warning))
									.setFirstButton(R.string.ok, null).show();
						} else {
							Bitmap bitmap = BitmapFactory.decodeFile(object.getAbsolutePath());
							Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 100, 100, true);
							msg.thumbData = Util.bmpToByteArray(thumbBmp, false);

							// Timeline shares put the owner comment (or the default text) and the
							// restaurant name into the title, separated by a newline.
							if (post.ownerComment != null && !post.ownerComment.equals("")) {
								msg.title = post.ownerComment + "\n" + post.restaurantName;
							} else {
								msg.title = getString(R.string.card_share_default_text) + "\n"
										+ post.restaurantName;
							}

							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.transaction = String.valueOf(System.currentTimeMillis());
							// Chat shares split the same values: the title has only the comment or
							// default text, and the restaurant name goes into description.
							if( ! timeline ){
								msg.description = post.restaurantName;
								if (post.ownerComment != null && !post.ownerComment.equals("")) {
									msg.title = post.ownerComment;
								} else {
									msg.title = getString(R.string.card_share_default_text) ;
								}
							}
							// The current time in milliseconds is used as the transaction id and
							// stored in ResourceTaker.wechat_transaction.
							ResourceTaker.wechat_transaction = req.transaction;
							req.message = msg;
							if (timeline) {
								req.scene = SendMessageToWX.Req.WXSceneTimeline;
							} else {
								req.scene = SendMessageToWX.Req.WXSceneSession;
							}
							
							Log.d("CircleFragment", "iwxapi = " + iwxapi + " start share we chat time line");
							iwxapi.sendReq(req);
							// Only the scaled thumbnail is recycled; the full decoded bitmap is
							// left as it is.
							thumbBmp.recycle();
							cache.delete();
						}

					}
				};
				// A post without images cannot give a thumbnail, so the share stops here with the
				// failure dialog.
				if (post.images.isEmpty()) {
					new CustomPopupDialog(getActivity()).setContent(getString(R.string.card_send_failed_warning))
							.setFirstButton(R.string.ok, null).show();
					return;
				}
				Log.d("CircleFragment", "image url = " + post.images.get(0).url + " start share we chat time line");
				// Image URLs containing the given host prefix are downloaded directly; for any
				// other image, its saveKey is passed as the download address.
				if (post.images.get(0).url != null &&
						post.images.get(0).url.contains("http://images.example")) {
					cQuery.download(post.images.get(0).url, cache, callback);
				} else {
					cQuery.download(post.images.get(0).saveKey, cache, callback);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {
			new CustomPopupDialog(getActivity()).setContent(R.string.wechat_not_support)
					.setFirstButton(R.string.text_yes, null).show();
		}

	}

}
