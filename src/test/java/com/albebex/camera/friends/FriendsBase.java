/*
 * Helpers for the friends tests that act as other users against the test server and read back what
 * the app shows. user() and befriend() set up accounts and friendships on the server only, so the
 * app learns of them through its own sync. texts(), row() and rows() turn list rows and popups
 * into strings that tests compare whole. popup(), popped() and friendList() wait for results the
 * app draws asynchronously.
 */
package com.albebex.camera.friends;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.albebex.camera.AppTest;
import com.albebex.camera.R;

/** Helpers of the friends tests: other users on the server, the rows and popups the user sees. */
public abstract class FriendsBase extends AppTest {

	/** The app's DB helper outlives a test: each test starts with no messages, friends or history. */
	static String token(JSONObject u) throws Exception {
		return u.getString("auth_token");
	}

	/** Another user on the server, named (the app keeps its own user in prefs). */
	static JSONObject user(String nickname, String phone) throws Exception {
		// Goes through the SMS login flow: the server issues a code for the phone,
		// server.code(phone) reads it back, and login returns the JSON that carries auth_token and
		// id. The nickname is set last so lists show it.
		server.getSMSCode(params("phone", phone, "exist_check", "0"));
		JSONObject u = server.login(params("phone", phone, "valid_code", server.code(phone)));
		server.updateProfile(params("auth_token", token(u), "nickname", nickname));
		return u;
	}

	static JSONObject user(String nickname) throws Exception {
		return user(nickname, newPhone());
	}

	static void request(JSONObject from, JSONObject to) throws Exception {
		server.requestAddFriend(params("auth_token", token(from), "user_id", to.getString("id")));
	}

	/** u asks a, and a accepts on another phone (the server's messages of a are read there). */
	static void befriendWith(JSONObject a, JSONObject u) throws Exception {
		request(u, a);
		// Takes the first request in a's list, so u's request has to be the only or the first
		// pending request for a, or another one gets accepted.
		JSONArray req = server.messages(params("auth_token", token(a))).getJSONArray("request_add_friend");
		server.postAcceptFriend(params("auth_token", token(a), "req_id", req.getJSONObject(0).getString("req_id")));
	}

	/** New users with these names, friends of a. */
	static List<JSONObject> befriend(JSONObject a, String... names) throws Exception {
		// Each new user asks a and is accepted before the next name is created, which keeps that
		// first-request rule true.
		List<JSONObject> us = new ArrayList<JSONObject>();
		for (String n : names) {
			us.add(user(n));
			befriendWith(a, us.get(us.size() - 1));
		}
		return us;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The visible texts of a view, space separated. */
	static String texts(View v) {
		// Hidden views give "", so a GONE badge or button leaves no word in the row text.
		if (v.getVisibility() != View.VISIBLE)
			return "";
		// Buttons are TextViews too, so a button's label such as the accept label shows up in the
		// row text.
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s = (s + " " + texts(((ViewGroup) v).getChildAt(i))).trim();
		return s;
	}

	static View row(ListView lv, int i) {
		// A fresh view with no convertView, drawn straight by the adapter, so rows off screen can
		// be read and clicked without a layout pass.
		return lv.getAdapter().getView(i, null, lv);
	}

	/** The rows as the adapter draws them. */
	static List<String> rows(ListView lv) {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			r.add(texts(row(lv, i)));
		return r;
	}

	/** The text of the popup shown last, or null. */
	static String popup() {
		Dialog d = ShadowDialog.getLatestDialog();
		// A dismissed dialog counts as no popup, so a popup closed earlier cannot satisfy a later
		// check.
		return d == null || !d.isShowing() ? null : texts(d.getWindow().getDecorView());
	}

	static boolean popped(String text) throws Exception {
		return await(() -> text.equals(popup()));
	}

	static int friends(JSONObject u) throws Exception {
		return server.getContact(params("auth_token", token(u))).getJSONArray("friends").length();
	}

	static ListView friendList(final Activity main, final int count) throws Exception {
		// The list is looked up again on every poll because the fragment holding it may not exist
		// yet when the tab is first clicked.
		assertTrue(await(() -> main.findViewById(R.id.friend_list) != null && ((ListView) main.findViewById(R.id.friend_list)).getCount() == count));
		return (ListView) main.findViewById(R.id.friend_list);
	}
}
