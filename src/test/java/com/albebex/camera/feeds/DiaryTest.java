/*
 * Covers the diary list in two places: a's own tab in MainFragmentActivity, and DiaryActivity
 * showing another user. It also covers PhotoViewActivity opened from a post's photos, a business
 * card and an avatar. Each test seeds data through backend API calls made as several logged-in
 * users. It then switches between the ate, wanted and collection tabs, pages with load more,
 * reloads through the POST_ACTION broadcast, and asserts row counts, intent extras and the server
 * state read back afterwards. desires reads the server directly so that a deletion made in the UI
 * can be confirmed outside it.
 */
package com.albebex.camera.feeds;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.albebex.camera.DiaryActivity;
import com.albebex.camera.MainFragmentActivity;
import com.albebex.camera.PhotoViewActivity;
import com.albebex.camera.PostDetailActivity;
import com.albebex.camera.R;
import com.albebex.camera.RestaurantActivity;
import com.albebex.camera.SettingsActivity;

import uk.co.senab.photoview.PhotoView;

/** Diaries (one's own tab and another's screen) and the photo viewer. */
public class DiaryTest extends FeedsBase {

	/**
	 * Counts the cards the server returns for the user's own id with kind 1. After a delete from
	 * the wanted tab, the own-diary test expects this to fall from 3 to 2.
	 */
	static int desires(JSONObject u) throws Exception {
		return api("GetCards", "auth_token", u.getString("auth_token"), "user_id", "" + u.getInt("id"), "kind", "1").getJSONArray("cards").length();
	}

