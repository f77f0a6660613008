/*
 * Shows one restaurant: a header row with its details, tags and a collect toggle, followed by a
 * paged list of user posts with photo grids, all drawn by RestaurantAdapter from the shared posts
 * list and restaurant object. init fetches the first page when the screen is created, later
 * resumes refetch it through reLoadRestaurant, and pull-up loading appends further pages through
 * loadMore. The header's collect button sends an add or remove request and updates
 * restaurant.collected. Its send button opens a photo-source picker that records a Draft from the
 * restaurant's details. On back, the restaurant and its index are handed to the caller as a
 * result, but only while it is not collected.
 */
package com.albebex.camera;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupList;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.albebex.camera.data.Restaurant;
import com.albebex.camera.db.Draft;
import com.albebex.camera.db.Post;
import com.albebex.camera.taker.ResourceTaker;
import com.albebex.camera.tools.LineBreakLayout;
import com.albebex.camera.tools.Utils;
import com.albebex.camera.tools.maxwin.view.XListView;
import com.albebex.camera.tools.maxwin.view.XListView.IXListViewListener;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantActivity extends _AbstractActivity
{
	/**
	 * Posts shown below the header row. A refresh replaces the whole list and a load-more appends
	 * to it; the adapter reads this field on every call, so swapping the list object is enough.
	 */
	private List<Post> posts = new ArrayList<Post>();

	/**
	 * Placeholder bitmaps for photo tiles and avatars, loaded once in init and reused while images
	 * download.
	 */
	private Bitmap defaultImage;
	private Bitmap defaultAvatar;
	/**
	 * Read from the intent extras in init and required there: init reads its tags and poiId
	 * without a null check.
	 */
	private Restaurant restaurant;
	/**
	 * Kept as a field so the picker rows built by ListDialogAdapter can dismiss the dialog after a
	 * choice.
	 */
	private CustomPopupList listDialog;
	/**
	 * Labels of the two picker rows. ListDialogAdapter reports a fixed count of 2, so this list
	 * must keep two entries.
	 */
	private List<String> photoBtnlist = new ArrayList<String>();
	/**
	 * The ListView's adapter; network callbacks call notifyDataSetChanged on it after changing
	 * posts or restaurant.collected.
	 */
	RestaurantAdapter restaurantAdapter;

	/**
	 * Next page to request in loadMore. A refresh sets it to 1 and raises it to 2 when more pages
	 * may follow.
	 */
	private int currentPage = 0;
	/**
	 * Highest post id seen so far, sent as last_receive_card_id on load-more. Refreshes only raise
	 * it and never reset it.
	 */
	private int maxCardId = 0;
	/**
	 * True from init until the first onResume, so the page init has just requested is not fetched
	 * a second time.
	 */
	boolean isfirstopen;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restaurant);
		init();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The first resume follows onCreate and only clears the flag. Each later resume, for
		// example after returning from a post or from the photo flow, reloads the first page.
		if (!isfirstopen)
			reLoadRestaurant();
		else
			isfirstopen = false;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// Defaults to -1 when the caller passed no index.
		int restauindex = getIntent().getIntExtra("restau_index", -1);

		// Result 180, carrying the restaurant and its index, is set only when the restaurant is
		// not collected (0 or null) on leaving. Otherwise the caller gets no result data.
		if (restaurant.collected == null || restaurant.collected == 0)
		{
			Intent intent = new Intent();
			intent.putExtra("userid", getIntent().getIntExtra("userid", -1));
			intent.putExtra("restaurant", restaurant);
			intent.putExtra("restau_index", restauindex);
			setResult(180, intent);
		}
		finish();
	}

	/**
	 * Builds the picker labels, wires the back button, shows the tag tutorial once, attaches the
	 * adapter and starts the first page request. It must run before onResume because it sets
	 * isfirstopen.
	 */
	private void init()
	{
		isfirstopen = true;
		photoBtnlist.clear();
		photoBtnlist.add("拍照");
		photoBtnlist.add("从手机相册选择");

		cQuery.id(R.id.back_btn).clicked(new OnClickListener() {
			@Override
			public void onClick(View view)
			{
				onBackPressed();
			}
		});

		// The null checks keep the bitmaps already loaded if init is ever run again.
		if (defaultImage == null)
		{
			defaultImage = cQuery.getCachedImage(R.drawable.default_photo);
		}

		if (defaultAvatar == null)
		{
			defaultAvatar = cQuery.getCachedImage(R.drawable.default_avatar);
		}

		restaurant = (Restaurant) getIntent().getSerializableExtra("restaurant");
		// The tutorial overlay appears only when the restaurant has tags and the stored flag is
		// still true, its default. Tapping it stores false, so it does not come back on later
		// visits.
		if ((restaurant.tags.size() > 0) && (sharedPreferences.getBoolean("discover_Restauranttag_first_visit", true)))
		{
			cQuery.id(R.id.layoutRestaurantTutorial).visibility(View.VISIBLE).clicked(new OnClickListener() {
				@Override
				public void onClick(View view)
				{
					SharedPreferences.Editor edit = sharedPreferences.edit();
					edit.putBoolean("discover_Restauranttag_first_visit", false);
					edit.commit();
					view.setVisibility(View.GONE);
				}

			});
		}

		// Pull-to-refresh is turned off and load-more is on, so onRefresh below is never driven
		// and may stay empty.
		restaurantAdapter = new RestaurantAdapter();
		cQuery.id(R.id.lvRestaurant).adapter(restaurantAdapter);
		((XListView) cQuery.id(R.id.lvRestaurant).getView()).setPullLoadEnable(true);
		((XListView) cQuery.id(R.id.lvRestaurant).getView()).setPullRefreshEnable(false);
		((XListView) cQuery.id(R.id.lvRestaurant).getView()).setXListViewListener(new IXListViewListener() {
			@Override
			public void onRefresh()
			{
			}

			@Override
			public void onLoadMore()
			{
				loadMore();
			}
		});

		// The first request always asks for page 1 with last_receive_card_id 0. The auth token is
		// added only when a user is logged in.
		showLoadingDialog();
		currentPage = 1;
		String url = ResourceTaker.getRestaurantURL() + "?poi_id=" + restaurant.poiId + "&purpose=" + "refresh" + "&page=" + 1
				+ "&last_receive_card_id=" + 0;
		if (ResourceTaker.userInfo != null)
			url += "&auth_token=" + ResourceTaker.userInfo.authToken;
		Log.i(getClass().getName(), "on List Refresh");
		cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject object, AjaxStatus status)
			{
				hideLoadingDialog();
				if (object != null)
				{
					try
					{
						// Only result_code 1 changes state. Any other code hides the loading
						// dialog and leaves the screen as it was, and a missing JSON key is caught
						// and printed.
						if (object.getInt("result_code") == 1)
						{
							restaurant.collected = object.getInt("collected");
							// The list is replaced, not merged, and maxCardId is raised to the
							// largest id in it.
							posts = (new ResourceTaker(RestaurantActivity.this)).getPostInList(object);
							for (Post post : posts)
								if (post.id > maxCardId)
									maxCardId = post.id;

							// A short page ends paging. With page_size 20, 15 posts plus 2 skipped
							// items give 17 < 20 and load-more is turned off. 18 posts plus 2
							// skipped give 20, so currentPage becomes 2 and load-more stays on.
							if (posts.size() + object.getInt("skip_item_count") < object.getInt("page_size"))
								((XListView) cQuery.id(R.id.lvRestaurant).getView()).setPullLoadEnable(false);
							else
							{
								currentPage++;
								((XListView) cQuery.id(R.id.lvRestaurant).getView()).setPullLoadEnable(true);
							}
							restaurantAdapter.notifyDataSetChanged();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					new CustomPopupNoButton(RestaurantActivity.this).setContent(R.string.circle_refresh_error).setIcon(R.drawable.warning).show(1500);
				}
			}
		});

	}

	/**
	 * Fetches page currentPage after card maxCardId and appends the posts. It runs from the
	 * XListView's onLoadMore and always calls stopLoadMore at the end, on success or failure, so
	 * the list footer is released.
	 */
	private void loadMore()
	{
		String url = ResourceTaker.getRestaurantURL() + "?poi_id=" + restaurant.poiId + "&purpose=" + "load_more" + "&page=" + currentPage
				+ "&last_receive_card_id=" + maxCardId;
		if (ResourceTaker.userInfo != null)
			url += "&auth_token=" + ResourceTaker.userInfo.authToken;

		// the auth token is left out of the log
		Log.i(getClass().getName(), "get: " + url.split("&auth_token=")[0]);
		cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject object, AjaxStatus status)
			{
				// Unlike the refresh path, result_code is not checked here; the posts parsed from
				// any non-null response are appended.
				if (object != null)
				{
					try
					{
						// Read in its own try block, so a missing collected key is printed and the
						// posts are still appended.
						restaurant.collected = object.getInt("collected");
					}
					catch (JSONException e1)
					{
						e1.printStackTrace();
					}
					List<Post> newPosts = (new ResourceTaker(RestaurantActivity.this)).getPostInList(object);
					posts.addAll(newPosts);
					restaurantAdapter.notifyDataSetChanged();

					try
					{
						// Uses the same short-page rule as the refresh, counting only the newly
						// received posts. A JSON error here also shows the load-more error popup.
						if (newPosts.size() + object.getInt("skip_item_count") < object.getInt("page_size"))
							((XListView) cQuery.id(R.id.lvRestaurant).getView()).setPullLoadEnable(false);
						else
						{
							currentPage++;
							((XListView) cQuery.id(R.id.lvRestaurant).getView()).setPullLoadEnable(true);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						new CustomPopupNoButton(RestaurantActivity.this).setContent(R.string.circle_loadmore_error).setIcon(R.drawable.warning)
								.show(1500);
					}
				}
				else
				{
					new CustomPopupNoButton(RestaurantActivity.this).setContent(R.string.circle_loadmore_error).setIcon(R.drawable.warning)
							.show(1500);
				}
				((XListView) cQuery.id(R.id.lvRestaurant).getView()).stopLoadMore();
			}
		});
	}
    
	/**
	 * Its add and remove branches share one shape: each posts the auth token and poi_id, shows the
	 * outcome as a popup and, only on result_code 1, sets restaurant.collected to 1 or 0.
	 */
	private void toggleCollect()
	{
		showLoadingDialog();
		// The request follows the current state: 0 or null sends the add call and any other value
		// sends the remove call. The only caller checks checkLogin first, since userInfo.authToken is
		// read here without a null check.
		if (restaurant.collected == null || restaurant.collected == 0)
		{
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("auth_token", ResourceTaker.userInfo.authToken);
			params.put("poi_id", restaurant.poiId);
			cQuery.ajax(ResourceTaker.getSetRestaurantCollectURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
				public void callback(String url, JSONObject object, AjaxStatus status)
				{
					hideLoadingDialog();
					try
					{
						// A null object means the request failed at the network level. A non-1
						// result_code shows the server's error_msg and leaves collected unchanged.
						if (object == null)
							new CustomPopupNoButton(RestaurantActivity.this).setContent(R.string.failed_with_network_problem).setIcon(R.drawable.warning).show(1500);
						else if (object.getInt("result_code") == 1)
						{
							new CustomPopupNoButton(RestaurantActivity.this).setContent("添加收藏成功").setIcon(R.drawable.tick).show(1500);
							restaurant.collected = 1;
						}
						else
						{
							new CustomPopupNoButton(RestaurantActivity.this).setContent(object.getString("error_msg")).setIcon(R.drawable.tick)
							.show(1500);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					// Redrawing rebuilds the header row, so the collect button's icon, label and
					// color follow the new value of collected.
					restaurantAdapter.notifyDataSetChanged();
				}
			});
		}
		else
		{
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("auth_token", ResourceTaker.userInfo.authToken);
			params.put("poi_id", restaurant.poiId);
			cQuery.ajax(ResourceTaker.getRemoveRestaurantCollectURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
				public void callback(String url, JSONObject object, AjaxStatus status)
				{
					hideLoadingDialog();
					try
					{
						if (object == null)
							new CustomPopupNoButton(RestaurantActivity.this).setContent(R.string.failed_with_network_problem).setIcon(R.drawable.warning).show(1500);
						else if (object.getInt("result_code") == 1)
						{
							new CustomPopupNoButton(RestaurantActivity.this).setContent("删除收藏成功").setIcon(R.drawable.tick).show(1500);
							restaurant.collected = 0;
						}
						else
						{
							new CustomPopupNoButton(RestaurantActivity.this).setContent(object.getString("error_msg")).setIcon(R.drawable.tick)
							.show(1500);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					restaurantAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Fills the first photo frame of the current row with one square tile at the image's plain
	 * URL. It relies on aQuery pointing at the row that getView has just inflated.
	 */
	private void addOnlyOnePhoto(final Post post)
	{
		Display display = this.getWindowManager().getDefaultDisplay();
		// The tile side is a fixed share of the screen width: on a 1080-pixel display, (int)(1080
		// * 0.89092) = 962 pixels.
		int imageSize = (int) (display.getWidth() * 0.89092F);

		ImageView imgDish = new ImageView(this);
		AQuery imgDishQuery = new AQuery(imgDish).id(imgDish);
		LayoutParams params = new FrameLayout.LayoutParams(imageSize, imageSize);
		imgDish.setLayoutParams(params);
		imgDish.setScaleType(ImageView.ScaleType.FIT_XY);

		// This single-photo tile gets no URL suffix, unlike the smaller tiles in the other
		// layouts.
		String url = post.images.get(0).url;
		imgDishQuery.image(url, true, true, 0, 0, defaultImage, AQuery.FADE_IN_NETWORK).clicked(new OnClickListener() {
			@Override
			public void onClick(View view)
			{
				startActivity(new Intent(RestaurantActivity.this, PhotoViewActivity.class).putExtra("post", post).putExtra("pos", 0));
			}
		});

		((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView()).addView(imgDish);
	}

	private void addTwoPhotos(final Post post, final int line)
	{
		Display display = this.getWindowManager().getDefaultDisplay();
		// On a 1080-pixel display, (int)(1080 * 0.88659 / 2) = 478 pixels per side.
		int imageSize = (int) (display.getWidth() * 0.88659F / 2F);

		ImageView imgDish1 = new ImageView(this);
		AQuery imgDishQuery = new AQuery(imgDish1).id(imgDish1);
		LayoutParams params1 = new FrameLayout.LayoutParams(imageSize, imageSize);
		imgDish1.setLayoutParams(params1);
		imgDish1.setScaleType(ImageView.ScaleType.FIT_XY);

		String url1;
		if (line == 0)
			url1 = post.images.get(0).url;
		else
			url1 = post.images.get(2).url;
		// Only http URLs get the !half suffix; any other value is loaded unchanged.
		if (url1.startsWith("http"))
			url1 = url1 + "!half";
		imgDishQuery.image(url1, true, true, 0, 0, defaultImage, AQuery.FADE_IN_NETWORK).clicked(new OnClickListener() {
			@Override
			public void onClick(View view)
			{
				startActivity(new Intent(RestaurantActivity.this, PhotoViewActivity.class).putExtra("post", post).putExtra("pos",
						(line == 0) ? 0 : 2));
			}
		});

		// The first tile keeps the FrameLayout's default gravity and the second is set to RIGHT,
		// so the pair sits at the two edges of one frame.
		if (line == 0)
			((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView()).addView(imgDish1);
		else
			((FrameLayout) aQuery.id(R.id.layoutPhotoSecondLine).visibility(View.VISIBLE).getView()).addView(imgDish1);

		ImageView imgDish2 = new ImageView(this);
		AQuery imgDishQuery1 = new AQuery(imgDish2).id(imgDish2);
		LayoutParams params = new FrameLayout.LayoutParams(imageSize, imageSize);
		params.gravity = Gravity.RIGHT;
		imgDish2.setLayoutParams(params);
		imgDish2.setScaleType(ImageView.ScaleType.FIT_XY);

		String url2;
		if (line == 0)
			url2 = post.images.get(1).url;
		else
			url2 = post.images.get(3).url;
		if (url2.startsWith("http"))
			url2 = url2 + "!half";
		imgDishQuery1.image(url2, true, true, 0, 0, defaultImage, AQuery.FADE_IN_NETWORK).clicked(new OnClickListener() {
			@Override
			public void onClick(View view)
			{
				startActivity(new Intent(RestaurantActivity.this, PhotoViewActivity.class).putExtra("post", post).putExtra("pos",
						(line == 0) ? 1 : 3));
			}
		});

		if (line == 0)
			((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView()).addView(imgDish2);
		else
			((FrameLayout) aQuery.id(R.id.layoutPhotoSecondLine).getView()).addView(imgDish2);

	}

    private void addThreePhotos(final Post post, final int line)
	{
		Display display = this.getWindowManager().getDefaultDisplay();
		// On a 1080-pixel display, (int)(1080 * 0.87826 / 3) = 316 pixels per side.
		int imageSize = (int) (display.getWidth() * 0.87826F / 3F);

		ImageView imgDish1 = new ImageView(this);
		AQuery imgDishQuery = new AQuery(imgDish1).id(imgDish1);
		LayoutParams params1 = new FrameLayout.LayoutParams(imageSize, imageSize);
		imgDish1.setLayoutParams(params1);
		imgDish1.setScaleType(ImageView.ScaleType.FIT_XY);

		String url1;
		// Because the default branch serves every line other than 0 and 1, callers pass 2 for the
		// third line.
		switch (line)
		{
			default:
				url1 = post.images.get(6).url;
				break;

			case 0:
				url1 = post.images.get(0).url;
				break;

			case 1:
				url1 = post.images.get(3).url;
				break;
		}

		if (url1.startsWith("http"))
			url1 = url1 + "!onethird";
		imgDishQuery.image(url1, true, true, 0, 0, defaultImage, AQuery.FADE_IN_NETWORK).clicked(new OnClickListener() {
			@Override
			public void onClick(View view)
			{
				
				int i;
				switch (line)
				{
					default:
						i = 6;
						break;

					case 0:
						i = 0;
						break;

					case 1:
						i =3;
						break;
				}
				
				startActivity(new Intent(RestaurantActivity.this, PhotoViewActivity.class).putExtra("post", post).putExtra("pos",i));
			}
		});

		switch (line)
		{
			case 0:
				((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView()).addView(imgDish1);
				break;

			case 1:
				((FrameLayout) aQuery.id(R.id.layoutPhotoSecondLine).visibility(View.VISIBLE).getView()).addView(imgDish1);
				break;

			default:
				((FrameLayout) aQuery.id(R.id.layoutPhotoThirdLine).visibility(View.VISIBLE).getView()).addView(imgDish1);
				break;
		}
		
		
		
		boolean hasTile=true;
		if (line == 2)
		{
			if (post.images.size() < 8)
				hasTile=false;
		}
		if(hasTile)
		{
		ImageView imgDish2 = new ImageView(this);
		AQuery imgDishQuery1 = new AQuery(imgDish2).id(imgDish2);
		LayoutParams params = new FrameLayout.LayoutParams(imageSize, imageSize);
		params.gravity = Gravity.CENTER;
		imgDish2.setLayoutParams(params);
		imgDish2.setScaleType(ImageView.ScaleType.FIT_XY);

		String url2;
		switch (line)
		{
			default:
				url2 = post.images.get(7).url;
				break;

			case 0:
				url2 = post.images.get(1).url;
				break;

			case 1:
				url2 = post.images.get(4).url;
				break;
		}

		if (url2.startsWith("http"))
			url2 = url2 + "!onethird";
		imgDishQuery1.image(url2, true, true, 0, 0, defaultImage, AQuery.FADE_IN_NETWORK).clicked(new OnClickListener() {
			@Override
			public void onClick(View view)
			{
				int i;
				switch (line)
				{
					default:
						i = 7;
						break;

					case 0:
						i = 1;
						break;

					case 1:
						i = 4;
						break;
				}
				startActivity(new Intent(RestaurantActivity.this, PhotoViewActivity.class).putExtra("post", post).putExtra("pos", i));
			}
		});

		switch (line)
		{
			case 0:
				((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView()).addView(imgDish2);
				break;

			case 1:
				((FrameLayout) aQuery.id(R.id.layoutPhotoSecondLine).getView()).addView(imgDish2);
				break;

			default:
				((FrameLayout) aQuery.id(R.id.layoutPhotoThirdLine).getView()).addView(imgDish2);
				break;
		}
		
		}
		hasTile=true;
		if (line == 1)
		{
			if (post.images.size() < 6)
				hasTile=false;
		}

		if (line == 2)
		{
			if (post.images.size() < 9)
				hasTile=false;
		}

		
		if (hasTile)
		{
			
		
		
		
		ImageView imgDish3 = new ImageView(this);
		AQuery imgDishQuery2 = new AQuery(imgDish3).id(imgDish3);
		LayoutParams params3 = new FrameLayout.LayoutParams(imageSize, imageSize);
		// Gravity.RIGHT puts this tile at the right edge while the others sit left and
		// center in the same FrameLayout.
		params3.gravity = Gravity.RIGHT;
		imgDish3.setLayoutParams(params3);
		imgDish3.setScaleType(ImageView.ScaleType.FIT_XY);

		String url3;
		switch (line)
		{
			default:
				url3 = post.images.get(8).url;
				break;

			case 0:
				url3 = post.images.get(2).url;
				break;

			case 1:
				url3 = post.images.get(5).url;
				break;
		}
		if (url3.startsWith("http"))
			url3 = url3 + "!onethird";
		imgDishQuery2.image(url3, true, true, 0, 0, defaultImage, AQuery.FADE_IN_NETWORK).clicked(new OnClickListener() {
			@Override
			public void onClick(View view)
			{
				int p;
				switch (line)
				{
					default:
						p = 8;
						break;

					case 0:
						p = 2;
						break;

					case 1:
						p = 5;
						break;
				}
				startActivity(new Intent(RestaurantActivity.this, PhotoViewActivity.class).putExtra("post", post).putExtra("pos", p));
			}
		});

		switch (line)
		{
			case 0:
				((FrameLayout) aQuery.id(R.id.layoutPhotoFirstLine).getView()).addView(imgDish3);
				break;

			case 1:
				((FrameLayout) aQuery.id(R.id.layoutPhotoSecondLine).getView()).addView(imgDish3);
				break;

			default:
				((FrameLayout) aQuery.id(R.id.layoutPhotoThirdLine).getView()).addView(imgDish3);
				break;
		}

		
		}
	}

	/**
	 * Row 0 is the restaurant header and each row i above 0 shows posts.get(i - 1).
	 */
	class RestaurantAdapter extends BaseAdapter
	{

		/**
		 * Besides counting rows, this call shows or hides the empty-list message, so that message
		 * follows every data change the list is told about.
		 */
		@Override
		public int getCount()
		{
			if (posts.size() == 0)
				cQuery.id(R.id.txtNoRecord).text(getString(R.string.restaurant_detial_no_record)).visibility(View.VISIBLE);
			else
				cQuery.id(R.id.txtNoRecord).visibility(View.INVISIBLE);
			// The extra row is the header, which is shown even when there are no posts.
			return posts.size() + 1;
		}

		@Override
		public Object getItem(int i)
		{
			return posts.get(i - 1);
		}

		@Override
		public long getItemId(int i)
		{
			return i;
		}

		/**
		 * Each call inflates a new row and ignores the recycled view. It also repoints the
		 * activity's aQuery at that row, which the photo helpers rely on when they add tiles.
		 */
		@Override
		public View getView(int i, View view, ViewGroup viewgroup)
		{
			View listItem;
			// For the header, the texts, tags and collect state are read from restaurant each
			// time, so notifyDataSetChanged is enough to show changes.
			if (i == 0)
			{
				listItem = getLayoutInflater().inflate(R.layout.item_restadetial_top, null, false);
				aQuery = new AQuery(listItem);
				aQuery.id(R.id.txtName).text(restaurant.name);
				aQuery.id(R.id.txtTime).text(restaurant.businessHours);
				aQuery.id(R.id.txtPrice).text(restaurant.priceRange);
				aQuery.id(R.id.txtArea).text(restaurant.address);

				aQuery.id(R.id.top_layout).clicked(new OnClickListener() {

					@Override
					public void onClick(View v)
					{
						startActivity(new Intent(RestaurantActivity.this, RestaurantInfolActivity.class).putExtra("restaurant", restaurant));
					}
				});

				// With no tags the tag layout keeps whatever its inflated layout holds. Otherwise
				// it is cleared first and then filled with one tappable label per tag.
				if (restaurant.tags == null || restaurant.tags.size() == 0)
				{

				}
				else
				{
					LineBreakLayout btnlayout = ((LineBreakLayout) aQuery.id(R.id.btn_layout).getView());

					btnlayout.removeAllViews();
					// colorIndex cycles 0, 1, 2 and back, giving the tags one of three fill colors in turn.
					// Four tags get colors one, two, three, one.
					int colorIndex = 0;

					for (int m = 0; m < restaurant.tags.size(); m++)
					{
						int strokeWidth; // 边框宽度
						int roundRadius; // 圆角半径
						int strokeColor; // 边框颜色
						int fillColor; // 内部填充颜色

						GradientDrawable gd = new GradientDrawable();
						// 指定填充颜色
						if (colorIndex == 0)
						{
							strokeWidth = 0; // 边框宽度
							roundRadius = 15; // 圆角半径
							strokeColor = Color.parseColor("#FFFFFF");// 边框颜色
							fillColor = Color.parseColor("#fec56a");
							gd.setColor(fillColor);
							gd.setCornerRadius(roundRadius);
							gd.setStroke(strokeWidth, strokeColor);
							colorIndex = colorIndex + 1;

						}
						else if (colorIndex == 1)
						{
							strokeWidth = 0; // 边框宽度
							roundRadius = 15; // 圆角半径
							strokeColor = Color.parseColor("#FFFFFF");// 边框颜色
							fillColor = Color.parseColor("#87BCFD");// 内部填充颜色
							gd.setColor(fillColor);
							gd.setCornerRadius(roundRadius);
							gd.setStroke(strokeWidth, strokeColor);
							colorIndex = colorIndex + 1;
						}

						else if (colorIndex == 2)
						{

							strokeWidth = 0; // 边框宽度
							roundRadius = 15; // 圆角半径
							strokeColor = Color.parseColor("#FFFFFF");// 边框颜色
							fillColor = Color.parseColor("#F4656F");// 内部填充颜色

							gd.setColor(fillColor);
							gd.setCornerRadius(roundRadius);
							gd.setStroke(strokeWidth, strokeColor);
							colorIndex = 0;
						}

						TextView tagbtn = new TextView(RestaurantActivity.this);
						tagbtn.setText(restaurant.tags.get(m).desc);
						tagbtn.setPadding(20, 10, 20, 10);
						tagbtn.setTextColor(Color.WHITE);
						tagbtn.setBackgroundDrawable(gd);
						final int tagIndex = m;

						tagbtn.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v)
							{

								startActivity(new Intent(RestaurantActivity.this, PostDetailActivity.class).putExtra("card_id",
										restaurant.tags.get(tagIndex).cardId));
							}
						});

						btnlayout.addView(tagbtn);
					}

				}

				// Null and 0 are shown alike as not collected; any other value shows the collected
				// icon, label and grey text.
				if (restaurant.collected == null)
				{
					Drawable drawable = getResources().getDrawable(R.drawable.collection_false);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					aQuery.id(R.id.txtfrivate).getTextView().setCompoundDrawables(drawable, null, null, null);
					aQuery.id(R.id.txtfrivate).text("收藏");

					aQuery.id(R.id.txtfrivate).getTextView().setTextColor(Color.parseColor("#F88421"));
				}
				else if (restaurant.collected == 0)
				{
					Drawable drawable = getResources().getDrawable(R.drawable.collection_false);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					aQuery.id(R.id.txtfrivate).getTextView().setCompoundDrawables(drawable, null, null, null);
					aQuery.id(R.id.txtfrivate).text("收藏");
					aQuery.id(R.id.txtfrivate).getTextView().setTextColor(Color.parseColor("#F88421"));
				}
				else
				{
					Drawable drawable = getResources().getDrawable(R.drawable.collection_true);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					aQuery.id(R.id.txtfrivate).getTextView().setCompoundDrawables(drawable, null, null, null);
					aQuery.id(R.id.txtfrivate).text("已收藏");
					aQuery.id(R.id.txtfrivate).getTextView().setTextColor(Color.parseColor("#a8a6a5"));
				}

				// Both buttons act only when checkLogin returns true.
				aQuery.id(R.id.txtfrivate).clicked(new OnClickListener() {
					@Override
					public void onClick(View view)
					{
						if (checkLogin())
							toggleCollect();
					}
				});

				aQuery.id(R.id.txtSend).clicked(new OnClickListener() {

					@Override
					public void onClick(View v)
					{
						if (checkLogin())
						{
							// With an unfinished draft, the user chooses either to continue it or
							// to discard it and pick a new photo source. Continuing opens
							// LocationSelActivity when isLocationed is set, else
							// CardEditActivity.
							if (Utils.hasDraft(RestaurantActivity.this))
							{

								new CustomPopupDialog(RestaurantActivity.this).setContent(R.string.has_edit_card_des)
										.setFirstButton(R.string.edit_go_on, new OnClickListener() {
											@Override
											public void onClick(View v)
											{
												if (Utils.getDraft(RestaurantActivity.this).isLocationed)
													startActivity(new Intent(RestaurantActivity.this, LocationSelActivity.class));
												else
													startActivity(new Intent(RestaurantActivity.this, CardEditActivity.class));
											}
										}).setSecondButton(R.string.edit_create, new OnClickListener() {
											@Override
											public void onClick(View v)
											{
												Utils.clearDraft(RestaurantActivity.this);

												listDialog = new CustomPopupList(RestaurantActivity.this).title("添加").adapter(new ListDialogAdapter());
												listDialog.show();
											}
										}).show();

							}
							else
							{
								Utils.clearDraft(RestaurantActivity.this);

								listDialog = new CustomPopupList(RestaurantActivity.this).title("添加").adapter(new ListDialogAdapter());
								listDialog.show();
							}
						}
					}
				});
			}
			else
			{
				// A post row: the name, an avatar that opens the author's diary, relative time,
				// the owner's comment and a photo grid sized by the image count.
				listItem = getLayoutInflater().inflate(R.layout.item_restadetial_list, null, false);
				aQuery = new AQuery(listItem);
				final Post post = posts.get(i - 1);

				// The remark is shown when it has text; otherwise the nickname is shown.
				if (post.remark == null || post.remark.trim().equals(""))
					aQuery.id(R.id.user_name).text(post.nickname);
				else
					aQuery.id(R.id.user_name).text(post.remark);

				aQuery.id(R.id.layoutInfo).clicked(new OnClickListener() {
					@Override
					public void onClick(View view)
					{
						// Request code 150 is passed with the post and its current index;
						// onActivityResult matches the returned post by postId.
						startActivityForResult(new Intent(RestaurantActivity.this, PostDetailActivity.class).putExtra("post_at", post.time)
								.putExtra("post", post).putExtra("post_at", post.time).putExtra("isformrestaurant", "isformrestaurant")
								.putExtra("card_index", posts.indexOf(post)), 150);

					}
				});

				// A URL ending in "/0" has that final 0 replaced, so ".../0" becomes ".../132".
				// Any other URL gets "!132" appended.
				String avatar = post.avatar;
				if (avatar.endsWith("/0"))
					avatar = avatar.substring(0, avatar.length() - 1) + "132";
				else
					avatar += "!132";

				ImageOptions options = new ImageOptions();
				options.round = 66;
				options.preset = defaultAvatar;
				options.animation = AQuery.FADE_IN_NETWORK;

				if (avatar == null || avatar.trim().equals("") || avatar.trim().equals("http://!132"))
					aQuery.id(R.id.card_avatar).image(defaultAvatar);
				else
					aQuery.id(R.id.card_avatar).image(avatar, options);

				// The post is stored as the view's tag and read back in the click handler to get
				// the user id and nickname.
				aQuery.id(R.id.card_avatar).tag(post).clicked(new OnClickListener() {
					@Override
					public void onClick(View view)
					{
						startActivity(new Intent(RestaurantActivity.this, DiaryActivity.class).putExtra("user_id", ((Post) view.getTag()).uid)
								.putExtra("user_name", ((Post) view.getTag()).nickname));
					}
				});

				// Elapsed milliseconds choose the wording: under 10 s is "just now", then whole
				// seconds, minutes or hours by integer division, and a day or more shows a
				// formatted date. For example, 125000 ms gives 125000 / 1000 / 60 = 2 minutes.
				long nowMillis = (new Date()).getTime();
				long past = nowMillis - post.time;
				if (past < 10000L)
				{
					aQuery.id(R.id.txtTime).text(getString(R.string.circle_soon_ago));
				}
				else if (past < 60000L)
				{
					long pastCount = past / 1000L;
					aQuery.id(R.id.txtTime).text(pastCount + getString(R.string.circle_seconds_ago));
				}
				else if (past < 3600000L)
				{
					long pastCount = past / 1000L / 60L;
					aQuery.id(R.id.txtTime).text(pastCount + getString(R.string.circle_mintues_ago));
				}
				else if (past < 86400000L)
				{
					long pastCount = past / 1000L / 60L / 60L;
					aQuery.id(R.id.txtTime).text(pastCount + getString(R.string.circle_hours_ago));
				}
				else
				{
					SimpleDateFormat df = new SimpleDateFormat(getString(R.string.circle_date_format));
					aQuery.id(R.id.txtTime).text(df.format(new Date(post.time)));
				}

				aQuery.id(R.id.textview_ownercomment).getTextView().setText(post.ownerComment);

				if (post.ownerComment == null || post.ownerComment.equals(""))
					aQuery.id(R.id.textview_ownercomment).getTextView().setVisibility(View.GONE);
				else
				{
					aQuery.id(R.id.textview_ownercomment).getTextView().setText(post.ownerComment);
					aQuery.id(R.id.textview_ownercomment).getTextView().setVisibility(View.VISIBLE);
				}

				// Counts map to lines as follows: 1 is one large tile; 2 and 4 use half-width
				// lines; 3, 5 and 6 use one or two third-width lines; 7 to 9 use three. Posts with
				// no images or with more than 9 get no photos.
				switch (post.images.size())
				{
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
			}

			return listItem;

		}
	}

	/**
	 * The result code, not the request code, is checked. A 150 result must carry the edited post
	 * and a card_index other than -1 for the list to change.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		if (resultCode == 150)
		{
			Post returnpost = (Post) data.getSerializableExtra("post");
			int cardIndex = data.getIntExtra("card_index", -1);
			if (cardIndex != -1)
			{
				for (int index = 0; index < posts.size(); index++)
				{
					// Every list entry whose postId matches is replaced in place by the returned
					// post, which keeps the list order.
					if (posts.get(index).postId.intValue() == returnpost.postId.intValue())
					{
						posts.remove(index);
						posts.add(index, returnpost);
						restaurantAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Repeats init's first-page request and handling. It runs from onResume, so changes made
	 * elsewhere, such as a new post or a changed collect state, appear on return.
	 */
	private void reLoadRestaurant()
	{
		showLoadingDialog();
		// Paging restarts from page 1, but maxCardId keeps its earlier value.
		currentPage = 1;
		String url = ResourceTaker.getRestaurantURL() + "?poi_id=" + restaurant.poiId + "&purpose=" + "refresh" + "&page=" + 1
				+ "&last_receive_card_id=" + 0;
		if (ResourceTaker.userInfo != null)
			url += "&auth_token=" + ResourceTaker.userInfo.authToken;
		Log.i(getClass().getName(), "on List Refresh");
		cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject object, AjaxStatus status)
			{
				hideLoadingDialog();
				if (object != null)
				{
					try
					{
						if (object.getInt("result_code") == 1)
						{
							restaurant.collected = object.getInt("collected");
							posts = (new ResourceTaker(RestaurantActivity.this)).getPostInList(object);
							for (Post post : posts)
								if (post.id > maxCardId)
									maxCardId = post.id;

							if (posts.size() + object.getInt("skip_item_count") < object.getInt("page_size"))
								((XListView) cQuery.id(R.id.lvRestaurant).getView()).setPullLoadEnable(false);
							else
							{
								currentPage++;
								((XListView) cQuery.id(R.id.lvRestaurant).getView()).setPullLoadEnable(true);
							}
							restaurantAdapter.notifyDataSetChanged();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					new CustomPopupNoButton(RestaurantActivity.this).setContent(R.string.circle_refresh_error).setIcon(R.drawable.warning).show(1500);
				}
			}
		});

	}

	/**
	 * The photo-source picker: row 0 opens CaptureActivity and row 1 opens AlbumActivity. Both
	 * record the same restaurant-based Draft and then dismiss listDialog.
	 */
	class ListDialogAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			// Matches the two labels put into photoBtnlist by init.
			return 2;
		}

		@Override
		public Object getItem(int i)
		{
			return i;
		}

		@Override
		public long getItemId(int i)
		{
			return i;
		}

		@Override
		public View getView(final int i, View view, ViewGroup viewgroup)
		{
			// The row label comes from photoBtnlist by position, and the click handler branches on
			// the same position.
			String btnname = photoBtnlist.get(i);

			TextView tv = new TextView(RestaurantActivity.this);
			tv.setText(btnname);
			tv.setCompoundDrawablePadding(30);
			tv.setPadding(25, 25, 25, 25);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setTextSize(20);
			tv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v)
				{

					// Both branches log the same analytics event.
					if (i == 0)
					{
						MobclickAgent.onEvent(RestaurantActivity.this, "PreviewAddPhoto");
						startActivity(new Intent(RestaurantActivity.this, CaptureActivity.class));

						// The draft copies the restaurant's name, poi id, city code, city,
						// coordinates, address and phone and is marked as a restaurant draft. It
						// is saved through Utils, where the send button's hasDraft check finds it
						// later.
						Draft draft = new Draft();
						draft.shopname = restaurant.name;
						draft.poiId = restaurant.poiId;
						draft.cityadcode = restaurant.cityCode;
						draft.city = restaurant.city;
						draft.lat = restaurant.lat;
						draft.lng = restaurant.lng;
						draft.address = restaurant.address;
						draft.shoptel = restaurant.phone;
						draft.isRestaurant = true;
						Utils.saveDraft(RestaurantActivity.this, draft);
					}
					else
					{
						MobclickAgent.onEvent(RestaurantActivity.this, "PreviewAddPhoto");
						startActivity(new Intent(RestaurantActivity.this, AlbumActivity.class));
						Draft draft = new Draft();
						draft.shopname = restaurant.name;
						draft.poiId = restaurant.poiId;
						draft.cityadcode = restaurant.cityCode;
						draft.city = restaurant.city;
						draft.lat = restaurant.lat;
						draft.lng = restaurant.lng;
						draft.address = restaurant.address;
						draft.shoptel = restaurant.phone;
						draft.isRestaurant = true;
						Utils.saveDraft(RestaurantActivity.this, draft);
					}
					listDialog.dismiss();
				}
			});

			return tv;
		}

	}

}
