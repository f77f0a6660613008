/*
 * Tests the message box, push handling and the unread badges on the main tabs. Cards, wants, eats
 * and comments are made by calling the server's card handlers directly through reflection, with a
 * short sleep between calls so each event is later than the one before. The message box shows new
 * messages newest first and moves them into history, and push broadcasts either send the
 * registration, fetch data or open screens.
 */
package com.albebex.camera.friends;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;

import com.albebex.camera.DiaryActivity;
import com.albebex.camera.MainFragmentActivity;
import com.albebex.camera.MessageBoxActivity;
import com.albebex.camera.PostDetailActivity;
import com.albebex.camera.R;
import com.albebex.camera.RecommendActivity;
import com.albebex.camera.db.Message;
import com.albebex.camera.taker.ResourceTaker;

/** The message box, push notifications and the unread counts on the main tabs. */
public class MessagesTest extends FriendsBase {

	/** u calls the server's card handler (postCard, desireCard, ateCard, comment...), a moment after the last event. */
	static JSONObject act(String what, JSONObject u, String... more) throws Exception {
		// Sleeping 5 ms gives every event a later time than the previous one, and the message box
		// order depends on that.
		Thread.sleep(5);
		Map<String, String> p = params(more);
		p.put("auth_token", token(u));
		// The card handler object is a private field of the server, and the handler method is
		// looked up by name with a single Map parameter.
		Object cards = field(server, "cards");
		Method m = cards.getClass().getMethod(what, Map.class);
		// setAccessible lets invoke succeed even when the class holding the method cannot be
		// reached from this package.
		m.setAccessible(true);
		return (JSONObject) m.invoke(cards, p);
	}

	static int post(JSONObject u) throws Exception {
		return act("postCard", u, "rest_name", "小馆", "dishes", "[{\"url\":\"http://127.0.0.1:18080/files/a.jpg\",\"name\":\"面\"}]").getInt("id");
	}

	static Object field(Object o, String name) throws Exception {
		// Only fields declared on o's own class are found, not inherited ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static String comment(String text) {
		// Comment content travels as Base64 of its UTF-8 bytes. DEFAULT flags wrap lines and end
		// with a newline.
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
	}

	@Test
	public void messageBoxListsOpensDeletesAndClears() throws Exception {
		JSONObject a = login(newPhone(), "Amy"), bob = user("Bob"), cy = user("Cy");
		// Four events on Amy's card, in order: Bob wants it, Cy ate it, Bob comments, and Cy
		// replies to Bob, which is why the reply row reads "回复@Bob".
		int card = post(a);
		act("desireCard", bob, "card_id", "" + card);
		act("ateCard", cy, "card_id", "" + card, "forwarding", "0");
		act("comment", bob, "card_id", "" + card, "content", comment("好吃"));
		act("comment", cy, "card_id", "" + card, "content", comment("同意"), "parent_id", bob.getString("id"));
		final MessageBoxActivity box = open(MessageBoxActivity.class, new Intent().putExtra("fromPush", true));
		final ListView lv = (ListView) box.findViewById(R.id.lvMessage);
		assertTrue(await(() -> lv.getAdapter().getCount() == 4));
		// Newest first: the reply, Bob's comment, then the ate and want events.
		assertEquals("[Cy 回复@Bob:同意 刚刚, Bob 好吃 刚刚, Cy 也吃过 刚刚, Bob 想吃 刚刚]", rows(lv).toString());

		row(lv, 1).findViewById(R.id.content_layout).performClick();
		ShadowActivity.IntentForResult detail = shadowOf(box).getNextStartedActivityForResult();
		assertEquals(PostDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
		// The detail screen is started for a result with request code 214, and its card_id and
		// user_id point at Amy's card.
		assertEquals(214, detail.requestCode);
		assertEquals(card, detail.intent.getIntExtra("card_id", 0));
		assertEquals(a.getInt("id"), detail.intent.getIntExtra("user_id", 0));
		// the card was deleted there: its row goes
		shadowOf(box).receiveResult(detail.intent, Activity.RESULT_OK, new Intent().putExtra("card_index", detail.intent.getIntExtra("card_index", -1)));
		assertEquals("[Cy 回复@Bob:同意 刚刚, Cy 也吃过 刚刚, Bob 想吃 刚刚]", rows(lv).toString());
		row(lv, 0).findViewById(R.id.message_del_btn).performClick();
		assertEquals("[Cy 也吃过 刚刚, Bob 想吃 刚刚]", rows(lv).toString());
		// History still holds 3 entries: the card-deleted result only took Bob's comment off the
		// screen, while the delete button also removed the reply from history.
		assertEquals(3, new ResourceTaker(box).getHistory().size());

		// Opened without fromPush, the box lists nothing, shows the empty hint and hides the
		// clear-all button: the earlier messages now live only in history.
		MessageBoxActivity again = open(MessageBoxActivity.class, new Intent());
		assertEquals(0, ((ListView) again.findViewById(R.id.lvMessage)).getCount());
		assertEquals(View.VISIBLE, again.findViewById(R.id.message_null_hint).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.btn_del).getVisibility());

		MessageBoxActivity history = open(MessageBoxActivity.class, new Intent().putExtra("fromHistory", true));
		ListView hv = (ListView) history.findViewById(R.id.lvMessage);
		// History still lists Bob's comment that left the box through the card-deleted result, but
		// not the deleted reply.
		assertEquals("[Bob 好吃 刚刚, Cy 也吃过 刚刚, Bob 想吃 刚刚]", rows(hv).toString());
		row(hv, 0).findViewById(R.id.message_del_btn).performClick();
		assertEquals(2, new ResourceTaker(box).getHistory().size());
		assertEquals("[Cy 也吃过 刚刚, Bob 想吃 刚刚]", rows(hv).toString());
		// Clear-all empties both the list and the stored history.
		history.findViewById(R.id.btn_del).performClick();
		assertEquals(0, hv.getCount());
		assertEquals(View.VISIBLE, history.findViewById(R.id.message_null_hint).getVisibility());
		assertEquals(0, new ResourceTaker(box).getHistory().size());
	}

