/*
 * Tests the restaurant page, the restaurant info page, the restaurant search with its keyword
 * history, the city picker and the location editor. Cards are posted through the server API at
 * chosen points. near() then fetches the restaurant at a point the way the app parses it, and that
 * object is passed to the activities. List rows are read through the unwrapped adapter, so row
 * indexes skip header views. The device geocoder is replaced with a shadowed Geocoder to control
 * what an address search finds. PlacesTest stops and restarts the server itself, and restarting it
 * on the same port in finally keeps later tests working.
 */
package com.albebex.camera.places;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.albebex.camera.AlbumActivity;
import com.albebex.camera.AppTest;
import com.albebex.camera.CaptureActivity;
import com.albebex.camera.CityChoiceActivity;
import com.albebex.camera.EditLocationActivity;
import com.albebex.camera.LocationSelActivity;
import com.albebex.camera.LoginActivity;
import com.albebex.camera.PostDetailActivity;
import com.albebex.camera.R;
import com.albebex.camera.RestSearchResultActivity;
import com.albebex.camera.RestaurantActivity;
import com.albebex.camera.RestaurantInfolActivity;
import com.albebex.camera.SearchRestActivity;
import com.albebex.camera.data.Restaurant;
import com.albebex.camera.db.City;
import com.albebex.camera.db.Draft;
import com.albebex.camera.db.DraftImage;
import com.albebex.camera.db.Location;
import com.albebex.camera.taker.ResourceTaker;
import com.albebex.camera.tools.Utils;
import com.albebex.camera.ui.ListSideBar;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.albebex.server.BackendServer;

/** Places: a restaurant, its details, the restaurant search, the city choice and the location editor. */
public class PlacesTest extends AppTest {
	/** A card posted by u at a shop near (lat, lon); its dishes become the shop's tags. */
	static int post(JSONObject u, String shop, double lat, double lon, String... dishes) throws Exception {
		// Every dish gets the same image URL. A single empty name still yields one dish entry
		// whose name is "".
		JSONArray d = new JSONArray();
		for (String n : dishes)
			d.put(new JSONObject().put("name", n).put("url", "http://127.0.0.1:18080/files/none.jpg"));
		// The address is the shop name followed by a fixed suffix, and the phone field holds two
		// numbers joined by a comma.
		return api("PostCard", "auth_token", u.getString("auth_token"), "rest_name", shop, "address", shop + "路1号", "rest_phone", "020-1111,020-2222",
				"lat", "" + lat, "lon", "" + lon, "city_code", "440100", "dishes", d.toString()).getInt("id");
	}

	Restaurant near(double lat, double lon) throws Exception {
		// The first result of the point search, parsed by the app's own code, so the Restaurant
		// matches what the app would pass around.
		return new ResourceTaker(app).getRestaurantInList(api("DiscoverByPoi", "page", "1", "lat", "" + lat, "lon", "" + lon)).get(0);
	}

