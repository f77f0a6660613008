/*
 * Drives the circle feed inside MainFragmentActivity against the local backend that FeedsBase
 * provides. Users, friendships, posts, comments and desires are created through direct API calls.
 * The list is then refreshed, paged and tapped, and the assertions read row counts, row texts,
 * started intents and the page counter in ResourceTaker. The first test covers the friend strip,
 * the message box and the capture button shown when there are no posts. The second stops the
 * server during load more to check the failure path, and restarts it on the same port before
 * scanning the logs for the auth token.
 */
package com.albebex.camera.feeds;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.albebex.camera.CaptureActivity;
import com.albebex.camera.ContactListActivity;
import com.albebex.camera.MainFragmentActivity;
import com.albebex.camera.MessageBoxActivity;
import com.albebex.camera.R;
import com.albebex.camera.taker.ResourceTaker;
import com.albebex.camera.tools.maxwin.view.XListView;
import com.albebex.server.BackendServer;

/** The circle feed, from the launcher. */
public class CircleTest extends FeedsBase {

	@Test
	public void circleRefreshLoadMoreFriendsStripAndMessageBox() throws Exception {
		JSONObject b = login(newPhone(), "小白"), a = login(newPhone(), "阿明");
		final MainFragmentActivity m = open(MainFragmentActivity.class, new Intent());
		m.findViewById(R.id.btnCircle).performClick();
		// The list view exists before its first load completes, so the wait also requires a
		// non-zero circle_last_update preference.
		assertTrue(until(() -> m.findViewById(R.id.dish_list) != null && app.getSharedPreferences("DishCamera", 0).getLong("circle_last_update", 0) > 0));
		final ListView lv = (ListView) m.findViewById(R.id.dish_list);
		// Before anyone has posted, row 2 is the row holding the capture button. Tapping it must
		// start CaptureActivity.
		rows(lv).getView(2, null, lv).findViewById(R.id.btnNoRecordCapture).performClick();
		assertEquals(CaptureActivity.class.getName(), started(m));

		friends(a, b);
		int mine = post(a, "阿明小馆", "110100", 39.9, 116.4, 2);
		for (int i = 0; i < 11; i++)
			post(b, "白店" + i, "110100", 39.9, 116.4, 1);
		api("Comment", "auth_token", b.getString("auth_token"), "card_id", "" + mine, "content", b64("不错"));
		api("DesireCard", "auth_token", b.getString("auth_token"), "card_id", "" + mine);
		((XListView) lv).startRefresh();
		// Twelve posts exist, but the first page holds ten. Ten cards plus three fixed rows give
		// 13, and row 3, the first card, is b's last post.
		assertTrue(until(() -> rows(lv).getCount() == 13));
		assertEquals("白店10", text(rows(lv).getView(3, null, lv), R.id.txtRestName));
		more(lv);
		// Load more brings the two remaining posts, giving 12 + 3 = 15. The last row, 14, is the
		// oldest post, which is a's.
		assertTrue(until(() -> rows(lv).getCount() == 15));
		assertEquals("阿明小馆", text(rows(lv).getView(14, null, lv), R.id.txtRestName));
		assertEquals(12, new ResourceTaker(app).getCurrentPost(9).size());

		View strip = rows(lv).getView(0, null, lv);
		strip.findViewById(R.id.imgFriend1).performClick();
		// Row 0 is the friend strip. Its first image opens the single friend, b, whose id must
		// arrive as the user_id extra.
		assertEquals(b.getInt("id"), nextStarted(m).getIntExtra("user_id", 0));
		strip.findViewById(R.id.imgFriend2).performClick();
		assertEquals(ContactListActivity.class.getName(), started(m));
		// b left one comment and one desire on a's post, so the message box row should show a
		// count of 2.
		assertTrue(until(() -> "2".equals(text(rows(lv).getView(1, null, lv), R.id.txtMessageCount))));
		rows(lv).getView(1, null, lv).findViewById(R.id.layoutMessageBox).performClick();
		assertEquals(MessageBoxActivity.class.getName(), started(m));
	}

	@Test
	public void unansweredLoadMoreKeepsItsPageAndLogsNoToken() throws Exception {
		JSONObject a = login(newPhone(), "阿明");
		for (int i = 0; i < 10; i++)
			post(a, "明店" + i, "110100", 39.9, 116.4, 1);
		final MainFragmentActivity m = open(MainFragmentActivity.class, new Intent());
		m.findViewById(R.id.btnCircle).performClick();
		assertTrue(until(() -> m.findViewById(R.id.dish_list) != null && app.getSharedPreferences("DishCamera", 0).getLong("circle_last_update", 0) > 0));
		final ListView lv = (ListView) m.findViewById(R.id.dish_list);
		assertEquals(13, rows(lv).getCount());
		// Stopping the server makes the next load-more request fail. The finally block restarts it
		// on 18080 so later tests find it again.
		server.stop();
		try {
			more(lv);
			assertTrue(until(() -> dialog() != null && dialog().findViewById(R.id.txtContent) != null
					&& app.getString(R.string.circle_loadmore_error).equals(text(dialog().getWindow().getDecorView(), R.id.txtContent))));
			// A failed page request must not advance the static page counter, which stays at the
			// first page.
			assertEquals(1, ResourceTaker.CIRCLE_CURRENT_PAGE);
		} finally {
			server = BackendServer.start(18080);
		}
		// Every log line captured during the test is checked, so the token must not appear in any
		// message, including the error path.
		for (ShadowLog.LogItem l : ShadowLog.getLogs())
			assertFalse(l.msg, String.valueOf(l.msg).contains(a.getString("auth_token")));
	}
}