	@Test
	public void ownDiaryTabsLoadMoreDeleteAndSettings() throws Exception {
		final JSONObject b = login(newPhone(), "小白"), a = login(newPhone(), "阿明");
		for (int i = 0; i < 12; i++)
			post(a, "阿明店" + i, "110100", 39.9, 116.4, 1);
		// a marks one card from each of three posts by b, giving the wanted tab three entries.
		for (int i = 0; i < 3; i++)
			api("DesireCard", "auth_token", a.getString("auth_token"), "card_id", "" + post(b, "白店" + i, "110100", 39.9, 116.4, 1));
		// a collects the restaurant of one more post by b, giving the collection tab one entry.
		api("SetRestaurantCollect", "auth_token", a.getString("auth_token"), "poi_id", poi(b, post(b, "白馆", "110100", 39.9, 116.4, 1)));
		final MainFragmentActivity m = open(MainFragmentActivity.class, new Intent());
		m.findViewById(R.id.btnDiary).performClick();
		// A one-element array lets the lambda assign the list view while the variable itself stays
		// effectively final.
		final ListView[] lv = new ListView[1];
		// Twelve posts, but the first page holds ten. Ten cards plus the two non-card rows of the
		// own tab give 12, and load more then reaches 12 + 2 = 14.
		assertTrue(until(() -> (lv[0] = (ListView) m.findViewById(R.id.diary_list)) != null && rows(lv[0]).getCount() == 12));
		assertEquals("阿明", text(m.getWindow().getDecorView(), R.id.title_text));
		more(lv[0]);
		assertTrue(until(() -> rows(lv[0]).getCount() == 14));
		post(a, "阿明店12", "110100", 39.9, 116.4, 1);
		// The finish_sending broadcast reloads from the first page, so the count falls back to 12
		// even though a now has 13 posts. The next load more gives 13 + 2 = 15.
		m.sendBroadcast(new Intent("com.albebex.camera.POST_ACTION").putExtra("finish_sending", true));
		assertTrue(until(() -> settled() && rows(lv[0]).getCount() == 12));
		more(lv[0]);
		assertTrue(until(() -> rows(lv[0]).getCount() == 15));

		rows(lv[0]).getView(1, null, lv[0]).findViewById(R.id.txtTabWanted).performClick();
		// Switching tabs fills the rows at once: three wanted cards plus the two fixed rows give
		// 5.
		assertEquals(5, rows(lv[0]).getCount());
		// Row 2 is the first card. Its avatar opens b's diary, and its info area opens a screen
		// marked with source my_desire.
		View card = rows(lv[0]).getView(2, null, lv[0]);
		card.findViewById(R.id.card_avatar).performClick();
		Intent i = nextStarted(m);
		assertEquals(DiaryActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(b.getInt("id"), i.getIntExtra("user_id", 0));
		card.findViewById(R.id.layoutInfo).performClick();
		assertEquals("my_desire", nextStarted(m).getStringExtra("source"));
		card.findViewById(R.id.btnDelete).performClick();
		// Delete asks for confirmation first, and the right-hand dialog button confirms it. The
		// list drops to 4 and the server keeps 2 desires.
		dialog().findViewById(R.id.btnRight).performClick();
		assertTrue(until(() -> rows(lv[0]).getCount() == 4));
		assertEquals(2, desires(a));

		rows(lv[0]).getView(1, null, lv[0]).findViewById(R.id.txtTabCollection).performClick();
		// One collected restaurant plus the two fixed rows give 3. Tapping its info opens
		// RestaurantActivity.
		assertEquals(3, rows(lv[0]).getCount());
		rows(lv[0]).getView(2, null, lv[0]).findViewById(R.id.layoutInfo).performClick();
		assertEquals(RestaurantActivity.class.getName(), started(m));
		m.findViewById(R.id.btnSetting).performClick();
		assertEquals(SettingsActivity.class.getName(), started(m));
	}

	@Test
	public void othersDiaryTabsLoadMoreRemarkAndFriendRequest() throws Exception {
		final JSONObject c = login(newPhone(), "小黑"), b = login(newPhone(), "小白"), a = login(newPhone(), "阿明");
		friends(a, b);
		for (int i = 0; i < 12; i++) {
			// Each of b's twelve posts also has its restaurant collected by b, so both b's ate and
			// collection tabs hold twelve entries.
			api("SetRestaurantCollect", "auth_token", b.getString("auth_token"), "poi_id", poi(b, post(b, "白店" + i, "110100", 39.9, 116.4, 1)));
		}
		open(MainFragmentActivity.class, new Intent());
		final DiaryActivity d = open(DiaryActivity.class, new Intent().putExtra("user_id", b.getInt("id")).putExtra("user_name", "小白"));
		final ListView lv = (ListView) d.findViewById(R.id.diary_list);
		// In DiaryActivity three rows precede the cards, so the first page of ten posts shows 13.
		assertTrue(until(() -> rows(lv).getCount() == 13));
		assertEquals("小白", text(d.getWindow().getDecorView(), R.id.title_text));
		// Because a and b are friends, the remark button shows and the add-friend button stays
		// hidden.
		assertEquals(View.VISIBLE, d.findViewById(R.id.btnEditRemark).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.btnAddFriend).getVisibility());
		more(lv);
		rows(lv).getView(1, null, lv).findViewById(R.id.txtTabWanted).performClick();
		assertTrue(until(() -> settled()));
		// b wanted nothing, so the wanted tab shows only the three fixed rows.
		assertEquals(3, rows(lv).getCount());
		rows(lv).getView(1, null, lv).findViewById(R.id.txtTabAte).performClick();
		// Returning to the ate tab shows at once the 12 posts already paged in, plus three rows,
		// with no new request awaited.
		assertEquals(15, rows(lv).getCount());
		post(b, "白店12", "110100", 39.9, 116.4, 1);
		d.sendBroadcast(new Intent("com.albebex.camera.POST_ACTION").putExtra("finish_sending", true));
		// After the broadcast the ate list restarts at ten cards (13 rows). Load more then reaches
		// all thirteen posts, giving 16.
		assertTrue(until(() -> settled() && rows(lv).getCount() == 13));
		more(lv);
		assertTrue(until(() -> rows(lv).getCount() == 16));
		rows(lv).getView(3, null, lv).findViewById(R.id.layoutInfo).performClick();
		assertEquals(PostDetailActivity.class.getName(), started(d));
		rows(lv).getView(1, null, lv).findViewById(R.id.txtTabCollection).performClick();
		// The collection tab starts at its own first page, ten of twelve. Load more ends with the
		// earliest collected restaurant in the last row, 14.
		assertEquals(13, rows(lv).getCount());
		more(lv);
		assertTrue(until(() -> rows(lv).getCount() == 15));
		assertEquals("白店0", text(rows(lv).getView(14, null, lv), R.id.txtName));

		// Each remark is typed and sent, then read back from a's contacts, where b is the only
		// friend. The blank remark must come back as the empty string after trimming.
		for (String remark : new String[] { "老白", " " }) {
			d.findViewById(R.id.btnEditRemark).performClick();
			type(d, remark);
			d.findViewById(R.id.btnComment).performClick();
			assertTrue(until(() -> remark.trim().equals(api("GetContact", "auth_token", a.getString("auth_token"))
					.getJSONArray("friends").getJSONObject(0).getString("remark_name"))));
		}

		// c is not a's friend, so the add-friend button appears once loading ends. Tapping it
		// hides the button and leaves c a pending request carrying a's id.
		final DiaryActivity e = open(DiaryActivity.class, new Intent().putExtra("user_id", c.getInt("id")).putExtra("user_name", "小黑"));
		assertTrue(until(() -> e.findViewById(R.id.btnAddFriend).getVisibility() == View.VISIBLE));
		assertEquals("小黑", text(e.getWindow().getDecorView(), R.id.title_text));
		e.findViewById(R.id.btnAddFriend).performClick();
		assertTrue(until(() -> e.findViewById(R.id.btnAddFriend).getVisibility() == View.GONE));
		assertEquals(a.getInt("id"), api("Messages", "auth_token", c.getString("auth_token")).getJSONArray("request_add_friend").getJSONObject(0).getInt("id"));
	}

