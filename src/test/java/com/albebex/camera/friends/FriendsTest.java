/*
 * Drives the friends tab end to end against the test server: pending requests, the grouped friend
 * list and its side bar, accepting, ignoring and deleting, local search, recommendations and
 * search by phone. Each test builds its users and friendships on the server, opens the activity,
 * waits for the sync, and then checks rows as text together with server and DB counts. Records
 * written straight into the DB with another owner check that only the logged-in account's data is
 * listed.
 */
package com.albebex.camera.friends;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;


import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.albebex.camera.DiaryActivity;
import com.albebex.camera.MainFragmentActivity;
import com.albebex.camera.R;
import com.albebex.camera.RecommendActivity;
import com.albebex.camera.SearchPhoneActivity;
import com.albebex.camera.db.DatabaseHelper;
import com.albebex.camera.db.Friend;
import com.albebex.camera.db.PendingFriend;
import com.albebex.camera.taker.ResourceTaker;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/** The friends tab: the lists from the server and the DB, accept, ignore, delete, search, the A-Z side bar. */
public class FriendsTest extends FriendsBase {

	@Test
	public void friendsTabListsAcceptsIgnoresDeletesSearchesAndJumps() throws Exception {
		JSONObject a = login(newPhone(), "Amy");
		// The names cover digits (grouped under #), Chinese names (sorted among the Latin ones, as
		// 陈晨 before Cid shows) and several letters, so every kind of section header appears.
		List<JSONObject> fs = befriend(a, "Zed", "7号", "Ann", "Bea", "陈晨", "Cid", "Dan", "Eve", "Fay", "3哥", "Al");
		request(user("Bob"), a);
		request(user("Cy"), a);
		final MainFragmentActivity main = open(MainFragmentActivity.class, new Intent());
		assertTrue(await(() -> new ResourceTaker(main).getPendingFriend().size() == 2));
		main.findViewById(R.id.btnFriends).performClick();
		// 26 rows: 2 pending requests, 2 blank rows, 3 fixed entries, then the headers #, A, B, C,
		// D, E, F and Z with 11 friends under them (8 + 11 = 19), giving 7 + 19 = 26.
		ListView lv = friendList(main, 26);
		assertEquals("[Bob 接受, Cy 接受, , , 新的朋友, 通讯录好友, 按手机号添加, #, 3哥, 7号, A, Al, Ann, B, Bea, C, 陈晨, Cid, D, Dan, E, Eve, F, Fay, Z, Zed]",
				rows(lv).toString());
		// the side bar shows the letters # A B C D E F Z; touching C shows the C rows
		View bar = main.findViewById(R.id.friend_sider_text);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// With 8 letters on the bar, y = height × 3.5 / 8 is the middle of the fourth slot, C.
		// Counting the rows above, the C header sits at index 15.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 3.5f / 8, 0));
		idle();
		assertEquals(15, lv.getFirstVisiblePosition());

		// deleted from the list the server's sync drew: only Dan goes
		row(lv, rows(lv).indexOf("Dan")).findViewById(R.id.friend_del_btn).performClick();
		assertTrue(popped("已删除好友"));
		// Both the server and the local DB drop from 11 to 10, and since Dan was the only D friend
		// the D header goes with him.
		assertEquals(10, friends(a));
		assertEquals(10, new ResourceTaker(main).getFriend().size());
		assertFalse(rows(lv).contains("Dan"));

		// Row 0 is Bob's request. Once it is accepted he moves from the pending rows into the B
		// section, and the server count returns to 11.
		row(lv, 0).findViewById(R.id.friend_accept_btn).performClick();
		assertTrue(popped("已添加为好友"));
		assertEquals(11, friends(a));
		assertEquals("[Cy 接受, , , 新的朋友, 通讯录好友, 按手机号添加, #, 3哥, 7号, A, Al, Ann, B, Bea, Bob, C, 陈晨, Cid, E, Eve, F, Fay, Z, Zed]",
				rows(lv).toString());
		// On a pending row the delete button ignores the request. With no requests left, one blank
		// row stays above the fixed entries.
		row(lv, 0).findViewById(R.id.friend_del_btn).performClick();
		assertEquals(0, new ResourceTaker(main).getPendingFriend().size());
		assertEquals("新的朋友", rows(lv).get(1));

		lv.performItemClick(null, rows(lv).indexOf("Al"), 0);
		Intent diary = nextStarted(main);
		assertEquals(DiaryActivity.class.getName(), diary.getComponent().getClassName());
		assertEquals("Al", diary.getStringExtra("user_name"));

		// a friend that another account stored on this phone is not searched
		Friend other = new Friend();
		other.ownerid = fs.get(0).getInt("id");
		other.userid = fs.get(1).getInt("id");
		other.nickname = other.namepinyin = "Cyd";
		other.avatar = "";
		OpenHelperManager.getHelper(app, DatabaseHelper.class).getFriendDataDao().create(other);
		((EditText) main.findViewById(R.id.search_input)).setText("c");
		ListView found = (ListView) main.findViewById(R.id.search_friend_list);
		assertEquals(View.VISIBLE, found.getVisibility());
		// The search matches 陈晨 as well as Cid, which points to matching on the pinyin field.
		assertEquals("[陈晨, Cid]", rows(found).toString());
		found.performItemClick(null, 1, 0);
		assertEquals("Cid", nextStarted(main).getStringExtra("user_name"));
		((EditText) main.findViewById(R.id.search_input)).setText("");
		// Clearing the query hides the result list and brings the full list back.
		assertEquals(View.GONE, found.getVisibility());
		assertEquals(View.VISIBLE, lv.getVisibility());
	}