	@Test
	public void pushSendsTheRegistrationRefreshesAndOpensScreens() throws Exception {
		JSONObject a = login(newPhone(), "Amy"), bob = user("Bob");
		// Amy's user object is read straight from the server's user map, so its push field shows
		// what the app sent.
		final Object me = ((Map<?, ?>) field(server, "users")).get(a.getInt("id"));
		app.sendBroadcast(new Intent(JPushInterface.ACTION_REGISTRATION_ID).putExtra(JPushInterface.EXTRA_REGISTRATION_ID, "r1"));
		idle();
		// A registration sent before the main screen exists is not uploaded. The one sent after it
		// opens is.
		assertEquals("", field(me, "push"));
		open(MainFragmentActivity.class, new Intent());
		app.sendBroadcast(new Intent(JPushInterface.ACTION_REGISTRATION_ID).putExtra(JPushInterface.EXTRA_REGISTRATION_ID, "r2"));
		assertTrue(await(() -> "r2".equals(field(me, "push"))));

		// a friend request arrives while the app is not running
		request(bob, a);
		// Clearing the cached user info acts as if the app were not running. The received
		// notification must still fetch the pending request.
		ResourceTaker.userInfo = null;
		app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED).putExtra(JPushInterface.EXTRA_EXTRA, "{\"msg_type\":\"req\"}"));
		assertTrue(await(() -> new ResourceTaker(app).getPendingFriend().size() == 1));
		assertEquals(bob.getInt("id"), (int) new ResourceTaker(app).getPendingFriend().get(0).uid);

		// Each push type maps to the screen it opens. They are started from the application, hence
		// the NEW_TASK flag, and the extras carry user_id 5 and card_id 7.
		Object[][] opened = { { "req", MainFragmentActivity.class }, { "rcd", RecommendActivity.class }, { "comment", MessageBoxActivity.class },
				{ "diary", DiaryActivity.class }, { "card_detail", PostDetailActivity.class },
				{ "latest_cards", MainFragmentActivity.class } };
		for (Object[] o : opened) {
			app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).putExtra(JPushInterface.EXTRA_EXTRA, "{\"msg_type\":\"" + o[0] + "\",\"user_id\":5,\"card_id\":7}"));
			idle();
			Intent i = shadowOf(app).getNextStartedActivity();
			assertEquals(((Class<?>) o[1]).getName(), i.getComponent().getClassName());
			assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
			if (o[0].equals("comment"))
				assertTrue(i.getBooleanExtra("fromPush", false));
			if (o[1] == DiaryActivity.class)
				assertEquals(5, i.getIntExtra("user_id", 0));
			if (o[1] == PostDetailActivity.class)
				assertEquals(7, i.getIntExtra("card_id", 0));
			if (o[0].equals("latest_cards"))
				assertEquals("latest_cards", i.getStringExtra("push_type"));
		}
		// After the opened notifications, every stored message is marked as read on the friends
		// side.
		for (Message m : new ResourceTaker(app).getMessage())
			assertTrue(m.isFriendRead);
	}

	@Test
	public void unreadCountsOnTheTabsFollowTheMessages() throws Exception {
		JSONObject a = login(newPhone(), "Amy"), bob = befriend(a, "Bob").get(0);
		int card = post(a);
		// The app is given Amy's circle first, so Bob's later want and comment count as unread on
		// a card it knows.
		new ResourceTaker(app).refreshPosts(act("getCircle", a));
		act("desireCard", bob, "card_id", "" + card);
		act("comment", bob, "card_id", "" + card, "content", comment("好吃"));
		request(user("Cy"), a);
		ActivityController<MainFragmentActivity> c = Robolectric.buildActivity(MainFragmentActivity.class, new Intent()).setup();
		final MainFragmentActivity main = c.get();
		assertTrue(await(() -> main.findViewById(R.id.txtCircleNumber).getVisibility() == View.VISIBLE));
		// The count is 2, from Bob's want and comment. Cy's request lights the friends badge
		// instead.
		assertEquals("2", texts(main.findViewById(R.id.txtCircleNumber)));
		assertEquals(View.GONE, main.findViewById(R.id.imgCircleUnread).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.txtFriendNumber).getVisibility());

		main.findViewById(R.id.btnFriends).performClick();
		// Opening the friends tab hides its badge at once.
		assertEquals(View.GONE, main.findViewById(R.id.txtFriendNumber).getVisibility());
		assertTrue(await(() -> settled()));
		open(MessageBoxActivity.class, new Intent());
		// Seeing the message box and then resuming the main screen clears the circle count.
		c.pause().resume();
		assertTrue(await(() -> settled() && main.findViewById(R.id.txtCircleNumber).getVisibility() == View.GONE));

		post(bob);
		c.pause().resume();
		// A friend's new post shows only the unread dot, not a number.
		assertTrue(await(() -> main.findViewById(R.id.imgCircleUnread).getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, main.findViewById(R.id.txtCircleNumber).getVisibility());
	}
}
