/*
 * Shows one tab of a discovery feed, chosen by kind: 0 is recommended posts and 3 is friends'
 * posts, both drawn three to a row by CardAdapter; 1 is nearby restaurants, drawn by
 * RestaurantsAdapter; 2 is the latest posts, drawn as full cards by PostAdapter. onCreateView
 * reads kind from the arguments and runs init and then initPost. Together they register the WeChat
 * API, attach the pull-to-refresh listener and adapter for that kind, and show any list cached
 * from an earlier visit. Each refresh or load-more builds a paged URL, parses the JSON reply
 * through ResourceTaker into the posts or restaurants field, points the per-tab cache at that same
 * list and notifies the adapter. Full post cards let the user mark want or ate, comment, delete
 * their own comment and share to WeChat: the Post is changed in place and redrawn at once, the
 * request is sent, and a successful reply is written through ResourceTaker.
 */
package com.albebex.camera.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.BaseFragment;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CommentNameClickableSpan;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util.SharePopupDialog;
import com.albebex.camera.DiaryActivity;
import com.albebex.camera.LoginActivity;
import com.albebex.camera.PhotoViewActivity;
import com.albebex.camera.PostDetailActivity;
import com.albebex.camera.R;
import com.albebex.camera.RestaurantActivity;
import com.albebex.camera.data.Restaurant;
import com.albebex.camera.db.Ate;
import com.albebex.camera.db.Comment;
import com.albebex.camera.db.Location;
import com.albebex.camera.db.Post;
import com.albebex.camera.db.Social;
import com.albebex.camera.db.Want;
import com.albebex.camera.taker.ResourceTaker;
import com.albebex.camera.tools.Utils;
import com.albebex.camera.tools.maxwin.view.XListView;
import com.albebex.camera.tools.maxwin.view.XListView.IXListViewListener;
import com.albebex.camera.wxapi.Util;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one tab for its whole life, because kind is fixed when the view is created.
 * The three adapters all read the shared posts or restaurants fields, so whichever list those
 * fields point at is what the attached adapter draws.
 */
public class DiscoverSubFragment extends BaseFragment {
	private String cityCode = "china";
	/**
	 * The list that PostAdapter and CardAdapter read. A refresh replaces it with a new list, and
	 * loadPost or an init method points it at a per-tab cache; after either, posts and the cache
	 * are the same object, so an add or remove through one shows in the other.
	 */
	private List<Post> posts = new ArrayList<Post>();
	/**
	 * The list that RestaurantsAdapter reads, handled like posts: after a nearby refresh or
	 * loadPost it is the same object as nearbyRestaurant.
	 */
	private List<Restaurant> restaurants = new ArrayList<Restaurant>();
	/**
	 * Formats the "last refreshed" label as month-day hour:minute. It is separate from the
	 * DecimalFormat and SimpleDateFormat locals named df inside the adapters, which shadow it
	 * there.
	 */
	private DateFormat df;
	/**
	 * Placeholder for grid photos, shown while an image loads or fails; init loads it once per
	 * instance from AQuery's image cache.
	 */
	private Bitmap defaultImage;
	/**
	 * Placeholder avatar, used as the AQuery preset while loading and in place of an avatar whose
	 * URL is blank.
	 */
	private Bitmap defaultAvatar;
	/**
	 * Placeholder restaurant photo, shown when a restaurant has an empty URL and used as the
	 * fallback while a photo loads.
	 */
	private Bitmap defaultRestImage;
	/**
	 * WeChat API handle created and registered in init; shareToWechat relies on it being set
	 * before any share button is tapped.
	 */
	private IWXAPI iwxapi;
	/**
	 * Multiplier from degrees to radians, close to pi/180; for example 30 degrees times 0.017453
	 * gives 0.52359 radians.
	 */
	private final double D2R = 0.017453;
	/**
	 * Equatorial radius in meters. Both curvature radii in getDistance scale with it, so the
	 * distances it returns are in meters.
	 */
	private final double semiMajorAxis = 6378137.0;
	/**
	 * The e-squared term used in getDistance for the meridian radius fRho and the prime-vertical
	 * radius fNu.
	 */
	private final double eccentricitySquared = 6.739496742337e-3;
	/**
	 * Grid adapter that puts three posts in each row; initRecommend and initFriend attach it.
	 */
	private CardAdapter adapter;
	/**
	 * Adapter that draws one full post card per row; initLatest attaches it. The want, ate and
	 * comment handlers notify it after editing a Post.
	 */
	private PostAdapter postAdapter;
	/**
	 * Adapter for the nearby restaurant list; initNearBy attaches it.
	 */
	private RestaurantsAdapter restAdapter;

	/**
	 * Overlay for the comment tutorial that is currently shown; clearAllTutorials hides it before
	 * another tutorial appears.
	 */
	private FrameLayout postCommentTutorial;
	/**
	 * Overlay for the want tutorial last shown; a background timer hides it after three seconds.
	 */
	private FrameLayout wantEatTutorial;
	/**
	 * Overlay for the ate tutorial last shown, hidden by its own three-second timer or by
	 * clearAllTutorials.
	 */
	private FrameLayout hadEatTutorial;
	/**
	 * Comment-tutorial overlay for each row, indexed by adapter position. PostAdapter fills a slot
	 * while the "post_first_commit_cliick" preference is still true, and the "more" button reads
	 * that slot.
	 */
	private FrameLayout[] tutorialLayouts;
	/**
	 * The "more" popup opened last, kept so that the next touch on the list can hide it.
	 */
	private LinearLayout curLayoutMore;
	/**
	 * One-based page number shared by the latest, nearby and friend listeners. A refresh resets it
	 * to 1 and each load-more adds one before it builds the URL.
	 */
	private int currentPage = 1;

	/**
	 * Set by a friend-tab refresh when the reply holds zero posts and zero skipped items.
	 * CardAdapter then shows the empty message in row 0 when kind is 3.
	 */
	private boolean noRecord = false;
	private int REFRESH_RESULT = 121;
	/**
	 * Set when the visible tab's refresh fails and cleared by the next successful refresh. Each
	 * adapter's getCount shows layoutNoRecord only while this is true and its list is empty.
	 */
	private boolean isRefreshError = false;

	/** this tab's page in the parent's view pager */
	int kind;
	/**
	 * Row whose want tutorial should appear on its next redraw; -1 means none is pending. The want
	 * click sets it and getView shows the overlay and resets it.
	 */
	private int wantEatTutorialPosition = -1;
	/**
	 * Same as wantEatTutorialPosition but for the ate tutorial: set by the ate click and used once
	 * by getView.
	 */
	private int hadEatTutorialPosition = -1;

	/**
	 * Keeps kind both in the field and in the arguments Bundle, because onCreateView takes its
	 * value from the arguments and so overwrites the field.
	 */
	public DiscoverSubFragment(int kind) {
		Log.i(getClass().getName(), "Sub kind=" + kind);
		this.kind = kind;
		Bundle args = new Bundle();
		args.putInt("kind", kind);
		setArguments(args);
	}

	/**
	 * A fragment re-created by the system goes through this constructor and reads its kind back
	 * from its arguments in onCreateView.
	 */
	public DiscoverSubFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The list and comment bar are found by id inside this inflated view, so cQuery has to
		// wrap it before init runs any lookup.
		View view = inflater.inflate(R.layout.fragment_discover_sub, container,
				false);

		// Reading kind here, and not trusting the field, gives an instance created through the
		// empty constructor the same tab as the one it replaces.
		kind = getArguments().getInt("kind");
		cQuery = new PelrinorQuery(getActivity(), view);
		init();