	@Test
	public void friendsTabRefusalsServerSyncAndKeyboard() throws Exception {
		JSONObject a = login(newPhone(), "Amy"), bob = user("Bob"), cid = befriend(a, "Cid").get(0);
		request(bob, a);
		// Built by a controller rather than open() so the test can pause and resume the activity
		// later to force a reload.
		ActivityController<MainFragmentActivity> c = Robolectric.buildActivity(MainFragmentActivity.class, new Intent().putExtra("fromPush", true)).setup();
		final MainFragmentActivity main = c.get();
		assertTrue(await(() -> new ResourceTaker(main).getPendingFriend().size() == 1));
		// a request that Cid's account stored on this phone is not listed
		PendingFriend other = new PendingFriend();
		// Owned by Cid's id, so after the resume only Bob's request is listed, which gives the
		// 7-row count below.
		other.id = other.reqId = 9999;
		other.uid = a.getInt("id");
		other.ownerId = cid.getInt("id");
		other.nickname = other.pinyin = "Amy";
		other.avatar = "";
		OpenHelperManager.getHelper(app, DatabaseHelper.class).getPendingDataDao().create(other);
		c.pause().resume();
		ListView lv = friendList(main, 7);
		assertEquals("Bob 接受", rows(lv).get(0));
		assertNotNull(row(lv, 6).findViewById(R.id.friends_layout));

		// accepted on another phone meanwhile: the server refuses, the request goes anyway
		server.postAcceptFriend(params("auth_token", token(a), "req_id", "" + new ResourceTaker(main).getPendingFriend().get(0).reqId));
		row(lv, 0).findViewById(R.id.friend_accept_btn).performClick();
		assertTrue(popped("好友请求已失效"));
		assertEquals(0, new ResourceTaker(main).getPendingFriend().size());
		// The list is asked to redraw and the main looper is drained so that the rows show the
		// removal.
		lv.requestLayout();
		idle();
		assertEquals("[, 新的朋友, 通讯录好友, 按手机号添加, ]", rows(lv).toString());

		// Cid left on the server: deleting him from the search fails, and the next sync drops him
		server.postDelFriend(params("auth_token", token(cid), "delete_user_id", a.getString("id")));
		EditText search = (EditText) main.findViewById(R.id.search_input);
		search.setText("Ci");
		ListView found = (ListView) main.findViewById(R.id.search_friend_list);
		row(found, 0).findViewById(R.id.friend_del_btn).performClick();
		assertTrue(popped("删除好友失败"));
		// The local record stays after a refused delete.
		assertEquals("Cid", new ResourceTaker(main).getFriend().get(0).nickname);
		// back on the tab after typing in the search box, the keyboard is hidden
		InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Focus and a shown keyboard are faked before the pause and resume. The resume must hide
		// the keyboard and also resync, replacing the friends with Bob, who became a friend
		// through the server-side accept above.
		shadowOf(main).setCurrentFocus(search);
		imm.showSoftInput(search, 0);
		c.pause().resume();
		assertTrue(await(() -> {
			List<Friend> f = new ResourceTaker(main).getFriend();
			return f.size() == 1 && "Bob".equals(f.get(0).nickname);
		}));
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void recommendedFriendsListedAndRequested() throws Exception {
		JSONObject a = login(newPhone(), "Amy");
		String pb = newPhone(), pc = newPhone();
		// The contacts are uploaded before the two phones are registered, so the recommendation
		// comes from the users who sign up later.
		server.uploadContacts(params("auth_token", token(a), "phones", pb + "," + pc));
		JSONObject bob = user("Bob", pb), cy = user("Cy", pc);
		final MainFragmentActivity main = open(MainFragmentActivity.class, new Intent());
		assertTrue(await(() -> main.findViewById(R.id.txtFriendNumber).getVisibility() == View.VISIBLE));
		assertEquals(2, new ResourceTaker(main).getRecommendFriends().size());
		main.findViewById(R.id.btnFriends).performClick();
		ListView lv = friendList(main, 5);
		// The recommendation count shows on the fixed entry. Opening it starts RecommendActivity
		// and clears the count.
		assertEquals("新的朋友 2", rows(lv).get(1));
		lv.performItemClick(null, 1, 0);
		Intent open = nextStarted(main);
		assertEquals(RecommendActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("新的朋友", rows(lv).get(1));

		RecommendActivity rec = open(RecommendActivity.class, open);
		ListView list = (ListView) rec.findViewById(R.id.lvRecommend);
		assertEquals("[Bob " + pb + " 添加, Cy " + pc + " 添加]", rows(list).toString());
		list.performItemClick(null, 0, 0);
		assertEquals(bob.getInt("id"), nextStarted(rec).getIntExtra("user_id", 0));
		row(list, 0).findViewById(R.id.btnAdd).performClick();
		assertTrue(popped("好友请求已发送"));
		// The requested user disappears from the recommendations, and Bob's server messages show
		// the request from Amy.
		assertEquals("[Cy " + pc + " 添加]", rows(list).toString());
		assertEquals(a.getInt("id"), server.messages(params("auth_token", token(bob))).getJSONArray("request_add_friend").getJSONObject(0).getInt("id"));

		// Cy is a friend already: the server refuses, the recommendation is gone anyway
		befriendWith(a, cy);
		row(list, 0).findViewById(R.id.btnAdd).performClick();
		assertTrue(popped("你们已经是好友了"));
		assertEquals(0, new ResourceTaker(rec).getRecommendFriends().size());
	}

	@Test
	public void searchByPhoneChecksLengthOpensDiaryOrTellsMissing() throws Exception {
		String pb = newPhone();
		JSONObject bob = user("Bob", pb);
		login(newPhone(), "Amy");
		SearchPhoneActivity search = open(SearchPhoneActivity.class, new Intent());
		EditText ed = (EditText) search.findViewById(R.id.edSearch);
		// One number too short and one too long. Each is rejected before any server call and shows
		// a dialog, which is dismissed so the next check sees a new one.
		for (String wrong : new String[] { "1390", "139000000001" }) {
			ed.setText(wrong);
			ed.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			assertEquals("请输入正确的手机号 确定", popup());
			ShadowDialog.getLatestDialog().dismiss();
		}
		ed.setText(pb);
		ed.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The lookup is asynchronous, so the test waits for the started activity. The diary opens
		// as a non-friend's page.
		assertTrue(await(() -> shadowOf(search).peekNextStartedActivity() != null));
		Intent diary = nextStarted(search);
		assertEquals(DiaryActivity.class.getName(), diary.getComponent().getClassName());
		assertEquals(bob.getInt("id"), diary.getIntExtra("user_id", 0));
		assertFalse(diary.getBooleanExtra("is_friend", true));
		ed.setText(newPhone());
		ed.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(popped("没有找到该用户 确定"));
		// An unknown number only shows a popup and starts nothing.
		assertNull(nextStarted(search));
	}
}
