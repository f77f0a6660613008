/*
 * Exercises one post on the detail screen and as a row in the circle feed. The server is reached
 * through GetCard after each action, and ResourceTaker's cache is checked too. card(viewer, id)
 * turns a GetCard response into a Post the way the app does. The three-argument card returns the
 * raw response or its card object. msg reads the newest dialog's message, and next polls until an
 * activity start is recorded.
 */
package com.albebex.camera.feeds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.albebex.camera.ErrorCorrectActivity;
import com.albebex.camera.ErrorResultActivity;
import com.albebex.camera.LoginActivity;
import com.albebex.camera.MainFragmentActivity;
import com.albebex.camera.PostDetailActivity;
import com.albebex.camera.R;
import com.albebex.camera.ReportActivity;
import com.albebex.camera.db.Post;
import com.albebex.camera.taker.ResourceTaker;

/** One post: its detail screen and its row in the circle feed. */
public class PostTest extends FeedsBase {

	Post card(JSONObject viewer, int id) throws Exception {
		// Builds the Post from the card object with the app's own ResourceTaker, so the intent
		// carries what a feed would pass.
		return new ResourceTaker(app).generatePost(api("GetCard", "auth_token", viewer.getString("auth_token"), "card_id", "" + id).getJSONObject("card"));
	}

	static JSONObject card(JSONObject viewer, int id, String key) throws Exception {
		JSONObject c = api("GetCard", "auth_token", viewer.getString("auth_token"), "card_id", "" + id);
		// Any non-null key selects "card", whatever its value; null returns the whole response,
		// which the delete check reads result_code from.
		return key == null ? c : c.getJSONObject("card");
	}

	static String msg() {
		return text(dialog().getWindow().getDecorView(), R.id.txtMessage);
	}

	static Intent next(final Activity a) throws Exception {
		final Intent[] i = new Intent[1];
		// The one-element array lets the lambda keep the intent; nextStarted consumes each started
		// intent, so every poll takes the next one.
		assertTrue(until(() -> (i[0] = nextStarted(a)) != null));
		return i[0];
	}

	@Test
	public void commentReplyDeleteAteWantAndShare() throws Exception {
		// b posts three dishes and a comment; a views.
		final JSONObject b = login(newPhone(), "小白"), a = login(newPhone(), "阿明");
		friends(a, b);
		final int id = post(b, "白店", "110100", 39.9, 116.4, 3);
		api("Comment", "auth_token", b.getString("auth_token"), "card_id", "" + id, "content", b64("不错"));
		// The share intents checked below need this package installed.
		install("com.tencent.mm");
		Post p = card(a, id);
		PostDetailActivity d = open(PostDetailActivity.class, new Intent().putExtra("post", p).putExtra("post_at", p.time));
		ViewGroup comments = (ViewGroup) d.findViewById(R.id.layoutScore);

		d.findViewById(R.id.btnPostComment).performClick();
		// A blank comment closes the bar without posting, so the only comment is still b's.
		type(d, "  ");
		d.findViewById(R.id.btnComment).performClick();
		assertEquals(View.GONE, d.findViewById(R.id.layoutComment).getVisibility());
		assertEquals(1, comments.getChildCount());

		d.findViewById(R.id.btnPostComment).performClick();
		type(d, "很好吃");
		d.findViewById(R.id.btnComment).performClick();
		assertTrue(until(() -> card(a, id, "card").getJSONArray("comments").length() == 2));
		// Tapping b's comment turns the input into a reply; the posted reply's parent_id is b's
		// id.
		comments.getChildAt(0).findViewById(R.id.txtComment).performClick();
		assertEquals("回复 小白:", ((TextView) d.findViewById(R.id.edComment)).getHint().toString());
		type(d, "谢谢");
		d.findViewById(R.id.btnComment).performClick();
		assertTrue(until(() -> settled() && card(a, id, "card").getJSONArray("comments").length() == 3));
		assertEquals(b.getInt("id"), card(a, id, "card").getJSONArray("comments").getJSONObject(2).getInt("parent_id"));
		// Tapping a's own comment offers a delete; afterwards index 1 holds the reply 谢谢.
		comments.getChildAt(1).findViewById(R.id.txtComment).performClick();
		dialog().findViewById(R.id.btnLeft).performClick();
		assertTrue(until(() -> card(a, id, "card").getJSONArray("comments").length() == 2));
		assertEquals("谢谢", text(comments.getChildAt(1), R.id.txtComment));

		d.findViewById(R.id.btnAte).performClick();
		d.findViewById(R.id.btnWant).performClick();
		assertTrue(until(() -> card(a, id, "card").getJSONArray("ates").length() == 1 && card(a, id, "card").getJSONArray("wants").length() == 1));
		assertEquals("1", text(d.getWindow().getDecorView(), R.id.txtAteCount));

		d.findViewById(R.id.btnMore).performClick();
		// Two menu entries on someone else's card; the owner sees three below.
		assertEquals(2, ((ListView) dialog().findViewById(R.id.lvDialog)).getAdapter().getCount());
		dialog().dismiss();
		d.findViewById(R.id.btnShare).performClick();
		dialog().findViewById(R.id.btnShareFriend).performClick();
		Intent wx = next(d);
		assertEquals("wxapi.SEND_REQ", wx.getAction());
		// The share title is the decoded card comment, 好吃的 plus the shop name.
		assertEquals("好吃的白店", wx.getStringExtra("_wxapi_message_title"));
		assertTrue(wx.getStringExtra("_wxapi_webpage_url").contains("share_id=" + p.shareId));

		// Points the first photo at a file the server lacks, so building the share fails and the
		// warning dialog shows.
		p.images.get(0).url = img.replace("feeds.jpg", "gone.jpg");
		d = open(PostDetailActivity.class, new Intent().putExtra("post", p).putExtra("post_at", p.time));
		d.findViewById(R.id.btnShare).performClick();
		dialog().findViewById(R.id.btnShareFriend).performClick();
		assertTrue(until(() -> settled()));
		assertEquals(d.getString(R.string.card_send_failed_warning), msg());
	}