	@Test
	public void photosPagedAvatarAndBusinessCard() throws Exception {
		JSONObject a = login(newPhone(), "阿明");
		api("UpdateProfile", "auth_token", a.getString("auth_token"), "avatar", img);
		JSONObject dish = new JSONObject().put("name", "菜").put("url", img);
		// Three identical dishes give the post three photos, and the business card URL becomes the
		// name card image.
		int id = api("PostCard", "auth_token", a.getString("auth_token"), "rest_name", "店", "business_card_url", img, "lat", "39.9", "lon", "116.4",
				"dishes", new org.json.JSONArray().put(dish).put(dish).put(dish).toString()).getInt("id");
		final PostDetailActivity pd = open(PostDetailActivity.class, new Intent().putExtra("card_id", id));
		final ViewGroup line = (ViewGroup) pd.findViewById(R.id.layoutPhotoFirstLine);
		assertTrue(until(() -> line.getChildCount() == 3));
		// Tapping the second photo must open the viewer at index 1, with the second dot selected.
		line.getChildAt(1).performClick();
		final PhotoViewActivity v = open(PhotoViewActivity.class, nextStarted(pd));
		final ViewPager pager = (ViewPager) v.findViewById(R.id.vpPhoto);
		ViewGroup dots = (ViewGroup) v.findViewById(R.id.layoutDots);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		assertTrue(dots.getChildAt(1).isSelected());
		pager.setCurrentItem(2);
		// Paging to index 2 moves the selection to dot 2 and clears it from dot 1.
		assertTrue(dots.getChildAt(2).isSelected() && !dots.getChildAt(1).isSelected());
		assertTrue(until(() -> ((PhotoView) pager.getChildAt(0).findViewById(R.id.pvPhoto)).getDrawable() != null));
		PhotoView photo = (PhotoView) pager.getChildAt(0).findViewById(R.id.pvPhoto);
		// A single tap on a photo finishes the viewer.
		photo.getOnViewTapListener().onViewTap(photo, 1, 1);
		assertTrue(v.isFinishing());

		pd.findViewById(R.id.imgNameCard).performClick();
		Intent i = nextStarted(pd);
		// The name card opens the viewer with its URL in the namecard extra, and that image must
		// load.
		assertEquals(img, i.getStringExtra("namecard"));
		final PhotoViewActivity n = open(PhotoViewActivity.class, i);
		assertTrue(until(() -> ((PhotoView) n.findViewById(R.id.pvPhoto)).getDrawable() != null));

		final DiaryActivity d = open(DiaryActivity.class, new Intent().putExtra("user_id", a.getInt("id")));
		final ListView lv = (ListView) d.findViewById(R.id.diary_list);
		// a has one post, so DiaryActivity shows four rows: one card plus its three fixed rows.
		assertTrue(until(() -> rows(lv).getCount() == 4));
		rows(lv).getView(0, null, lv).findViewById(R.id.imgAvatar).performClick();
		i = nextStarted(d);
		assertEquals(img, i.getStringExtra("avatar"));
		final PhotoViewActivity av = open(PhotoViewActivity.class, i);
		// The avatar travels in the avatar extra and opens a viewer with exactly one page.
		assertEquals(1, ((ViewPager) av.findViewById(R.id.vpPhoto)).getAdapter().getCount());
		assertTrue(until(() -> ((PhotoView) av.findViewById(R.id.pvPhoto)).getDrawable() != null));
	}
}
