/*
 * Shows the signed-in user's diary as one XListView with a profile header row, a tab row, and then
 * the cards of one of three lists: ate posts, desired posts or collected restaurants, chosen by
 * currentType. init loads the first page of all three lists in one diary request. loadMore appends
 * later pages of the list on screen, using a page counter and a "more" flag for each list.
 * switchType changes which list CardAdapter reads and re-applies that list's pull-to-load setting.
 * While the fragment is resumed, a post broadcast re-runs the full refresh with paging reset, and
 * the public result methods and deleteCard patch the lists in place.
 */
package com.albebex.camera.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util.UmengFragment;
import com.albebex.camera.DiaryActivity;
import com.albebex.camera.PhotoViewActivity;
import com.albebex.camera.PostDetailActivity;
import com.albebex.camera.R;
import com.albebex.camera.RestaurantActivity;
import com.albebex.camera.SettingsActivity;
import com.albebex.camera.data.Restaurant;
import com.albebex.camera.data.UserInfo;
import com.albebex.camera.db.Card;
import com.albebex.camera.db.Post;
import com.albebex.camera.taker.ResourceTaker;
import com.albebex.camera.tools.maxwin.view.XListView;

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

public class DiaryFragment extends UmengFragment {

	/**
	 * getCount, getItem and getView read the list chosen by this value, and it is sent as the card
	 * kind in load-more and delete requests.
	 */
	private int currentType = 2; // 1为想吃的，2为吃过的， 3为收藏的
	/**
	 * Copied from ResourceTaker.userInfo in init and used in the refresh URL and as an intent
	 * extra.
	 */
	private int userId = -1;
	/**
	 * Filled from the "user" object of a diary response; only the header row (position 0) reads
	 * it.
	 */
	private UserInfo userInfo = new UserInfo();
	private CardAdapter adapter;
	/**
	 * A refresh replaces each list with a new object and loadMore appends to it; adapter rows from
	 * 2 up index these lists with position - 2.
	 */
	private List<Post> desirePosts = new ArrayList<Post>();
	private List<Post> atePosts = new ArrayList<Post>();
	private List<Restaurant> collection = new ArrayList<Restaurant>();
	/**
	 * The counters start at 1 because the diary refresh already brings page 1. loadMore asks for
	 * page + 1 and advances the counter only after a full page: with atePage at 1 it requests page
	 * 2, and if that page is full atePage becomes 2, so the next request is for page 3.
	 */
	private int desirePage = 1;
	private int atePage = 1;
	private int collectionPage = 1;
	private int pageSum = 25;
	/**
	 * Each flag goes false once a page comes back short; switchType turns pull-to-load on or off
	 * from the flag of the tab being shown.
	 */
	private boolean ateMore = true;
	private boolean collectionMore = true;
	private boolean desireMore = true;

	/**
	 * Largest item_id among the cards of a refresh, sent as last_receive_item_id when loading
	 * more. Only refresh raises these values, and nothing lowers them.
	 */
	private int maxAteId = 0;
	private int maxDesireId = 0;
	/**
	 * Placeholder bitmaps; the null checks in init load each one only once for the life of the
	 * fragment object.
	 */
	private Bitmap defaultImage, defaultAvatar, defaultRestImage;
	/**
	 * Wraps layoutTabs, the tab bar outside the list that the scroll listener shows once the
	 * in-list tab row scrolls away.
	 */
	private PelrinorQuery tabsQuery;
	/**
	 * Set by init's refresh callback on a failed or unparsable response; getCount uses it to
	 * choose the empty-state text.
	 */
	private boolean isRefreshError = false;

	/**
	 * cQuery is created over the inflated root before init runs, because every step of init looks
	 * up views through it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_diary, container,
				false);

		cQuery = new PelrinorQuery(getActivity(), rootView);
		cQuery.id(R.id.btnSetting).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), SettingsActivity.class));
			}
		});
		init();
		return rootView;
	}

	/**
	 * The receiver is registered here and unregistered in onPause, so refresh broadcasts are only
	 * handled while the fragment is resumed.
	 */
	@Override
	public void onResume() {
		super.onResume();
		getActivity().registerReceiver(postBroadcast, new IntentFilter("com.albebex.camera.POST_ACTION"));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(postBroadcast);
	}
	