	@Test
	public void callNavigateReportCorrectAndDeleteOwnCard() throws Exception {
		final JSONObject a = login(newPhone(), "阿明");
		final int id = post(a, "阿明小馆", "110100", 39.9, 116.4, 1);
		// card_index 4 must come back unchanged in the result after the delete below.
		Intent open = new Intent().putExtra("post", card(a, id)).putExtra("post_at", 1L).putExtra("card_index", 4);
		PostDetailActivity d = open(PostDetailActivity.class, open);
		assertTrue(d.findViewById(R.id.txtPhone).isShown() && d.findViewById(R.id.txtLocation).isShown());
		d.findViewById(R.id.txtLocation).performClick();
		// With no navigation app installed, tapping the location only shows a message.
		assertEquals(d.getString(R.string.post_detail_no_navi_app), msg());
		d.findViewById(R.id.txtPhone).performClick();
		dialog().findViewById(R.id.btnRight).performClick();
		// The number is the rest_phone that post() sends.
		assertEquals("tel:010-1234", nextStarted(d).getData().toString());

		install("com.autonavi.minimap");
		fix(39.95, 116.45, "北京市");
		final PostDetailActivity e = open(PostDetailActivity.class, open);
		e.findViewById(R.id.txtLocation).performClick();
		pick(0);
		// The navigation intent carries the card's coordinates, not the device fix at 39.95,
		// 116.45.
		assertTrue(next(e).getData().toString().contains("lat=39.9&lon=116.4"));

		e.findViewById(R.id.btnMore).performClick();
		// The owner's menu: 0 corrects, 1 reports and 2 deletes.
		assertEquals(3, ((ListView) dialog().findViewById(R.id.lvDialog)).getAdapter().getCount());
		pick(1);
		Intent i = nextStarted(e);
		assertEquals(id, i.getIntExtra("card_id", 0));
		ReportActivity r = open(ReportActivity.class, i);
		r.findViewById(R.id.btnSend).performClick();
		// Sending a report with no reason selected is refused with a popup.
		assertEquals(r.getString(R.string.report_no_reason_popup), msg());
		r.findViewById(R.id.txtFraud).performClick();
		r.findViewById(R.id.btnSend).performClick();
		assertEquals(ErrorResultActivity.class.getName(), next(r).getComponent().getClassName());

		e.findViewById(R.id.btnMore).performClick();
		pick(0);
		ErrorCorrectActivity c = open(ErrorCorrectActivity.class, nextStarted(e));
		c.findViewById(R.id.btnSend).performClick();
		// An empty correction is refused until a field is filled.
		assertEquals(c.getString(R.string.screens_error_correct_empty), msg());
		((TextView) c.findViewById(R.id.edPhone)).setText("010-5678");
		c.findViewById(R.id.btnSend).performClick();
		assertEquals(ErrorResultActivity.class.getName(), next(c).getComponent().getClassName());

		e.findViewById(R.id.btnMore).performClick();
		pick(2);
		dialog().findViewById(R.id.btnRight).performClick();
		// A confirmed delete finishes the screen with RESULT_OK and echoes card_index.
		assertTrue(until(() -> e.isFinishing()));
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		assertEquals(4, shadowOf(e).getResultIntent().getIntExtra("card_index", -1));
		assertEquals(0, card(a, id, null).getInt("result_code"));
	}

