package com.albebex.camera.feeds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import android.content.Intent;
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
		DiscoverV2Fragment d = (DiscoverV2Fragment) m.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		Fragment f = d.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
		return f == null ? null : f.getView();
	}

	static ListView tab(MainFragmentActivity m, int i) {
		return (ListView) page(m, i).findViewById(R.id.lvDiscover);
	}

	@Test
	public void discoverTabsOpenPostsRestaurantsDiariesAndFollowTheCity() throws Exception {
		Utils.parseCityList(app);
		JSONObject b = login(newPhone(), "小白"), a = login(newPhone(), "阿明");
		friends(a, b);
		for (int i = 0; i < 12; i++)
			post(b, "白店" + i, "110100", 39.9 + i * 0.001, 116.4, 1);
		post(b, "穗店", "440100", 23.13, 113.26, 1);
		fix(39.9, 116.4, "北京市");
		final MainFragmentActivity m = open(MainFragmentActivity.class, new Intent());
		ViewPager pager = (ViewPager) m.findViewById(R.id.pager);
		assertEquals(4, pager.getAdapter().getCount());

		assertTrue(until(() -> BaseFragment.recommendPost.size() == 10));
		ListView lv = tab(m, 0);
		assertEquals(5, rows(lv).getCount());
		rows(lv).getView(1, null, lv).findViewById(R.id.imgPhoto2).performClick();
		Intent i = nextStarted(m);
		assertEquals(PostDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getIntExtra("card_index", -1));
		assertEquals(BaseFragment.recommendPost.get(1).id.intValue(), i.getIntExtra("card_id", 0));
		final List<Post> first = BaseFragment.recommendPost;
		((XListView) lv).startRefresh();
		assertTrue(until(() -> BaseFragment.recommendPost != first));
		for (Post p : first)
			for (Post q : BaseFragment.recommendPost)
				assertNotEquals(p.id, q.id);

		pager.setCurrentItem(1);
		assertTrue(until(() -> BaseFragment.nearbyRestaurant.size() == 12));
		tab(m, 1).performItemClick(null, 1, 1);
		i = nextStarted(m);
		assertEquals(RestaurantActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("白店0", ((Restaurant) i.getSerializableExtra("restaurant")).name);

		pager.setCurrentItem(2);
		assertTrue(until(() -> BaseFragment.latestPost.size() == 10));
		more(tab(m, 2));
		assertTrue(until(() -> BaseFragment.latestPost.size() > 10));
		assertEquals("白店2", BaseFragment.latestPost.get(10).restaurantName);
		View row = rows(tab(m, 2)).getView(0, null, tab(m, 2));
		assertEquals("穗店", text(row, R.id.txtRestName));
		row.findViewById(R.id.card_avatar).performClick();
		i = nextStarted(m);
		assertEquals(DiaryActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(b.getInt("id"), i.getIntExtra("user_id", 0));

		pager.setCurrentItem(3);
		assertTrue(until(() -> BaseFragment.friendPost.size() == 12));
		assertEquals("北京", text(m.getWindow().getDecorView(), R.id.btnCity));
		m.findViewById(R.id.btnCity).performClick();
		i = nextStarted(m);
		assertEquals(CityChoiceActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("110100", i.getStringExtra("city_code"));
		shadowOf(m).receiveResult(i, 118, new Intent().putExtra("sel_city", "广州").putExtra("sel_code", "440100"));
		assertTrue(until(() -> BaseFragment.friendPost.size() == 1 && "穗店".equals(BaseFragment.friendPost.get(0).restaurantName)));

		pager.setCurrentItem(1);
		fix(23.13, 113.26, "广州市");
		m.findViewById(R.id.btnGetLocation).performClick();
		assertTrue(until(() -> BaseFragment.nearbyRestaurant.size() == 1 && "穗店".equals(BaseFragment.nearbyRestaurant.get(0).name)));
	}

	@Test
	public void discoverWithoutAFixTimesOutAndRetries() throws Exception {
		post(login(newPhone(), "小白"), "深店", "440300", 22.54, 114.06, 1);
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
		assertEquals("定位中", i.getStringExtra("city_code"));
		shadowOf(m).receiveResult(i, 118, new Intent().putExtra("sel_city", "广州").putExtra("sel_code", "440100"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(0, BaseFragment.friendPost.size());
		fix(23.13, 113.26, "广州市");
		assertTrue(until(() -> BaseFragment.friendPost.size() == 1 && "穗店".equals(BaseFragment.friendPost.get(0).restaurantName)));
	}
}
