/*
 * Drives the launcher activity's Discover pager under Robolectric against a server the tests post
 * cards to. It checks each tab's rows, the intents their taps start, and how the tabs follow
 * location fixes, a picked city, a timed-out fix and activity recreation. page and tab reach a
 * tab's list through the pager's child fragments. rows, from FeedsBase, unwraps the list's header
 * adapter. Each step first waits with until on one of BaseFragment's static lists (recommendPost,
 * nearbyRestaurant, latestPost, friendPost), because those lists change as the tabs load and the
 * views are only checked after that.
 */
package com.albebex.camera.feeds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.albebex.camera.CityChoiceActivity;
import com.albebex.camera.DiaryActivity;
import com.albebex.camera.MainFragmentActivity;
import com.albebex.camera.PostDetailActivity;
import com.albebex.camera.R;
import com.albebex.camera.RestaurantActivity;
import com.albebex.camera.data.Restaurant;
import com.albebex.camera.db.Post;
import com.albebex.camera.fragments.DiscoverV2Fragment;
import com.albebex.camera.tools.Utils;
import com.albebex.camera.tools.maxwin.view.XListView;
import com.pelrinor.util.BaseFragment;

/** Discover's tabs, from the launcher. */
public class DiscoverTest extends FeedsBase {

	/** The view of Discover's tab i (its ViewPager names the pages' fragments so). */
	static View page(MainFragmentActivity m, int i) {
		// The cast assumes the content frame holds the Discover fragment, which it does when the
		// launcher opens on Discover; any other fragment there throws ClassCastException.
		DiscoverV2Fragment d = (DiscoverV2Fragment) m.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// findFragmentByTag returns null for a page the pager has not created yet, so callers
		// select the tab, or a neighbour of it, first.
		Fragment f = d.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
		return f == null ? null : f.getView();
	}

	/**
	 * Dereferences page's result directly, so a tab that is not created yet throws
	 * NullPointerException here instead of returning null.
	 */
	static ListView tab(MainFragmentActivity m, int i) {
		return (ListView) page(m, i).findViewById(R.id.lvDiscover);
	}

