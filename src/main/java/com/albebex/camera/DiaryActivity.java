/*
 * Shows one user's food diary as a single list with three leading rows (profile header, tab row,
 * placeholder) followed by ate cards, desire cards or collected restaurants, chosen by the current
 * tab. init sets up the header buttons by whether the viewer is the owner, a friend or neither,
 * then fetches the first page of all three lists in one request. loadMore appends later pages for
 * the tab on screen, and a broadcast receiver reloads every list when a post finishes sending.
 * CardAdapter reads the shared list fields and currentType on each redraw, so every callback
 * changes a list and then calls notifyDataSetChanged. onActivityResult removes or replaces entries
 * in those same lists when the detail and restaurant screens return.
 */
package com.albebex.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.albebex.camera.data.Restaurant;
import com.albebex.camera.data.UserInfo;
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

/**
 * cQuery, aQuery and sharedPreferences are not declared here. getView reassigns aQuery for every
 * row it builds, and the photo helpers add their views through aQuery, so they must run while it
 * still points at the card being built.
 */
public class DiaryActivity extends _AbstractActivity {

	/**
	 * Tab code read by the adapter, loadMore, switchType and the delete flow: 1 is desire cards, 2
	 * is ate cards, 3 is the restaurant collection. It starts at 2, which matches the ate tab that
	 * init marks as selected.
	 */
	private int currentType = 2;
	/**
	 * Diary owner being viewed. A missing "user_id" extra leaves -1, which init replaces with the
	 * logged-in user's id.
	 */
	private int userId = -1;
	/**
	 * Profile filled from the diary response. Its userId, not the userId field, is what the
	 * adapter compares with the logged-in user to decide owner-only labels and extras.
	 */
	private UserInfo userInfo = new UserInfo();

	/**
	 * Backing lists for rows 3 and up. A full load or refresh replaces them, and loadMore appends
	 * to them.
	 */
	private List<Post> desirePosts = new ArrayList<Post>();
	private List<Post> atePosts = new ArrayList<Post>();
	private List<Restaurant> collection = new ArrayList<Restaurant>();

	private CardAdapter adapter;
	/**
	 * Last page fetched for each tab. loadMore asks for page + 1 and increments the counter only
	 * when a full page came back, so a short or failed page leaves the counter unchanged.
	 */
	private int desirePage = 1;
	private int atePage = 1;
	private int collectionPage = 1;
	private int pageSum = 25;
	/**
	 * Whether each tab may still have more pages. switchType copies the flag for the selected tab
	 * into the list's pull-to-load switch.
	 */
	private boolean ateMore = true, collectionMore = true, desireMore = true;
	/**
	 * Largest item_id seen in each card list. It is only ever raised, never reset, and loadMore
	 * sends it as last_receive_item_id.
	 */
	private int maxAteId = 0, maxDesireId = 0;

	/**
	 * Set from the diary response and passed to the post detail screen as "is_friend".
	 */
	private boolean isFriend = true;
	/**
	 * Set when the server reports the posts as not open and the viewer is neither a friend nor the
	 * owner. The placeholder row then shows a fixed hint for the card tabs.
	 */
	private boolean isHide = false;
	/**
	 * Set by a failed full load and cleared by a successful one. For an empty card tab it picks
	 * the offline text over the empty-list text in the placeholder row.
	 */
	private boolean isRefreshError = false;
	/**
	 * Hint text view of the placeholder row, looked up again each time row 2 is built.
	 */
	TextView nulltext;
	/**
	 * Fallback images for dish photos, avatars and restaurant photos, loaded once in init.
	 */
	private Bitmap defaultImage, defaultAvatar, defaultRestImage;

	/**
	 * Bound to the overlay tab strip (layoutTabs), so its tabs can be relabelled and highlighted
	 * apart from the tab row that the adapter builds inside the list.
	 */
	private PelrinorQuery tabsQuery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init looks views up by id, so the layout must be set first.
		setContentView(R.layout.activity_diary);