		return view;
	}

	/**
	 * Prepares shared resources and then builds the tab. The order matters: df and the default
	 * bitmaps have to exist before initPost, which formats the refresh time and may notify an
	 * adapter that draws placeholders.
	 */
	private void init() {
		Log.i(getClass().getName(), "init fragment kind=" + kind);
		// Registers this app with the WeChat client under the id from resources, so later share
		// requests can be accepted.
		iwxapi = WXAPIFactory.createWXAPI(getActivity(),
				getString(R.string.wechat_id), true);
		iwxapi.registerApp(getString(R.string.wechat_id));

		// The null checks load each placeholder bitmap only once per instance, even if init runs
		// again when the view is rebuilt.
		if (defaultImage == null) {
			defaultImage = cQuery.getCachedImage(R.drawable.default_photo);
		}

		if (defaultAvatar == null) {
			defaultAvatar = cQuery.getCachedImage(R.drawable.default_avatar);
		}

		if (defaultRestImage == null) {
			defaultRestImage = cQuery.getCachedImage(R.drawable.rest_default);
		}

		// Used for the pull header's refresh time, for example a refresh on 5 March at 14:07 shows
		// "03-05 14:07".
		this.df = new SimpleDateFormat("MM-dd HH:mm");

		initPost();
	}

	/**
	 * Creates all three adapters and then runs the set-up for kind: 0 recommend, 1 nearby, 2
	 * latest, 3 friend. Any other value leaves the list with no listener and no adapter.
	 */
	public void initPost() {
		adapter = new CardAdapter();
		postAdapter = new PostAdapter();
		restAdapter = new RestaurantsAdapter();

		// Sized by adapter position, so positions 0 to 999 each have a slot for a tutorial
		// overlay.
		tutorialLayouts = new FrameLayout[1000];

		((XListView) cQuery.id(R.id.lvDiscover).getView())
				.setPullRefreshEnable(true);
		((XListView) cQuery.id(R.id.lvDiscover).getView())
				.setPullLoadEnable(false);

		// The time stored under "circle_last_update"; 0 means no refresh has been stored yet, and
		// the header then shows the "never" text.
		long lastUpdate = mCallback.getSharedPreferences().getLong(
				"circle_last_update", 0);
		if (lastUpdate == 0) {
			((XListView) cQuery.id(R.id.lvDiscover).getView())
					.setRefreshTime(getActivity().getString(
							R.string.circle_refresh_time_never));
		} else {
			((XListView) cQuery.id(R.id.lvDiscover).getView())
					.setRefreshTime(df.format(new Date(lastUpdate)));
		}

		Log.i(getClass().getName(), "init post kind=" + kind);
		// Each init method installs its own refresh and load-more listener and its own adapter, so
		// only one of them may run for a list.
		switch (kind) {
		case 0:
			initRecommend();
			break;

		case 1:
			initNearBy();
			break;

		case 2:
			initLatest();
			break;

		case 3:
			initFriend();
			break;

		default:
			break;
		}
	}

	/**
	 * Sets up the latest tab: a listener that fetches pages from the latest endpoint, postAdapter
	 * as the list adapter, and the latestPost cache shown at once when it is not empty.
	 */
	private void initLatest() {
		Log.i(getClass().getName(), "init latest");
		((XListView) cQuery.id(R.id.lvDiscover).getView())
				.setXListViewListener(new IXListViewListener() {

					@Override
					public void onRefresh() {
						// A refresh always starts again from page 1, so the reply replaces the
						// list instead of extending it.
						currentPage = 1;
						// With currentPage 1 this builds the latest URL followed by
						// "?page=1&purpose=refresh"; the purpose value tells the server whether
						// this is a refresh or a load-more.
						String url = ResourceTaker.getDiscoverLatestURL()
								+ "?page=" + currentPage + "&purpose=refresh";
						Log.i(getClass().getName(), "url=" + url);
						// AQuery runs this callback on the main thread, so it can change the list
						// and its header directly.
						cQuery.ajax(url, JSONObject.class,
								new AjaxCallback<JSONObject>() {
									@Override
									public void callback(String url,
											JSONObject object, AjaxStatus status) {
										if (object != null) {
											try {
												// Only result_code 1 changes the data. Any other
												// code leaves posts, the cache and the error flag as
												// they were, and only the stopRefresh at the end
												// runs.
												if (object
														.getInt("result_code") == 1) {
													// A refresh swaps in a new list instead of clearing
													// the old one. latestPost still holds the old object
													// until the assignment below.
													posts = new ResourceTaker(
															getActivity())
															.getPostInList(object);

													Log.i(getClass().getName(),
															"posts size "
																	+ posts.size());
													// Decides whether more pages exist. Skipped items
													// count toward the page, so with page_size 20, 15
													// posts and 2 skipped give 17, which is below 20:
													// that was the last page and load-more is turned
													// off. With 18 posts and 2 skipped the sum is 20 and
													// load-more stays on.
													if (posts.size()
															+ object.getInt("skip_item_count") < object
																.getInt("page_size")) {
														((XListView) cQuery
																.id(R.id.lvDiscover)
																.getView())
																.setPullLoadEnable(false);
														// hasLoadMore keeps this answer per tab index so
														// that loadPost can set the footer the same way when
														// the tab is shown again.
														hasLoadMore[2] = false;

													} else {
														((XListView) cQuery
																.id(R.id.lvDiscover)
																.getView())
																.setPullLoadEnable(true);
														hasLoadMore[2] = true;
													}
													((XListView) cQuery
															.id(R.id.lvDiscover)
															.getView()).setRefreshTime(df.format(new Date()));

													if (posts.size()
															+ object.getInt("skip_item_count") == 0) {

													} else {
													}
													// After this, latestPost and posts are one list, so
													// pages appended by onLoadMore and edits made on the
													// cards also land in the cache.
													latestPost = posts;
													isRefreshError = false;
													postAdapter
															.notifyDataSetChanged();
												}
											} catch (JSONException e) {
												e.printStackTrace();
												// The warning only shows when the parent's current
												// page is 2, this tab's slot, so a failure on an
												// off-screen tab stays silent. The cast requires the
												// parent fragment to be a DiscoverV2Fragment.
												if (((DiscoverV2Fragment) getParentFragment())
														.getCurrentItem() == 2) {
													new CustomPopupNoButton(
															getActivity())
															.setContent(
																	getString(R.string.circle_refresh_error))
															.setIcon(
																	R.drawable.warning)
															.show(1500);
													// Marking the error and notifying lets postAdapter's
													// getCount show layoutNoRecord when the list is
													// still empty.
													isRefreshError = true;
													postAdapter
															.notifyDataSetChanged();
												}
											}
										} else {
											// A null object means AQuery got no parseable JSON,
											// for example on a network failure; it is handled like
											// a parse error.
											if (((DiscoverV2Fragment) getParentFragment())
													.getCurrentItem() == 2) {
												new CustomPopupNoButton(
														getActivity())
														.setContent(
																getString(R.string.circle_refresh_error))
														.setIcon(
																R.drawable.warning)
														.show(1500);
												isRefreshError = true;
												postAdapter
														.notifyDataSetChanged();
											}
										}
										((XListView) cQuery.id(
												R.id.lvDiscover).getView())
												.stopRefresh();
									}
								});
					}

					@Override
					public void onLoadMore() {
						// The page is advanced before the request, so the first load-more after a
						// refresh asks for page 2.
						currentPage++;
						String url = ResourceTaker.getDiscoverLatestURL()
								+ "?page=" + currentPage + "&purpose=load_more";
						Log.i(getClass().getName(), "url=" + url);
						cQuery.ajax(url, JSONObject.class,
								new AjaxCallback<JSONObject>() {
									@Override
									public void callback(String url,
											JSONObject object, AjaxStatus status) {
										if (object != null) {
											try {
												if (object
														.getInt("result_code") == 1) {
													// Only the new page is parsed; it is appended below,
													// so rows already drawn keep their positions.
													List<Post> newPosts = new ResourceTaker(
															getActivity())
															.getPostInList(object);
													// posts is the same object as latestPost after a
													// refresh, so this also grows the cache.
													posts.addAll(newPosts);

													// Same last-page rule as a refresh, applied to this
													// page alone: 12 new posts plus 3 skipped is below a
													// page_size of 20, so load-more is turned off. A
													// full page leaves the footer as it is.
													if (newPosts.size()
															+ object.getInt("skip_item_count") < object
																.getInt("page_size")) {
														((XListView) cQuery
																.id(R.id.lvDiscover)
																.getView())
																.setPullLoadEnable(false);
														hasLoadMore[2] = false;
													}
													postAdapter
															.notifyDataSetChanged();
												}
											} catch (JSONException e) {
												e.printStackTrace();
												if (((DiscoverV2Fragment) getParentFragment())
														.getCurrentItem() == 2) {
													new CustomPopupNoButton(
															getActivity())
															.setContent(
																	getString(R.string.circle_refresh_error))
															.setIcon(
																	R.drawable.warning)
															.show(1500);
												}
											}
										} else {
											if (((DiscoverV2Fragment) getParentFragment())
													.getCurrentItem() == 2) {
												new CustomPopupNoButton(
														getActivity())
														.setContent(
																getString(R.string.circle_refresh_error))
														.setIcon(
																R.drawable.warning)
														.show(1500);
											}
										}
									}
								});
						((XListView) cQuery.id(R.id.lvDiscover).getView())
								.stopLoadMore();
					}
				});

		// Attaching postAdapter here means this tab draws one full card per post instead of the
		// three-wide grid.
		cQuery.id(R.id.lvDiscover).adapter(postAdapter);

		// Shows the cached list right away, with no request, when the tab was filled before; a
		// refresh can replace it later.
		if (latestPost.size() != 0) {
			posts = latestPost;
			postAdapter.notifyDataSetChanged();

		}
	}

	/**
	 * Sets up the nearby tab: restaurants near MY_LOCATION, paged by the POI endpoint, drawn by
	 * restAdapter, and a tap on a row opens that restaurant.
	 */
	private void initNearBy() {
		Log.i(getClass().getName(), "init near by");
		((XListView) cQuery.id(R.id.lvDiscover).getView())
				.setXListViewListener(new IXListViewListener() {

					@Override
					public void onRefresh() {
						// With no MY_LOCATION yet, no request is sent. Load-more is turned off and
						// the parent is asked to get a location.
						if (ResourceTaker.MY_LOCATION != null) {
							// From here only runs when MY_LOCATION is known; coordinates and city
							// code all come from it.
							currentPage = 1;
							// auth_token is added only when userInfo exists, so a logged-out user
							// gets the same URL without that parameter.
							String url = ResourceTaker.getDiscoverByPoiURL()
									+ "?page=" + currentPage
									+ (ResourceTaker.userInfo != null ? "&auth_token="
											+ ResourceTaker.userInfo.authToken
											: "")
									+ "&lat="
									+ ResourceTaker.MY_LOCATION.lat
									+ "&lon="
									+ ResourceTaker.MY_LOCATION.lon
									+ "&city_code="
									+ ResourceTaker.MY_LOCATION.cityCode;
							// The regex replaces everything after "auth_token=" up to the next
							// "&", so "auth_token=abc&lat=1" is logged as "auth_token=***&lat=1".
							Log.i(getClass().getName(), "url=" + url.replaceAll("auth_token=[^&]*", "auth_token=***"));
							cQuery.ajax(url, JSONObject.class,
									new AjaxCallback<JSONObject>() {
										@Override
										public void callback(String url,
												JSONObject object,
												AjaxStatus status) {
											if (object != null) {
												try {
													if (object
															.getInt("result_code") == 1) {
														// Restaurants are parsed by a separate ResourceTaker
														// method from posts and replace the whole list.
														restaurants = new ResourceTaker(
																getActivity())
																.getRestaurantInList(object);

														Log.i(getClass()
																.getName(),
																"posts size "
																		+ restaurants
																				.size());
														// This tab takes a page of 15 as full: 14 or fewer
														// restaurants mean the last page and load-more is
														// switched off, 15 or more keep it on.
														if (restaurants.size() < 15) {
															((XListView) cQuery
																	.id(R.id.lvDiscover)
																	.getView())
																	.setPullLoadEnable(false);
															hasLoadMore[1] = false;
														} else {
															((XListView) cQuery
																	.id(R.id.lvDiscover)
																	.getView())
																	.setPullLoadEnable(true);
															hasLoadMore[1] = true;
														}
														((XListView) cQuery
																.id(R.id.lvDiscover)
																.getView())
																.setRefreshTime(df
																		.format(new Date()));

														if (restaurants.size() == 0) {

														} else {
														}
														isRefreshError = false;
														// Sharing the list object lets later load-more pages
														// reach nearbyRestaurant as well.
														nearbyRestaurant = restaurants;
														restAdapter
																.notifyDataSetChanged();
													}
												} catch (JSONException e) {
													e.printStackTrace();
													// Page 1 is this tab's slot in the parent, so the
													// warning only shows when the nearby tab is the one
													// on screen.
													if (((DiscoverV2Fragment) getParentFragment())
															.getCurrentItem() == 1) {
														new CustomPopupNoButton(
																getActivity())
																.setContent(
																		getString(R.string.circle_refresh_error))
																.setIcon(
																		R.drawable.warning)
																.show(1500);
														isRefreshError = true;
														restAdapter
																.notifyDataSetChanged();
													}
												}
											} else {
												if (((DiscoverV2Fragment) getParentFragment())
														.getCurrentItem() == 1) {
													new CustomPopupNoButton(
															getActivity())
															.setContent(
																	getString(R.string.circle_refresh_error))
															.setIcon(
																	R.drawable.warning)
															.show(1500);
													isRefreshError = true;
													restAdapter
															.notifyDataSetChanged();
												}
											}
											((XListView) cQuery
													.id(R.id.lvDiscover)
													.getView()).stopRefresh();
										}
									});
						} else {
							((XListView) cQuery.id(R.id.lvDiscover).getView())
									.setPullLoadEnable(false);
							((DiscoverV2Fragment) getParentFragment())
									.getLocation();
						}
					}

					// Reads MY_LOCATION without a check. Load-more is only switched on after a
					// successful refresh or by loadPost from a saved hasLoadMore[1], and a refresh
					// only runs once a location exists.
					@Override
					public void onLoadMore() {
						currentPage++;
						String url = ResourceTaker.getDiscoverByPoiURL()
								+ "?page=" + currentPage
								+ (ResourceTaker.userInfo != null ? "&auth_token="
										+ ResourceTaker.userInfo.authToken
										: "")
								+ "&lat="
								+ ResourceTaker.MY_LOCATION.lat
								+ "&lon="
								+ ResourceTaker.MY_LOCATION.lon
								+ "&city_code="
								+ ResourceTaker.MY_LOCATION.cityCode;
						Log.i(getClass().getName(), "url=" + url.replaceAll("auth_token=[^&]*", "auth_token=***"));
						cQuery.ajax(url, JSONObject.class,
								new AjaxCallback<JSONObject>() {
									@Override
									public void callback(String url,
											JSONObject object, AjaxStatus status) {
										if (object != null) {
											try {
												if (object
														.getInt("result_code") == 1) {
													// The new page is appended and not swapped in, so
													// rows already on screen keep their places.
													List<Restaurant> newRests = new ResourceTaker(
															getActivity())
															.getRestaurantInList(object);
													restaurants.addAll(newRests);

													// Only turns load-more off, when this page holds
													// fewer than 15 restaurants; a full page leaves the
													// footer as it was.
													if (newRests.size() < 15) {
														((XListView) cQuery
																.id(R.id.lvDiscover)
																.getView())
																.setPullLoadEnable(false);
														hasLoadMore[1] = false;
													}
													restAdapter
															.notifyDataSetChanged();
												}
											} catch (JSONException e) {
												e.printStackTrace();
												if (((DiscoverV2Fragment) getParentFragment())
														.getCurrentItem() == 1) {
													new CustomPopupNoButton(
															getActivity())
															.setContent(
																	getString(R.string.circle_refresh_error))
															.setIcon(
																	R.drawable.warning)
															.show(1500);
												}
											}
										} else {
											if (((DiscoverV2Fragment) getParentFragment())
													.getCurrentItem() == 1) {
												new CustomPopupNoButton(
														getActivity())
														.setContent(
																getString(R.string.circle_refresh_error))
														.setIcon(
																R.drawable.warning)
														.show(1500);
											}
										}
									}
								});
						((XListView) cQuery.id(R.id.lvDiscover).getView())
								.stopLoadMore();
					}
				});

		// From here on the list draws restaurant rows, so getItem and the item click both index
		// into restaurants.
		cQuery.id(R.id.lvDiscover).adapter(restAdapter);

		if (nearbyRestaurant.size() != 0) {
			restaurants = nearbyRestaurant;
			restAdapter.notifyDataSetChanged();

		}

		// The click position is shifted down by one, so list position 1 opens restaurants[0]; the
		// list's first position is not a restaurant.
		cQuery.id(R.id.lvDiscover)
				.itemClicked(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						startActivity(new Intent(getActivity(),
								RestaurantActivity.class).putExtra(
								"restaurant",
								restaurants.get(position - 1)));
					}
				});
	}

	/**
	 * Sets up the friend tab: friends' posts for the selected city in LOCATION, with the user's
	 * own coordinates from MY_LOCATION, drawn by the grid adapter.
	 */
	private void initFriend() {
		Log.i(getClass().getName(), "init by friend");
		((XListView) cQuery.id(R.id.lvDiscover).getView())
				.setXListViewListener(new IXListViewListener() {

					@Override
					public void onRefresh() {
						// Both locations are needed: lat and lon come from MY_LOCATION, while
						// city_code and the self/other choice also read LOCATION.
						if (ResourceTaker.LOCATION != null && ResourceTaker.MY_LOCATION != null) {
							currentPage = 1;
							// target is "self" when the selected city's name equals the user's
							// current city name and "other" otherwise; for example browsing a
							// different city sends target=other.
							String url = ResourceTaker.getDiscoverFriendURL()
									+ "?page="
									+ currentPage
									+ (ResourceTaker.userInfo != null ? "&auth_token="
											+ ResourceTaker.userInfo.authToken
											: "") + "&lat="
									+ ResourceTaker.MY_LOCATION.lat
									+ "&lon="
									+ ResourceTaker.MY_LOCATION.lon + "&page="
									+ currentPage + "&city_code="
									+ ResourceTaker.LOCATION.cityCode
									+ "&target="
									+ (ResourceTaker.LOCATION.cityName
											.equals(ResourceTaker.MY_LOCATION.cityName) ? "self"
											: "other");
							Log.i(getClass().getName(), "url=" + url.replaceAll("auth_token=[^&]*", "auth_token=***"));
							cQuery.ajax(url, JSONObject.class,
									new AjaxCallback<JSONObject>() {
										@Override
										public void callback(String url,
												JSONObject object,
												AjaxStatus status) {
											if (object != null) {
												try {
													if (object
															.getInt("result_code") == 1) {
														posts = new ResourceTaker(
																getActivity())
																.getPostInList(object);

														Log.i(getClass()
																.getName(),
																"posts size "
																		+ posts.size());
														// This tab takes 24 as a full page: 20 posts plus 3
														// skipped is 23, so load-more turns off; 21 plus 3
														// is 24 and keeps it on.
														if (posts.size()
																+ object.getInt("skip_item_count") < 24) {
															((XListView) cQuery
																	.id(R.id.lvDiscover)
																	.getView())
																	.setPullLoadEnable(false);
															hasLoadMore[3] = false;
														} else {
															((XListView) cQuery
																	.id(R.id.lvDiscover)
																	.getView())
																	.setPullLoadEnable(true);
															hasLoadMore[3] = true;
														}
														((XListView) cQuery
																.id(R.id.lvDiscover)
																.getView())
																.setRefreshTime(df
																		.format(new Date()));

														// A reply with no posts and nothing skipped means
														// the user has no friend posts here. noRecord drives
														// the message that CardAdapter shows in row 0.
														if (posts.size()
																+ object.getInt("skip_item_count") == 0) {
															noRecord = true;
														} else {
															noRecord = false;
														}
														// After this, friendPost and posts are one list, so
														// pages appended later reach the cache too.
														friendPost = posts;
														isRefreshError = false;
														adapter.notifyDataSetChanged();
													}
												} catch (JSONException e) {
													e.printStackTrace();
													if (((DiscoverV2Fragment) getParentFragment())
															.getCurrentItem() == 3) {
														new CustomPopupNoButton(
																getActivity())
																.setContent(
																		getString(R.string.circle_refresh_error))
																.setIcon(
																		R.drawable.warning)
																.show(1500);
														isRefreshError = true;
														adapter.notifyDataSetChanged();
													}
												}
											} else {
												if (((DiscoverV2Fragment) getParentFragment())
														.getCurrentItem() == 3) {
													new CustomPopupNoButton(
															getActivity())
															.setContent(
																	getString(R.string.circle_refresh_error))
															.setIcon(
																	R.drawable.warning)
															.show(1500);
													isRefreshError = true;
													adapter.notifyDataSetChanged();
												}
											}
											((XListView) cQuery
													.id(R.id.lvDiscover)
													.getView()).stopRefresh();
										}
									});
						} else {
							((XListView) cQuery.id(R.id.lvDiscover).getView())
									.setPullLoadEnable(false);
							((DiscoverV2Fragment) getParentFragment())
									.getLocation();
						}
					}

					@Override
					public void onLoadMore() {
						// Builds the same URL as onRefresh with the advanced page. It depends on
						// both LOCATION and MY_LOCATION still being set from the refresh that
						// enabled load-more.
						currentPage++;
						String url = ResourceTaker.getDiscoverFriendURL()
								+ "?page="
								+ currentPage
								+ (ResourceTaker.userInfo != null ? "&auth_token="
										+ ResourceTaker.userInfo.authToken
										: "") + "&lat="
								+ ResourceTaker.MY_LOCATION.lat + "&lon="
								+ ResourceTaker.MY_LOCATION.lon + "&page="
								+ currentPage + "&city_code="
								+ ResourceTaker.LOCATION.cityCode + "&target="
								+ (ResourceTaker.LOCATION.cityName
										.equals(ResourceTaker.MY_LOCATION.cityName) ? "self"
										: "other");
						Log.i(getClass().getName(), "url=" + url.replaceAll("auth_token=[^&]*", "auth_token=***"));
						cQuery.ajax(url, JSONObject.class,
								new AjaxCallback<JSONObject>() {
									@Override
									public void callback(String url,
											JSONObject object, AjaxStatus status) {
										if (object != null) {
											try {
												if (object
														.getInt("result_code") == 1) {
													List<Post> newPosts = new ResourceTaker(
															getActivity())
															.getPostInList(object);
													posts.addAll(newPosts);

													// Unlike the latest and nearby tabs, this tab
													// re-evaluates the footer both ways on each page, so
													// a full page of 24 switches load-more back on.
													if (newPosts.size()
															+ object.getInt("skip_item_count") < 24) {
														((XListView) cQuery
																.id(R.id.lvDiscover)
																.getView())
																.setPullLoadEnable(false);
														hasLoadMore[3] = false;
													} else {
														((XListView) cQuery
																.id(R.id.lvDiscover)
																.getView())
																.setPullLoadEnable(true);
														hasLoadMore[3] = true;
													}
													adapter.notifyDataSetChanged();
												}
											} catch (JSONException e) {
												e.printStackTrace();
												if (((DiscoverV2Fragment) getParentFragment())
														.getCurrentItem() == 3) {
													new CustomPopupNoButton(
															getActivity())
															.setContent(
																	getString(R.string.circle_refresh_error))
															.setIcon(
																	R.drawable.warning)
															.show(1500);
												}
											}
										} else {
											if (((DiscoverV2Fragment) getParentFragment())
													.getCurrentItem() == 3) {
												new CustomPopupNoButton(
														getActivity())
														.setContent(
																getString(R.string.circle_refresh_error))
														.setIcon(
																R.drawable.warning)
														.show(1500);
											}
										}
										((XListView) cQuery.id(
												R.id.lvDiscover).getView())
												.stopLoadMore();
									}
								});
					}
				});

		// Friend posts use the grid adapter, so each list row holds up to three posts.
		cQuery.id(R.id.lvDiscover).adapter(adapter);

		if (friendPost.size() != 0) {
			posts = friendPost;
			adapter.notifyDataSetChanged();

		}
	}

	/**
	 * Sets up the recommend tab: no load-more, its own pull-header texts, and a refresh that steps
	 * through server pages in a cycle instead of always fetching page 1.
	 */
	private void initRecommend() {
		Log.i(getClass().getName(), "init recommend");

		((XListView) cQuery.id(R.id.lvDiscover).getView())
				.setPullLoadEnable(false);
		((XListView) cQuery.id(R.id.lvDiscover).getView())
				.setHeaderHintText(
						R.string.discover_recommend_refresh_normal,
						R.string.discover_recommend_refresh_ready,
						R.string.discover_recommend_refresh_refresh);
		((XListView) cQuery.id(R.id.lvDiscover).getView())
				.setHeaderUpdateText(R.string.discover_recommend_refresh_update_time_text);

		((XListView) cQuery.id(R.id.lvDiscover).getView())
				.setXListViewListener(new IXListViewListener() {

					@Override
					public void onRefresh() {
						// Uses currentRecommendPage, not currentPage, and does not reset it, so
						// each pull brings the next page of recommendations.
						String url = ResourceTaker.getDiscoverRecommendURL()
								+ "?page="
								+ currentRecommendPage
								+ (ResourceTaker.userInfo != null ? "&auth_token="
										+ ResourceTaker.userInfo.authToken
										: "");
						Log.i(getClass().getName(), "url=" + url.replaceAll("auth_token=[^&]*", "auth_token=***"));
						cQuery.ajax(url, JSONObject.class,
								new AjaxCallback<JSONObject>() {
									@Override
									public void callback(String url,
											JSONObject object, AjaxStatus status) {
										if (object != null) {
											try {
												if (object
														.getInt("result_code") == 1) {
													posts = new ResourceTaker(
															getActivity())
															.getPostInList(object);

													Log.i(getClass().getName(),
															"posts size "
																	+ posts.size());
													((XListView) cQuery
															.id(R.id.lvDiscover)
															.getView()).setPullLoadEnable(false);
													((XListView) cQuery
															.id(R.id.lvDiscover)
															.getView()).setRefreshTime(df
															.format(new Date()));

													if (posts.size()
															+ object.getInt("skip_item_count") == 0) {

													} else {
													}
													// Makes recommendPost the same object as posts, so
													// loadPost can show this batch again without a
													// request.
													recommendPost = posts;
													isRefreshError = false;
													// Advances the cycle: with page_count 3 the pages
													// requested go 1, 2, 3, then back to 1. If
													// page_count is missing, getInt throws and the catch
													// below reports an error.
													int pageCount = object.getInt("page_count");
													if (currentRecommendPage < pageCount) {
														currentRecommendPage++;
													} else {
														currentRecommendPage = 1;
													}
													adapter.notifyDataSetChanged();

												}
											} catch (JSONException e) {
												e.printStackTrace();
												if (((DiscoverV2Fragment) getParentFragment())
														.getCurrentItem() == 0) {
													new CustomPopupNoButton(
															getActivity())
															.setContent(
																	getString(R.string.circle_refresh_error))
															.setIcon(
																	R.drawable.warning)
															.show(1500);
													isRefreshError = true;
													adapter.notifyDataSetChanged();
												}
											}
										} else {
											if (((DiscoverV2Fragment) getParentFragment())
													.getCurrentItem() == 0) {
												new CustomPopupNoButton(
														getActivity())
														.setContent(
																getString(R.string.circle_refresh_error))
														.setIcon(
																R.drawable.warning)
														.show(1500);
												isRefreshError = true;
												adapter.notifyDataSetChanged();
											}
										}
										((XListView) cQuery.id(
												R.id.lvDiscover).getView())
												.stopRefresh();
									}
								});
					}

					// Left empty because load-more stays disabled on this tab.
					@Override
					public void onLoadMore() {

					}
				});

		cQuery.id(R.id.lvDiscover).adapter(adapter);

		// The first visit, with nothing cached yet, has to refresh even if the last refresh was
		// recent.
		boolean needInit;
		if (recommendPost.size() == 0) {
			needInit = true;
		} else {
			needInit = false;
		}

		// 300000 ms is five minutes. A refresh 2 minutes ago with posts cached only redraws the
		// cache; 6 minutes ago, or an empty cache, also triggers a refresh.
		if ((new Date().getTime() - lastRefreshTime[0]) < 300000 && !needInit) {
			Log.i(getClass().getName(), "init recommend get local post");
			loadPost("");
		} else {
			Log.i(getClass().getName(), "init recommend refresh post");
			loadPost("");
			// The 400 ms delay comes after the cached list is drawn. The timestamp is recorded
			// when the refresh starts, not when its reply comes back.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					refreshPost("");
					lastRefreshTime[0] = new Date().getTime();
				}
			}, 400);
		}
	}

	/**
	 * Shows the tab's cached list at once and, 500 ms later, reveals the pull header and starts a
	 * refresh on the list. The parameter is stored in cityCode, but loadPost then sets cityCode to
	 * the empty string.
	 */
	public void refreshPost(String cityCode) {
		this.cityCode = cityCode;
		loadPost("");
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				showHeader();
				((XListView) cQuery.id(R.id.lvDiscover).getView()).startRefresh();
			}
		}, 500);
	}

	/**
	 * Redraws the tab from its cache without any request. It sets the load-more footer from
	 * hasLoadMore[kind], which the recommend tab never uses, and then points posts or restaurants
	 * at the matching cache.
	 */
	public void loadPost(String cityCode) {
		this.cityCode = cityCode;

		if (hasLoadMore[kind] && kind != 0) {
			((XListView) cQuery.id(R.id.lvDiscover).getView())
					.setPullLoadEnable(true);
		} else {
			((XListView) cQuery.id(R.id.lvDiscover).getView())
					.setPullLoadEnable(false);
		}

		switch (kind) {
		case 0:
			posts = recommendPost;
			adapter.notifyDataSetChanged();
			break;

		case 1:
			restaurants = nearbyRestaurant;
			restAdapter.notifyDataSetChanged();
			break;

		case 2:
			posts = latestPost;
			postAdapter.notifyDataSetChanged();
			break;

		case 3:
			posts = friendPost;
			adapter.notifyDataSetChanged();
			break;

		default:
			break;
		}
	}

	/**
	 * Called with the index a grid cell sent as card_index and the edited Post returned from the
	 * detail screen. It swaps that post into posts at the same index and redraws the grid; an
	 * index at or past the end is ignored.
	 */
	public void onResultFromPostDetail(int cardindex, Post post) {
		if (posts.size() > cardindex) {
			posts.remove(cardindex);
			posts.add(cardindex, post);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Same swap for the latest tab, but applied to latestPost and redrawn through postAdapter,
	 * since those cards pass their index in latestPost.
	 */
	public void onResultFromPostDetailInLatest(int cardindex, Post post) {
		if (latestPost.size() > cardindex) {
			latestPost.remove(cardindex);
			latestPost.add(cardindex, post);
			postAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The null check lets the parent call this before the list view exists. Turning
	 * stack-from-bottom on and then off leaves the setting false but makes the list lay out its
	 * rows again after the header is shown.
	 */
	public void showHeader() {
		if (cQuery.id(R.id.lvDiscover).getView() != null) {
			((XListView) cQuery.id(R.id.lvDiscover).getView()).showHeader();
			if (!cQuery.id(R.id.lvDiscover).getListView().isStackFromBottom()) {
				cQuery.id(R.id.lvDiscover).getListView()
						.setStackFromBottom(true);
			}
			cQuery.id(R.id.lvDiscover).getListView()
					.setStackFromBottom(false);
		}
	}

	/**
	 * Lets the parent end the pull-refresh animation, for example when it gives up on getting a
	 * location.
	 */
	public void stopRefresh() {
		((XListView) cQuery.id(R.id.lvDiscover).getView()).stopRefresh();
	}

	/**
	 * Shows the layout for nearby results not found; hideNotFound undoes it.
	 */
	public void showNotFound() {
		cQuery.id(R.id.layoutNearbyNotFound)
				.visibility(View.VISIBLE);
	}

	public void hideNotFound() {
		cQuery.id(R.id.layoutNearbyNotFound)
				.visibility(View.GONE);
	}

	/**
	 * Draws one row per restaurant, with photo, name, hours, price, area, up to three coloured
	 * tags and the distance from MY_LOCATION.
	 */
	class RestaurantsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// getCount is called whenever the list redraws, so this keeps layoutNoRecord in step:
			// it shows only after a failed refresh that left no restaurants.
			if (isRefreshError && restaurants.size() == 0) {
				cQuery.id(R.id.layoutNoRecord)
						.visibility(View.VISIBLE);
			} else {
				cQuery.id(R.id.layoutNoRecord)
						.visibility(View.GONE);
			}
			return restaurants.size();
		}

		@Override
		public Object getItem(int position) {
			return restaurants.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			RestaurantsViewHolder viewHolder;

			// A recycled row keeps its view holder in its tag, so the findViewById calls run only
			// the first time a row view is inflated.
			if (view == null) {
				view = getActivity().getLayoutInflater().inflate(
						R.layout.item_restaurant_discover, null, false);

				viewHolder = new RestaurantsViewHolder();
				viewHolder.imgPhoto = (ImageView) view
						.findViewById(R.id.imgPhoto);
				viewHolder.txtName = (TextView) view.findViewById(R.id.txtName);
				viewHolder.txtTime = (TextView) view.findViewById(R.id.txtTime);
				viewHolder.txtPrice = (TextView) view
						.findViewById(R.id.txtPrice);
				viewHolder.txtArea = (TextView) view.findViewById(R.id.txtArea);
				viewHolder.txtTag1 = (TextView) view.findViewById(R.id.txtTag1);
				viewHolder.txtTag2 = (TextView) view.findViewById(R.id.txtTag2);
				viewHolder.txtTag3 = (TextView) view.findViewById(R.id.txtTag3);
				viewHolder.txtDistance = (TextView) view
						.findViewById(R.id.txtDistance);
				view.setTag(viewHolder);
			} else {
				viewHolder = (RestaurantsViewHolder) view.getTag();
			}

			// aQuery is a field shared by all adapters and is reset to the current row on each
			// getView; the later lookups by id in this method act on that row.
			aQuery = new AQuery(view);
			final Restaurant restaurant = restaurants.get(position);

			// The "!300" suffix is added only when the URL has both markers in it; any other URL
			// is loaded unchanged.
			String url = restaurant.url;
			if (url.contains("http") && url.contains("upaiyun")) {
				url = url + "!300";
			}

			// An empty URL skips the network and shows the default restaurant image.
			if (url.equals("")) {
				aQuery.id(viewHolder.imgPhoto).image(defaultRestImage);
			} else {
				aQuery.id(viewHolder.imgPhoto).image(url, true, true, 0,
						0, defaultRestImage, AQuery.FADE_IN);
			}

			// Text fields are set on every bind because a recycled row still shows the previous
			// restaurant's values.
			aQuery.id(viewHolder.txtName).text(restaurant.name);
			aQuery.id(viewHolder.txtTime).text(restaurant.businessHours);
			aQuery.id(viewHolder.txtPrice).text(restaurant.priceRange);
			aQuery.id(viewHolder.txtArea).text(restaurant.area);

			int roundRadius = 15; // 圆角半径
			int fillColor = Color.parseColor("#fec56a");// 内部填充颜色
			// Width 0 means the tag background gets no visible border; only the fill colour and
			// the rounded corners show.
			int strokeWidth = 0;
			int strokeColor = Color.parseColor("#FFFFFF");

			// The tag area shows when there is at least one tag. Tags 2 and 3 are only shown when
			// present.
			if (restaurant.tags.size() > 0) {
				// Each tag gets its own GradientDrawable because a drawable shared between views
				// would share its colour and state.
				aQuery.id(R.id.layoutTags).visible();
				GradientDrawable gd = new GradientDrawable();
				gd.setColor(fillColor);
				gd.setCornerRadius(roundRadius);
				gd.setStroke(strokeWidth, strokeColor);

				aQuery.id(viewHolder.txtTag1).text(restaurant.tags.get(0).desc)
						.getTextView().setBackgroundDrawable(gd);
			} else {
				aQuery.id(R.id.layoutTags).gone();
			}

			// The second tag is blue and the third red, while the first keeps the yellow fill; a
			// tag without data is hidden with gone so it takes up no space.
			if (restaurant.tags.size() > 1) {
				fillColor = Color.parseColor("#87BCFD");
				strokeColor = Color.parseColor("#FFFFFF");
				GradientDrawable gd2 = new GradientDrawable();
				gd2.setColor(fillColor);
				gd2.setCornerRadius(roundRadius);
				gd2.setStroke(strokeWidth, strokeColor);

				aQuery.id(viewHolder.txtTag2).visible().text(restaurant.tags.get(1).desc)
						.getTextView().setBackgroundDrawable(gd2);
			} else {
				aQuery.id(viewHolder.txtTag2).gone();
			}

			if (restaurant.tags.size() > 2) {
				fillColor = Color.parseColor("#F4656F");
				strokeColor = Color.parseColor("#FFFFFF");
				GradientDrawable gd3 = new GradientDrawable();
				gd3.setColor(fillColor);
				gd3.setCornerRadius(roundRadius);
				gd3.setStroke(strokeWidth, strokeColor);

				aQuery.id(viewHolder.txtTag3).visible().text(restaurant.tags.get(2).desc)
						.getTextView().setBackgroundDrawable(gd3);
			} else {
				aQuery.id(viewHolder.txtTag3).gone();
			}

			// Uses MY_LOCATION without a check, so this list is only meant to be drawn after a
			// location is known.
			double distance = getDistance(ResourceTaker.MY_LOCATION,
					restaurant.lat, restaurant.lng);

			// Distance label rules: under 1000 m show whole meters, 532.8 gives "532m"; over 10 km
			// round to whole kilometres, 12600 gives "13"; otherwise one decimal, 3456 gives
			// "3.5", each followed by the km string.
			if (distance < 1000) {
				aQuery.id(viewHolder.txtDistance).text((int) distance + "m");
			} else if (distance / 1000 > 10) {
				aQuery.id(viewHolder.txtDistance).text(
						Math.round(distance / 1000) + " "
								+ getString(R.string.circle_distance_km));
			} else {
				DecimalFormat df = new DecimalFormat("#.0");
				aQuery.id(viewHolder.txtDistance).text(
						df.format(distance / 1000) + " "
								+ getString(R.string.circle_distance_km));
			}

			return view;
		}

	}

	/**
	 * Holds the row's child views so getView finds them once per inflated row.
	 */
	class RestaurantsViewHolder {
		ImageView imgPhoto;
		TextView txtName;
		TextView txtTime;
		TextView txtPrice;
		TextView txtArea;
		TextView txtTag1;
		TextView txtTag2;
		TextView txtTag3;
		TextView txtDistance;
	}

	/**
	 * Draws the latest tab's full post cards: avatar, name, time, photos in up to three rows, who
	 * wanted or ate, comments, and the want, ate, comment and share buttons.
	 */
	class PostAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Same side effect as the other adapters: layoutNoRecord is shown only after a failed
			// refresh left no posts.
			if (isRefreshError && posts.size() == 0) {
				cQuery.id(R.id.layoutNoRecord)
						.visibility(View.VISIBLE);
			} else {
				cQuery.id(R.id.layoutNoRecord)
						.visibility(View.GONE);
			}
			return posts.size();
		}

		@Override
		public Object getItem(int position) {
			return posts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Because views are recycled, every part of the card is set or cleared here for the
		 * current post, and each listener is attached again with this post and position.
		 */
		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			PostViewHolder viewHolder;

			if (view == null) {
				view = getActivity().getLayoutInflater().inflate(
						R.layout.item_dish_card_v3, null, false);

				viewHolder = new PostViewHolder();
				viewHolder.cardAvatar = (ImageView) view
						.findViewById(R.id.card_avatar);
				viewHolder.layoutPostCommentTutorial = (FrameLayout) view
						.findViewById(R.id.layout_PostComment_tutorial);
				viewHolder.btnMore = (ImageButton) view
						.findViewById(R.id.btnMore);
				viewHolder.layoutMore = (LinearLayout) view
						.findViewById(R.id.layoutMore);
				viewHolder.cardNickName = (TextView) view
						.findViewById(R.id.card_nick_name);
				viewHolder.txtOwnerComment = (TextView) view
						.findViewById(R.id.txtOwnerComment);
				viewHolder.layoutPhotoFirstLine = (FrameLayout) view
						.findViewById(R.id.layoutPhotoFirstLine);
				viewHolder.layoutPhotoSecondLine = (FrameLayout) view
						.findViewById(R.id.layoutPhotoSecondLine);
				viewHolder.layoutPhotoThirdLine = (FrameLayout) view
						.findViewById(R.id.layoutPhotoThirdLine);
				viewHolder.layoutUserInfo = (LinearLayout) view
						.findViewById(R.id.layoutUserInfo);
				viewHolder.txtTime = (TextView) view.findViewById(R.id.txtTime);
				viewHolder.cardLaber = (ImageView) view
						.findViewById(R.id.card_laber);
				viewHolder.textViewOwnerComment = (TextView) view
						.findViewById(R.id.textview_ownercomment);
				viewHolder.imageViewCommentDrive = (ImageView) view
						.findViewById(R.id.imageview_comment_drive);
				viewHolder.layoutSocial = (LinearLayout) view
						.findViewById(R.id.layoutSocial);
				viewHolder.dividerWant = (ImageView) view
						.findViewById(R.id.dividerWant);
				viewHolder.layoutWant = (LinearLayout) view
						.findViewById(R.id.layoutWant);
				viewHolder.layoutComments = (LinearLayout) view
						.findViewById(R.id.layoutComments);
				viewHolder.layoutScore = (LinearLayout) view
						.findViewById(R.id.layoutScore);
				viewHolder.btnPostComment = (Button) view
						.findViewById(R.id.btnPostComment);
				viewHolder.btnWant = (Button) view.findViewById(R.id.btnWant);
				viewHolder.btnAte = (Button) view.findViewById(R.id.btnAte);

				viewHolder.layoutHadEatTutorial = (FrameLayout) view
						.findViewById(R.id.layout_hadeat_tutorial);
				viewHolder.layoutWantEatTutorial = (FrameLayout) view
						.findViewById(R.id.layout_wanteat_tutorial);
				viewHolder.btnShare = (Button) view.findViewById(R.id.btnShare);
				viewHolder.txtRestName = (TextView) view
						.findViewById(R.id.txtRestName);
				view.setTag(viewHolder);
			} else {
				viewHolder = (PostViewHolder) view.getTag();
			}

			// position is final, so the button listeners below can record which row asked for a
			// tutorial.
			final Post post = posts.get(position);
			aQuery = new AQuery(view);

			// Avatar URLs that end in "/0" get the 0 replaced by 132, so ".../0" becomes
			// ".../132"; all other URLs get "!132" appended. Both forms ask for a 132-pixel
			// picture.
			String avatar = post.avatar;
			if (avatar.endsWith("/0")) {
				avatar = avatar.substring(0, avatar.length() - 1) + "132";
			} else {
				avatar = avatar + "!132";
			}

			// round is 66, half of the 132 size requested, so the avatar is drawn as a circle,
			// with the default avatar shown while it loads.
			ImageOptions options = new ImageOptions();
			options.round = 66;
			options.preset = defaultAvatar;
			options.animation = AQuery.FADE_IN;

			if (avatar.trim().equals("") || avatar.trim().equals("http://!132")) {
				aQuery.id(viewHolder.cardAvatar).image(defaultAvatar);
			} else {
				aQuery.id(viewHolder.cardAvatar).image(avatar, options);
			}

			// 教程
			if (mCallback.getSharedPreferences().getBoolean(
					"post_first_commit_cliick", true)) {
				// Remembers this row's comment-tutorial overlay while the first-comment preference
				// is still true, so the "more" button can reveal it later.
				tutorialLayouts[position] = (FrameLayout) aQuery
						.id(viewHolder.layoutPostCommentTutorial).getView();
			}

			// 更多按钮弹出层
			viewHolder.layoutMore.setVisibility(View.INVISIBLE);
			// The popup is passed as the button's tag, so the click handler finds the popup of its
			// own row even after views are recycled.
			aQuery.id(viewHolder.btnMore).tag(viewHolder.layoutMore)
					.clicked(new OnClickListener() {
						@Override
						public void onClick(View view) {

							// INVISIBLE is used as the closed state; one tap opens the popup, and
							// a second tap, or any touch on the list, closes it.
							if (((View) view.getTag()).getVisibility() == View.INVISIBLE) {

								((View) view.getTag())
										.setVisibility(View.VISIBLE);
								// Hides any other tutorial first so that two overlays never show
								// at once.
								clearAllTutorials();

								// 评论 新手教程
								if (mCallback.getSharedPreferences().getBoolean(
										"post_first_commit_cliick", true)) {
									// The comment tutorial is shown only once: the preference is
									// written false straight away and a background thread hides
									// the overlay after 3000 ms.
									postCommentTutorial = tutorialLayouts[position];
									if (postCommentTutorial != null) {
										postCommentTutorial
												.setVisibility(View.VISIBLE);

										SharedPreferences.Editor edit = mCallback
												.getSharedPreferences().edit();
										edit.putBoolean(
												"post_first_commit_cliick",
												false);
										edit.commit();

										final Activity activity = getActivity();
										new Thread(new Runnable() {

											@Override
											public void run() {
												try {
													Thread.sleep(3000);
													// The sleep runs off the main thread, so hiding the
													// overlay has to go back through runOnUiThread; the
													// activity is captured first because getActivity may
													// return null by then.
													activity.runOnUiThread(
															new Runnable() {

																@Override
																public void run() {
																	if (postCommentTutorial != null) {
																		postCommentTutorial
																				.setVisibility(View.GONE);
																		tutorialLayouts = null;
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
								// The touch listener closes this popup on the next touch and then
								// removes itself. It returns false so the touch still scrolls the
								// list or reaches a row.
								curLayoutMore = (LinearLayout) view.getTag();
								cQuery.id(R.id.lvDiscover).getView()
										.setOnTouchListener(new OnTouchListener() {
											@Override
											public boolean onTouch(View view,
													MotionEvent motionEvent) {
												curLayoutMore
														.setVisibility(View.INVISIBLE);
												cQuery.id(R.id.lvDiscover)
														.getListView()
														.setOnTouchListener(null);
												return false;
											}
										});

							} else {
								((View) view.getTag())
										.setVisibility(View.INVISIBLE);
								cQuery.id(R.id.lvDiscover).getListView()
										.setOnTouchListener(null);
							}

						}
					});

			// A non-blank remark set for the post's author wins over the author's own nickname.
			if (post.remark != null && !post.remark.trim().equals("")) {
				aQuery.id(viewHolder.cardNickName).text(post.remark);
			} else {
				aQuery.id(viewHolder.cardNickName).text(post.nickname);
			}

			if (post.ownerComment != null && !post.ownerComment.trim().equals("")) {
				aQuery.id(viewHolder.txtOwnerComment).text(post.ownerComment).visibility(View.VISIBLE);
			} else {
				aQuery.id(viewHolder.txtOwnerComment).visibility(View.GONE);
			}

			// Recycled rows still hold the previous post's photos, so all three photo rows are
			// emptied and rows two and three hidden before the add methods fill them.
			aQuery.id(viewHolder.layoutPhotoSecondLine).visibility(View.GONE);
			aQuery.id(viewHolder.layoutPhotoThirdLine).visibility(View.GONE);
			viewHolder.layoutPhotoFirstLine.removeAllViews();
			viewHolder.layoutPhotoSecondLine.removeAllViews();
			viewHolder.layoutPhotoThirdLine.removeAllViews();

			// Photo counts map to rows: 1 is one large photo; 2 is one row of two; 3 one row of
			// three; 4 two rows of two; 5 or 6 two rows of three; 7 to 9 three rows of three. Ten
			// or more images, like zero, add nothing.
			switch (post.images.size()) {
			case 0:
				break;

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

			// Opens the detail screen with request code 150. card_index is this post's index in
			// latestPost, or -1 if it is not in that list.
			aQuery.id(viewHolder.layoutUserInfo).clicked(
					new OnClickListener() {
						@Override
						public void onClick(View view) {
							startActivityForResult(
									new Intent(getActivity(),
											PostDetailActivity.class).putExtra(
											"post_at", post.time).putExtra(
											"card_index",
											latestPost.indexOf(post)).putExtra(
											"post", post), 150);
						}
					});
			// Relative time rules: under 10 s shows the "just now" text; then seconds, minutes or
			// hours cut down to whole units, so 150000 ms shows 2 minutes; from 24 hours on, the
			// date in the resource's format.
			long past = new Date().getTime() - post.time;
			if (past < 10000) {
				aQuery.id(viewHolder.txtTime).text(
						getString(R.string.circle_soon_ago));
			} else if (past < 60 * 1000) {
				long pastCount = past / 1000;
				aQuery.id(viewHolder.txtTime).text(
						pastCount + getString(R.string.circle_seconds_ago));
			} else if (past < 60 * 60 * 1000) {
				long pastCount = past / 1000 / 60;
				aQuery.id(viewHolder.txtTime).text(
						pastCount + getString(R.string.circle_mintues_ago));
			} else if (past < 24 * 60 * 60 * 1000) {
				long pastCount = past / 1000 / 60 / 60;
				aQuery.id(viewHolder.txtTime).text(
						pastCount + getString(R.string.circle_hours_ago));
			} else {
				DateFormat df = new SimpleDateFormat(
						getString(R.string.circle_date_format));
				aQuery.id(viewHolder.txtTime).text(
						df.format(new Date(post.time)));
			}
			// A post whose owner uid differs from createdUserId is a forward, so the forwarding
			// icon is shown; otherwise the background is cleared for the recycled view.
			if (!post.uid.equals(post.createdUserId)) {
				aQuery.id(viewHolder.cardLaber).background(
						R.drawable.circle_forwarding_icon);
			} else {
				aQuery.id(viewHolder.cardLaber).background(0);
			}

			// 用户点评
			if (post.ownerComment != null && !post.ownerComment.equals("")) {
				// A non-empty owner comment hides the divider image; with no comment the text is
				// hidden and the divider shows instead.
				aQuery.id(viewHolder.textViewOwnerComment).getTextView()
						.setText(post.ownerComment);
				aQuery.id(viewHolder.textViewOwnerComment).getTextView()
						.setVisibility(View.VISIBLE);
				aQuery.id(viewHolder.imageViewCommentDrive).getImageView()
						.setVisibility(View.GONE);
			} else {
				aQuery.id(viewHolder.textViewOwnerComment).getTextView()
						.setVisibility(View.GONE);
				aQuery.id(viewHolder.imageViewCommentDrive).getImageView()
						.setVisibility(View.VISIBLE);
			}

			// 已点赞列表 layoutWant
			if (post.socials.size() == 0) {
				// Without any social entries the whole block and its divider are hidden, so no
				// empty space is left.
				aQuery.id(viewHolder.layoutSocial).visibility(View.GONE);
				aQuery.id(viewHolder.dividerWant).visibility(View.GONE);
			} else {
				aQuery.id(viewHolder.layoutSocial).visibility(View.VISIBLE);
				aQuery.id(viewHolder.dividerWant).visibility(View.VISIBLE);
				((LinearLayout) aQuery.id(viewHolder.layoutWant).getView())
						.removeAllViews();

				// Screen size in pixels picks both how many avatars go in a row and their sizes.
				WindowManager wm = (WindowManager) getActivity()
						.getSystemService(Context.WINDOW_SERVICE);
				int width = wm.getDefaultDisplay().getWidth();
				int height = wm.getDefaultDisplay().getHeight();

				int linecount = ResourceTaker.PAGE_SOCIALS_LINECOUNT;
				// Screens of 480 by 854 pixels or smaller fit 10 avatars per row in place of
				// ResourceTaker's default count.
				if (width <= 480 && height <= 854) {
					linecount = 10;
				}

				int lines;
				// Rows needed: with 10 per row, 7 people give 1 row and 23 give ceil(2.3) = 3 rows
				// holding items 0 to 9, 10 to 19 and 20 to 22.
				if ((post.socials.size() / linecount) < 1) {
					lines = 1;
				} else {
					lines = (int) Math
							.ceil((double) post.socials.size()
											/ (double) linecount);
				}

				for (int s = 0; s < lines; s++) {
					LinearLayout wantLayout = new LinearLayout(getActivity());
					wantLayout.setOrientation(LinearLayout.HORIZONTAL);
					wantLayout.setGravity(Gravity.CENTER_VERTICAL);

					// Row heights are fixed pixel values for a few screen sizes, for example 65
					// for 720 by 1280, and 105 for any size not listed.
					if (width <= 480 && height <= 854) {
						wantLayout.setLayoutParams(new LayoutParams(
								LayoutParams.MATCH_PARENT, 50));
					} else if (width == 720 && height == 1184) {
						wantLayout.setLayoutParams(new LayoutParams(
								LayoutParams.MATCH_PARENT,
								65));
					} else if (width == 720 && height == 1280) {
						wantLayout.setLayoutParams(new LayoutParams(
								LayoutParams.MATCH_PARENT,
								65));
					} else if (width == 768 && height == 1280) {
						wantLayout.setLayoutParams(new LayoutParams(
								LayoutParams.MATCH_PARENT,
								68));
					} else {
						wantLayout.setLayoutParams(new LayoutParams(
								LayoutParams.MATCH_PARENT,
								105));
					}

					// endItems is clamped to the list size, so the last row stops at the final
					// entry; for example 23 people with 10 per row make row 2 cover items 20 to
					// 22.
					int endItems = linecount * (s + 1);
					if (endItems > post.socials.size()) {
						endItems = post.socials.size();
					}

					for (int j = linecount * s; j < endItems; j++) {
						final Social want = post.socials.get(j);
						ImageView imgView = new ImageView(getActivity());
						AQuery imgAQuery = new AQuery(imgView);

						LinearLayout.LayoutParams params;
						// Avatar sizes follow the row heights: 34, 45, 48 or 69 pixels square,
						// each with a 10-pixel right margin.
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

						// Same URL rewriting as the card avatar but for 64 pixels, with round 32
						// giving a circle.
						String avatarUrl = want.avatar;
						if (avatarUrl.endsWith("/0")) {
							avatarUrl = avatarUrl.substring(0,
									avatarUrl.length() - 1) + "64";
						} else {
							avatarUrl = avatarUrl + "!64";
						}

						ImageOptions option = new ImageOptions();
						option.round = 32;
						option.preset = defaultAvatar;
						option.animation = AQuery.FADE_IN;

						if (avatarUrl == null || avatarUrl.trim().equals("")
								|| avatarUrl.trim().equals("http://!64")) {
							imgAQuery.image(defaultAvatar);
						} else {
							imgAQuery.image(avatarUrl, option);
						}

						// Tapping an avatar opens that person's diary and passes on the fromDiary
						// flag from the current activity's intent.
						imgAQuery.clicked(new OnClickListener() {

							@Override
							public void onClick(View view) {
								startActivity(new Intent(getActivity(),
										DiaryActivity.class).putExtra(
										"user_id", want.id).putExtra(
										"user_name", want.nickname).putExtra(
										"fromDiary",
										getActivity().getIntent()
												.getBooleanExtra("fromDiary",
														false)));
							}
						});

						wantLayout.addView(imgView);
					}

					((LinearLayout) aQuery.id(viewHolder.layoutWant).getView())
							.addView(wantLayout);
				}
			}

			// 添加已评论列表 layoutScore
			if (post.comments.size() == 0) {
				aQuery.id(viewHolder.layoutComments).visibility(View.GONE);
			} else {
				aQuery.id(viewHolder.layoutComments).visibility(View.VISIBLE);
				((LinearLayout) aQuery.id(viewHolder.layoutScore).getView())
						.removeAllViews();

				// Builds one TextView per comment: the commenter's name as a link, then for
				// replies the reply text and the target's name as a second link, then ":" and the
				// comment text.
				for (int j = 0; j < post.comments.size(); j++) {
					Comment comment = post.comments.get(j);
					TextView tv = new TextView(getActivity());
					tv.setTextSize(12);
					tv.setTextColor(Color.parseColor("#6B6865"));
					tv.setIncludeFontPadding(false);

					// Every comment after the first gets a 14-pixel top margin; the first stays
					// flush with the top of the block.
					if (j != 0) {
						LinearLayout.LayoutParams params = new LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
						params.setMargins(0, 14, 0, 0);
						tv.setLayoutParams(params);
					}

					SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
					int nameLength;

					// Re-reads the saved remark for the commenter on each bind and stores it on
					// the Comment; showCommentBar later uses that stored remark for its hint.
					comment.remark = new ResourceTaker(getActivity()).checkUsersRemark(comment.userId);

					if (comment.remark != null
							&& !comment.remark.trim().equals("")) {
						spannableStringBuilder.append(comment.remark);
						spannableStringBuilder.setSpan(
								new CommentNameClickableSpan(comment.remark,
										comment.userId, getActivity()), 0,
								comment.remark.length(),
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						nameLength = comment.remark.length();
					} else {
						spannableStringBuilder.append(comment.userName);
						spannableStringBuilder.setSpan(
								new CommentNameClickableSpan(comment.userName,
										comment.userId, getActivity()), 0,
								comment.userName.length(),
								Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						nameLength = comment.userName.length();
					}

					// A targetId that is null or 0 means a top-level comment; any other id is a
					// reply to that user.
					if (comment.targetId != null && comment.targetId != 0) {
						spannableStringBuilder.append(getActivity().getString(
								R.string.comment_reply));

						comment.targetRemark = new ResourceTaker(
								getActivity())
								.checkUsersRemark(comment.targetId);

						// A null remark, like a blank one, falls back to the target's user name;
						// only a non-blank remark is shown.
						if (comment.targetRemark != null) {
							if (comment.targetRemark.trim().equals("")) {

								spannableStringBuilder
										.append(comment.targetName);
								// The target span starts at nameLength + 2, which lines up with
								// the text only when the comment_reply string is two characters
								// long; for example with a 3-letter name the target span begins at
								// 5.
								spannableStringBuilder.setSpan(
										new CommentNameClickableSpan(
												comment.targetName,
												comment.targetId,
												getActivity()),
										nameLength + 2,
										nameLength + 2
												+ comment.targetName.length(),
										Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
							} else {
								spannableStringBuilder
										.append(comment.targetRemark);
								spannableStringBuilder.setSpan(
										new CommentNameClickableSpan(
												comment.targetRemark,
												comment.targetId,
												getActivity()),
										nameLength + 2,
										nameLength + 2
												+ comment.targetRemark.length(),
										Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
							}
						} else {
							spannableStringBuilder.append(comment.targetName);
							spannableStringBuilder.setSpan(
									new CommentNameClickableSpan(
											comment.targetName,
											comment.targetId, getActivity()),
									nameLength + 2, nameLength + 2
											+ comment.targetName.length(),
									Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						}
					}

					spannableStringBuilder.append(":");
					spannableStringBuilder.append(comment.comment);

					tv.setText(spannableStringBuilder);
					// LinkMovementMethod lets the name spans receive taps; without it the
					// CommentNameClickableSpan links would not react.
					tv.setMovementMethod(LinkMovementMethod.getInstance());
					// The Post is kept in the tag so the click handlers below read it from the
					// view, together with the comment index in pos.
					tv.setTag(post);
					final int pos = j;

					// Tap rules: when logged out, the login screen opens; a comment by someone
					// else opens the reply bar for it; the user's own comment, whether saved (id
					// not 0) or not yet confirmed (id 0), asks before deleting.
					if (ResourceTaker.userInfo != null) {
						if (comment.userId != ResourceTaker.userInfo.userId) {
							tv.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View view) {
									showCommentBar(pos, (Post) view.getTag());
								}
							});
						} else {
							if (comment.id != 0) {
								tv.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View view) {
										new CustomPopupDialog(getActivity())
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
																		(Post) view
																				.getTag());
															}
														})
												.setSecondButton(
														R.string.text_cancel,
														new OnClickListener() {
															@Override
															public void onClick(
																	View view) {
															}
														}).show();

									}
								});
							} else {
								tv.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View view) {
										new CustomPopupDialog(getActivity())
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
																		(Post) view
																				.getTag());
															}
														})
												.setSecondButton(
														R.string.text_cancel,
														new OnClickListener() {
															@Override
															public void onClick(
																	View view) {
															}
														}).show();
									}
								});
							}

						}
					} else {
						tv.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								startActivity(new Intent(getActivity(),
										LoginActivity.class));
							}
						});

					}
					((LinearLayout) aQuery.id(viewHolder.layoutScore).getView())
							.addView(tv);
				}
			}

			// A top-level comment uses index -1, which showCommentBar treats as "no reply target".
			// checkLogin decides whether the bar opens at all.
			aQuery.id(viewHolder.btnPostComment).tag(post)
					.clicked(new OnClickListener() {
						@Override
						public void onClick(View view) {
							if (mCallback.checkLogin()) {
								showCommentBar(-1, (Post) view.getTag());
							}
						}
					});

			// A post already wanted shows a selected, disabled button. A post created on this
			// device and not yet uploaded cannot be wanted, so its button is disabled but not
			// selected.
			if (post.wanted) {
				aQuery.id(viewHolder.btnWant).enabled(false).getView()
						.setSelected(true);
			} else {
				if (post.isLocalCreated && !post.uploaded) {
					aQuery.id(viewHolder.btnWant).enabled(false);
				} else {
					aQuery.id(viewHolder.btnWant).enabled(true).getView()
							.setSelected(false);

				}
			}

			// The ate button follows the same rules as the want button, using post.ate.
			if (post.ate) {
				aQuery.id(viewHolder.btnAte).enabled(false).getView()
						.setSelected(true);
			} else {
				if (post.isLocalCreated && !post.uploaded) {
					aQuery.id(viewHolder.btnAte).enabled(false);
				} else {
					aQuery.id(viewHolder.btnAte).enabled(true).getView()
							.setSelected(false);

				}
			}

			// The ate tutorial appears during the redraw that follows an ate tap on this row. The
			// preference is written false and the position reset, so it shows only once.
			if (hadEatTutorialPosition != -1) {
				if (mCallback.getSharedPreferences().getBoolean(
						"post_first_hadeat_cliick", true)) {
					if (hadEatTutorialPosition == position) {
						clearAllTutorials();
						aQuery.id(viewHolder.layoutHadEatTutorial).tag(post)
								.getView().setVisibility(View.VISIBLE);

						SharedPreferences.Editor edit = mCallback.getSharedPreferences().edit();
						edit.putBoolean("post_first_hadeat_cliick", false);
						edit.commit();
						hadEatTutorialPosition = -1;

						hadEatTutorial = (FrameLayout) aQuery
								.id(viewHolder.layoutHadEatTutorial).getView();
						final Activity activity = getActivity();
						// The overlay is hidden 3000 ms later from a background thread, going back
						// through runOnUiThread to touch the view.
						new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									Thread.sleep(3000);
									activity.runOnUiThread(
											new Runnable() {

												@Override
												public void run() {
													if (hadEatTutorial != null) {
														hadEatTutorial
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

			// Handles an ate tap: the post is changed in place and redrawn first, then the request
			// is sent. The guard on post.ate blocks a second tap after a redraw.
			aQuery.id(viewHolder.btnAte).tag(post)
					.clicked(new OnClickListener() {
						@Override
						public void onClick(View view) {
							if (mCallback.checkLogin() && !post.ate) {
								((Post) view.getTag()).ate = true;

								if (mCallback.getSharedPreferences().getBoolean(
										"post_first_hadeat_cliick", true)) {
									hadEatTutorialPosition = position;
								}

								// 添加 已吃列表
								Ate ate = new Ate();
								// The new Ate entry is put at the head of ates, so the user shows
								// first.
								ate.id = ResourceTaker.userInfo.userId;
								ate.nickname = ResourceTaker.userInfo.nickname;
								ate.avatar = ResourceTaker.userInfo.avatar;
								((Post) view.getTag()).ates.add(0, ate);

								// 添加 已点赞列表移除,添加新头像
								Social social = new Social();
								social.id = ResourceTaker.userInfo.userId;
								social.nickname = ResourceTaker.userInfo.nickname;
								social.avatar = ResourceTaker.userInfo.avatar;
								// Removes any earlier social entry for this user before adding the
								// new one at the front, so each user appears once. The break right
								// after remove ends the loop before the for-each iterator can see
								// the changed list.
								for (Social s : ((Post) view.getTag()).socials) {
									if (s.id == ResourceTaker.userInfo.userId) {
										((Post) view.getTag()).socials.remove(s);
										break;
									}
								}
								((Post) view.getTag()).socials.add(0, social);

								postAdapter.notifyDataSetChanged();

								// The listener is dropped so further taps on this button do
								// nothing until the row is bound again.
								view.setOnClickListener(null);
								Map<String, Object> params = new HashMap<String, Object>();
								params.put("auth_token",
										ResourceTaker.userInfo.authToken);
								params.put("card_id",
										((Post) view.getTag()).id);
								params.put(
										"post_user_id",
										((Post) view.getTag()).uid);
								// post_at is the time of this action in milliseconds, while
								// source_post_at carries the original post's time.
								params.put("post_at",
										"" + System.currentTimeMillis());
								params.put("source_post_at", post.time);
								// The "ate_repost" preference, true by default, decides whether
								// the ate action is also forwarded; it is sent as 1 or 0.
								if (mCallback.getSharedPreferences().getBoolean(
										"ate_repost", true)) {
									params.put("forwarding", 1);
								} else {
									params.put("forwarding", 0);
								}

								// The count goes up before the server answers and is not lowered
								// if the request fails.
								post.ateCount = post.ateCount + 1;
								cQuery.ajax(ResourceTaker.getAteCardURL(),
										params, JSONObject.class,
										new AjaxCallback<JSONObject>() {
											@Override
											public void callback(String url,
													JSONObject object,
													AjaxStatus status) {
												try {
													// On success the server returns the card_id and
													// circle_id of the record it made, and these go into
													// the local store through updateAte together with
													// the same Ate and Social entries added above.
													if (object != null
															&& object.getInt("result_code") == 1) {
														// 已吃成功
														boolean forwarding = mCallback
																.getSharedPreferences()
																.getBoolean(
																		"ate_repost",
																		true);
														int cardId = object.getInt("card_id");
														int circleId = object.getInt("circle_id");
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
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										});
							}
						}
					});

			// Tapping the author's avatar opens their diary with their uid and nickname.
			aQuery.id(viewHolder.cardAvatar).tag(post)
					.clicked(new OnClickListener() {
						@Override
						public void onClick(View view) {
							startActivity(new Intent(getActivity(),
									DiaryActivity.class).putExtra("user_id",
									((Post) view.getTag()).uid).putExtra(
									"user_name",
									((Post) view.getTag()).nickname));
						}
					});

			// The share dialog offers two targets: a friend chat (timeline false) and the timeline
			// (true). Both take the Post from the button's tag.
			aQuery.id(viewHolder.btnShare).tag(post)
					.clicked(new OnClickListener() {
						@Override
						public void onClick(final View view) {
							new SharePopupDialog(getActivity())
									.setShareToFriend(
											new OnClickListener() {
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

			// The want tutorial follows the ate tutorial's pattern: it shows once on the redraw
			// that follows a want tap on this row, then hides after 3000 ms.
			if (wantEatTutorialPosition != -1) {
				if (mCallback.getSharedPreferences().getBoolean(
						"post_first_wanteat_cliick", true)) {
					if (wantEatTutorialPosition == position) {
						clearAllTutorials();

						aQuery.id(viewHolder.layoutWantEatTutorial).tag(post)
								.getView().setVisibility(View.VISIBLE);

						SharedPreferences.Editor edit = mCallback.getSharedPreferences().edit();
						edit.putBoolean("post_first_wanteat_cliick", false);
						edit.commit();
						wantEatTutorialPosition = -1;

						wantEatTutorial = (FrameLayout) aQuery
								.id(viewHolder.layoutWantEatTutorial).getView();
						final Activity activity = getActivity();
						new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									Thread.sleep(3000);
									activity.runOnUiThread(
											new Runnable() {

												@Override
												public void run() {
													if (wantEatTutorial != null) {
														wantEatTutorial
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

			// Handles a want tap with the same in-place update as ate: mark wanted, add the user
			// to the front of wants and socials, redraw, then post to the desire endpoint.
			aQuery.id(viewHolder.btnWant).tag(post)
					.clicked(new OnClickListener() {
						@Override
						public void onClick(View view) {
							if (mCallback.checkLogin() && !post.wanted) {
								((Post) view.getTag()).wanted = true;

								if (mCallback.getSharedPreferences().getBoolean(
										"post_first_wanteat_cliick", true)) {
									wantEatTutorialPosition = position;
								}

								// 添加 想吃列表
								Want want = new Want();
								want.id = ResourceTaker.userInfo.userId;
								want.nickname = ResourceTaker.userInfo.nickname;
								want.avatar = ResourceTaker.userInfo.avatar;
								((Post) view.getTag()).wants.add(0, want);

								// 添加 已点赞列表移除,添加新头像
								Social social = new Social();
								social.id = ResourceTaker.userInfo.userId;
								social.nickname = ResourceTaker.userInfo.nickname;
								social.avatar = ResourceTaker.userInfo.avatar;

								// Same single-entry rule as for ate: the old social entry for this
								// user is removed and the loop stops at once, before the new entry
								// goes to the front.
								for (Social s : ((Post) view.getTag()).socials) {
									if (s.id == ResourceTaker.userInfo.userId) {
										((Post) view.getTag()).socials.remove(s);
										break;
									}
								}

								((Post) view.getTag()).socials.add(0, social);
								postAdapter.notifyDataSetChanged();

								Map<String, Object> params = new HashMap<String, Object>();
								params.put("auth_token",
										ResourceTaker.userInfo.authToken);
								params.put("card_id",
										((Post) view.getTag()).id);
								params.put(
										"post_user_id",
										((Post) view.getTag()).uid);
								params.put("post_at",
										"" + System.currentTimeMillis());
								params.put("source_post_at", post.time);

								// Detaching the listener stops repeat taps until the row is bound
								// again; wantCount is raised ahead of the reply.
								view.setOnClickListener(null);

								post.wantCount = post.wantCount + 1;
								cQuery.ajax(ResourceTaker.getDesireCardURL(),
										params, JSONObject.class,
										new AjaxCallback<JSONObject>() {
											@Override
											public void callback(String url,
													JSONObject object,
													AjaxStatus status) {
												try {
													// Only a reply with result_code 1 records the want
													// locally through updateWant; a null or failed reply
													// leaves only the in-memory change.
													if (object != null) {
														if (object
																.getInt("result_code") == 1) {
															// 想吃成功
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
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										});
							}
						}
					});

			// Restaurant name is set last so every recycled row shows the current post's
			// restaurant.
			aQuery.id(viewHolder.txtRestName).text(post.restaurantName);
			return view;
		}

	}

	/**
	 * Caches the card's child views so getView looks them up once per inflated card.
	 */
	class PostViewHolder {
		ImageView cardAvatar;
		ImageButton btnMore;
		LinearLayout layoutMore;
		TextView cardNickName;
		TextView txtOwnerComment;
		FrameLayout layoutPhotoFirstLine;
		FrameLayout layoutPhotoSecondLine;
		FrameLayout layoutPhotoThirdLine;
		LinearLayout layoutUserInfo;
		TextView txtTime;
		ImageView cardLaber;
		TextView textViewOwnerComment;
		ImageView imageViewCommentDrive;
		LinearLayout layoutSocial;
		ImageView dividerWant;
		LinearLayout layoutWant;
		LinearLayout layoutComments;
		LinearLayout layoutScore;
		Button btnPostComment;
		Button btnWant;
		Button btnAte;
		Button btnShare;
		TextView txtRestName;
		FrameLayout layoutHadEatTutorial;
		FrameLayout layoutWantEatTutorial;
		FrameLayout layoutPostCommentTutorial;
	}

	/**
	 * Lays out posts three to a row under a header row at position 0. Row n, from 1 up, holds
	 * posts 3(n-1), 3(n-1)+1 and 3(n-1)+2 where they exist.
	 */
	class CardAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Same side effect as the other adapters: layoutNoRecord shows only after a failed
			// refresh with no posts.
			if (isRefreshError && posts.size() == 0) {
				cQuery.id(R.id.layoutNoRecord)
						.visibility(View.VISIBLE);
			} else {
				cQuery.id(R.id.layoutNoRecord)
						.visibility(View.GONE);
			}

			// The count includes the header row: 6 posts give 6/3 + 1 = 3 rows (header and two
			// full rows); 7 posts give 7/3 + 2 = 4 rows, the last holding one post; 0 posts give
			// just the header.
			return posts.size() % 3 == 0 ? posts.size() / 3 + 1 : posts.size()
					/ 3 + 2;
		}

		@Override
		public Object getItem(int position) {
			// Maps list position 1 to posts[0], one post per position.
			return posts.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			CardViewHolder cardViewHolder;

			if (view == null) {
				view = getActivity().getLayoutInflater().inflate(
						R.layout.item_discover_v2, null, false);

				cardViewHolder = new CardViewHolder();
				cardViewHolder.imgPhoto1 = (ImageView) view
						.findViewById(R.id.imgPhoto1);
				cardViewHolder.imgPhoto2 = (ImageView) view
						.findViewById(R.id.imgPhoto2);
				cardViewHolder.imgPhoto3 = (ImageView) view
						.findViewById(R.id.imgPhoto3);
				cardViewHolder.txtDistance1 = (TextView) view
						.findViewById(R.id.txtDistance1);
				cardViewHolder.txtDistance2 = (TextView) view
						.findViewById(R.id.txtDistance2);
				cardViewHolder.txtDistance3 = (TextView) view
						.findViewById(R.id.txtDistance3);
				cardViewHolder.layoutCard2 = view
						.findViewById(R.id.layoutCard2);
				cardViewHolder.layoutCard3 = view
						.findViewById(R.id.layoutCard3);

				view.setTag(cardViewHolder);
			} else {
				cardViewHolder = (CardViewHolder) view.getTag();
			}

			aQuery = new AQuery(view);

			// Row 0 never shows photos; it only shows the no-record text, when the friend tab's
			// last refresh found nothing.
			if (position == 0) {
				if (noRecord && kind == 3) {
					aQuery.id(R.id.layoutContent).visibility(View.GONE);
					aQuery.id(R.id.txtNoRecord).visibility(View.VISIBLE);
				} else {
					aQuery.id(R.id.layoutContent).visibility(View.GONE);
					aQuery.id(R.id.txtNoRecord).visibility(View.GONE);
				}
			} else {
				aQuery.id(R.id.layoutContent).visibility(View.VISIBLE);
				aQuery.id(R.id.txtNoRecord).visibility(View.GONE);

				// Position 2, for example, starts at post (2 - 1) * 3 = 3, and its other cells
				// show posts 4 and 5 if they exist.
				final Post post1 = posts.get((position - 1) * 3);
				String url = post1.images.get(0).url;
				// Any http URL gets "!300" appended, asking for a smaller version of the first
				// image for the cell.
				if (url.contains("http")) {
					url = url + "!300";
				}

				aQuery.id(cardViewHolder.imgPhoto1).image(
						url, true, true, 0, 0,
						defaultImage, AQuery.FADE_IN);
				// The clicked cell sends its index in posts as card_index, so
				// onResultFromPostDetail can put the edited post back at the same place.
				aQuery.id(cardViewHolder.imgPhoto1).tag(post1)
						.clicked(new OnClickListener() {
							@Override
							public void onClick(View view) {
								Post post = (Post) view.getTag();

								startActivityForResult(
										new Intent(getActivity(),
												PostDetailActivity.class)
												.putExtra("source", "discover")
												.putExtra(
														"discovernearby",
														kind == 1 ? "discovernearby"
																: "")
												.putExtra(
														"discoverrecommend",
														kind == 0 ? "discoverrecommend"
																: "")
												.putExtra("isfromdiscover",
														"isfromdiscover")
												.putExtra("card_id", post.id)
												.putExtra("card_index",
														(position - 1) * 3)
												.putExtra("user_id", post.uid)
												.putExtra("post", post)
												.putExtra("post_at",
														post.time)
												.putExtra("source_user_id",
														post.uid), 150);
							}
						});

				// The distance is hidden on the recommend tab, and on kind 2 when the user's city
				// code differs from the selected one; in every other case it is worked out from
				// MY_LOCATION.
				if (kind == 0
						|| (kind == 2 && !ResourceTaker.MY_LOCATION.cityCode
								.equals(ResourceTaker.LOCATION.cityCode))) {
					aQuery.id(cardViewHolder.txtDistance1)
							.visibility(View.GONE);
				} else {
					aQuery.id(cardViewHolder.txtDistance1).visibility(
							View.VISIBLE);
					double distance = getDistance(ResourceTaker.MY_LOCATION,
							post1.lat, post1.lng);
					// In the grid anything under 1000 m shows as "<1 km" and not in meters; for
					// example 8500 m shows "8.5 km" and 14200 m shows "14 km".
					if (distance < 1000) {
						aQuery.id(cardViewHolder.txtDistance1).text(
								"<1 " + getString(R.string.circle_distance_km));
					} else if (distance / 1000 > 10) {
						aQuery.id(cardViewHolder.txtDistance1).text(
								Math.round(distance / 1000) + " "
										+ getString(R.string.circle_distance_km));
					} else {
						DecimalFormat df = new DecimalFormat("#.0");
						aQuery.id(cardViewHolder.txtDistance1).text(
								df.format(distance / 1000) + " "
										+ getString(R.string.circle_distance_km));
					}
				}

				// The second cell is filled only if a post exists at that index; with 7 posts, row
				// 3 has just post 6 and hides cells two and three.
				if ((position - 1) * 3 + 1 < posts.size()) {
					aQuery.id(cardViewHolder.layoutCard2)
							.visibility(View.VISIBLE);
					final Post post2 = posts.get((position - 1) * 3 + 1);
					url = post2.images.get(0).url;
					if (url.contains("http")) {
						url = url + "!300";
					}

					aQuery.id(cardViewHolder.imgPhoto2).image(
							url, true, true, 0,
							0, defaultImage, AQuery.FADE_IN);
					aQuery.id(cardViewHolder.imgPhoto2).tag(post2)
							.clicked(new OnClickListener() {
								@Override
								public void onClick(View view) {
									Post post = (Post) view.getTag();
									startActivityForResult(
											new Intent(
													getActivity(),
													PostDetailActivity.class)
													.putExtra("source",
															"discover")
													.putExtra("card_id",
															post.id)
													.putExtra("user_id",
															post.uid)
													.putExtra(
															"discovernearby",
															kind == 1 ? "discovernearby"
																	: "")
													.putExtra(
															"discoverrecommend",
															kind == 0 ? "discoverrecommend"
																	: "")
													.putExtra("isfromdiscover",
															"isfromdiscover")
													.putExtra("post_at",
															post.time)
													.putExtra("card_index",
															(position - 1) * 3 + 1)
													.putExtra("post", post)
													.putExtra("source_user_id",
															post.uid), 150);
								}
							});

					if (kind == 0
							|| (kind == 2 && !ResourceTaker.MY_LOCATION.cityCode
									.equals(ResourceTaker.LOCATION.cityCode))) {
						aQuery.id(cardViewHolder.txtDistance2).visibility(
								View.GONE);
					} else {
						aQuery.id(cardViewHolder.txtDistance2).visibility(
								View.VISIBLE);
						double distance = getDistance(
								ResourceTaker.MY_LOCATION, post2.lat,
								post2.lng);
						if (distance < 1000) {
							aQuery.id(cardViewHolder.txtDistance2).text(
									"<1 "
											+ getString(R.string.circle_distance_km));
						} else if (distance / 1000 > 10) {
							aQuery.id(cardViewHolder.txtDistance2).text(
									Math.round(distance / 1000)
											+ " "
											+ getString(R.string.circle_distance_km));
						} else {
							DecimalFormat df = new DecimalFormat("#.0");
							aQuery.id(cardViewHolder.txtDistance2).text(
									df.format(distance / 1000)
											+ " "
											+ getString(R.string.circle_distance_km));
						}
					}
				} else {
					// INVISIBLE and not GONE keeps the empty cell's space, so the first cell keeps
					// its width in a partly filled row.
					aQuery.id(cardViewHolder.layoutCard2).visibility(
							View.INVISIBLE);
				}

				// The third cell follows the same rule at index (position - 1) * 3 + 2.
				if ((position - 1) * 3 + 2 < posts.size()) {
					aQuery.id(cardViewHolder.layoutCard3)
							.visibility(View.VISIBLE);
					final Post post3 = posts.get((position - 1) * 3 + 2);
					url = post3.images.get(0).url;
					if (url.contains("http")) {
						url = url + "!300";
					}

					aQuery.id(cardViewHolder.imgPhoto3).image(
							url, true, true, 0, 0,
							defaultImage, AQuery.FADE_IN);
					aQuery.id(cardViewHolder.imgPhoto3).tag(post3)
							.clicked(new OnClickListener() {
								@Override
								public void onClick(View view) {
									Post post = (Post) view.getTag();

									startActivityForResult(
											new Intent(getActivity(),
													PostDetailActivity.class)
													.putExtra("source",
															"discover")
													.putExtra("card_id",
															post.id)
													.putExtra(
															"discovernearby",
															kind == 1 ? "discovernearby"
																	: "")
													.putExtra(
															"discoverrecommend",
															kind == 0 ? "discoverrecommend"
																	: "")
													.putExtra("isfromdiscover",
															"isfromdiscover")
													.putExtra("card_index",
															(position - 1) * 3 + 2)
													.putExtra("user_id",
															post.uid)
													.putExtra("post_at",
															post.time)
													.putExtra("post", post)
													.putExtra("source_user_id",
															post.uid), 150);
								}
							});

					if (kind == 0
							|| (kind == 2 && !ResourceTaker.MY_LOCATION.cityCode
									.equals(ResourceTaker.LOCATION.cityCode))) {
						aQuery.id(cardViewHolder.txtDistance3).visibility(
								View.GONE);
					} else {
						aQuery.id(cardViewHolder.txtDistance3).visibility(
								View.VISIBLE);
						double distance = getDistance(
								ResourceTaker.MY_LOCATION, post3.lat,
								post3.lng);
						if (distance < 1000) {
							aQuery.id(cardViewHolder.txtDistance3).text(
									"<1 "
											+ getString(R.string.circle_distance_km));
						} else if (distance / 1000 > 10) {
							aQuery.id(cardViewHolder.txtDistance3).text(
									Math.round(distance / 1000)
											+ " "
											+ getString(R.string.circle_distance_km));
						} else {
							DecimalFormat df = new DecimalFormat("#.0");
							aQuery.id(cardViewHolder.txtDistance3).text(
									df.format(distance / 1000)
											+ " "
											+ getString(R.string.circle_distance_km));
						}
					}

				} else {
					aQuery.id(cardViewHolder.layoutCard3).visibility(
							View.INVISIBLE);
				}
			}

			return view;
		}
	}

	class CardViewHolder {
		ImageView imgPhoto1;
		ImageView imgPhoto2;
		ImageView imgPhoto3;
		TextView txtDistance1;
		TextView txtDistance2;
		TextView txtDistance3;
		View layoutCard2;
		View layoutCard3;
	}

	/**
	 * Adds a single photo as a square the full width of the screen, for example 720 by 720 on a
	 * 720-pixel screen. The full URL is loaded with no size suffix, and the view is added through
	 * the shared aQuery, so getView must have pointed it at the current row first.
	 */
	private void addOnlyOnePhoto(final Post post) {
		View photoView = getActivity().getLayoutInflater().inflate(
				R.layout.progress_bar, null, false);
		AQuery imgDishQuery = new AQuery(photoView);
		Display display = getActivity().getWindowManager().getDefaultDisplay();

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				display.getWidth(), display.getWidth());
		photoView.setLayoutParams(params);

		ImageView imgDish = imgDishQuery.id(R.id.imgDish).getImageView();
		imgDish.setScaleType(ImageView.ScaleType.FIT_XY);

		String url = post.images.get(0).url;

		imgDishQuery.id(R.id.imgDish).image(
				url, true, true, 0, 0,
				null, AQuery.FADE_IN);
		imgDishQuery.clicked(new OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getActivity(),
						PhotoViewActivity.class).putExtra("post", post)
						.putExtra("pos", 0));
			}
		});
		((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView())
				.addView(photoView);
	}

	private void addTwoPhotos(final Post post, final int line) {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		// Each photo is just under half the screen width: on a 720-pixel screen, 720 * 0.99167 / 2
		// gives 357 pixels, leaving a small gap between the two.
		int imageSize = (int) (display.getWidth() * 0.99167F / 2.0F);

		View photoView1 = getActivity().getLayoutInflater().inflate(
				R.layout.progress_bar, null, false);
		AQuery imgDishQuery = new AQuery(photoView1);
		FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
				imageSize, imageSize);
		photoView1.setLayoutParams(params1);

		ImageView imgDish1 = imgDishQuery.id(R.id.imgDish).getImageView();
		imgDish1.setScaleType(ImageView.ScaleType.FIT_XY);

		String url = "";
		if (line == 0) {
			url = post.images.get(0).url;
		} else {
			url = post.images.get(2).url;
		}

		// Only URLs starting with "http" get the "!half" size suffix; other values, such as local
		// paths, are loaded as they are.
		if (url.startsWith("http")) {
			url = url + "!half";
		}

		imgDishQuery.id(R.id.imgDish).image(
				url, true, true, 0, 0,
				null, AQuery.FADE_IN);
		imgDishQuery.clicked(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The photo viewer opens at the tapped image's index in post.images: 0 or 2 for
				// the left photo, 1 or 3 for the right one.
				startActivity(new Intent(getActivity(),
						PhotoViewActivity.class).putExtra("post", post)
						.putExtra("pos", line == 0 ? 0 : 2));
			}
		});
		if (line == 0) {
			((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView())
					.addView(photoView1);
		} else {
			((FrameLayout) aQuery.id(R.id.layoutPhotoSecondLine)
					.visibility(View.VISIBLE).getView()).addView(photoView1);
		}

		View photoView2 = getActivity().getLayoutInflater().inflate(
				R.layout.progress_bar, null, false);
		AQuery imgDishQuery1 = new AQuery(photoView2);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				imageSize, imageSize);
		// Both photos sit in one FrameLayout, so right gravity is what places the second photo
		// beside the first.
		params.gravity = Gravity.RIGHT;
		photoView2.setLayoutParams(params);

		ImageView imgDish2 = imgDishQuery1.id(R.id.imgDish).getImageView();
		imgDish2.setScaleType(ImageView.ScaleType.FIT_XY);

		if (line == 0) {
			url = post.images.get(1).url;
		} else {
			url = post.images.get(3).url;
		}

		if (url.startsWith("http")) {
			url = url + "!half";
		}

		imgDishQuery1.id(R.id.imgDish).image(
				url, true, true, 0, 0,
				null, AQuery.FADE_IN);
		imgDishQuery1.clicked(new OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(getActivity(),
						PhotoViewActivity.class).putExtra("post", post)
						.putExtra("pos", line == 0 ? 1 : 3));
			}
		});
		if (line == 0) {
			((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView())
					.addView(photoView2);
		} else {
			((FrameLayout) aQuery.id(R.id.layoutPhotoSecondLine).getView())
					.addView(photoView2);
		}
	}

	private void addThreePhotos(final Post post, final int line) {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		// On a 720-pixel screen, 720 * 0.98333 / 3 is 235.99, which the int cast cuts to 235
		// pixels per photo.
		int imageSize = (int) (display.getWidth() * 0.98333F / 3.0F);

		View photoView1 = getActivity().getLayoutInflater().inflate(
				R.layout.progress_bar, null, false);
		AQuery imgDishQuery = new AQuery(photoView1);
		FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
				imageSize, imageSize);
		photoView1.setLayoutParams(params1);

		ImageView imgDish1 = imgDishQuery.id(R.id.imgDish).getImageView();
		imgDish1.setScaleType(ImageView.ScaleType.FIT_XY);

		String url = "";
		switch (line) {
		case 0:
			url = post.images.get(0).url;
			break;

		case 1:
			url = post.images.get(3).url;
			break;

		case 2:
			url = post.images.get(6).url;
			break;
		}

		if (url.startsWith("http")) {
			url = url + "!onethird";
		}

		imgDishQuery.id(R.id.imgDish).image(
				url, true, true, 0, 0,
				null, AQuery.FADE_IN);
		imgDishQuery.clicked(new OnClickListener() {
			@Override
			public void onClick(View view) {
				int photoIndex = 0;
				switch (line) {
				case 0:
					photoIndex = 0;
					break;

				case 1:
					photoIndex = 3;
					break;

				case 2:
					photoIndex = 6;
					break;
				}
				startActivity(new Intent(getActivity(),
						PhotoViewActivity.class).putExtra("post", post)
						.putExtra("pos", photoIndex));
			}
		});
		switch (line) {
		case 0:
			((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView())
					.addView(photoView1);
			break;

		case 1:
			((FrameLayout) aQuery.id(R.id.layoutPhotoSecondLine)
					.visibility(View.VISIBLE).getView()).addView(photoView1);
			break;

		case 2:
			((FrameLayout) aQuery.id(R.id.layoutPhotoThirdLine)
					.visibility(View.VISIBLE).getView()).addView(photoView1);
			break;
		}

		// On the third row the middle photo needs at least 8 images, so a post with 7 images shows
		// only image 6 there.
		boolean hasSecond = true;
		if (line == 2 && post.images.size() < 8) {
			hasSecond = false;
		}

		if (hasSecond) {
			View photoView2 = getActivity().getLayoutInflater().inflate(
					R.layout.progress_bar, null, false);
			AQuery imgDishQuery1 = new AQuery(photoView2);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					imageSize, imageSize);
			params.gravity = Gravity.CENTER;
			photoView2.setLayoutParams(params);

			ImageView imgDish2 = imgDishQuery1.id(R.id.imgDish).getImageView();
			imgDish2.setScaleType(ImageView.ScaleType.FIT_XY);

			switch (line) {
			case 0:
				url = post.images.get(1).url;
				break;

			case 1:
				url = post.images.get(4).url;
				break;

			case 2:
				url = post.images.get(7).url;
				break;
			}

			if (url.startsWith("http")) {
				url = url + "!onethird";
			}

			imgDishQuery1.id(R.id.imgDish).image(
					url, true, true, 0, 0,
					null, AQuery.FADE_IN);
			imgDishQuery1.clicked(new OnClickListener() {
				@Override
				public void onClick(View view) {
					int photoIndex = 0;
					switch (line) {
					case 0:
						photoIndex = 1;
						break;

					case 1:
						photoIndex = 4;
						break;

					case 2:
						photoIndex = 7;
						break;
					}
					startActivity(new Intent(getActivity(),
							PhotoViewActivity.class)
							.putExtra("post", post).putExtra("pos", photoIndex));
				}
			});
			switch (line) {
			case 0:
				((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView())
						.addView(photoView2);
				break;

			case 1:
				((FrameLayout) aQuery.id(R.id.layoutPhotoSecondLine).getView())
						.addView(photoView2);
				break;

			case 2:
				((FrameLayout) aQuery.id(R.id.layoutPhotoThirdLine).getView())
						.addView(photoView2);
				break;
			}
		}

		boolean hasThird = true;
		if (line == 1 && post.images.size() < 6) {
			hasThird = false;
		}

		if (line == 2 && post.images.size() < 9) {
			hasThird = false;
		}

		if (hasThird) {
			View photoView3 = getActivity().getLayoutInflater().inflate(
					R.layout.progress_bar, null, false);
			AQuery imgDishQuery2 = new AQuery(photoView3);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					imageSize, imageSize);
			params.gravity = Gravity.RIGHT;
			photoView3.setLayoutParams(params);

			ImageView imgDish3 = imgDishQuery2.id(R.id.imgDish).getImageView();
			imgDish3.setScaleType(ImageView.ScaleType.FIT_XY);

			switch (line) {
			case 0:
				url = post.images.get(2).url;
				break;

			case 1:
				url = post.images.get(5).url;
				break;

			case 2:
				url = post.images.get(8).url;
				break;
			}

			if (url.startsWith("http")) {
				url = url + "!onethird";
			}

			imgDishQuery2.id(R.id.imgDish).image(
					url, true, true, 0, 0,
					null, AQuery.FADE_IN);
			imgDishQuery2.clicked(new OnClickListener() {
				@Override
				public void onClick(View view) {
					int photoIndex = 0;
					switch (line) {
					case 0:
						photoIndex = 2;
						break;

					case 1:
						photoIndex = 5;
						break;

					case 2:
						photoIndex = 8;
						break;
					}
					startActivity(new Intent(getActivity(),
							PhotoViewActivity.class)
							.putExtra("post", post).putExtra("pos", photoIndex));
				}
			});
			switch (line) {
			case 0:
				((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView())
						.addView(photoView3);
				break;

			case 1:
				((FrameLayout) aQuery.id(R.id.layoutPhotoSecondLine).getView())
						.addView(photoView3);
				break;

			case 2:
				((FrameLayout) aQuery.id(R.id.layoutPhotoThirdLine).getView())
						.addView(photoView3);
				break;
			}

		}
	}

	/**
	 * Hides every tutorial overlay that has been shown, so a new one never appears on top of
	 * another.
	 */
	private void clearAllTutorials() {

		if (wantEatTutorial != null) {
			wantEatTutorial.setVisibility(View.GONE);
		}

		if (hadEatTutorial != null) {
			hadEatTutorial.setVisibility(View.GONE);
		}

		if (postCommentTutorial != null) {
			postCommentTutorial.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the comment bar for post. index is the comment being replied to, or -1 for a new
	 * top-level comment. The send button and the list's touch listener are installed again on each
	 * call, so each call replaces the previous handlers.
	 */
	private void showCommentBar(final int index, final Post post) {
		cQuery.id(R.id.layoutComment)
				.visibility(View.VISIBLE);
		cQuery.id(R.id.edComment).getEditText().requestFocus();
		InputMethodManager m = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput opens the keyboard for the focused edit box. The touch listener below
		// closes the keyboard and the bar on the next touch of the list and then removes itself.
		m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

		cQuery.id(R.id.lvDiscover).getListView()
				.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						InputMethodManager m = (InputMethodManager) getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						// Uses the window token of the view that has focus at that moment to close
						// the keyboard.
						m.hideSoftInputFromWindow(getActivity()
								.getCurrentFocus().getWindowToken(), 0);
						cQuery.id(R.id.layoutComment)
								.visibility(View.GONE);
						cQuery.id(R.id.editor_confirm_btn).text(null);
						cQuery.id(R.id.lvDiscover).getListView()
								.setOnTouchListener(null);

						return false;
					}
				});

		// The reply hint reads "reply" plus a name: the stored remark when the saved remark for
		// that user is not blank, otherwise the user name. getView stored comment.remark from the
		// same lookup.
		if (index != -1) {
			
			ResourceTaker resourceTaker = new ResourceTaker(getActivity());
			
			if (resourceTaker.checkUsersRemark(post.comments.get(index).userId) != null) {
				if (resourceTaker.checkUsersRemark(post.comments.get(index).userId).equals("")) {
					cQuery.id(R.id.edComment)
					.getEditText()
					.setHint(
							"回复 " + post.comments.get(index).userName + ":");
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
						"回复 " + post.comments.get(index).userName + ":");
			}
		} else {
			cQuery.id(R.id.edComment).getEditText().setHint("评论");
		}

		// Sends only non-blank text. In every case the click then hides the keyboard, hides the
		// bar, removes the list's touch listener and clears the edit box.
		cQuery.id(R.id.btnComment)
				.clicked(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (cQuery.id(R.id.edComment).getText().toString() != null) {
							if (!(cQuery.id(R.id.edComment).getText()
									.toString().trim().equals(""))) {
								final Comment comment = new Comment();
								comment.userId = ResourceTaker.userInfo.userId;
								comment.userName = ResourceTaker.userInfo.nickname;

								// For a reply, the target is the replied-to comment's author, and
								// a non-empty remark for that author is carried over so getView
								// can show it.
								if (index != -1) {
									comment.targetId = post.comments
											.get(index).userId;
									comment.targetName = post.comments
											.get(index).userName;

									if (post.comments.get(index).remark != null && !post.comments.get(index).remark.equals("")) {
										comment.targetRemark = post.comments.get(index).remark;
									}
								}

								comment.comment = cQuery.id(R.id.edComment)
										.getText().toString();
								// id 0 marks a comment not yet confirmed by the server; the
								// callback sets the real comment_id on success.
								comment.id = 0;
								comment.time = new Date().getTime();
								comment.avatar = ResourceTaker.userInfo.avatar;

								// The comment is added and drawn before the request is sent, so it
								// appears at once.
								post.comments.add(comment);
								postAdapter.notifyDataSetChanged();

								Map<String, Object> params = new HashMap<String, Object>();
								params.put("auth_token",
										ResourceTaker.userInfo.authToken);
								params.put("card_id", post.id);
								// parent_id, the replied-to user's id, is only sent for replies; a
								// top-level comment omits it.
								if (index != -1)
									params.put("parent_id", comment.targetId);
								params.put("post_user_id", post.uid);
								params.put("post_at",
										"" + System.currentTimeMillis());

								params.put("source_post_at", post.time);

								// The content is sent Base64-encoded from the text's bytes in the
								// platform's default charset.
								params.put("content", Base64.encodeToString(cQuery.id(R.id.edComment)
										.getText().toString().getBytes(),
										Base64.DEFAULT));

								Log.i(getClass().getName(), "comment content: "
										+ comment.comment + ", encoded: "
										+ Base64.encodeToString(comment.comment.getBytes(), Base64.DEFAULT));

								cQuery.ajax(
										ResourceTaker.getCommentURL(),
										params, JSONObject.class,
										new AjaxCallback<JSONObject>() {
											@Override
											public void callback(
													String url,
													JSONObject object,
													AjaxStatus status) {
												if (object != null) {
													Log.i(getClass()
															.getName(),
															object.toString());
													try {
														// On result_code 1 the comment takes the server's
														// comment_id. addComment runs after that check for
														// any parseable reply, so a comment whose id stayed
														// 0 is still stored locally.
														if (object
																.getInt("result_code") == 1) {
															// 评论成功
															comment.id = object
																	.getInt("comment_id");
														}
														new ResourceTaker(
																getActivity())
																.addComment(
																		post.uid,
																		post.id,
																		comment);
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}
											}
										});
							}
						}

						InputMethodManager m = (InputMethodManager) getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						m.hideSoftInputFromWindow(getActivity()
								.getCurrentFocus().getWindowToken(), 0);
						cQuery.id(R.id.layoutComment)
								.visibility(View.GONE);
						cQuery.id(R.id.lvDiscover).getListView()
								.setOnTouchListener(null);

						cQuery.id(R.id.edComment).text(null);

					}
				});

	}

	/**
	 * Deletes comment index of post: it removes the comment from memory and redraws at once, then
	 * asks the server. Only a result_code of 1 also removes it from the local store.
	 */
	public void deleteComment(final int index, final Post post) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("auth_token", ResourceTaker.userInfo.authToken);
		params.put("comment_id", post.comments.get(index).id);

		// The id is read before the local remove, because after the remove the index points at a
		// different comment or none.
		final int commentId = post.comments.get(index).id;
		final int cardId = post.id;
		// 删除本地
		post.comments.remove(index);

		postAdapter.notifyDataSetChanged();

		cQuery.ajax(ResourceTaker.getDeleteCommentURL(),
				params, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject object,
							AjaxStatus status) {
						Log.i(getClass().getName(),
								"delete comment result: " + object);
						// The broad catch also covers a null reply, where object.getInt throws and
						// the local store is left unchanged.
						try {
							if (object.getInt("result_code") == 1) {
								new ResourceTaker(getActivity())
										.removePostComment(cardId,
												commentId);

							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Shares post as a WeChat web page: it downloads the first image to a cache file, makes a 100
	 * by 100 thumbnail and sends the request to a friend chat or, when timeline is true, to the
	 * timeline.
	 */
	private void shareToWechat(final Post post, final boolean timeline) {
		// When WeChat is not installed or does not support the API, only a notice is shown and
		// nothing is downloaded.
		if (iwxapi.isWXAppInstalled() && iwxapi.isWXAppSupportAPI()) {
			try {
				// The cache folder sits under PHOTO_ROOT_DIR and is created on first use; the
				// image is downloaded into temp_cache.png inside it.
				File cacheFolder = new File(ResourceTaker.PHOTO_ROOT_DIR
						+ ".share_cache");

				if (!cacheFolder.exists()) {
					cacheFolder.mkdirs();
				}

				final File cache = new File(cacheFolder, "temp_cache.png");

				if (!cacheFolder.exists()) {
					cacheFolder.createNewFile();
				}

				WXWebpageObject webpageObject = new WXWebpageObject();
				// The shared link is built from the post's shareId and its owner's uid.
				webpageObject.webpageUrl = Utils.getShareUrl(post.shareId,
						post.uid + "");

				final WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = webpageObject;

				AjaxCallback<File> callback = new AjaxCallback<File>() {
					@Override
					public void callback(String url, File object,
							AjaxStatus status) {
						super.callback(url, object, status);

						// The loading dialog is hidden as soon as the download finishes, whether
						// it worked or not.
						mCallback.hideLoadingDialog();

						// A null file means the download failed, so a failure notice is shown and
						// nothing is sent.
						if (object == null) {
							new CustomPopupDialog(getActivity())
									.setContent(
											getString(R.string.card_send_failed_warning))
									.setFirstButton(R.string.ok, null).show();
						} else {
							final Bitmap bitmap = BitmapFactory
									.decodeFile(object.getAbsolutePath());

							// WeChat takes a small thumbnail, so the image is scaled to 100 by 100
							// pixels and turned into bytes.
							Bitmap thumbBmp = Bitmap.createScaledBitmap(
									bitmap, 100, 100, true);
							msg.thumbData = Util.bmpToByteArray(thumbBmp,
									false);

							// Timeline shares use a two-line title: the owner's comment, or the
							// default share text when it is empty, followed by the restaurant
							// name.
							if (!post.ownerComment.equals("")) {
								msg.title = post.ownerComment + "\n" + post.restaurantName;
							} else {
								msg.title = getString(R.string.card_share_default_text) + "\n" + post.restaurantName;
							}

							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.transaction = String.valueOf(System
									.currentTimeMillis());

							// Friend-chat shares put the restaurant in the description and keep
							// only the comment or default text as the title.
							if (!timeline) {
								msg.description = post.restaurantName;

								if (!post.ownerComment.equals("")) {
									msg.title = post.ownerComment;
								} else {
									msg.title = getString(R.string.card_share_default_text);
								}
							}
							// The transaction id is the current time in milliseconds and is also
							// kept in ResourceTaker.wechat_transaction.
							ResourceTaker.wechat_transaction = req.transaction;
							req.message = msg;
							if (timeline) {
								req.scene = SendMessageToWX.Req.WXSceneTimeline;
							} else {
								req.scene = SendMessageToWX.Req.WXSceneSession;
							}
							Log.d("CircleFragment", "iwxapi = "
									+ iwxapi + " start share we chat time line");
							iwxapi.sendReq(req);
							// After sending, the thumbnail is recycled and the downloaded file
							// deleted; the full bitmap is left to the garbage collector.
							thumbBmp.recycle();
        					cache.delete();
						}
					}
				};

				Log.d("CircleFragment", "image url = "
						+ post.images.get(0).url + " start share we chat time line");
				// A URL on one particular host prefix is downloaded directly; any other image is
				// downloaded by its saveKey.
				if (post.images.get(0).url != null
						&& post.images.get(0).url
								.contains("http://photos.example")) {
					cQuery.download(post.images.get(0).url, cache, callback);
				} else {
					cQuery.download(post.images.get(0).saveKey, cache, callback);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			new CustomPopupDialog(getActivity())
					.setContent(R.string.wechat_not_support)
					.setFirstButton(R.string.text_yes, null).show();
		}
	}

	/**
	 * Returns the distance in meters from location to the point lat, lon on the ellipsoid set by
	 * semiMajorAxis and eccentricitySquared. It finds the central angle with the haversine formula
	 * and multiplies it by the earth's radius of curvature in the direction of travel.
	 */
	private double getDistance(final Location location, final double lat,
			final double lon) {
		// Exact equal coordinates return 0 at once; otherwise sin(fz) would be 0 and the azimuth
		// step below would divide by zero.
		if (location.lat == lat && location.lon == lon) {
			return 0.0;
		} else {
			// fPhi1 and fPhi2 hold the two latitudes and fLambda1 and fLambda2 the two longitudes,
			// all in radians.
			double fPhi1 = lat * D2R;
			double fPhi2 = location.lat * D2R;

			double fLambda1 = lon * D2R;
			double fLambda2 = location.lon * D2R;

			// fdLambda is the longitude difference and fdPhi is the latitude difference.
			double fdLambda = fLambda2 - fLambda1;

			double fdPhi = fPhi2 - fPhi1;

			// The curvature radii are taken at the mean latitude of the two points.
			double fPhimean = (fPhi1 + fPhi2) / 2.0;

			double fTemp = 1 - eccentricitySquared
					* Math.pow(Math.sin(fPhimean), 2);

			// fRho is the radius of curvature along the meridian, a(1 - e2) / (1 - e2 sin2
			// phi)^1.5.
			double fRho = (semiMajorAxis * (1 - eccentricitySquared)) / Math.pow(fTemp, 1.5);

			// fNu is the radius of curvature across the meridian, a / sqrt(1 - e2 sin2 phi).
			double fNu = semiMajorAxis / (Math.sqrt(1 - eccentricitySquared
					* (Math.sin(fPhimean) * Math.sin(fPhimean))));

			// Haversine: fz starts as sqrt(sin2(dphi/2) + cos phi1 cos phi2 sin2(dlambda/2)) and
			// becomes the central angle in radians once 2 asin is applied below.
			double fz = Math
					.sqrt(Math.pow(Math.sin(fdPhi / 2.0), 2)
							+ Math.cos(fPhi1)
							* Math.cos(fPhi2)
							* Math.pow(Math.sin(fdLambda / 2.0), 2));

			fz = 2 * Math.asin(fz);

			// fAlpha is the azimuth of the path, from sin alpha = cos phi1 sin dlambda / sin z; a
			// purely north-south pair has dlambda 0, so alpha is 0.
			double fAlpha = Math.cos(fPhi1) * Math.sin(fdLambda) * 1 / Math.sin(fz);

			fAlpha = Math.asin(fAlpha);
			// Euler's formula gives the radius in direction alpha, rho nu / (rho sin2 alpha + nu
			// cos2 alpha); at alpha 0 it reduces to fRho.
			double fR = (fRho * fNu) / ((fRho * Math.pow(Math.sin(fAlpha), 2)) + (fNu * Math.pow(Math.cos(fAlpha), 2)));

			// Example: two points 0.01 degrees of latitude apart on the equator at the same
			// longitude give fz = 0.00017453 and R = fRho, about 6335151 m, so the result is about
			// 1106 m and the grid shows "1.1 km".
			return (fz * fR);
		}
	}
}