	@Test
	public void discoverTabsOpenPostsRestaurantsDiariesAndFollowTheCity() throws Exception {
		Utils.parseCityList(app);
		// b posts and a views; making them friends is what puts b's cards in a's friend tab (index
		// 3).
		JSONObject b = login(newPhone(), "小白"), a = login(newPhone(), "阿明");
		friends(a, b);
		for (int i = 0; i < 12; i++)
			post(b, "白店" + i, "110100", 39.9 + i * 0.001, 116.4, 1);
		// Twelve Beijing cards 0.001° apart, with 白店0 exactly at the fix below, give a
		// nearest-first order; this Guangzhou card is posted last, so it heads the latest tab and
		// is the one the city switch and the relocation pick out.
		post(b, "穗店", "440100", 23.13, 113.26, 1);
		fix(39.9, 116.4, "北京市");
		final MainFragmentActivity m = open(MainFragmentActivity.class, new Intent());
		ViewPager pager = (ViewPager) m.findViewById(R.id.pager);
		// Four tabs with a session; the logged-out test below sees three.
		assertEquals(4, pager.getAdapter().getCount());

		// Ten recommended posts fill five rows; tapping the second photo of row 1 must send index
		// 1 and that post's id to the detail screen.
		assertTrue(until(() -> BaseFragment.recommendPost.size() == 10));
		ListView lv = tab(m, 0);
		assertEquals(5, rows(lv).getCount());
		rows(lv).getView(1, null, lv).findViewById(R.id.imgPhoto2).performClick();
		Intent i = nextStarted(m);
		assertEquals(PostDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getIntExtra("card_index", -1));
		assertEquals(BaseFragment.recommendPost.get(1).id.intValue(), i.getIntExtra("card_id", 0));
		// Holds the old list object so the wait below can detect the refresh by identity, and the
		// nested loop can prove the new page shares no post id with it.
		final List<Post> first = BaseFragment.recommendPost;
		((XListView) lv).startRefresh();
		assertTrue(until(() -> BaseFragment.recommendPost != first));
		for (Post p : first)
			for (Post q : BaseFragment.recommendPost)
				assertNotEquals(p.id, q.id);

		pager.setCurrentItem(1);
		// All twelve Beijing shops are near the fix; the Guangzhou one is not counted.
		assertTrue(until(() -> BaseFragment.nearbyRestaurant.size() == 12));
		// Position 1 is the first data row because the list's header takes position 0; that row is
		// 白店0, which sits exactly at the fix.
		tab(m, 1).performItemClick(null, 1, 1);
		i = nextStarted(m);
		assertEquals(RestaurantActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("白店0", ((Restaurant) i.getSerializableExtra("restaurant")).name);

		pager.setCurrentItem(2);
		assertTrue(until(() -> BaseFragment.latestPost.size() == 10));
		// Loads the next page; the list is newest first (穗店, then 白店11 down to 白店0), so index 10
		// holds 白店12-10 = 白店2.
		more(tab(m, 2));
		assertTrue(until(() -> BaseFragment.latestPost.size() > 10));
		assertEquals("白店2", BaseFragment.latestPost.get(10).restaurantName);
		View row = rows(tab(m, 2)).getView(0, null, tab(m, 2));
		assertEquals("穗店", text(row, R.id.txtRestName));
		// The avatar opens the poster's diary, keyed by the poster's user id.
		row.findViewById(R.id.card_avatar).performClick();
		i = nextStarted(m);
		assertEquals(DiaryActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(b.getInt("id"), i.getIntExtra("user_id", 0));

		pager.setCurrentItem(3);
		// Only the twelve Beijing friend cards count, because the city follows the fix's locality.
		assertTrue(until(() -> BaseFragment.friendPost.size() == 12));
		// The geocoder names the city 北京市 and the button shows 北京.
		assertEquals("北京", text(m.getWindow().getDecorView(), R.id.btnCity));
		m.findViewById(R.id.btnCity).performClick();
		i = nextStarted(m);
		assertEquals(CityChoiceActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("110100", i.getStringExtra("city_code"));
		// Result code 118 with sel_city and sel_code switches the friend tab to Guangzhou, leaving
		// only 穗店.
		shadowOf(m).receiveResult(i, 118, new Intent().putExtra("sel_city", "广州").putExtra("sel_code", "440100"));
		assertTrue(until(() -> BaseFragment.friendPost.size() == 1 && "穗店".equals(BaseFragment.friendPost.get(0).restaurantName)));

		pager.setCurrentItem(1);
		// A new fix and a manual relocate switch the nearby tab to Guangzhou's single shop.
		fix(23.13, 113.26, "广州市");
		m.findViewById(R.id.btnGetLocation).performClick();
		assertTrue(until(() -> BaseFragment.nearbyRestaurant.size() == 1 && "穗店".equals(BaseFragment.nearbyRestaurant.get(0).name)));

		// With no last known network location the relocate times out; the dialog appears and the
		// button is enabled again for a retry.
		shadowOf((LocationManager) app.getSystemService("location")).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		m.findViewById(R.id.btnGetLocation).performClick();
		assertTrue(until(() -> dialog() != null && dialog().isShowing() && "定位超时，点击重试！".equals(text(dialog().getWindow().getDecorView(), R.id.txtMessage))));
		assertTrue(m.findViewById(R.id.btnGetLocation).isEnabled());
		fix(39.9, 116.4, "北京市");
		m.findViewById(R.id.btnGetLocation).performClick();
		assertTrue(until(() -> BaseFragment.nearbyRestaurant.size() == 12));
	}

	/**
	 * Logged out and with no fix, the nearby tab shows the timeout dialog and the not-found
	 * layout; the dialog's right button retries once a fix exists.
	 */
	@Test
	public void discoverWithoutAFixTimesOutAndRetries() throws Exception {
		post(login(newPhone(), "小白"), "深店", "440300", 22.54, 114.06, 1);
		// Clearing the app's preferences drops the session that login left, so the launcher opens
		// logged out.
		app.getSharedPreferences("DishCamera", 0).edit().clear().commit();
		final MainFragmentActivity m = open(MainFragmentActivity.class, new Intent());
		ViewPager pager = (ViewPager) m.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		assertTrue(until(() -> dialog() != null && dialog().isShowing() && "定位超时，点击重试！".equals(text(dialog().getWindow().getDecorView(), R.id.txtMessage))));
		assertEquals(View.VISIBLE, page(m, 1).findViewById(R.id.layoutNearbyNotFound).getVisibility());
		assertEquals(0, BaseFragment.nearbyRestaurant.size());
		fix(22.54, 114.06, "深圳市");
		dialog().findViewById(R.id.btnRight).performClick();
		assertTrue(until(() -> BaseFragment.nearbyRestaurant.size() == 1));
	}

	@Test
	public void aCityPickedBeforeTheFirstFixWaitsForIt() throws Exception {
		Utils.parseCityList(app);
		JSONObject b = login(newPhone(), "小白"), a = login(newPhone(), "阿明");
		friends(a, b);
		post(b, "穗店", "440100", 23.13, 113.26, 1);
		MainFragmentActivity m = open(MainFragmentActivity.class, new Intent());
		((ViewPager) m.findViewById(R.id.pager)).setCurrentItem(3);
		m.findViewById(R.id.btnCity).performClick();
		Intent i = nextStarted(m);
		// The city button still holds its locating text, and that text is sent as the city code.
		assertEquals("定位中", i.getStringExtra("city_code"));
		shadowOf(m).receiveResult(i, 118, new Intent().putExtra("sel_city", "广州").putExtra("sel_code", "440100"));
		// Two seconds of app clock without a fix prove the choice waits; the friend list stays
		// empty.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(0, BaseFragment.friendPost.size());
		fix(23.13, 113.26, "广州市");
		assertTrue(until(() -> BaseFragment.friendPost.size() == 1 && "穗店".equals(BaseFragment.friendPost.get(0).restaurantName)));
	}

	@Test
	public void leavingDiscoverWhileLocatingEndsTheRequest() throws Exception {
		MainFragmentActivity m = open(MainFragmentActivity.class, new Intent());
		m.findViewById(R.id.btnGetLocation).performClick();
		m.findViewById(R.id.btnCircle).performClick();
		fix(39.9, 116.4, "北京市");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
		assertTrue(await(() -> settled()));
	}

	@Test
	public void reusedRowsShowOnlyTheirOwnPost() throws Exception {
		JSONObject b = login(newPhone(), "小白");
		post(b, "三店", "310100", 31.23, 121.47, 3);
		post(b, "一店", "310100", 31.231, 121.47, 1);
		// A card with one dish and no comment, posted without going through post(), so its
		// latest-tab row has no owner comment.
		api("PostCard", "auth_token", b.getString("auth_token"), "rest_name", "空店", "lat", "31.232", "lon", "121.47", "city_code", "310100",
				"dishes", new JSONArray().put(new JSONObject().put("name", "菜").put("url", img)).toString());
		fix(31.23, 121.47, "上海市");
		MainFragmentActivity m = open(MainFragmentActivity.class, new Intent());
		ViewPager pager = (ViewPager) m.findViewById(R.id.pager);

		pager.setCurrentItem(1);
		assertTrue(until(() -> BaseFragment.nearbyRestaurant.size() == 3));
		ListView lv = tab(m, 1);
		// Positions are looked up by name, so the check does not rely on the nearby tab's order.
		int three = 0, one = 0;
		for (int i = 0; i < 3; i++) {
			three = "三店".equals(BaseFragment.nearbyRestaurant.get(i).name) ? i : three;
			one = "一店".equals(BaseFragment.nearbyRestaurant.get(i).name) ? i : one;
		}
		View row = rows(lv).getView(three, null, lv);
		assertEquals("三店2", text(row, R.id.txtTag3));
		// Passing the 三店 row as convertView: 一店 has one dish, so tags 2 and 3 must be hidden
		// rather than keep 三店1 and 三店2.
		row = rows(lv).getView(one, row, lv);
		assertEquals("一店0", text(row, R.id.txtTag1));
		assertNotEquals(View.VISIBLE, row.findViewById(R.id.txtTag2).getVisibility());
		assertNotEquals(View.VISIBLE, row.findViewById(R.id.txtTag3).getVisibility());

		pager.setCurrentItem(2);
		assertTrue(until(() -> BaseFragment.latestPost.size() > 0 && "空店".equals(BaseFragment.latestPost.get(0).restaurantName)));
		lv = tab(m, 2);
		row = rows(lv).getView(1, null, lv);
		assertEquals("好吃的一店", text(row, R.id.txtOwnerComment));
		// 空店 is newest at index 0; reusing the 一店 row, which shows 好吃的一店, must hide the owner
		// comment.
		row = rows(lv).getView(0, row, lv);
		assertNotEquals(View.VISIBLE, row.findViewById(R.id.txtOwnerComment).getVisibility());
	}

	@Test
	public void aRecreatedDiscoverKeepsItsTabs() throws Exception {
		post(login(newPhone(), "小白"), "杭店", "330100", 30.27, 120.15, 1);
		fix(30.27, 120.15, "杭州市");
		ActivityController<MainFragmentActivity> c = Robolectric.buildActivity(MainFragmentActivity.class, new Intent()).setup();
		c.recreate();
		MainFragmentActivity m = c.get();
		((ViewPager) m.findViewById(R.id.pager)).setCurrentItem(1);
		assertTrue(until(() -> BaseFragment.nearbyRestaurant.size() == 1 && tab(m, 1).getCount() > 0));
		assertEquals("杭店", ((Restaurant) rows(tab(m, 1)).getItem(0)).name);
	}
}