	static ListAdapter rows(ListView lv) {
		// The list has header or footer views, so its adapter is a HeaderViewListAdapter.
		// Unwrapping it makes index 0 the app's first row instead of the header.
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	static View row(ListView lv, int i) {
		return rows(lv).getView(i, null, lv);
	}

	static String message() {
		View v = dialog().getWindow().getDecorView();
		// Dialogs put their text in either txtMessage or txtContent. "" comes back when the dialog
		// has neither.
		TextView t = (TextView) (v.findViewById(R.id.txtMessage) != null ? v.findViewById(R.id.txtMessage) : v.findViewById(R.id.txtContent));
		return t == null ? "" : t.getText().toString();
	}

	/** The device's geocoder finds one place at (lat, lon), or none when lat < 0. */
	static void geocoder(double lat, double lon) {
		// GeocodeSearch.geocoder is replaced with a platform Geocoder whose shadow returns the
		// configured list for any lookup.
		GeocodeSearch.geocoder = new Geocoder(RuntimeEnvironment.getApplication());
		Address a = new Address(Locale.CHINA);
		a.setLatitude(lat);
		a.setLongitude(lon);
		a.setLocality("广州市");
		// The locality is always 广州市. Only a negative lat makes the lookup come back empty.
		shadowOf(GeocodeSearch.geocoder).setFromLocation(lat < 0 ? new ArrayList<Address>() : Arrays.asList(a));
	}

	/**
	 * A fixed current location, set as the user's position before a search.
	 */
	static Location fix() {
		Location l = new Location();
		l.lat = 23.12;
		l.lon = 113.25;
		l.cityName = "广州市";
		l.cityCode = "440100";
		return l;
	}

	@Test
	public void restaurantCardsCollectTagsAndAddPhoto() throws Exception {
		JSONObject a = login(newPhone(), "阿明");
		// i = 0..10 gives i % 9 + 1 = 1..9, 1, 2 dishes. The post at i = 8 carries all nine names,
		// 牛肉面0 to 牛肉面8, which matches the nine tag buttons below.
		for (int i = 0; i < 11; i++) {
			String[] dishes = new String[i % 9 + 1];
			for (int k = 0; k < dishes.length; k++)
				dishes[k] = "牛肉面" + k;
			post(a, "老王面馆", 23.13, 113.26, dishes);
		}
		JSONObject me = login(newPhone(), "小红");
		Restaurant r = near(23.13, 113.26);
		final RestaurantActivity ra = open(RestaurantActivity.class, new Intent().putExtra("restaurant", r));
		final ListView lv = (ListView) ra.findViewById(R.id.lvRestaurant);
		// The first page shows the shop row plus 10 cards. Loading more brings the other card: 1 +
		// 11 = 12.
		assertTrue(await(() -> rows(lv).getCount() == 11));
		more(lv);
		assertTrue(await(() -> rows(lv).getCount() == 12));
		for (int i = 1; i < 12; i++)
			assertEquals("阿明", text(row(lv, i), R.id.user_name));
		View top = row(lv, 0);
		assertEquals("老王面馆", text(top, R.id.txtName));
		ViewGroup tags = (ViewGroup) top.findViewById(R.id.btn_layout);
		assertEquals(9, tags.getChildCount());
		tags.getChildAt(0).performClick();
		Intent detail = nextStarted(ra);
		assertEquals(PostDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The first tag opens the detail of the card that the Restaurant's first tag points to.
		assertEquals(r.tags.get(0).cardId, detail.getIntExtra("card_id", 0));

		top.findViewById(R.id.txtfrivate).performClick();
		// The collect label is polled on a freshly drawn row 0, since the server call finishes
		// later. The server's collection count confirms each toggle.
		assertTrue(await(() -> "已收藏".equals(text(row(lv, 0), R.id.txtfrivate))));
		assertEquals(1, api("GetCollections", "user_id", "" + me.getInt("id")).getJSONArray("restaurants").length());
		row(lv, 0).findViewById(R.id.txtfrivate).performClick();
		assertTrue(await(() -> "收藏".equals(text(row(lv, 0), R.id.txtfrivate))));
		assertEquals(0, api("GetCollections", "user_id", "" + me.getInt("id")).getJSONArray("restaurants").length());

		// The send button offers two sources: k = 0 opens capture and k = 1 opens the album.
		// Either way the draft is filled with the shop's name, poiId, phones and position first.
		for (int k = 0; k < 2; k++) {
			row(lv, 0).findViewById(R.id.txtSend).performClick();
			ListView choices = (ListView) dialog().findViewById(R.id.lvDialog);
			choices.getAdapter().getView(k, null, choices).performClick();
			assertEquals((k == 0 ? CaptureActivity.class : AlbumActivity.class).getName(), nextStarted(ra).getComponent().getClassName());
			Draft d = Utils.getDraft(app);
			assertEquals("老王面馆", d.shopname);
			assertEquals(r.poiId, d.poiId);
			assertEquals("020-1111,020-2222", d.shoptel);
			assertEquals(23.13, d.lat, 1e-6);
			assertTrue(d.isRestaurant);
		}
	}

	@Test
	public void restaurantLoginDraftRefusalAndBack() throws Exception {
		JSONObject a = login(newPhone(), "阿明");
		int card = post(a, "空店", 27.0, 113.0, "粥");
		Restaurant r = near(27.0, 113.0);
		// The only card is deleted and the prefs cleared, so the page opens for a logged-out user
		// with no cards.
		api("DeleteCard", "auth_token", a.getString("auth_token"), "card_id", "" + card, "kind", "2");
		app.getSharedPreferences("DishCamera", 0).edit().clear().commit();
		RestaurantActivity ra = open(RestaurantActivity.class, new Intent().putExtra("restaurant", r));
		ListView lv = (ListView) ra.findViewById(R.id.lvRestaurant);
		assertTrue(await(() -> rows(lv).getCount() == 1 && ra.findViewById(R.id.txtNoRecord).getVisibility() == View.VISIBLE));
		assertEquals("还没有人在这里分享过美食", ((TextView) ra.findViewById(R.id.txtNoRecord)).getText().toString());
		// Logged out, both collect and send open the login screen instead.
		for (int id : new int[] { R.id.txtfrivate, R.id.txtSend }) {
			row(lv, 0).findViewById(id).performClick();
			assertEquals(LoginActivity.class.getName(), nextStarted(ra).getComponent().getClassName());
		}
		ra.onBackPressed();
		// Back returns result 180 with the restaurant as an extra.
		assertEquals(180, shadowOf(ra).getResultCode());
		assertEquals(r.poiId, ((Restaurant) shadowOf(ra).getResultIntent().getSerializableExtra("restaurant")).poiId);

		JSONObject me = login(newPhone(), "小红");
		DraftImage photo = new DraftImage();
		photo.editpic = photo.originpic = "/sdcard/a.jpg";
		// An unfinished draft with one image and a set location makes send ask whether to
		// continue.
		Utils.saveDraftImage(app, photo, -1);
		Draft d = Utils.getDraft(app);
		d.isLocationed = true;
		Utils.saveDraft(app, d);
		ActivityController<RestaurantActivity> c = Robolectric.buildActivity(RestaurantActivity.class, new Intent().putExtra("restaurant", r)).setup();
		RestaurantActivity rb = c.get();
		ListView lb = (ListView) rb.findViewById(R.id.lvRestaurant);
		row(lb, 0).findViewById(R.id.txtSend).performClick();
		assertEquals("你有一张没写完的卡片，要继续编辑吗？", message());
		dialog().findViewById(R.id.btnLeft).performClick();
		// Continuing a located draft goes to the location picker. Discarding it deletes the draft
		// and shows the photo source choices.
		assertEquals(LocationSelActivity.class.getName(), nextStarted(rb).getComponent().getClassName());
		row(lb, 0).findViewById(R.id.txtSend).performClick();
		dialog().findViewById(R.id.btnRight).performClick();
		assertFalse(Utils.hasDraft(app));
		assertNotNull(dialog().findViewById(R.id.lvDialog));

		row(lb, 0).findViewById(R.id.txtfrivate).performClick();
		assertTrue(await(() -> "已收藏".equals(text(row(lb, 0), R.id.txtfrivate))));
		// The collection is removed behind the app's back. Uncollecting is then refused with a
		// popup, and the label keeps its collected state.
		api("RemoveRestaurantCollect", "auth_token", me.getString("auth_token"), "poi_id", r.poiId);
		row(lb, 0).findViewById(R.id.txtfrivate).performClick();
		assertTrue(await(() -> dialog().isShowing() && "尚未收藏该餐厅".equals(message())));
		assertEquals("已收藏", text(row(lb, 0), R.id.txtfrivate));
		api("SetRestaurantCollect", "auth_token", me.getString("auth_token"), "poi_id", r.poiId);
		// After the collection is restored on the server, the resume reloads and shows it
		// collected.
		c.pause().resume();
		assertTrue(await(() -> "已收藏".equals(text(row(lb, 0), R.id.txtfrivate))));
		Restaurant n = near(27.0, 113.0);
		// A null collected state leaves the page without a known state, so it has to ask the
		// server, and with the server stopped that refresh fails.
		n.collected = null;
		server.stop();
		try {
			row(lb, 0).findViewById(R.id.txtfrivate).performClick();
			assertTrue(await(() -> "网络不给力，请稍后再试".equals(message())));
			RestaurantActivity rn = open(RestaurantActivity.class, new Intent().putExtra("restaurant", n));
			assertTrue(await(() -> settled() && "刷新失败，请检查网络".equals(message())));
			row((ListView) rn.findViewById(R.id.lvRestaurant), 0).findViewById(R.id.txtfrivate).performClick();
			assertTrue(await(() -> "网络不给力，请稍后再试".equals(message())));
			rn.onBackPressed();
			assertEquals(180, shadowOf(rn).getResultCode());
		} finally {
			// The server is restarted on the port the posted URLs use.
			server = BackendServer.start(18080);
		}
		rb.onBackPressed();
		// Unlike ra and rn, this page gives back no result intent.
		assertNull(shadowOf(rb).getResultIntent());
	}

	@Test
	public void restaurantDetailsCallAndNavigate() throws Exception {
		post(login(newPhone(), "阿明"), "海记", 25.0, 110.0, "烧鹅");
		Restaurant r = near(25.0, 110.0);
		RestaurantActivity ra = open(RestaurantActivity.class, new Intent().putExtra("restaurant", r));
		ListView lv = (ListView) ra.findViewById(R.id.lvRestaurant);
		// Two rows: the shop row and its one card.
		assertTrue(await(() -> rows(lv).getCount() == 2));
		row(lv, 0).findViewById(R.id.top_layout).performClick();
		Intent info = nextStarted(ra);
		RestaurantInfolActivity ria = open(RestaurantInfolActivity.class, info);
		assertEquals("海记", ((TextView) ria.findViewById(R.id.top_title)).getText().toString());
		assertEquals("地址 : 海记路1号", text(ria.findViewById(android.R.id.content), R.id.dish_shop_add));
		// Only the first of the two stored numbers is shown, and it is the one called. The call
		// starts only after the right button confirms.
		assertEquals("020-1111", text(ria.findViewById(android.R.id.content), R.id.dish_shop_tel));
		ria.findViewById(R.id.dish_shop_tel).performClick();
		assertEquals("拨打电话 020-1111 ？", message());
		dialog().findViewById(R.id.btnRight).performClick();
		Intent call = nextStarted(ria);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:020-1111", call.getDataString());

		ria.findViewById(R.id.location_view).performClick();
		assertEquals("没有可用的地图应用", message());
		// Once a map package is installed and a network fix is available, the address offers a
		// choice of map apps.
		install("com.autonavi.minimap");
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		android.location.Location l = new android.location.Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(23.1);
		l.setLongitude(113.2);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
		final RestaurantInfolActivity ria2 = open(RestaurantInfolActivity.class, info);
		ria2.findViewById(R.id.dish_shop_add).performClick();
		ListView apps = (ListView) dialog().findViewById(R.id.lvDialog);
		apps.getAdapter().getView(0, null, apps).performClick();
		final Intent[] navi = new Intent[1];
		// Navigation starts asynchronously, so the test polls for the intent. It targets the
		// chosen package and carries the shop's position, while the user's position is taken from
		// the last known fix.
		assertTrue(await(() -> (navi[0] = nextStarted(ria2)) != null));
		assertEquals("com.autonavi.minimap", navi[0].getPackage());
		assertTrue(navi[0].getDataString(), navi[0].getDataString().contains("&lat=25.0&lon=110.0&"));
		assertEquals(23.1, ResourceTaker.MY_LOCATION.lat, 1e-6);
	}

	@Test
	public void searchRestaurantsNearANamedPlace() throws Exception {
		JSONObject a = login(newPhone(), "阿明");
		post(a, "陈记", 26.0, 112.0, "");
		post(a, "李家菜", 26.001, 112.001, "烧鹅");
		post(a, "三味馆", 26.002, 112.002, "鱼", "虾", "蟹");
		post(a, "远方小馆", 30.0, 120.0, "鱼");
		login(newPhone(), "小红");
		ResourceTaker.MY_LOCATION = fix();
		SearchRestActivity sa = open(SearchRestActivity.class, new Intent());
		EditText ed = (EditText) sa.findViewById(R.id.edSearch);
		// An empty query starts nothing.
		ed.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertNull(nextStarted(sa));
		// Keywords are kept newest first, without duplicates and at most five. Traced, the last
		// steps give 客村,天河,珠江新城,上下九,体育西路, and then 北京路 moves to the front while the oldest entry
		// drops out.
		for (String w : new String[] { "体育西路", "北京路", "体育西路", "上下九", "珠江新城", "天河", "客村", "北京路" }) {
			ed.setText(w);
			ed.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			Intent i = nextStarted(sa);
			assertEquals(RestSearchResultActivity.class.getName(), i.getComponent().getClassName());
			assertEquals(w, i.getStringExtra("keyword"));
			String[] h = sa.getSharedPreferences("DishCamera", 0).getString("keyword_history", "").split(",");
			assertEquals(h.length, Arrays.stream(h).distinct().count());
		}
		assertEquals("北京路,客村,天河,珠江新城,上下九", sa.getSharedPreferences("DishCamera", 0).getString("keyword_history", ""));
		sa = open(SearchRestActivity.class, new Intent());
		ListView history = (ListView) sa.findViewById(R.id.keywordHistory_list);
		assertEquals(5, history.getAdapter().getCount());
		// Picking history row 2 searches 天河 again and moves it to the front.
		history.getAdapter().getView(2, null, history).findViewById(R.id.layout_keyword).performClick();
		assertEquals("天河", nextStarted(sa).getStringExtra("keyword"));
		assertEquals("天河,北京路,客村,珠江新城,上下九", sa.getSharedPreferences("DishCamera", 0).getString("keyword_history", ""));

		// The place is found near the three close shops, so the list leaves out the one far away.
		geocoder(26.0002, 112.0002);
		final RestSearchResultActivity rs = open(RestSearchResultActivity.class, new Intent().putExtra("keyword", "体育西路"));
		final ListView lv = (ListView) rs.findViewById(R.id.lvDiscover);
		assertTrue(await(() -> rows(lv).getCount() == 3));
		assertEquals("当前搜索：体育西路", ((TextView) rs.findViewById(R.id.txtKeyword)).getText().toString());
		assertEquals("陈记", text(row(lv, 0), R.id.txtName));
		// Row 0's view is reused to draw row 1. The adapter must reset the name and show the tags
		// for the new item.
		View recycled = rows(lv).getView(1, row(lv, 0), lv);
		assertEquals("李家菜", text(recycled, R.id.txtName));
		assertEquals(View.VISIBLE, recycled.findViewById(R.id.layoutTags).getVisibility());
		assertEquals("烧鹅", text(recycled, R.id.txtTag1));
		// Item 1 has one tag. Drawn into the view of the three-tag item, its second tag slot must
		// be hidden.
		assertEquals(View.GONE, rows(lv).getView(1, row(lv, 2), lv).findViewById(R.id.txtTag2).getVisibility());
		// List position 2 is adapter row 1 once the single header is counted, which is 李家菜.
		lv.performItemClick(lv.getChildAt(2), 2, 2);
		Intent open = nextStarted(rs);
		assertEquals(RestaurantActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("李家菜", ((Restaurant) open.getSerializableExtra("restaurant")).name);

		// Both a place the geocoder cannot find (lat -1) and a place with no shops nearby (lat 40)
		// finish the result page with code 208.
		for (double lat : new double[] { -1, 40.0 }) {
			geocoder(lat, 116.4);
			final RestSearchResultActivity miss = open(RestSearchResultActivity.class, new Intent().putExtra("keyword", "无名之地"));
			assertTrue(await(() -> miss.isFinishing()));
			assertEquals(208, shadowOf(miss).getResultCode());
		}
		// The search page turns result 208 into a no-restaurant popup.
		shadowOf(sa).receiveResult(new Intent(sa, RestSearchResultActivity.class), 208, null);
		assertEquals("没有找到餐厅，试试其他吧！", message());
	}

	@Test
	public void chooseACity() throws Exception {
		Utils.parseCityList(app);
		CityChoiceActivity ca = open(CityChoiceActivity.class, new Intent().putExtra("city_code", "440100"));
		ListView lv = (ListView) ca.findViewById(R.id.city_list);
		ListAdapter rows = lv.getAdapter();
		// Rows 0 and 10 are not cities: clicking them leaves the picker open. Row 10 is the header
		// row whose city_name is A.
		assertEquals("广州", ((City) rows.getItem(1)).city_name);
		assertEquals("北京", ((City) rows.getItem(3)).city_name);
		assertEquals("A", ((City) rows.getItem(10)).city_name);
		lv.performItemClick(null, 0, 0);
		lv.performItemClick(null, 10, 10);
		assertFalse(ca.isFinishing());
		ListSideBar bar = (ListSideBar) ca.findViewById(R.id.city_sider_text);
		// The touch lands in the middle of the third of twenty bar slots and scrolls the list to
		// row 10.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 2.5f / 20, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(10, lv.getFirstVisiblePosition());
		EditText search = (EditText) ca.findViewById(R.id.search_input);
		// "sz" matches by initials, so 深圳 comes first. "杭" leaves a single row, and picking it
		// finishes with code 118, the name and the code.
		search.setText("sz");
		assertEquals("深圳", ((City) lv.getAdapter().getItem(0)).city_name);
		search.setText("杭");
		assertEquals(1, lv.getAdapter().getCount());
		lv.performItemClick(null, 0, 0);
		assertTrue(ca.isFinishing());
		assertEquals(118, shadowOf(ca).getResultCode());
		assertEquals("杭州", shadowOf(ca).getResultIntent().getStringExtra("sel_city"));
		assertEquals("330100", shadowOf(ca).getResultIntent().getStringExtra("sel_code"));

		// With 定位中 as the code, row 1 does not finish the picker.
		ca = open(CityChoiceActivity.class, new Intent().putExtra("city_code", "定位中"));
		lv = (ListView) ca.findViewById(R.id.city_list);
		lv.performItemClick(null, 1, 1);
		assertFalse(ca.isFinishing());
	}

	@Test
	public void editALocation() throws Exception {
		Utils.parseCityList(app);
		EditLocationActivity ea = open(EditLocationActivity.class, new Intent().putExtra("city_code", "440100").putExtra("address", "天河路")
				.putExtra("lat", 23.1).putExtra("lon", 113.3));
		TextView city = (TextView) ea.findViewById(R.id.txtCity);
		EditText ed = (EditText) ea.findViewById(R.id.edLocation);
		assertEquals("广州", city.getText().toString());
		assertEquals("天河路", ed.getText().toString());
		city.performClick();
		Intent pick = nextStarted(ea);
		assertEquals("440100", pick.getStringExtra("city_code"));
		CityChoiceActivity ca = open(CityChoiceActivity.class, pick);
		((EditText) ca.findViewById(R.id.search_input)).setText("深圳");
		((ListView) ca.findViewById(R.id.city_list)).performItemClick(null, 0, 0);
		// The picker's result is handed back by hand: the city becomes 深圳 and the old address is
		// cleared.
		shadowOf(ea).receiveResult(pick, shadowOf(ca).getResultCode(), shadowOf(ca).getResultIntent());
		assertEquals("深圳", city.getText().toString());
		assertEquals("", ed.getText().toString());
		// The geocoder finds nothing, so OK shows the not-found popup and the editor stays open.
		geocoder(-1, 0);
		ed.setText("火星路");
		ea.findViewById(R.id.btnOK).performClick();
		assertTrue(await(() -> dialog() != null && dialog().isShowing() && "抱歉，吃货君找不到这个地方".equals(message())));
		geocoder(22.54, 114.05);
		ed.setText("深南大道");
		ea.findViewById(R.id.btnOK).performClick();
		assertTrue(await(() -> ea.isFinishing()));
		assertEquals(Activity.RESULT_OK, shadowOf(ea).getResultCode());
		assertTrue(shadowOf(ea).getResultIntent().getBooleanExtra("has_lat_lon", false));
		assertEquals("edit", shadowOf(ea).getResultIntent().getStringExtra("type"));
		// Success stores the new location globally, with the address made of the city name and the
		// typed text, and finishes with RESULT_OK.
		assertEquals("440300", ResourceTaker.LOCATION.cityCode);
		assertEquals("深圳深南大道", ResourceTaker.LOCATION.address);
		assertEquals(22.54, ResourceTaker.LOCATION.lat, 1e-6);
	}
}