	/**
	 * Loads the placeholders, wires the list, the scroll listener and the floating tabs, and
	 * starts the refresh request whose callback fills all three lists.
	 */
	private void init() {

		if (defaultImage == null)
			defaultImage = cQuery.getCachedImage(R.drawable.default_photo);
		if (defaultAvatar == null)
			defaultAvatar = cQuery.getCachedImage(R.drawable.default_avatar1);
		if (defaultRestImage == null)
			defaultRestImage = cQuery.getCachedImage(R.drawable.rest_default);

		// ResourceTaker.userInfo must already hold the signed-in user here, since its id and
		// nickname are read directly.
		userId = ResourceTaker.userInfo.userId;

		cQuery.id(R.id.title_text).text(ResourceTaker.userInfo.nickname);
		adapter = new CardAdapter();
		cQuery.id(R.id.diary_list).adapter(adapter);
		((XListView) cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(true);
		((XListView) cQuery.id(R.id.diary_list).getView()).setPullRefreshEnable(false);
		((XListView) cQuery.id(R.id.diary_list).getView()).setXListViewListener(new XListView.IXListViewListener() {
			
			// Left empty because pull refresh is switched off just above; only the load-more
			// gesture makes requests.
			@Override
			public void onRefresh() {
				
			}
			
			// Loads more of whichever tab is being shown when the gesture happens.
			@Override
			public void onLoadMore() {
				loadMore(currentType);
			}
		});

		tabsQuery = new PelrinorQuery(cQuery.id(R.id.layoutTabs).getView());

		cQuery.id(R.id.diary_list).getListView()
				.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {

					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {

						// The floating bar is hidden while position 0 or 1 (header or in-list tab
						// row) is the first visible item, and shown once both have scrolled past,
						// so only one tab bar is on screen at a time.
						if (firstVisibleItem <= 1)
							cQuery.id(R.id.layoutTabs).visibility(View.GONE);
						else
							cQuery.id(R.id.layoutTabs).visibility(View.VISIBLE);

					}

				});
		// The loading dialog is hidden as the first step of the callback, whatever the outcome.
		mCallback.showLoadingDialog();
		// purpose=refresh asks for the user profile and the first page of all three lists in one
		// response.
		String url = ResourceTaker.getDiaryURL() + "?auth_token="
				+ ResourceTaker.userInfo.authToken + "&user_id=" + userId
				+ "&purpose=refresh";
		// Logs only the base URL, not the full query.
		Log.i(getClass().getName(), "get: " + ResourceTaker.getDiaryURL());
		cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				mCallback.hideLoadingDialog();
				if (json != null) {
					try {

						// Only result_code 1 is handled. Any other code leaves the lists, the
						// adapter and isRefreshError as they were, with no popup.
						if (json.getInt("result_code") == 1) {
							JSONObject userJson = json.getJSONObject("user");
							userInfo.userId = userJson.getInt("id");
							userInfo.nickname = userJson.getString("nickname");
							userInfo.gender = userJson.getInt("gender");
							userInfo.avatar = userJson.getString("avatar");
							userInfo.ateCount = userJson.getInt("ate_sum");
							userInfo.photoCount = userJson.getInt("pic_sum");
							desirePosts = new ResourceTaker(getActivity())
									.getPostInList(json
											.getJSONArray("desire_cards"));
							// The server reports how many items it skipped, so received plus
							// skipped below page_size means no further page. With page_size 25, 20
							// cards and a skip of 3 give 23 < 25, so desireMore goes false; 22
							// cards and a skip of 3 reach 25 and keep it true.
							if (desirePosts.size()
									+ json.getInt("desire_skip_item_count") < json
										.getInt("page_size")) {
								desireMore = false;
							}
							for (Post post : desirePosts) {
								if (post.item_id > maxDesireId) {
									maxDesireId = post.item_id;
								}
							}
							atePosts = new ResourceTaker(getActivity())
									.getPostInList(json
											.getJSONArray("ate_cards"));

							if (atePosts.size()
									+ json.getInt("ate_skip_item_count") < json
										.getInt("page_size")) {
								// Only the ate list switches off pull-to-load here because ate
								// (type 2) is the tab shown first; switchType applies the other
								// flags later.
								ateMore = false;
								((XListView)cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(false);
							}
							for (Post post : atePosts) {
								if (post.item_id > maxAteId) {
									maxAteId = post.item_id;
								}
							}
							
							// Restaurants carry no skip count, so a short page alone ends the
							// collection.
							collection = new ResourceTaker(getActivity())
							.getRestaurantInList(json);
							if(collection.size()<json.getInt("page_size")) {
								collectionMore = false;
							}
							
							// Sets the empty text at once; getCount sets it again on the notify
							// below.
							if (atePosts.size() == 0) {
								cQuery.id(R.id.txtNoRecord)
										.text(getActivity().getString(
												R.string.diary_ate_no_record))
										.visibility(View.VISIBLE);
							} else {
								cQuery.id(R.id.txtNoRecord).visibility(
										View.INVISIBLE);
							}
							
							
							isRefreshError = false;
							
							adapter.notifyDataSetChanged();
						}

					} catch (JSONException e) {
						// A missing key throws from the middle of the parse, and any list or user
						// field assigned before that key keeps its new value.
						e.printStackTrace();
						new CustomPopupNoButton(getActivity())
								.setContent(R.string.circle_refresh_error)
								.setIcon(R.drawable.warning).show(1500);
						isRefreshError = true;
						adapter.notifyDataSetChanged();
					}
				} else {
					new CustomPopupNoButton(getActivity())
							.setContent(R.string.circle_refresh_error)
							.setIcon(R.drawable.warning).show(1500);
					
					isRefreshError = true;
					adapter.notifyDataSetChanged();
				}
				
				// After the data changes, a selection deeper than row 2 is moved back to row 2,
				// the first card.
				if(cQuery.id(R.id.diary_list).getListView().getSelectedItemPosition() >2) {
					cQuery.id(R.id.diary_list).getListView().setSelection(2);
				}
			}
		});
		// Marks the floating ate tab as selected to match the starting currentType of 2.
		cQuery.id(R.id.txtTabAte).selected(true);
		// Each floating tab selects itself, sets its own text to #F88421 and the other two to
		// white, then calls switchType with its type.
		cQuery.id(R.id.txtTabAte).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				v.setSelected(true);
				tabsQuery.id(R.id.txtTabWanted).selected(false);
				tabsQuery.id(R.id.txtTabWanted).textColor(Color
						.parseColor("#FFFFFF"));
				tabsQuery.id(R.id.txtTabCollection).selected(false);
				tabsQuery.id(R.id.txtTabCollection).textColor(Color
						.parseColor("#FFFFFF"));

				tabsQuery.id(R.id.txtTabAte).textColor(Color
						.parseColor("#F88421"));
				switchType(2);

			}
		});

		cQuery.id(R.id.txtTabWanted).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				v.setSelected(true);
				tabsQuery.id(R.id.txtTabAte).selected(false);
				tabsQuery.id(R.id.txtTabAte).textColor(Color
						.parseColor("#FFFFFF"));
				tabsQuery.id(R.id.txtTabCollection).selected(false);
				tabsQuery.id(R.id.txtTabCollection).textColor(Color
						.parseColor("#FFFFFF"));

				tabsQuery.id(R.id.txtTabWanted).textColor(Color
						.parseColor("#F88421"));
				switchType(1);

			}
		});

		cQuery.id(R.id.txtTabCollection).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				v.setSelected(true);
				tabsQuery.id(R.id.txtTabAte).selected(false);
				tabsQuery.id(R.id.txtTabAte).textColor(Color
						.parseColor("#FFFFFF"));
				tabsQuery.id(R.id.txtTabWanted).selected(false);
				tabsQuery.id(R.id.txtTabWanted).textColor(Color
						.parseColor("#FFFFFF"));

				tabsQuery.id(R.id.txtTabCollection).textColor(Color
						.parseColor("#F88421"));
				switchType(3);

			}
		});
	}

	/**
	 * Replaces any post in either list whose postId matches the returned post, keeping its
	 * position. cardindex only guards against -1, and postId must be non-null because intValue is
	 * called on it.
	 */
	public void onResultFromPostDetail(int cardindex, Post post) {

		if (cardindex != -1) {
			for (int a = 0; a < atePosts.size(); a++) {

				if (atePosts.get(a).postId.intValue() == post.postId.intValue()) {
					atePosts.remove(a);
					atePosts.add(a, post);
					adapter.notifyDataSetChanged();
				}
			}

			for (int b = 0; b < desirePosts.size(); b++) {

				if (desirePosts.get(b).postId.intValue() == post.postId.intValue()) {
					desirePosts.remove(b);
					desirePosts.add(b, post);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Removes the collected restaurant whose name equals the returned one's; entries are matched
	 * by name, not by object identity.
	 */
	public void onResultFromRestaurantDetail(int restauindex, Restaurant restaurant) {

		if (restauindex != -1) {
			for (int b = 0; b < collection.size(); b++) {
				if(collection.get(b).name.equals(restaurant.name)) {
					collection.remove(b);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Types 1 and 2 page through the cards endpoint and type 3 through the collections endpoint,
	 * each with its own counter and flag.
	 */
	private void loadMore(final int type) {

		// Stays at 1 for a type outside 1 to 3.
		int currentPage = 1;
		switch (type) {
		case 1:
			currentPage = desirePage;
			break;
		case 2:
			currentPage = atePage;
			break;
		case 3:
			currentPage = collectionPage;
			break;
		}

		if (type < 3) {
			// kind is the tab type, and last_receive_item_id is maxAteId for type 2 and
			// maxDesireId otherwise.
			String url = ResourceTaker.getGetCardsURL() + "?auth_token="
					+ ResourceTaker.userInfo.authToken + "&kind=" + type
					+ "&page=" + (currentPage + 1)
					+ "&last_receive_item_id="
					+ (type == 2 ? maxAteId : maxDesireId)
					+ "&user_id=" + ResourceTaker.userInfo.userId + "&purpose=load_more";

			Log.i(getClass().getName(), ResourceTaker.getGetCardsURL());
			cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

				@Override
				public void callback(String url, JSONObject json,
						AjaxStatus status) {

					// Every path of this callback ends by stopping the load-more footer, even when
					// it shows an error popup.
					if (json != null) {

						// Parsed cards are appended and shown before the paging keys are read, so
						// they stay in the list even if that read throws.
						if (type == 2) {
							List<Post> posts = new ResourceTaker(getActivity()).getPostInList(json);
							atePosts.addAll(posts);
						} else {
							List<Post> posts = new ResourceTaker(getActivity()).getPostInList(json);
							desirePosts.addAll(posts);
						}
						adapter.notifyDataSetChanged();

						try {
							JSONArray array = json.getJSONArray("cards");
							// Same end rule as the refresh: returned cards plus skip_item_count
							// below page_size ends the list and disables pull-to-load; otherwise
							// the page counter advances.
							if(array.length() + json.getInt("skip_item_count")  < json
									.getInt("page_size")) {
								if(type == 2) {
									ateMore = false;
								} else {
									desireMore = false;
								}
								((XListView)cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(false);
							} else {
								if(type == 2) {
									atePage += 1;
								} else {
									desirePage += 1;
								}
								((XListView)cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(true);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							new CustomPopupNoButton(getActivity())
									.setContent(R.string.circle_loadmore_error)
									.setIcon(R.drawable.warning).show(1500);
						}
					} else {
						new CustomPopupNoButton(getActivity())
								.setContent(R.string.circle_loadmore_error)
								.setIcon(R.drawable.warning).show(1500);
					}
					((XListView) cQuery.id(R.id.diary_list).getView()).stopLoadMore();
				}

			});
		} else {
			// Requests collectionPage + 1 for this user, like the card branch.
			String url = ResourceTaker.getGetCollectionsURL() +
					 "&page=" + (currentPage + 1) + "&user_id=" + ResourceTaker.userInfo.userId;
			Log.i(getClass().getName(), url);
			cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

				@Override
				public void callback(String url, JSONObject json,
						AjaxStatus status) {
					
					if (json != null) {

						List<Restaurant> newRests = new ResourceTaker(getActivity()).getRestaurantInList(json);
						collection.addAll(newRests);
						
						adapter.notifyDataSetChanged();
						try {
							// A page shorter than page_size ends the collection; otherwise
							// collectionPage advances and pull-to-load stays on.
							if(newRests.size() < json
									.getInt("page_size")) {
								collectionMore = false;
								((XListView)cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(false);
							} else {
								collectionPage += 1;
								((XListView)cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(true);
								
							}
						} catch (JSONException e) {
							e.printStackTrace();
							new CustomPopupNoButton(getActivity())
									.setContent(R.string.circle_loadmore_error)
									.setIcon(R.drawable.warning).show(1500);
						}
					} else {
						new CustomPopupNoButton(getActivity())
								.setContent(R.string.circle_loadmore_error)
								.setIcon(R.drawable.warning).show(1500);
					}
					((XListView) cQuery.id(R.id.diary_list).getView()).stopLoadMore();		
				}
			});
			
		}
	}

	/**
	 * Row 0 is the profile header, row 1 the tab row, and rows 2 and up are items of the current
	 * list. Every row is inflated fresh and convertView is not reused.
	 */
	class CardAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			// Besides counting, this sets the empty-state text on every call, so any
			// notifyDataSetChanged also refreshes it. With isRefreshError set, an empty list shows
			// the no-network message instead of the tab's usual empty text.
			if (currentType == 2) {
				if (atePosts.size() == 0) {
					if(isRefreshError)
					{
						cQuery.id(R.id.txtNoRecord).text("无法连网，请检查网络").visibility(View.VISIBLE);
					}else {
						cQuery.id(R.id.txtNoRecord)
						.text(getActivity().getString(
								R.string.diary_ate_no_record))
						.visibility(View.VISIBLE);
					}
					
				} else {
					cQuery.id(R.id.txtNoRecord).visibility(View.INVISIBLE);
				}
			} else if (currentType == 1) {
				if (desirePosts.size() == 0) {
					if(isRefreshError)
					{
						cQuery.id(R.id.txtNoRecord).text("无法连网，请检查网络").visibility(View.VISIBLE);
					}else {
						cQuery.id(R.id.txtNoRecord)
						.text("多收藏一些美食\n\n日记抒情，唇齿留香")
						.visibility(View.VISIBLE);
					}
				} else {
					cQuery.id(R.id.txtNoRecord).visibility(View.INVISIBLE);
				}
			} else {
				
				if (collection.size() == 0) {
					if(isRefreshError)
					{
						cQuery.id(R.id.txtNoRecord).text("无法连网，请检查网络").visibility(View.VISIBLE);
					}else {
						cQuery.id(R.id.txtNoRecord)
						.text(getActivity().getString(
								R.string.diary_desire_no_record))
						.visibility(View.VISIBLE);
					}
				} else {
					cQuery.id(R.id.txtNoRecord).visibility(View.INVISIBLE);
				}
			}

			// Always two rows more than the current list, so an empty list still shows the header
			// and the tabs.
			return currentType == 2 ? atePosts.size() + 2
					: (currentType == 1 ? desirePosts.size() + 2 : collection.size() + 2);
		}

		@Override
		public Object getItem(int position) {

			// Valid only for positions 2 and up, because 0 and 1 map to indices -2 and -1.
			return currentType == 2 ? atePosts.get(position - 2)
					: (currentType == 1 ? desirePosts.get(position - 2)
							: collection.get(position - 2));
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View itemView = null;
			// Each branch assigns the aQuery field for the new row, and the add...Photos helpers
			// add images through that field, so it must point at this row before they are called.
			if (position == 0) {
				itemView = getActivity().getLayoutInflater().inflate(
						R.layout.item_diary_userinfo, null, false);
				aQuery = new AQuery(itemView);
				aQuery.id(R.id.txtRemark).text(userInfo.nickname);
				if (userInfo.avatar != null) {
					ImageOptions options = new ImageOptions();
					// Sizes the image request to 132. A URL ending in "/0" has the 0 replaced,
					// turning ".../0" into ".../132"; any other URL gets "!132" appended.
					options.round = 66;
					String url = userInfo.avatar;
					if (url.endsWith("/0")) {
						url = url.substring(0, url.length() - 1) + "132";
					} else {
						url += "!132";
					}
					aQuery.id(R.id.imgAvatar).image(url, options)
							.clicked(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									startActivity(new Intent(getActivity(),
											PhotoViewActivity.class)
											.putExtra("isAvatar", true)
											.putExtra("avatar",userInfo.avatar));
								}
							});
				}
				// Gender 0 shows the female icon; every other value shows the male icon.
				if (userInfo.gender == 0) {
					aQuery.id(R.id.remark_icon).getImageView()
							.setBackgroundResource(R.drawable.female);
					aQuery.id(R.id.remark_icon).getImageView()
							.setVisibility(View.VISIBLE);
				} else {
					aQuery.id(R.id.remark_icon).getImageView()
							.setBackgroundResource(R.drawable.male);
					aQuery.id(R.id.remark_icon).getImageView()
							.setVisibility(View.VISIBLE);
				}
				
				aQuery.id(R.id.txtPhotoCount).text(""+userInfo.photoCount);
				aQuery.id(R.id.txtRestCount).text(""+userInfo.ateCount);
			} else if (position == 1) { // tabs

				itemView = getActivity().getLayoutInflater().inflate(
						R.layout.item_diary_tab, null, false);
				aQuery = new AQuery(itemView);

				// The tab row is re-inflated on every call, so its selection and colours are
				// rebuilt from currentType each time.
				if (currentType == 2) {
					aQuery.id(R.id.txtTabAte).getView().setSelected(true);
					aQuery.id(R.id.txtTabWanted).getView().setSelected(false);
					aQuery.id(R.id.txtTabCollection).getView().setSelected(false);
					aQuery.id(R.id.txtTabAte).textColor(Color
							.parseColor("#F88421"));
					aQuery.id(R.id.txtTabWanted).textColor(Color
							.parseColor("#FFFFFF"));
					aQuery.id(R.id.txtTabCollection).textColor(Color
							.parseColor("#FFFFFF"));
				} else if (currentType == 1) {
					aQuery.id(R.id.txtTabWanted).getView().setSelected(true);
					aQuery.id(R.id.txtTabAte).getView().setSelected(false);
					aQuery.id(R.id.txtTabCollection).getView().setSelected(false);
					aQuery.id(R.id.txtTabWanted).textColor(Color
							.parseColor("#F88421"));
					aQuery.id(R.id.txtTabAte).textColor(Color
							.parseColor("#FFFFFF"));
					aQuery.id(R.id.txtTabCollection).textColor(Color
							.parseColor("#FFFFFF"));
				} else {
					aQuery.id(R.id.txtTabCollection).getView().setSelected(true);
					aQuery.id(R.id.txtTabWanted).getView().setSelected(false);
					aQuery.id(R.id.txtTabAte).getView().setSelected(false);
					aQuery.id(R.id.txtTabCollection).textColor(Color
							.parseColor("#F88421"));
					aQuery.id(R.id.txtTabWanted).textColor(Color
							.parseColor("#FFFFFF"));
					aQuery.id(R.id.txtTabAte).textColor(Color
							.parseColor("#FFFFFF"));
				}

				// Each handler gives the same selection and colours to the views found through
				// cQuery and through tabsQuery, so both tab bars agree, then switchType rebuilds
				// the list.
				aQuery.id(R.id.txtTabAte)
						.clicked(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								cQuery.id(R.id.txtTabAte).getView().setSelected(true);
								cQuery.id(R.id.txtTabWanted).getView().setSelected(false);
								cQuery.id(R.id.txtTabCollection).getView().setSelected(false);
								cQuery.id(R.id.txtTabAte)
										.textColor(Color.parseColor("#F88421"));
								cQuery.id(R.id.txtTabWanted)
										.textColor(Color.parseColor("#FFFFFF"));
								cQuery.id(R.id.txtTabCollection)
										.textColor(Color.parseColor("#FFFFFF"));

								tabsQuery.id(R.id.txtTabAte).getView().setSelected(true);
								tabsQuery.id(R.id.txtTabWanted).getView().setSelected(false);
								tabsQuery.id(R.id.txtTabCollection).getView().setSelected(false);
								tabsQuery.id(R.id.txtTabAte)
										.textColor(Color.parseColor("#F88421"));
								tabsQuery.id(R.id.txtTabWanted)
										.textColor(Color.parseColor("#FFFFFF"));
								tabsQuery.id(R.id.txtTabCollection)
										.textColor(Color.parseColor("#FFFFFF"));
								switchType(2);
							}
						});
				aQuery.id(R.id.txtTabWanted)
						.clicked(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								cQuery.id(R.id.txtTabWanted).getView().setSelected(true);
								cQuery.id(R.id.txtTabAte).selected(false);
								cQuery.id(R.id.txtTabCollection).getView().setSelected(false);
								cQuery.id(R.id.txtTabWanted)
										.textColor(Color.parseColor("#F88421"));
								cQuery.id(R.id.txtTabAte)
										.textColor(Color.parseColor("#FFFFFF"));
								cQuery.id(R.id.txtTabCollection)
										.textColor(Color.parseColor("#FFFFFF"));

								tabsQuery.id(R.id.txtTabWanted).getView().setSelected(true);
								tabsQuery.id(R.id.txtTabAte).selected(false);
								tabsQuery.id(R.id.txtTabCollection).getView().setSelected(false);
								tabsQuery.id(R.id.txtTabWanted)
										.textColor(Color.parseColor("#F88421"));
								tabsQuery.id(R.id.txtTabAte)
										.textColor(Color.parseColor("#FFFFFF"));
								tabsQuery.id(R.id.txtTabCollection)
										.textColor(Color.parseColor("#FFFFFF"));
								switchType(1);

							}
						});
				aQuery.id(R.id.txtTabCollection)
						.clicked(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								cQuery.id(R.id.txtTabWanted).getView().setSelected(false);
								cQuery.id(R.id.txtTabAte).selected(false);
								cQuery.id(R.id.txtTabCollection).getView().setSelected(true);
								cQuery.id(R.id.txtTabWanted)
										.textColor(Color.parseColor("#FFFFFF"));
								cQuery.id(R.id.txtTabAte)
										.textColor(Color.parseColor("#FFFFFF"));
								cQuery.id(R.id.txtTabCollection)
										.textColor(Color.parseColor("#F88421"));

								tabsQuery.id(R.id.txtTabWanted).getView().setSelected(false);
								tabsQuery.id(R.id.txtTabAte).selected(false);
								tabsQuery.id(R.id.txtTabCollection).getView().setSelected(true);
								tabsQuery.id(R.id.txtTabWanted)
										.textColor(Color.parseColor("#FFFFFF"));
								tabsQuery.id(R.id.txtTabAte)
										.textColor(Color.parseColor("#FFFFFF"));
								tabsQuery.id(R.id.txtTabCollection)
										.textColor(Color.parseColor("#F88421"));
								switchType(3);

							}
						});
			} else if (currentType < 3) { // ate or desire cards

				// Ate and desired posts share this branch; only the layout and the source list
				// differ.
				Post post = null;
				if (currentType == 2) {
					itemView = getActivity().getLayoutInflater().inflate(
							R.layout.item_card_ate, null, false);
					post = atePosts.get(position - 2);
				} else {
					itemView = getActivity().getLayoutInflater().inflate(
							R.layout.item_card_want, null, false);
					post = desirePosts.get(position - 2);
				}

				aQuery = new AQuery(itemView);
				// Only desired cards show the author: the remark when it is not blank, otherwise
				// the nickname. Tapping the avatar opens that author's diary.
				if (currentType == 1) {
					// 备注用户名
					if (post.remark == null || post.remark.trim().equals("")) {
						aQuery.id(R.id.card_nick_name).text(post.nickname);
					} else {
						aQuery.id(R.id.card_nick_name).text(post.remark);
					}

					String avatar = post.avatar;
					if (avatar.endsWith("/0")) {
						avatar = avatar.substring(0, avatar.length() - 1)
								+ "132";
					} else {
						avatar += "!132";
					}
					ImageOptions avatarOption = new ImageOptions();
					avatarOption.round = 66;
					avatarOption.preset = defaultAvatar;
					avatarOption.animation = AQuery.FADE_IN_NETWORK;
					if (avatar == null || avatar.trim().equals("")
							|| avatar.trim().equals("http://!132")) {
						aQuery.id(R.id.card_avatar).image(defaultAvatar);
					} else {
						aQuery.id(R.id.card_avatar).image(avatar, avatarOption);
					}

					// The post is stored as the view tag, so the listener reads the post from the
					// tapped view.
					aQuery.id(R.id.card_avatar).tag(post)
							.clicked(new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									startActivity(new Intent(getActivity(),
											DiaryActivity.class)
											.putExtra("user_id",
													((Post) v.getTag()).uid)
											.putExtra(
													"user_name",
													((Post) v.getTag()).nickname));

								}
							});
				}
				
				aQuery.id(R.id.txtRestName).text(post.restaurantName);
				

				aQuery.id(R.id.layoutInfo).tag(post)
						.clicked(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								Post post = (Post) v.getTag();
								
								// Opens the post detail with request code 150, and card_index is
								// the post's index in the current list. user_id is put twice, and
								// the later value, userId, replaces post.uid in the intent.
								startActivityForResult(new Intent(
										getActivity(),
										PostDetailActivity.class).putExtra(
										"source_user_id", userInfo.userId)
										.putExtra("source", currentType == 1 ? "my_desire" : "ate")
										.putExtra("card_id", post.id)
										.putExtra("user_id", post.uid)
										.putExtra("kind", currentType)
										.putExtra("post", post)
										.putExtra("fromAte",
												currentType == 2)
										.putExtra("fromWant",
												currentType != 2)
										.putExtra("user_id", userId)
										.putExtra("post_at", post.time)
										.putExtra("card_index", currentType == 2 ?
														atePosts.indexOf(post) : 
															desirePosts.indexOf(post)), 150);
							}
						});

				// Maps the photo count to rows: 1 is one large image, 2 one row of two, 3 one row
				// of three, 4 two rows of two, 5 or 6 two rows of three, and 7 to 9 three rows of
				// three. 0 or more than 9 adds no photos.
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
				default:
					break;
				}
				// Relative time: under 10 s is "soon", then seconds, minutes and hours, and from
				// 24 h on a formatted date. For example, past = 125000 ms gives 125000 / 1000 / 60
				// = 2 minutes.
				long past = (new Date()).getTime() - post.time;

				if (past < 10000) {
					aQuery.id(R.id.txtTime).text(
							getString(R.string.circle_soon_ago));

				} else if (past < 60000) {
					long seconds = past / 1000;
					aQuery.id(R.id.txtTime).text(
							seconds + getString(R.string.circle_seconds_ago));

				} else if (past < 3600000) {
					long minutes = past / 1000 / 60;
					aQuery.id(R.id.txtTime).text(
							minutes + getString(R.string.circle_mintues_ago));
				} else if (past < 86400000) {
					long hours = past / 1000 / 60 / 60;
					aQuery.id(R.id.txtTime).text(
							hours + getString(R.string.circle_hours_ago));
				} else {
					DateFormat df = new SimpleDateFormat(
							getString(R.string.circle_date_format));
					aQuery.id(R.id.txtTime).text(
							df.format(new Date(post.time)));
				}

				final Post cardPost = post;
				// Asks for confirmation, then posts card_id and the current kind. On result_code 1
				// the card leaves the current list, a desired card is also passed to removeWant,
				// and switchType(currentType) redraws the list and re-applies pull-to-load.
				aQuery.id(R.id.btnDelete).clicked(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						new CustomPopupDialog(getActivity())
								.setContent(
										getString(R.string.circle_delete_card))
								.setFirstButton(
										getString(R.string.text_cancel),
										new View.OnClickListener() {

											@Override
											public void onClick(View v) {

											}
										})
								.setSecondButton(
										getString(R.string.text_yes),
										new View.OnClickListener() {

											@Override
											public void onClick(View v) {

												mCallback.showLoadingDialog();
												Map<String, Object> params = new HashMap<String, Object>();
												params.put("auth_token",
														ResourceTaker.userInfo.authToken);
												params.put("card_id",
														cardPost.id);
												params.put("kind",
														currentType);

												cQuery.ajax(
														ResourceTaker.getDeleteCardURL(),
														params,
														JSONObject.class,
														new AjaxCallback<JSONObject>() {

															@Override
															public void callback(
																	String url,
																	JSONObject json,
																	AjaxStatus status) {
																mCallback.hideLoadingDialog();
																if (json != null) {
																	try {
																		if (json.getInt("result_code") == 1) {
																			if (currentType == 2) {
																				atePosts.remove(cardPost);
																			} else {
																				desirePosts.remove(cardPost);
																				new ResourceTaker(
																						getActivity())
																						.removeWant(
																								cardPost.uid,
																								cardPost.id);
																			}
																			switchType(currentType);

																		} else {
																			new CustomPopupNoButton(
																					getActivity())
																					.setContent(
																							getString(
																									R.string.card_delete_failed))
																					.setIcon(
																							R.drawable.warning)
																					.show(1500);
																		}
																	} catch (JSONException e) {

																		e.printStackTrace();
																	}
																} else {
																	new CustomPopupNoButton(
																			getActivity())
																			.setContent(
																					getString(R.string.card_delete_failed))
																			.setIcon(
																					R.drawable.warning)
																			.show(1500);
																}

															}
														});
											}
										}).show();

					}
				});

			} else {
				// Collected restaurant row.
				Restaurant restaurant = null;
				itemView = getActivity().getLayoutInflater().inflate(
						R.layout.item_resturant_diary, null, false);
				restaurant = collection.get(position - 2);

				aQuery = new AQuery(itemView);
				String url = restaurant.url;
				// URLs that contain both "http" and the host word checked here get "!300"
				// appended; an empty URL shows the default restaurant image.
				if (url.contains("http") && url.contains("upaiyun")) {
					url += "!300";
				}

				if (url.equals("")) {
					aQuery.id(R.id.imgPhoto).image(defaultRestImage);
				} else {
					aQuery.id(R.id.imgPhoto).image(url, true, true, 0, 0,
							defaultRestImage, AQuery.FADE_IN_NETWORK);
				}
				aQuery.id(R.id.txtName).text(restaurant.name);
				aQuery.id(R.id.txtTime).text(restaurant.businessHours);
				aQuery.id(R.id.txtPrice).text(restaurant.priceRange);
				aQuery.id(R.id.txtArea).text(restaurant.area);
				GradientDrawable gd = null;
				int strokeWidth = 0; // 边框宽度
				int roundRadius = 15; // 圆角半径
				int strokeColor = Color.parseColor("#FFFFFF");// 边框颜色
				int fillColor = Color.parseColor("#fec56a");// 内部填充颜色

				// Up to three tags are shown, each on a rounded background of its own colour.
				// strokeWidth is 0, so no border is drawn, and with no tags the whole tag layout
				// is hidden.
				if (restaurant.tags.size() > 0) {
					gd = new GradientDrawable();// 创建drawable
					gd.setColor(fillColor);
					gd.setCornerRadius(roundRadius);
					gd.setStroke(strokeWidth, strokeColor);
					aQuery.id(R.id.txtTag1).text(restaurant.tags.get(0).desc)
							.getTextView().setBackgroundDrawable(gd);
				} else {
					aQuery.id(R.id.layoutTags).gone();
				}

				if (restaurant.tags.size() > 1) {
					strokeColor = Color.parseColor("#FFFFFF");// 边框颜色
					fillColor = Color.parseColor("#87BCFD");// 内部填充颜色
					gd = new GradientDrawable();// 创建drawable
					gd.setColor(fillColor);
					gd.setCornerRadius(roundRadius);
					gd.setStroke(strokeWidth, strokeColor);
					aQuery.id(R.id.txtTag2).text(restaurant.tags.get(1).desc)
							.getTextView().setBackgroundDrawable(gd);
				}

				if (restaurant.tags.size() > 2) {
					strokeColor = Color.parseColor("#FFFFFF");// 边框颜色
					fillColor = Color.parseColor("#F4656F");// 内部填充颜色
					gd = new GradientDrawable();// 创建drawable
					gd.setColor(fillColor);
					gd.setCornerRadius(roundRadius);
					gd.setStroke(strokeWidth, strokeColor);
					aQuery.id(R.id.txtTag3).text(restaurant.tags.get(2).desc)
							.getTextView().setBackgroundDrawable(gd);
				}

				// Opens the restaurant screen with request code 180, passing the restaurant's
				// index in the collection.
				aQuery.id(R.id.layoutInfo).tag(restaurant)
						.clicked(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								Restaurant restaurant = (Restaurant) v.getTag();
								startActivityForResult(new Intent(getActivity(),
										RestaurantActivity.class).putExtra(
										"restaurant", restaurant).putExtra(
										"restau_index",
										collection.indexOf(restaurant))
										.putExtra("userid", userId), 180);
							}
						});
			}
			return itemView;
		}
	}

	/**
	 * Adds one square image, as wide as 0.89092 of the display width (1080 px gives 962), to the
	 * first photo line of the row aQuery points at.
	 */
	private void addOnlyOnePhoto(Post post) {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int imageSize = (int) ((float) display.getWidth() * 0.89092f);
		ImageView imgDish = new ImageView(getActivity());
		AQuery imgDishQuery = new AQuery(imgDish).id(imgDish);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				imageSize, imageSize);
		imgDish.setLayoutParams(params);
		imgDish.setScaleType(ImageView.ScaleType.FIT_XY);
		String url = post.images.get(0).url;
		imgDishQuery.image(url, true, true, 0, 0, defaultImage, AQuery.FADE_IN_NETWORK);
		((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView())
				.addView(imgDish);
	}



	private void addTwoPhotos(Post post, int line) {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int imageSize = (int) ((float) display.getWidth() * 0.88659f / 2);
		ImageView imgDish1 = new ImageView(getActivity());
		AQuery imgDishQuery = new AQuery(imgDish1).id(imgDish1);
		FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
				imageSize, imageSize);
		imgDish1.setLayoutParams(params1);
		imgDish1.setScaleType(ImageView.ScaleType.FIT_XY);
		String url = line == 0 ? post.images.get(0).url
				: post.images.get(2).url;
		if (url.startsWith("http"))
			url = url + "!half";
		imgDishQuery
				.image(url, true, true, 0, 0, defaultImage, AQuery.FADE_IN_NETWORK);
		if (line == 0) {
			((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView())
					.addView(imgDish1);
		} else {
			((FrameLayout) aQuery.id(R.id.layoutPhotoSecondLine).visibility(
					View.VISIBLE).getView()).addView(imgDish1);
		}

		ImageView imgDish2 = new ImageView(getActivity());
		AQuery imgDishQuery1 = new AQuery(imgDish2).id(imgDish2);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				imageSize, imageSize);
		// The second image is pushed right, so the pair sits at the two edges of the FrameLayout.
		params.gravity = Gravity.RIGHT;
		imgDish2.setLayoutParams(params);
		imgDish2.setScaleType(ImageView.ScaleType.FIT_XY);
		url = line == 0 ? post.images.get(1).url : post.images.get(3).url;
		if (url.startsWith("http"))
			url = url + "!half";
		imgDishQuery1.image(url, true, true, 0, 0,
				defaultImage, AQuery.FADE_IN_NETWORK);
		if (line == 0) {
			((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView())
					.addView(imgDish2);
		} else {
			((FrameLayout) aQuery.id(R.id.layoutPhotoSecondLine).getView())
					.addView(imgDish2);
		}
	}

	private void addThreePhotos(Post post, int line) {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		// Three squares per line, each a third of 0.87826 of the display width; 1080 px gives 316.
		// Line n uses images 3n to 3n + 2, placed left, centre and right.
		int imageSize = (int) ((float) display.getWidth() * 0.87826f / 3);
		ImageView imgDish1 = new ImageView(getActivity());
		AQuery imgDishQuery = new AQuery(imgDish1).id(imgDish1);
		FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
				imageSize, imageSize);
		imgDish1.setLayoutParams(params1);
		imgDish1.setScaleType(ImageView.ScaleType.FIT_XY);
		String url;
		switch (line) {
		case 0:
			url = post.images.get(0).url;
			break;
		case 1:
			url = post.images.get(3).url;
			break;
		case 2:
		default:
			url = post.images.get(6).url;
			break;
		}
		if (url.startsWith("http"))
			url = url + "!onethird";

		imgDishQuery.image(url, true, true, 0, 0, defaultImage, AQuery.FADE_IN_NETWORK);

		switch (line) {
		case 0:
			((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView())
					.addView(imgDish1);
			break;
		case 1:
			((FrameLayout) aQuery.id(R.id.layoutPhotoSecondLine).visibility(
					View.VISIBLE).getView()).addView(imgDish1);
			break;
		case 2:
		default:
			((FrameLayout) aQuery.id(R.id.layoutPhotoThirdLine).visibility(
					View.VISIBLE).getView()).addView(imgDish1);
			break;
		}

		boolean hasSecond = true;
		if (line == 2 && post.images.size() < 8)
			hasSecond = false;
		if (hasSecond) {
			ImageView imgDish2 = new ImageView(getActivity());
			AQuery imgDishQuery1 = new AQuery(imgDish2).id(imgDish2);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					imageSize, imageSize);
			params.gravity = Gravity.CENTER;
			imgDish2.setLayoutParams(params);
			imgDish2.setScaleType(ImageView.ScaleType.FIT_XY);
			switch (line) {
			case 0:
				url = post.images.get(1).url;
				break;
			case 1:
				url = post.images.get(4).url;
				break;
			case 2:
			default:
				url = post.images.get(7).url;
				break;
			}
			if (url.startsWith("http"))
				url = url + "!onethird";
			imgDishQuery1.image(url, true, true, 0, 0,
					defaultImage, AQuery.FADE_IN_NETWORK);
			switch (line) {
			case 0:
				((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView())
						.addView(imgDish2);
				break;
			case 1:
				((FrameLayout) aQuery.id(R.id.layoutPhotoSecondLine).getView())
						.addView(imgDish2);
				break;
			case 2:
			default:
				((FrameLayout) aQuery.id(R.id.layoutPhotoThirdLine).getView())
						.addView(imgDish2);
				break;
			}
		}

		boolean hasThird = true;
		if (line == 1 && post.images.size() < 6)
			hasThird = false;
		if (line == 2 && post.images.size() < 9)
			hasThird = false;
		if (hasThird) {
			ImageView imgDish3 = new ImageView(getActivity());
			AQuery imgDishQuery1 = new AQuery(imgDish3).id(imgDish3);
			FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(
					imageSize, imageSize);
			params3.gravity = Gravity.RIGHT;
			imgDish3.setLayoutParams(params3);
			imgDish3.setScaleType(ImageView.ScaleType.FIT_XY);
			switch (line) {
			case 0:
				url = post.images.get(2).url;
				break;
			case 1:
				url = post.images.get(5).url;
				break;
			case 2:
			default:
				url = post.images.get(8).url;
				break;
			}
			if (url.startsWith("http"))
				url = url + "!onethird";
			imgDishQuery1.image(url, true, true, 0, 0,
					defaultImage, AQuery.FADE_IN_NETWORK);
			switch (line) {
			case 0:
				((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView())
						.addView(imgDish3);
				break;
			case 1:
				((FrameLayout) aQuery.id(R.id.layoutPhotoSecondLine).getView())
						.addView(imgDish3);
				break;
			case 2:
			default:
				((FrameLayout) aQuery.id(R.id.layoutPhotoThirdLine).getView())
						.addView(imgDish3);
				break;
			}
		}
	}

	/**
	 * Removes by index from the ate list when type 2 is shown and from desirePosts for any other
	 * type; the index must be in range for that list.
	 */
	public void deleteCard(int cardIndex) {
		if (currentType == 2) {
			atePosts.remove(cardIndex);
		} else {
			desirePosts.remove(cardIndex);
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Notifies the adapter first so rows follow the new type, moves the selection back to row 2
	 * when it is deeper, then applies the new tab's "more" flag to pull-to-load.
	 */
	private void switchType(int type) {

		currentType = type;
		adapter.notifyDataSetChanged();
		if(cQuery.id(R.id.diary_list).getListView().getSelectedItemPosition() >2) {
			cQuery.id(R.id.diary_list).getListView().setSelection(2);
		}
		
		if(type == 2)
		{
			((XListView)cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(ateMore);
		}else if(type == 1)
		{
			((XListView)cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(desireMore);
		}else if(type == 3)
		{
			((XListView)cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(collectionMore);
		}
	}

	/**
	 * Reacts only when finish_sending is true, then repeats the diary refresh. Unlike init it
	 * resets paging first and finishes with switchType, and it does not change isRefreshError.
	 */
	private BroadcastReceiver postBroadcast = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isSent = intent.getBooleanExtra("finish_sending", false);
			if(isSent) {
				mCallback.showLoadingDialog();

				String url =ResourceTaker.getDiaryURL() + "?auth_token="
						+ ResourceTaker.userInfo.authToken + "&user_id=" + userId
						+ "&purpose=refresh";
				Log.i(getClass().getName(), "get: " + ResourceTaker.getDiaryURL());
				cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
					
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
						mCallback.hideLoadingDialog();
						if (json != null) {
							try {
								
								if (json.getInt("result_code") == 1) {
									JSONObject userJson = json.getJSONObject("user");
									userInfo.userId = userJson.getInt("id");
									userInfo.nickname = userJson.getString("nickname");
									userInfo.gender = userJson.getInt("gender");
									userInfo.avatar = userJson.getString("avatar");
									userInfo.ateCount = userJson.getInt("ate_sum");
									userInfo.photoCount = userJson.getInt("pic_sum");
									// Page counters and "more" flags start over, so the next
									// load-more asks for page 2 of the new data.
									desirePage = atePage = collectionPage = 1;
									desireMore = ateMore = collectionMore = true;
									desirePosts = new ResourceTaker(getActivity())
											.getPostInList(json
													.getJSONArray("desire_cards"));
									if (desirePosts.size()
											+ json.getInt("desire_skip_item_count") < json
												.getInt("page_size")) {
										desireMore = false;
									}
									for (Post post : desirePosts) {
										if (post.item_id > maxDesireId) {
											maxDesireId = post.item_id;
										}
									}
									atePosts = new ResourceTaker(getActivity())
											.getPostInList(json
													.getJSONArray("ate_cards"));
					
									if (atePosts.size()
											+ json.getInt("ate_skip_item_count") < json
												.getInt("page_size")) {
										ateMore = false;
										((XListView)cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(false);
									}
									for (Post post : atePosts) {
										if (post.item_id > maxAteId) {
											maxAteId = post.item_id;
										}
									}
									
									collection = new ResourceTaker(getActivity())
									.getRestaurantInList(json);
									if(collection.size()<json.getInt("page_size")) {
										collectionMore = false;
									}
									
									if (atePosts.size() == 0) {
										cQuery.id(R.id.txtNoRecord)
												.text(getActivity().getString(
														R.string.diary_ate_no_record))
												.visibility(View.VISIBLE);
									} else {
										cQuery.id(R.id.txtNoRecord).visibility(
												View.INVISIBLE);
									}

									// Redraws the list and re-applies pull-to-load for the tab on
									// screen, not only for the ate list.
									switchType(currentType);
								}
			
							} catch (JSONException e) {
								e.printStackTrace();
								new CustomPopupNoButton(getActivity())
										.setContent(R.string.circle_refresh_error)
										.setIcon(R.drawable.warning).show(1500);
							}
						} else {
							new CustomPopupNoButton(getActivity())
									.setContent(R.string.circle_refresh_error)
									.setIcon(R.drawable.warning).show(1500);
						}
					}
				});
			}
			
		}
	};

}