		// init does the whole setup and the first load. onResume calls it again after a return
		// from login.
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call at the end of init.
		if (postBroadcast != null)
			unregisterReceiver(postBroadcast);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is static and shared. Clearing it before init stops later resumes from
		// rebuilding the screen again.
		if (ResourceTaker.BACK_FROM_LOGIN) {
			Log.i(getLocalClassName(), "back from login");
			ResourceTaker.BACK_FROM_LOGIN = false;
			init();
		}
	}

	private void init() {
		// These checks keep repeat calls to init, such as the one after login, from loading the
		// same bitmaps again.
		if (defaultImage == null)
			defaultImage = cQuery.getCachedImage(R.drawable.default_photo);
		if (defaultAvatar == null)
			defaultAvatar = cQuery.getCachedImage(R.drawable.default_avatar1);
		if (defaultRestImage == null)
			defaultRestImage = cQuery.getCachedImage(R.drawable.rest_default);

		// A missing extra gives -1, which the condition below treats as "own diary".
		userId = getIntent().getIntExtra("user_id", -1);
		// Owner case: either no id was passed or the id is the logged-in user's. Only the click
		// listener set here lasts; the visibility is reset before the request and set again by the
		// response handler.
		if (userId == -1 || ResourceTaker.userInfo != null && userId == ResourceTaker.userInfo.userId) {
			userId = ResourceTaker.userInfo.userId;

			cQuery.id(R.id.btnMsg).visibility(View.VISIBLE).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					startActivity(new Intent(DiaryActivity.this, SettingsActivity.class));
				}
			});
		}

		// remark init

		if (ResourceTaker.userInfo != null
				&& (getIntent().getBooleanExtra("is_friend", true) || userId == ResourceTaker.userInfo.userId || userId == -1)) {
			// The outer condition is met when the viewer is logged in and either the caller's
			// "is_friend" extra (true by default) holds or the diary is the viewer's own. Only
			// someone else's diary reaches the remark editor below; the owner case does nothing
			// here.
			if (ResourceTaker.userInfo == null || userId == ResourceTaker.userInfo.userId || userId == -1) {

			} else {
				Log.i(getLocalClassName(), "is friend");
				// Opens the comment bar to set a private display name for this user. The field is
				// prefilled from the local remark store, with the nickname as hint.
				cQuery.id(R.id.btnEditRemark).visibility(View.VISIBLE).clicked(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						cQuery.id(R.id.layoutComment).visibility(View.VISIBLE);

						// userInfo comes from the diary response, so the remark is looked up by
						// the profile id that the response returned.
						String userremark = new ResourceTaker(DiaryActivity.this).checkUsersRemark(userInfo.userId);
						// A stored remark goes into the field with the cursor at its end.
						// Otherwise the field is cleared so that only the nickname hint shows.
						if (userremark != null && !userremark.equals("")) {
							cQuery.id(R.id.edComment).getEditText().setText(userremark);
							cQuery.id(R.id.edComment).getEditText().setSelection(userremark.length());
							cQuery.id(R.id.edComment).getEditText().setHint(userInfo.nickname.trim());
							cQuery.id(R.id.edComment).getEditText().requestFocus();
						} else {
							cQuery.id(R.id.edComment).getEditText().setText("");
							cQuery.id(R.id.edComment).getEditText().setHint(userInfo.nickname.trim());
							cQuery.id(R.id.edComment).getEditText().requestFocus();

						}

						// toggleSoftInput brings up the keyboard for the field that just took
						// focus.
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						// 得到InputMethodManager的实例
						imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					}
				});

				// Saving the remark: blank input stores an empty remark, which clears it. The
				// value is sent to the server and written to local storage.
				cQuery.id(R.id.btnComment).clicked(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						if (cQuery.id(R.id.edComment).getText().toString().trim().equals(""))
							userInfo.remark = "";
						else
							userInfo.remark = cQuery.id(R.id.edComment).getText().toString().trim();

						// add to remote
						Map<String, Object> params = new HashMap<String, Object>();
						// The server request carries the viewer's token, the new remark and the
						// profile id as friend_id.
						params.put("auth_token", ResourceTaker.userInfo.authToken);
						params.put("remark_name", userInfo.remark);
						params.put("friend_id", userInfo.userId);
						// The remote save is asynchronous. The local update below runs straight
						// away and does not depend on the response.
						cQuery.ajax(ResourceTaker.getRemarkURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {

							public void callback(String url, JSONObject json, AjaxStatus status) {
								if (json != null) {
									// ajax success
									Log.i(this.getClass().getName(), json.toString());
									int resultCode;
									try {
										resultCode = json.getInt("result_code");
									} catch (JSONException e) {
										e.printStackTrace();
									}

								}
							}
						});

						// add to local
						if (cQuery.id(R.id.edComment).getText().toString().trim().equals("")) {
							if (userInfo.remark == null) {
								userInfo.remark = "";

							}
						} else {
							// For non-blank input the local copy keeps the untrimmed text, while
							// the request above sent the trimmed text.
							userInfo.remark = cQuery.id(R.id.edComment).getText().toString();
						}

						// Writes the remark to the user record and to that user's stored posts.
						// The redraw then shows it, because the header row reads userInfo.remark.
						new ResourceTaker(DiaryActivity.this).editUserRemark(userInfo.userId, userInfo.remark);
						new ResourceTaker(DiaryActivity.this).updatePostRemark(userInfo.userId, userInfo.remark);
						adapter.notifyDataSetChanged();

						// The keyboard is closed through the window token of whichever view has
						// focus, before the comment bar is hidden.
						InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						m.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
						// remark layout change
						cQuery.id(R.id.layoutComment).visibility(View.GONE);
					}
				});

			}
		} else {
			// Reached when the viewer is logged out, or the caller passed is_friend=false for
			// another user's diary.
			Log.i(getLocalClassName(), "not friend");

			// Sends a friend request for userId, but only after checkLogin returns true.
			cQuery.id(R.id.btnAddFriend).visibility(View.VISIBLE).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (checkLogin()) {
						showLoadingDialog();

						Map<String, Object> params = new HashMap<String, Object>();
						params.put("auth_token", ResourceTaker.userInfo.authToken);
						params.put("user_id", userId);

						cQuery.ajax(ResourceTaker.getRequestAddFriendURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {

							@Override
							public void callback(String url, JSONObject json, AjaxStatus status) {
								hideLoadingDialog();
								if (json != null) {
									// ajax success

									int resultCode;
									try {
										resultCode = json.getInt("result_code");
										// result_code 1 hides the button and confirms that the
										// request was sent. Any other code shows the server's
										// error_msg. A missing key lands in the catch and shows
										// the network-failure text. A null response only closes
										// the loading dialog.
										if (resultCode == 1) {
											cQuery.id(R.id.btnAddFriend).visibility(View.GONE);
											new CustomPopupNoButton(DiaryActivity.this).setContent(R.string.search_phone_request_sent)
													.setIcon(R.drawable.tick).show(1500);
										} else {
											String error_msg = json.getString("error_msg");
											new CustomPopupNoButton(DiaryActivity.this).setContent(error_msg).setIcon(R.drawable.tick)
													.show(1500);
										}
									} catch (JSONException e) {
										e.printStackTrace();
										new CustomPopupNoButton(DiaryActivity.this).setContent(R.string.failed_with_network_problem)
												.setIcon(R.drawable.tick).show(1500);
									}
								}
							}
						});

					}
				}
			});

		}
		cQuery.id(R.id.back_btn).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		// A new adapter is made on every init, so a re-init after login rebinds the list to fresh
		// state.
		adapter = new CardAdapter();
		// Pull-to-load starts enabled and is turned off once a response shows a short page.
		// Pull-to-refresh is disabled, and onRefresh is empty.
		cQuery.id(R.id.diary_list).adapter(adapter);
		((XListView) cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(true);
		((XListView) cQuery.id(R.id.diary_list).getView()).setPullRefreshEnable(false);
		((XListView) cQuery.id(R.id.diary_list).getView()).setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {

			}

			@Override
			public void onLoadMore() {
				// Loads the next page for whichever tab is selected at the moment of the pull.
				loadMore(currentType);
			}
		});

		// A separate query rooted at the overlay strip, so tabsQuery.id finds the overlay's tab
		// views.
		tabsQuery = new PelrinorQuery(cQuery.id(R.id.layoutTabs).getView());

		cQuery.id(R.id.diary_list).getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// While the first visible row is 0 or 1, the in-list tab row is still
				// reachable at the top, so the overlay tab strip (layoutTabs) stays hidden. It is
				// shown only after the list scrolls past those rows.
				if (firstVisibleItem <= 1) {
					cQuery.id(R.id.layoutTabs).visibility(View.GONE);
				} else {
					cQuery.id(R.id.layoutTabs).visibility(View.VISIBLE);
				}
			}
		});

		// All three header buttons are hidden before the request, and the response handler chooses
		// which one to show. A failed load therefore leaves every button hidden.
		showLoadingDialog();
		cQuery.id(R.id.btnAddFriend).visibility(View.GONE);
		cQuery.id(R.id.btnEditRemark).visibility(View.GONE);
		cQuery.id(R.id.btnMsg).visibility(View.GONE);
		// auth_token is added only when logged in. Example: viewing user 7 while logged out
		// requests getDiaryURL() + "?user_id=7&purpose=refresh".
		String url = ResourceTaker.getDiaryURL() + "?user_id=" + userId
				+ (ResourceTaker.userInfo != null ? "&auth_token=" + ResourceTaker.userInfo.authToken : "") + "&purpose=refresh";
		Log.i(getLocalClassName(), "get: " + ResourceTaker.getDiaryURL());
		cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				hideLoadingDialog();
				// A null response and a JSON error both show the refresh error and set
				// isRefreshError. Empty card tabs then show the offline text in the placeholder
				// row.
				if (object != null) {
					// ajax success

					try {
						int resultCode = object.getInt("result_code");

						// Any result_code other than 1 leaves the lists and header as they were
						// and shows no message.
						if (resultCode == 1) {
							JSONObject userObject = object.getJSONObject("user");
							userInfo.userId = userObject.getInt("id");
							userInfo.nickname = userObject.getString("nickname");
							cQuery.id(R.id.title_text).text(userInfo.nickname);
							userInfo.gender = userObject.getInt("gender");
							userInfo.avatar = userObject.getString("avatar");
							userInfo.ateCount = userObject.getInt("ate_sum");
							userInfo.photoCount = userObject.getInt("pic_sum");

							// The locally stored remark takes precedence over the nickname in the
							// header row.
							userInfo.remark = new ResourceTaker(DiaryActivity.this).checkUsersRemark(userInfo.userId);

							// init header
							if (ResourceTaker.userInfo != null
									&& (!userObject.has("is_friend") || userObject.getInt("is_friend") == 1
									|| userId == ResourceTaker.userInfo.userId || userId == -1)) {
								if (ResourceTaker.userInfo == null) {
									cQuery.id(R.id.btnAddFriend).visibility(View.GONE);
									cQuery.id(R.id.btnEditRemark).visibility(View.GONE);
									cQuery.id(R.id.btnMsg).visibility(View.GONE);
									isFriend = false;
								} else if (userId == ResourceTaker.userInfo.userId || userId == -1) {
									cQuery.id(R.id.btnAddFriend).visibility(View.GONE);
									cQuery.id(R.id.btnEditRemark).visibility(View.GONE);
									cQuery.id(R.id.btnMsg).visibility(View.VISIBLE);
									isFriend = false;
								} else {
									// Friend case, where the server reports is_friend as 1 or
									// omits the key: the remark button is shown. A tutorial
									// overlay appears on the first visit.
									cQuery.id(R.id.btnAddFriend).visibility(View.GONE);
									cQuery.id(R.id.btnEditRemark).visibility(View.VISIBLE);
									cQuery.id(R.id.btnMsg).visibility(View.GONE);
									isFriend = true;
									// diary_first_visit defaults to true. Tapping the overlay
									// commits false, so the overlay does not return on later
									// visits.
									if (sharedPreferences.getBoolean("diary_first_visit", true)) {
										cQuery.id(R.id.layoutTutorial).visibility(View.VISIBLE).clicked(new View.OnClickListener() {

													@Override
													public void onClick(View v) {
														SharedPreferences.Editor edit = sharedPreferences.edit();
														edit.putBoolean("diary_first_visit", false);
														edit.commit();
														v.setVisibility(View.GONE);
													}
												});
                    }
                  }
              } else {
                // Neither owner nor friend: the add-friend button, with the same request and
                // popups as the one wired in init.
                cQuery.id(R.id.btnAddFriend).visibility(View.VISIBLE).clicked(
                    new View.OnClickListener() {

                      @Override
                      public void onClick(View arg0) {
                        if (checkLogin()) {
                          showLoadingDialog();

                          Map<String, Object> params = new HashMap<String, Object>();
                          params.put("auth_token",
                              ResourceTaker.userInfo.authToken);
                          params.put("user_id", userId);

                          cQuery.ajax(ResourceTaker.getRequestAddFriendURL(), params,
                              JSONObject.class, new AjaxCallback<JSONObject>() {

                                @Override
                                public void callback(String url, JSONObject json,
                                    AjaxStatus status) {
                                  hideLoadingDialog();
                                  if (json != null) {
                                    // ajax success

                                    int resultCode;
                                    try {
                                      resultCode = json.getInt("result_code");
                                      if (resultCode == 1) {
                                        cQuery.id(R.id.btnAddFriend).visibility(
                                            View.GONE);
                                        new CustomPopupNoButton(
                                            DiaryActivity.this).setContent(
                                            R.string.search_phone_request_sent)
                                            .setIcon(R.drawable.tick).show(1500);
                                      } else {
                                        String error_msg = json
                                            .getString("error_msg");
                                        new CustomPopupNoButton(DiaryActivity.this)
                                            .setContent(error_msg)
                                            .setIcon(R.drawable.tick).show(1500);
                                      }
                                    } catch (JSONException e) {
                                      e.printStackTrace();
                                      new CustomPopupNoButton(DiaryActivity.this)
                                          .setContent(
                                              R.string.failed_with_network_problem)
                                          .setIcon(R.drawable.tick).show(1500);
                                    }
                                  }
                                }
                              });

                        }
                      }
                    });
                cQuery.id(R.id.btnEditRemark).visibility(View.GONE);
                cQuery.id(R.id.btnMsg).visibility(View.GONE);
                isFriend = false;

              }

              // Posts count as visible when the server marks them open, the viewer is a friend, or
              // this is the viewer's own diary. Example: is_open_posts 0, not a friend, another
              // user's diary sets isHide. Nothing here sets it back to false.
              if (userObject.getInt("is_open_posts") == 1 || isFriend
                  || ResourceTaker.userInfo != null && userId == ResourceTaker.userInfo.userId) {
              } else {
                isHide = true;

              }

              // The skip count is added to the received count before comparing with page_size.
              // Example: page_size 25, 20 cards and 3 skipped gives 23 < 25, so there are no more
              // pages; 22 cards and 3 skipped gives 25, so more pages stay allowed.
              desirePosts = new ResourceTaker(DiaryActivity.this)
                  .getPostInList(object.getJSONArray("desire_cards"));
              if (desirePosts.size() + object.getInt("desire_skip_item_count") < object
                  .getInt("page_size")) {
                desireMore = false;
              }
              // Raises maxDesireId to the largest item_id in this page, for later load-more
              // requests.
              for (Post post : desirePosts) {
                if (post.item_id > maxDesireId)
                  maxDesireId = post.item_id;
              }

              // The ate tab is the one shown first, so only its short-page case switches the list
              // footer off directly. The other tabs get their flag applied when switchType runs.
              atePosts = new ResourceTaker(DiaryActivity.this).getPostInList(object
                  .getJSONArray("ate_cards"));
              if (atePosts.size() + object.getInt("ate_skip_item_count") < object
                  .getInt("page_size")) {
                ateMore = false;
                ((XListView) cQuery.id(R.id.diary_list).getView())
                    .setPullLoadEnable(false);
              }
              for (Post post : atePosts) {
                if (post.item_id > maxAteId)
                  maxAteId = post.item_id;
              }

              // Restaurants are parsed from the whole response object. There is no skip count, so
              // only a page shorter than page_size ends the collection.
              collection = new ResourceTaker(DiaryActivity.this)
                  .getRestaurantInList(object);

              if (collection.size() < object.getInt("page_size")) {
                collectionMore = false;
              }

              // A successful parse clears any earlier error state before the redraw.
              isRefreshError = false;

              adapter.notifyDataSetChanged();
            }
          } catch (JSONException e) {
            e.printStackTrace();
            new CustomPopupNoButton(DiaryActivity.this).setContent(
                R.string.circle_refresh_error).setIcon(R.drawable.warning).show(1500);
            isRefreshError = true;
            adapter.notifyDataSetChanged();

          }
        } else {
          new CustomPopupNoButton(DiaryActivity.this).setContent(
              R.string.circle_refresh_error).setIcon(R.drawable.warning).show(1500);
          isRefreshError = true;
          adapter.notifyDataSetChanged();

        }

        // A selection beyond row 2 is moved back to row 2, the placeholder, so the first card sits
        // just below the header rows.
        if (cQuery.id(R.id.diary_list).getListView().getSelectedItemPosition() > 2) {
          cQuery.id(R.id.diary_list).getListView().setSelection(2);
        }

      }
    });

    // This runs right after the request starts, before its response arrives, so userInfo.userId
    // still holds the value from before this load. For someone else's diary the overlay tabs get
    // the "other user" labels.
    if (ResourceTaker.userInfo == null
        || userInfo.userId != ResourceTaker.userInfo.userId) {
      tabsQuery.id(R.id.txtTabAte)
          .text(R.string.text_other_eatted);
      tabsQuery.id(R.id.txtTabWanted)
          .text(R.string.text_other_wanted);
    }
    // Matches currentType 2, the ate tab, at startup.
    cQuery.id(R.id.txtTabAte).selected(true);

    // Each overlay tab handler marks itself selected, turns its text orange, sets the other two
    // overlay tabs to unselected white, then switches the list to its tab code.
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

    cQuery.id(R.id.txtTabWanted)
        .clicked(new View.OnClickListener() {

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
    cQuery.id(R.id.txtTabCollection)
        .clicked(new View.OnClickListener() {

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

    // *********monitor post action
    registerReceiver(postBroadcast, new IntentFilter("com.albebex.camera.POST_ACTION"));
  }

  /**
   * Fetches the next page for a tab code. Card tabs use the cards endpoint, and the collection tab
   * uses the collections endpoint.
   */
  private void loadMore(final int type) {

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

    // Codes 1 and 2 share one endpoint and differ only in kind=type and in the id sent as
    // last_receive_item_id.
    if (type < 3) {

      // Example: ate tab, atePage 1, maxAteId 90 gives
      // "...&kind=2&page=2&last_receive_item_id=90&purpose=load_more". maxAteId and maxDesireId
      // are not raised by load-more results.
      String url = ResourceTaker.getGetCardsURL() + "?user_id=" + userId
          + (ResourceTaker.userInfo == null ? ""
              : ("&auth_token=" + ResourceTaker.userInfo.authToken)) + "&kind=" + type
          + "&page=" + (currentPage + 1) + "&last_receive_item_id="
          + (type == 2 ? maxAteId : maxDesireId) + "&purpose=load_more";
      Log.i(getClass().getName(), "get: " + ResourceTaker.getGetCardsURL());

      cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
        public void callback(String url, JSONObject object, AjaxStatus status) {
          // New cards are appended and redrawn before the page check. Whatever the outcome,
          // stopLoadMore ends the footer's loading state once the callback finishes.
          if (object != null) {
            if (type == 2) {
              List<Post> newPosts = new ResourceTaker(DiaryActivity.this)
                  .getPostInList(object);
              atePosts.addAll(newPosts);
            } else {
              List<Post> newPosts = new ResourceTaker(DiaryActivity.this)
                  .getPostInList(object);
              desirePosts.addAll(newPosts);
            }

            adapter.notifyDataSetChanged();

            try {
              JSONArray cards = object.getJSONArray("cards");
              // Uses the same short-page rule as the first load, with "cards" and
              // "skip_item_count". On a full page the counter advances and the footer stays
              // enabled; on a short page the tab's more flag and the footer are turned off.
              if (cards.length() + object.getInt("skip_item_count") < object
                  .getInt("page_size")) {
                if (type == 2) {
                  ateMore = false;
                } else {
                  desireMore = false;
                }
                ((XListView) cQuery.id(R.id.diary_list).getView())
                    .setPullLoadEnable(false);
              } else {
                if (type == 2) {
                  atePage++;
                } else {
                  desirePage++;
                }
                ((XListView) cQuery.id(R.id.diary_list).getView())
                    .setPullLoadEnable(true);
              }
            } catch (JSONException e) {
              // A parse error shows the load-more error and leaves the page counter unchanged, so
              // the next pull asks for the same page again.
              e.printStackTrace();
              new CustomPopupNoButton(DiaryActivity.this).setContent(
                  R.string.circle_loadmore_error).setIcon(R.drawable.warning)
                  .show(1500);
            }
          } else {
            new CustomPopupNoButton(DiaryActivity.this).setContent(
                R.string.circle_loadmore_error).setIcon(R.drawable.warning).show(1500);
          }

          ((XListView) cQuery.id(R.id.diary_list).getView()).stopLoadMore();
        }
      });
    } else {
      // The collections URL already carries its query string, so parameters start with "&".
      String url = ResourceTaker.getGetCollectionsURL() + "&page=" + (currentPage + 1)
          + "&user_id=" + userId;
      // Example: collectionPage 1 for user 7 requests getGetCollectionsURL() +
      // "&page=2&user_id=7".
      Log.i(getClass().getName(), url);

      cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
        public void callback(String url, JSONObject object, AjaxStatus status) {
          if (object != null) {
            List<Restaurant> newRests = new ResourceTaker(DiaryActivity.this)
                .getRestaurantInList(object);
            collection.addAll(newRests);
            adapter.notifyDataSetChanged();

            try {
              // Collections have no skip count: fewer restaurants than page_size means the end of
              // the list.
              if (newRests.size() < object.getInt("page_size")) {
                collectionMore = false;
                ((XListView) cQuery.id(R.id.diary_list).getView())
                    .setPullLoadEnable(false);
              } else {
                collectionPage++;
                ((XListView) cQuery.id(R.id.diary_list).getView())
                    .setPullLoadEnable(true);
              }
            } catch (JSONException e) {
              e.printStackTrace();
              new CustomPopupNoButton(DiaryActivity.this).setContent(
                  R.string.circle_loadmore_error).setIcon(R.drawable.warning)
                  .show(1500);
            }
          } else {
            new CustomPopupNoButton(DiaryActivity.this).setContent(
                R.string.circle_loadmore_error).setIcon(R.drawable.warning).show(1500);
          }

          ((XListView) cQuery.id(R.id.diary_list).getView()).stopLoadMore();
        }
      });
    }
  }

  /**
   * Switches the list to a tab code and redraws. It scrolls back to the placeholder row if the
   * selection sits further down, and restores that tab's pull-to-load flag. The refresh and delete
   * paths also call it, to redraw and reapply the flag for the current tab.
   */
  private void switchType(int type) {
    currentType = type;
    adapter.notifyDataSetChanged();

    if (cQuery.id(R.id.diary_list).getListView().getSelectedItemPosition() > 2) {
      cQuery.id(R.id.diary_list).getListView().smoothScrollToPosition(2);
    }

    if (type == 2) {
      ((XListView) cQuery.id(R.id.diary_list).getView())
          .setPullLoadEnable(ateMore);
    } else if (type == 1) {
      ((XListView) cQuery.id(R.id.diary_list).getView())
          .setPullLoadEnable(desireMore);
    } else if (type == 3) {
      ((XListView) cQuery.id(R.id.diary_list).getView())
          .setPullLoadEnable(collectionMore);
    }
  }

  /**
   * Listens for the post-action broadcast registered in init. When "finish_sending" is true it
   * reloads the whole diary, always including the auth token, and leaves the header buttons and
   * isHide as they were.
   */
  private BroadcastReceiver postBroadcast = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Broadcasts without the extra read as false and are ignored.
      boolean finished = intent.getBooleanExtra("finish_sending", false);
      if (finished) {
        showLoadingDialog();
        String url = ResourceTaker.getDiaryURL() + "?auth_token="
            + ResourceTaker.userInfo.authToken + "&user_id=" + userId
            + "&purpose=refresh";
        Log.i(getClass().getName(), "get: " + ResourceTaker.getDiaryURL());
        cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

          @Override
          public void callback(String url, JSONObject object, AjaxStatus status) {
            hideLoadingDialog();
            if (object != null) {
              try {
                int resultCode = object.getInt("result_code");
                if (resultCode == 1) {
                  JSONObject userObject = object.getJSONObject("user");
                  userInfo.userId = userObject.getInt("id");
                  userInfo.nickname = userObject.getString("nickname");
                  userInfo.gender = userObject.getInt("gender");
                  userInfo.avatar = userObject.getString("avatar");
                  userInfo.ateCount = userObject.getInt("ate_sum");
                  userInfo.photoCount = userObject.getInt("pic_sum");

                  userInfo.remark = new ResourceTaker(DiaryActivity.this)
                      .checkUsersRemark(userInfo.userId);

                  // The lists are replaced, so paging starts again from the first page.
                  desirePage = atePage = collectionPage = 1;
                  desireMore = ateMore = collectionMore = true;
                  // Same short-page rule as in init, applied to the fresh lists after every flag
                  // was reset to true.
                  desirePosts = new ResourceTaker(DiaryActivity.this)
                      .getPostInList(object.getJSONArray("desire_cards"));
                  if (desirePosts.size() + object.getInt("desire_skip_item_count") < object
                      .getInt("page_size")) {
                    desireMore = false;
                  }
                  // maxDesireId and maxAteId are not reset, so they keep the largest id across
                  // refreshes.
                  for (Post post : desirePosts) {
                    if (post.item_id > maxDesireId)
                      maxDesireId = post.item_id;
                  }

                  atePosts = new ResourceTaker(DiaryActivity.this)
                      .getPostInList(object.getJSONArray("ate_cards"));
                  if (atePosts.size() + object.getInt("ate_skip_item_count") < object
                      .getInt("page_size")) {
                    ateMore = false;
                    ((XListView) cQuery.id(R.id.diary_list).getView())
                        .setPullLoadEnable(false);
                  }
                  for (Post post : atePosts) {
                    if (post.item_id > maxAteId)
                      maxAteId = post.item_id;
                  }

                  collection = new ResourceTaker(DiaryActivity.this)
                      .getRestaurantInList(object);
                  if (collection.size() < object.getInt("page_size")) {
                    collectionMore = false;
                  }

                  // Redraws and reapplies the current tab's flag. This overrides the footer state
                  // set by the ate check above when another tab is on screen.
                  switchType(currentType);
                }
              } catch (JSONException e) {
                e.printStackTrace();
                new CustomPopupNoButton(DiaryActivity.this).setContent(
                    R.string.circle_refresh_error).setIcon(R.drawable.warning)
                    .show(1500);
              }
            } else {
              new CustomPopupNoButton(DiaryActivity.this).setContent(
                  R.string.circle_refresh_error).setIcon(R.drawable.warning)
                  .show(1500);
            }

            // Moves a selection beyond row 2 back to the placeholder row, as after the first load.
            if (cQuery.id(R.id.diary_list).getListView().getSelectedItemPosition() > 2) {
              cQuery.id(R.id.diary_list).getListView().setSelection(2);
            }
          }
        });
      }
    }
  };

  /**
   * Row layout: 0 is the profile header, 1 the tab row, 2 the placeholder, and 3 and up are items
   * of the current tab's list. Every branch of getView inflates or makes a new view, so
   * convertView is never reused.
   */
  class CardAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      // getCount also sets the activity's no-record label as a side effect: visible only for an
      // empty collection tab, invisible otherwise. Both arms of the owner check return the same
      // count. Example: 4 ate posts give 7 rows.
      if (currentType == 2) {
        cQuery.id(R.id.txtNoRecord).visibility(View.INVISIBLE);
        return (ResourceTaker.userInfo != null && userInfo.userId == ResourceTaker.userInfo.userId) ? atePosts
            .size() + 3
            : atePosts.size() + 3;
      } else if (currentType == 1) {
        cQuery.id(R.id.txtNoRecord).visibility(View.INVISIBLE);
        return desirePosts.size() + 3;
      } else {
        if (collection.size() == 0) {
          cQuery.id(R.id.txtNoRecord)
              .text(getString(R.string.diary_desire_no_record))
              .visibility(View.VISIBLE);
        } else {
          cQuery.id(R.id.txtNoRecord).visibility(View.INVISIBLE);
        }

        return collection.size() + 3;
      }

    }

    @Override
    public Object getItem(int position) {
      // Valid only for positions 3 and up; rows 0 to 2 have no backing item. Both arms of the
      // owner check read the same list.
      return currentType == 2 ? (ResourceTaker.userInfo != null && userInfo.userId == ResourceTaker.userInfo.userId ? atePosts
          .get(position - 3) : atePosts.get(position - 3))
          : (currentType == 1 ? desirePosts.get(position - 3)
              : collection.get(position - 3));
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      View itemView = convertView;
      // Header row: display name, avatar, gender icon and the photo and restaurant counts.
      if (position == 0) {
        itemView = getLayoutInflater().inflate(R.layout.item_diary_userinfo, null, false);
        aQuery = new AQuery(itemView);

        if (userInfo != null) {
          // A non-empty remark becomes the main name, with the nickname as a second line only when
          // the two differ. With no remark the local store is checked again, and if still empty
          // the nickname becomes the main name.
          if (userInfo.remark != null && !userInfo.remark.equals("")) {
            aQuery.id(R.id.txtRemark).text(userInfo.remark);
            // Appending "" turns a null into the text "null", so the comparison never calls equals
            // on null.
            if (!(userInfo.nickname + "").equals(userInfo.remark + "")) {
              aQuery.id(R.id.txtNickName).text(userInfo.nickname);
            }
          } else {
            userInfo.remark = new ResourceTaker(DiaryActivity.this).checkUsersRemark(userInfo.userId);
            if (userInfo.remark != null && !userInfo.remark.equals("")) {
              aQuery.id(R.id.txtRemark).text(userInfo.remark);
              if (!(userInfo.nickname + "").equals(userInfo.remark + "")) {
                aQuery.id(R.id.txtNickName).text(userInfo.nickname);
              }
            } else {
              aQuery.id(R.id.txtRemark).text(userInfo.nickname);

            }
          }
        }

        if (userInfo.avatar != null) {
          ImageOptions options = new ImageOptions();
          options.round = 66;
          String avatar = userInfo.avatar;
          if (avatar.endsWith("/0")) {
            avatar = avatar.substring(0, avatar.length() - 1) + "132";
          } else {
            avatar = avatar + "!132";
          }
          // A blank stored avatar shows the default bitmap instead, and its click passes that
          // bitmap to the photo viewer.
          if (!userInfo.avatar.trim().equals("") && !userInfo.avatar.trim().equals("http://!132")) {
            aQuery.id(R.id.imgAvatar).image(avatar, options)
                .clicked(new View.OnClickListener() {

                  @Override
                  public void onClick(View v) {
                    startActivity(new Intent(DiaryActivity.this, PhotoViewActivity.class).putExtra(
                        "isAvatar", true).putExtra("avatar", userInfo.avatar));
                  }
                });
          } else {
            aQuery.id(R.id.imgAvatar).image(aQuery.getCachedImage(R.drawable.default_avatar1))
                .clicked(new View.OnClickListener() {

                  @Override
                  public void onClick(View v) {
                    startActivity(new Intent(DiaryActivity.this, PhotoViewActivity.class).putExtra(
                        "isAvatar", true).putExtra("avatar", aQuery.getCachedImage(R.drawable.default_avatar1)));
                  }
                });
          }
        }

        // Gender 0 shows the female icon, and any other value shows the male icon.
        if (userInfo.gender == 0) {
          aQuery.id(R.id.remark_icon).getImageView().setBackgroundResource(R.drawable.female);
          aQuery.id(R.id.remark_icon).getImageView().setVisibility(View.VISIBLE);
        } else {
          aQuery.id(R.id.remark_icon).getImageView().setBackgroundResource(R.drawable.male);
          aQuery.id(R.id.remark_icon).getImageView().setVisibility(View.VISIBLE);
        }

        aQuery.id(R.id.txtPhotoCount).text(userInfo.photoCount + "");
        aQuery.id(R.id.txtRestCount).text(userInfo.ateCount + "");

      } else if (position == 1) {
        // In-list tab row. Its selection and colors are rebuilt from currentType on every redraw,
        // so scrolling it away and back keeps the right tab highlighted.
        itemView = getLayoutInflater().inflate(R.layout.item_diary_tab, null, false);
        aQuery = new AQuery(itemView);

        if (ResourceTaker.userInfo != null && userInfo.userId == ResourceTaker.userInfo.userId) {

        } else {
          aQuery.id(R.id.txtTabAte).text(R.string.text_other_eatted);
          aQuery.id(R.id.txtTabWanted).text(R.string.text_other_wanted);
        }

        if (currentType == 2) {
          aQuery.id(R.id.txtTabAte).getView().setSelected(true);
          aQuery.id(R.id.txtTabWanted).getView().setSelected(false);
          aQuery.id(R.id.txtTabCollection).getView().setSelected(false);

          aQuery.id(R.id.txtTabAte).textColor(Color.parseColor("#F88421"));
          aQuery.id(R.id.txtTabWanted).textColor(Color.parseColor("#FFFFFF"));
          aQuery.id(R.id.txtTabCollection).textColor(Color.parseColor("#FFFFFF"));

        } else if (currentType == 1) {
          aQuery.id(R.id.txtTabWanted).getView().setSelected(true);
          aQuery.id(R.id.txtTabAte).getView().setSelected(false);
          aQuery.id(R.id.txtTabCollection).getView().setSelected(false);

          aQuery.id(R.id.txtTabWanted).textColor(Color.parseColor("#F88421"));
          aQuery.id(R.id.txtTabAte).textColor(Color.parseColor("#FFFFFF"));
          aQuery.id(R.id.txtTabCollection).textColor(Color.parseColor("#FFFFFF"));
        } else {
          aQuery.id(R.id.txtTabCollection).getView().setSelected(true);
          aQuery.id(R.id.txtTabWanted).getView().setSelected(false);
          aQuery.id(R.id.txtTabAte).getView().setSelected(false);

          aQuery.id(R.id.txtTabCollection).textColor(Color.parseColor("#F88421"));
          aQuery.id(R.id.txtTabWanted).textColor(Color.parseColor("#FFFFFF"));
          aQuery.id(R.id.txtTabAte).textColor(Color.parseColor("#FFFFFF"));
        }

        // The in-list tab handlers update the tab views found through cQuery and the overlay strip
        // through tabsQuery, so both stay in step, then switch the list.
        aQuery.id(R.id.txtTabAte).clicked(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            cQuery.id(R.id.txtTabAte).getView().setSelected(true);
            cQuery.id(R.id.txtTabWanted).getView().setSelected(false);
            cQuery.id(R.id.txtTabCollection).getView().setSelected(false);

            cQuery.id(R.id.txtTabAte).textColor(Color
                .parseColor("#F88421"));
            cQuery.id(R.id.txtTabWanted).textColor(Color
                .parseColor("#FFFFFF"));
            cQuery.id(R.id.txtTabCollection).textColor(Color
                .parseColor("#FFFFFF"));

            tabsQuery.id(R.id.txtTabAte).getView().setSelected(true);
            tabsQuery.id(R.id.txtTabWanted).getView().setSelected(false);
            tabsQuery.id(R.id.txtTabCollection).getView().setSelected(false);

            tabsQuery.id(R.id.txtTabAte).textColor(Color
                .parseColor("#F88421"));
            tabsQuery.id(R.id.txtTabWanted).textColor(Color
                .parseColor("#FFFFFF"));
            tabsQuery.id(R.id.txtTabCollection).textColor(Color
                .parseColor("#FFFFFF"));

            switchType(2);
          }
        });

        aQuery.id(R.id.txtTabWanted).clicked(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            cQuery.id(R.id.txtTabWanted).getView().setSelected(true);
            cQuery.id(R.id.txtTabAte).selected(false);
            cQuery.id(R.id.txtTabCollection).getView().setSelected(false);

            cQuery.id(R.id.txtTabWanted).textColor(Color
                .parseColor("#F88421"));
            cQuery.id(R.id.txtTabAte).textColor(Color
                .parseColor("#FFFFFF"));
            cQuery.id(R.id.txtTabCollection).textColor(Color
                .parseColor("#FFFFFF"));

            tabsQuery.id(R.id.txtTabWanted).getView()
                .setSelected(true);
            tabsQuery.id(R.id.txtTabAte).selected(false);
            tabsQuery.id(R.id.txtTabCollection).getView()
                .setSelected(false);

            tabsQuery.id(R.id.txtTabWanted).textColor(Color
                .parseColor("#F88421"));
            tabsQuery.id(R.id.txtTabAte).textColor(Color
                .parseColor("#FFFFFF"));
            tabsQuery.id(R.id.txtTabCollection).textColor(Color
                .parseColor("#FFFFFF"));

            switchType(1);
          }
        });
        aQuery.id(R.id.txtTabCollection).clicked(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            cQuery.id(R.id.txtTabWanted).getView().setSelected(false);
            cQuery.id(R.id.txtTabAte).selected(false);
            cQuery.id(R.id.txtTabCollection).getView().setSelected(true);

            cQuery.id(R.id.txtTabWanted).textColor(Color
                .parseColor("#FFFFFF"));
            cQuery.id(R.id.txtTabAte).textColor(Color
                .parseColor("#FFFFFF"));
            cQuery.id(R.id.txtTabCollection).textColor(Color
                .parseColor("#F88421"));

            tabsQuery.id(R.id.txtTabWanted).getView()
                .setSelected(false);
            tabsQuery.id(R.id.txtTabAte).selected(false);
            tabsQuery.id(R.id.txtTabCollection).getView()
                .setSelected(true);

            tabsQuery.id(R.id.txtTabWanted).textColor(Color
                .parseColor("#FFFFFF"));
            tabsQuery.id(R.id.txtTabAte).textColor(Color
                .parseColor("#FFFFFF"));
            tabsQuery.id(R.id.txtTabCollection).textColor(Color
                .parseColor("#F88421"));

            switchType(3);
          }
        });

      } else if (position == 2) {

        // Placeholder row. With posts hidden it shows a fixed hint on the card tabs and hides the
        // hint on the collection tab. Otherwise an empty card tab shows offline or empty text by
        // isRefreshError, and a non-empty card tab or the collection tab is replaced by a bare
        // View.
        itemView = getLayoutInflater().inflate(R.layout.item_card_defult, null, false);
        aQuery = new AQuery(itemView);
        nulltext = aQuery.id(R.id.text_hint).getTextView();
        if (isHide == true) {
          if (currentType == 3) {
            nulltext.setVisibility(View.GONE);
          } else {
            nulltext.setText("成为好友就可以查看Ta的吃货日记了哦");

            nulltext.setVisibility(View.VISIBLE);
          }
        } else {
          if (currentType == 1) {
            if (desirePosts.size() == 0) {
              if (isRefreshError)
                nulltext.setText("无法连网，请检查网络");
              else
                nulltext.setText("Ta 没有想吃的美食");
            } else {
              itemView = new View(DiaryActivity.this);
            }
          } else if (currentType == 2) {
            if (atePosts.size() == 0) {
              if (isRefreshError)
                nulltext.setText("无法连网，请检查网络");
              else
                nulltext.setText("Ta 没有分享过美食");
            } else {
              itemView = new View(DiaryActivity.this);
            }
          } else {
            itemView = new View(DiaryActivity.this);
          }
        }
      } else if (currentType < 3) {
        // Card rows: the ate layout for code 2 and the want layout otherwise, with the post taken
        // from index position - 3.
        Post post;
        if (currentType == 2) {
          itemView = getLayoutInflater().inflate(R.layout.item_card_ate, null, false);
          post = atePosts.get(position - 3);
        } else {
          itemView = getLayoutInflater().inflate(R.layout.item_card_want, null, false);
          post = desirePosts.get(position - 3);
        }

        aQuery = new AQuery(itemView);
        // Only desire cards show the poster's name and avatar, and a stored remark takes
        // precedence over the nickname.
        if (currentType == 1) {
          if (post.remark != null && !post.remark.trim().equals("")) {
            aQuery.id(R.id.card_nick_name).text(post.remark);
          } else
            aQuery.id(R.id.card_nick_name).text(post.nickname);
          String avatar = post.avatar;
          if (avatar.endsWith("/0")) {
            avatar = avatar.substring(0, avatar.length() - 1) + "132";
          } else {
            avatar = avatar + "!132";
          }
          ImageOptions options = new ImageOptions();
          options.round = 66;
          // preset is the bitmap shown until the network image arrives.
          options.preset = defaultAvatar;
          options.animation = AQuery.FADE_IN_NETWORK;
          if (avatar == null || avatar.trim().equals("") || avatar.trim().equals("http://!132"))
            aQuery.id(R.id.card_avatar).image(defaultAvatar);
          else {

            aQuery.id(R.id.card_avatar).image(avatar,options);
          }

          // The post is stored as the tag, so the click opens that poster's diary as a new
          // DiaryActivity keyed by post.uid.
          aQuery.id(R.id.card_avatar).tag(post).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
              startActivity(new Intent(DiaryActivity.this, DiaryActivity.class).putExtra(
                  "user_id", ((Post) v.getTag()).uid).putExtra("user_name",
                  ((Post) v.getTag()).nickname));
            }
          });
        }
        aQuery.id(R.id.txtRestName).text(post.restaurantName);
        
        // Opens the post detail screen with request code 150. source is "my_desire" for the
        // owner's desire tab, "desire" for someone else's and "ate" for the ate tab. Extras with
        // the same key keep the last value, so "user_id" arrives as the userId field. card_index
        // is the post's index in the current list.
        aQuery.id(R.id.layoutInfo).tag(post).clicked(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            final Post post = (Post) v.getTag();
            startActivityForResult(
                new Intent(DiaryActivity.this, PostDetailActivity.class).putExtra(
                    "source_user_id", userInfo.userId).putExtra("source",
                    (currentType == 1) ? ((ResourceTaker.userInfo != null && userInfo.userId == ResourceTaker.userInfo.userId) ? "my_desire"
                        : "desire")
                        : "ate").putExtra("card_id", post.id).putExtra("user_id",
                    (ResourceTaker.userInfo != null && userInfo.userId == ResourceTaker.userInfo.userId) ? post.uid.intValue()
                        : userInfo.userId).putExtra("kind", currentType).putExtra(
                    "is_friend", isFriend).putExtra("fromAte", currentType == 2).putExtra(
                    "fromWant", currentType != 2).putExtra("user_id", userId).putExtra(
                    "post", post).putExtra("post_at", post.time).putExtra("card_index",
                    (currentType == 2) ? atePosts.indexOf(post) : desirePosts.indexOf(post)).putExtra("fromDiary", true),
                150);
          }
        });

        // Lays out photos by count: 1 is one large square; 2 is a row of two; 3 a row of three; 4
        // two rows of two; 5 or 6 two rows of three; 7 to 9 three rows of three. Zero photos or
        // more than nine add none.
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

        // Relative time since posting. Example: 45,000 ms gives "45" plus the seconds suffix, and
        // 7,200,000 ms gives "2" plus the hours suffix. Under 10 s shows the just-now string, and
        // from 24 hours on the post date is formatted with the localized pattern.
        long past = new Date().getTime() - post.time;
        if (past < 10000) {
          aQuery.id(R.id.txtTime).text(getString(R.string.circle_soon_ago));
        } else if (past < 60000) {
          long seconds = past / 1000;
          aQuery.id(R.id.txtTime).text(seconds
              + getString(R.string.circle_seconds_ago));
        } else if (past < 3600000) {
          long minutes = past / 1000 / 60;
          aQuery.id(R.id.txtTime).text(minutes
              + getString(R.string.circle_mintues_ago));
        } else if (past < 24 * 3600000) {
          long hours = past / 1000 / 60 / 60;
          aQuery.id(R.id.txtTime).text(hours
              + getString(R.string.circle_hours_ago));
        } else {
          DateFormat df = new SimpleDateFormat(getString(R.string.circle_date_format)); // 显示日期
          aQuery.id(R.id.txtTime).text(df.format(new Date(post.time)));
        }
        // A final copy, so the delete callbacks below can refer to this card.
        final Post cardPost = post;
        // Delete asks for confirmation first; cancel does nothing. Yes sends the card id with
        // currentType as kind. On result 1 the card leaves the current list, and a desire card is
        // also removed from local storage. switchType then redraws. currentType is read when the
        // response arrives, not when delete was tapped.
        aQuery.id(R.id.btnDelete).clicked(new View.OnClickListener() {

          @Override
          public void onClick(View v) {

            new CustomPopupDialog(DiaryActivity.this).setContent(
                getString(R.string.circle_delete_card)).setFirstButton(
                getString(R.string.text_cancel), new View.OnClickListener() {

                  @Override
                  public void onClick(View v) {
                  }
                }).setSecondButton(getString(R.string.text_yes),
                new View.OnClickListener() {
                  public void onClick(View v) {
                    showLoadingDialog();
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("auth_token", ResourceTaker.userInfo.authToken);
                    params.put("card_id", cardPost.id);
                    params.put("kind", currentType);
                    cQuery.ajax(ResourceTaker.getDeleteCardURL(), params,
                        JSONObject.class, new AjaxCallback<JSONObject>() {
                          @Override
                          public void callback(String url, JSONObject object,
                              AjaxStatus status) {
                            hideLoadingDialog();
                            if (object != null) {
                              int resultCode;
                              try {
                                resultCode = object.getInt("result_code");
                                if (resultCode == 1) {

                                  if (currentType == 2) {
                                    atePosts.remove(cardPost);
                                  } else {
                                    desirePosts.remove(cardPost);

                                    // remove from local
                                    new ResourceTaker(DiaryActivity.this).removeWant(
                                        cardPost.uid, cardPost.id);
                                  }
                                  switchType(currentType);
                                } else {
                                  new CustomPopupNoButton(DiaryActivity.this)
                                      .setContent(
                                          getString(R.string.card_delete_failed))
                                      .setIcon(R.drawable.warning).show(1500);
                                }
                              } catch (JSONException e) {
                                e.printStackTrace();
                              }
                            } else {
                              new CustomPopupNoButton(DiaryActivity.this).setContent(
                                  getString(R.string.card_delete_failed)).setIcon(
                                  R.drawable.warning).show(1500);
                            }
                          }
                        });
                  }
                }).show();

          }
        });
      } else {
        // Restaurant rows for the collection tab, built from index position - 3.
        itemView = getLayoutInflater().inflate(R.layout.item_resturant_diary, null,
            false);
        final Restaurant restaurant = collection.get(position - 3);
        aQuery = new AQuery(itemView);

        String url = restaurant.url;
        // The "!300" suffix is added only when the URL contains both "http" and that host name. An
        // empty URL shows the default restaurant image without a request.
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

        // Up to three tag chips, each with its own fill color on a rounded background. A
        // restaurant with no tags hides the whole tag layout, and chips past the tag count keep
        // the layout's defaults.
        int strokeWidth = 0; // 边框宽度
        int roundRadius = 15; // 圆角半径
        int strokeColor = Color.parseColor("#FFFFFF");
        int fillColor = Color.parseColor("#fec56a");
        if (restaurant.tags.size() > 0) {
          GradientDrawable gd = new GradientDrawable();
          gd.setColor(fillColor);
          gd.setCornerRadius(roundRadius);
          gd.setStroke(strokeWidth, strokeColor);
          aQuery.id(R.id.txtTag1).text(restaurant.tags.get(0).desc).getTextView().setBackgroundDrawable(
              gd);
        } else {
          aQuery.id(R.id.layoutTags).gone();
        }
        if (restaurant.tags.size() > 1) {
          strokeColor = Color.parseColor("#FFFFFF");
          fillColor = Color.parseColor("#87BCFD");
          GradientDrawable gd = new GradientDrawable();
          gd.setColor(fillColor);
          gd.setCornerRadius(roundRadius);
          gd.setStroke(strokeWidth, strokeColor);
          aQuery.id(R.id.txtTag2).text(restaurant.tags.get(1).desc).getTextView().setBackgroundDrawable(
              gd);
        }
        if (restaurant.tags.size() > 2) {
          strokeColor = Color.parseColor("#FFFFFF");
          fillColor = Color.parseColor("#F4656F");
          GradientDrawable gd = new GradientDrawable();
          gd.setColor(fillColor);
          gd.setCornerRadius(roundRadius);
          gd.setStroke(strokeWidth, strokeColor);
          aQuery.id(R.id.txtTag3).text(restaurant.tags.get(2).desc).getTextView().setBackgroundDrawable(
              gd);
        }


        // Opens the restaurant screen with request code 180, passing the restaurant's collection
        // index and the diary owner's id so that onActivityResult can find it later.
        aQuery.id(R.id.layoutInfo).tag(restaurant).clicked(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            Restaurant restaurant = (Restaurant) v.getTag();
            startActivityForResult(new Intent(DiaryActivity.this, RestaurantActivity.class).putExtra("restaurant", restaurant)
                .putExtra("restau_index", collection.indexOf(restaurant))
            		.putExtra("userid",userId), 180);
          }
        });
      }

      return itemView;
    }

  }

  /**
   * One photo as a square of 0.89092 of the screen width, added to the first row of the card that
   * aQuery points at. Example: 1080 px wide gives 962 px. Unlike the other helpers, it appends no
   * size suffix to the URL.
   */
  private void addOnlyOnePhoto(Post post) {
    Display display = getWindowManager().getDefaultDisplay();
    int width = (int) (display.getWidth() * 0.89092f);
    ImageView imgDish = new ImageView(this);
    AQuery imgDishQuery = new AQuery(imgDish).id(imgDish);
    FrameLayout.LayoutParams linearParams = new FrameLayout.LayoutParams(width, width);
    imgDish.setLayoutParams(linearParams);
    imgDish.setScaleType(ImageView.ScaleType.FIT_XY);
    String url = post.images.get(0).url;

    imgDishQuery.image(url, true, true, 0, 0, defaultImage, FrameLayout.LayoutParams.WRAP_CONTENT);
    ((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView()).addView(imgDish);
  }

  private void addTwoPhotos(Post post, int line) {
    Display display = getWindowManager().getDefaultDisplay();
    int width = (int) (display.getWidth() * 0.88659f / 2f);

    ImageView imgDish1 = new ImageView(this);
    AQuery imgDishQuery = new AQuery(imgDish1).id(imgDish1);
    FrameLayout.LayoutParams linearParams = new FrameLayout.LayoutParams(width, width);
    imgDish1.setLayoutParams(linearParams);
    imgDish1.setScaleType(ImageView.ScaleType.FIT_XY);

    String url;
    if (line == 0)
      url = post.images.get(0).url;
    else
      url = post.images.get(2).url;
    // The "!half" suffix is appended only to URLs starting with "http".
    if (url.startsWith("http"))
      url += "!half";

    imgDishQuery.image(url, true, true, 0, 0, defaultImage, FrameLayout.LayoutParams.WRAP_CONTENT);

    if (line == 0) {
      ((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView()).addView(imgDish1);
    } else {
      ((FrameLayout) aQuery.id(R.id.layoutPhotoSecondLine).visibility(View.VISIBLE).getView()).addView(imgDish1);
    }

    ImageView imgDish2 = new ImageView(this);
    AQuery imgDishQuery1 = new AQuery(imgDish2).id(imgDish2);
    linearParams = new FrameLayout.LayoutParams(width, width);
    // Right gravity puts the second photo at the far edge of the FrameLayout, while the first
    // stays at the default start position.
    linearParams.gravity = Gravity.RIGHT;
    imgDish2.setLayoutParams(linearParams);
    imgDish2.setScaleType(ImageView.ScaleType.FIT_XY);

    if (line == 0)
      url = post.images.get(1).url;
    else
      url = post.images.get(3).url;
    if (url.startsWith("http"))
      url += "!half";

    imgDishQuery1.image(url, true, true, 0, 0, defaultImage, FrameLayout.LayoutParams.WRAP_CONTENT);

    if (line == 0)
      ((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView()).addView(imgDish2);
    else
      ((FrameLayout) aQuery.id(R.id.layoutPhotoSecondLine).getView()).addView(imgDish2);

  }

  private void addThreePhotos(Post post, int line) {
    Display display = getWindowManager().getDefaultDisplay();
    int width = (int) (display.getWidth() * 0.87826f / 3f);

    ImageView imgDish1 = new ImageView(this);
    AQuery imgDishQuery = new AQuery(imgDish1).id(imgDish1);
    FrameLayout.LayoutParams linearParams = new FrameLayout.LayoutParams(width, width);
    imgDish1.setLayoutParams(linearParams);
    imgDish1.setScaleType(ImageView.ScaleType.FIT_XY);

    String url;
    switch (line) {
      case 0:
        url = post.images.get(0).url;
        break;
      case 1:
        url = post.images.get(3).url;
        break;
      default:
        url = post.images.get(6).url;
    }
    // The "!onethird" suffix is appended only to URLs starting with "http", as for the other two
    // slots.
    if (url.startsWith("http"))
      url += "!onethird";

    imgDishQuery.image(url, true, true, 0, 0, defaultImage, FrameLayout.LayoutParams.WRAP_CONTENT);

    switch (line) {
      case 0:
        ((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView()).addView(imgDish1);
        break;
      case 1:
        ((FrameLayout) aQuery.id(R.id.layoutPhotoSecondLine).visibility(View.VISIBLE).getView()).addView(imgDish1);
        break;
      default:
        ((FrameLayout) aQuery.id(R.id.layoutPhotoThirdLine).visibility(View.VISIBLE).getView()).addView(imgDish1);
    }

    boolean hasSecond = true;
    if (line == 2 && post.images.size() < 8)
      hasSecond = false;
    if (hasSecond) {
      ImageView imgDish2 = new ImageView(this);
      AQuery imgDishQuery1 = new AQuery(imgDish2).id(imgDish2);
      linearParams = new FrameLayout.LayoutParams(width, width);
      linearParams.gravity = Gravity.CENTER;
      imgDish2.setLayoutParams(linearParams);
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
      }
      if (url.startsWith("http"))
        url += "!onethird";

      imgDishQuery1.image(url, true, true, 0, 0, defaultImage, FrameLayout.LayoutParams.WRAP_CONTENT);

      switch (line) {
        case 0:
          ((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView()).addView(imgDish2);
          break;
        case 1:
          ((FrameLayout) aQuery.id(R.id.layoutPhotoSecondLine).getView()).addView(imgDish2);
          break;
        default:
          ((FrameLayout) aQuery.id(R.id.layoutPhotoThirdLine).getView()).addView(imgDish2);
      }
    }

    boolean hasThird = true;
    if (line == 1 && post.images.size() < 6)
      hasThird = false;
    if (line == 2 && post.images.size() < 9)
      hasThird = false;
    if (hasThird) {
      ImageView imgDish3 = new ImageView(this);
      AQuery imgDishQuery1 = new AQuery(imgDish3).id(imgDish3);
      FrameLayout.LayoutParams linearParams3 = new FrameLayout.LayoutParams(width, width);
      linearParams3.gravity = Gravity.RIGHT;
      imgDish3.setLayoutParams(linearParams3);
      imgDish3.setScaleType(ImageView.ScaleType.FIT_XY);

      switch (line) {
        case 0:
          url = post.images.get(2).url;
          break;
        case 1:
          url = post.images.get(5).url;
          break;
        default:
          url = post.images.get(8).url;
      }
      if (url.startsWith("http"))
        url += "!onethird";

      imgDishQuery1.image(url, true, true, 0, 0, defaultImage, FrameLayout.LayoutParams.WRAP_CONTENT);

      switch (line) {
        case 0:
          ((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView()).addView(imgDish3);
          break;
        case 1:
          ((FrameLayout) aQuery.id(R.id.layoutPhotoSecondLine).getView()).addView(imgDish3);
          break;
        default:
          ((FrameLayout) aQuery.id(R.id.layoutPhotoThirdLine).getView()).addView(imgDish3);
      }

    }

  }
  
  /**
   * Branches on the result code. RESULT_OK removes the card at card_index from the current tab's
   * list. 150 replaces the returned post wherever its postId appears. 180 removes collected
   * restaurants when the returned userid is the logged-in user.
   */
  @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			int cardIndex = data.getIntExtra("card_index", -1);
			if (currentType == 2)
				atePosts.remove(cardIndex);
			else
				desirePosts.remove(cardIndex);
			adapter.notifyDataSetChanged();
		}else if (resultCode == 150) {

			Post returnpost = (Post) data.getSerializableExtra("post");
			int cardIndex = data.getIntExtra("card_index", -1);

			// The replacement keeps each matching post's position and compares the postId int
			// values in both lists.
			if (cardIndex != -1) {
				int a, b;
				for (a = 0; a < atePosts.size(); a++) {
					if (atePosts.get(a).postId.intValue() == returnpost.postId.intValue()) {
						atePosts.remove(a);
						atePosts.add(a, returnpost);
						adapter.notifyDataSetChanged();

					}
				}
				for (b = 0; b < desirePosts.size(); b++) {
					if (desirePosts.get(b).postId.intValue() == returnpost.postId.intValue()) {
						desirePosts.remove(b);
						desirePosts.add(b, returnpost);
						adapter.notifyDataSetChanged();
					}
				}
			}
		}else if (resultCode == 180) {
			Restaurant restaurant = (Restaurant) data.getSerializableExtra("restaurant");
			int restaurantIndex = data.getIntExtra("restau_index", -1);
			// Nothing happens when logged out. Otherwise the list is matched by name instead of by
			// the returned index.
			if (restaurantIndex != -1) {
				if(ResourceTaker.userInfo==null){
					
				}else if((data.getIntExtra("userid", -1)==ResourceTaker.userInfo.userId)){
				int b;
				for (b = 0; b < collection.size(); b++) {
					if ((collection.get(b).name).equals(restaurant.name)) {
						collection.remove(b);
						adapter.notifyDataSetChanged();

					}
				}
				}
			}
		}
	}

}