	@Test
	public void feedRowCommentReplyDeleteAteWantAndShare() throws Exception {
		final JSONObject b = login(newPhone(), "小白"), a = login(newPhone(), "阿明");
		friends(a, b);
		final int id = post(b, "白店", "110100", 39.9, 116.4, 1);
		api("Comment", "auth_token", b.getString("auth_token"), "card_id", "" + id, "content", b64("不错"));
		install("com.tencent.mm");
		final MainFragmentActivity m = open(MainFragmentActivity.class, new Intent());
		m.findViewById(R.id.btnCircle).performClick();
		final ListView[] lv = new ListView[1];
		// Waits for the circle list to exist and hold four rows; the card under test is row 3.
		assertTrue(until(() -> (lv[0] = (ListView) m.findViewById(R.id.dish_list)) != null && rows(lv[0]).getCount() == 4));

		rows(lv[0]).getView(3, null, lv[0]).findViewById(R.id.btnPostComment).performClick();
		type(m, "香");
		m.findViewById(R.id.btnComment).performClick();
		((ViewGroup) rows(lv[0]).getView(3, null, lv[0]).findViewById(R.id.layoutScore)).getChildAt(0).performClick();
		assertEquals("回复 小白:", ((TextView) m.findViewById(R.id.edComment)).getHint().toString());
		type(m, "回你");
		m.findViewById(R.id.btnComment).performClick();
		assertTrue(until(() -> settled() && card(a, id, "card").getJSONArray("comments").length() == 3));
		ViewGroup comments = (ViewGroup) rows(lv[0]).getView(3, null, lv[0]).findViewById(R.id.layoutScore);
		// A reply renders as replier, 回复, parent name, a colon, then the text.
		assertEquals("阿明回复小白:回你", ((TextView) comments.getChildAt(2)).getText().toString());
		comments.getChildAt(1).performClick();
		dialog().findViewById(R.id.btnLeft).performClick();
		assertTrue(until(() -> card(a, id, "card").getJSONArray("comments").length() == 2));

		View row = rows(lv[0]).getView(3, null, lv[0]);
		row.findViewById(R.id.btnAte).performClick();
		row.findViewById(R.id.btnWant).performClick();
		// Ate and want are checked in ResourceTaker's local cache of current posts as well as on
		// the server.
		assertTrue(until(() -> {
			JSONArray cached = new JSONArray();
			for (Post p : new ResourceTaker(app).getCurrentPost(9))
				if (p.id == id && p.ate && p.wanted)
					cached.put(p.id);
			return cached.length() == 1;
		}));
		assertEquals(a.getInt("id"), card(a, id, "card").getJSONArray("ates").getJSONObject(0).getInt("id"));

		rows(lv[0]).getView(3, null, lv[0]).findViewById(R.id.btnShare).performClick();
		dialog().findViewById(R.id.btnShareTimeline).performClick();
		Intent wx = next(m);
		// The timeline button sets scene 1, and its title adds a newline and the shop name to the
		// comment.
		assertEquals(1, wx.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
		assertEquals("好吃的白店\n白店", wx.getStringExtra("_wxapi_message_title"));
	}

	@Test
	public void postByIdShownLoggedOutAndActionsAskToLogIn() throws Exception {
		int id = post(login(newPhone(), "小白"), "白店", "110100", 39.9, 116.4, 1);
		// Logged out after posting, the card is opened by id alone and fetched.
		app.getSharedPreferences("DishCamera", 0).edit().clear().commit();
		final PostDetailActivity d = open(PostDetailActivity.class, new Intent().putExtra("card_id", id));
		assertTrue(until(() -> "白店".equals(text(d.getWindow().getDecorView(), R.id.txtRestName))));
		d.findViewById(R.id.btnAte).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(d).getComponent().getClassName());
		d.findViewById(R.id.btnPostComment).performClick();
		// Without a session, commenting leaves the bar hidden and Ate asks for login.
		assertEquals(View.GONE, d.findViewById(R.id.layoutComment).getVisibility());
	}
}
