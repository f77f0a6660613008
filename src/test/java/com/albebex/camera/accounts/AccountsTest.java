/*
 * Drives the account screens against the BackendServer: phone and WeChat sign-in, profile and
 * avatar, phone binding and change, settings, privacy, terms, feedback, start-up checks and a lost
 * session. Asking for an SMS code adds the screen to counting, and endCountdowns then clears each
 * screen's cooldown field so its countdown thread stops before AppTest waits for settled. Popups
 * are read from the latest dialog, started() uses up the next started intent, and later() advances
 * the main looper clock to reach delayed posts that await never runs.
 */
package com.albebex.camera.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.albebex.camera.*;
import com.albebex.camera.data.UserInfo;
import com.albebex.camera.service.UploadService;
import com.albebex.camera.taker.ResourceTaker;
import com.albebex.camera.wxapi.WXEntryActivity;
import com.albebex.server.BackendServer;
import com.androidquery.callback.AjaxCallback;

/** Sign-in, profile, phone, settings, privacy, agreements and start-up jobs. */
public class AccountsTest extends AppTest {
	/** The screens a test asked for a code on: each may run a "get code" countdown, 60 s of wall time posting to the main thread. */
	private static final List<Activity> counting = new ArrayList<Activity>();

	/** Ends the countdowns this test started, through the flag their own end clears (AppTest then waits for their threads). */
	@After
	public void endCountdowns() throws Exception {
		for (Activity a : counting) {
			// getDeclaredField finds only a field declared by the screen's own class; a class
			// without one makes the test fail with NoSuchFieldException.
			Field cooldown = a.getClass().getDeclaredField("cooldown");
			cooldown.setAccessible(true);
			cooldown.setBoolean(a, false);
		}
		// Static list, so it is emptied for the next test.
		counting.clear();
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("DishCamera", 0);
	}

	private static String popup() {
		Dialog d = ShadowDialog.getLatestDialog();
		// An empty string when no dialog is showing, so await keeps polling until one appears.
		if (d == null || !d.isShowing())
			return "";
		TextView t = d.findViewById(R.id.txtMessage);
		// Dialogs show their text in txtMessage or txtContent; the first found is used.
		return (t != null ? t : (TextView) d.findViewById(R.id.txtContent)).getText().toString();
	}

	private static void press(int button) {
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	private static void later(long ms) {
		// Unlike await, this moves the main looper clock forward, running posts delayed up to ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String started(Activity a) {
		Intent i = nextStarted(a);
		// A name relative to the app package, such as ".UserInfoActivity"; null when nothing was
		// started.
		return i == null ? null : i.getComponent().getShortClassName();
	}

	/** The user as the server keeps him (a second device signing in). */
	private static JSONObject onServer(String phone) throws Exception {
		server.getSMSCode(params("phone", phone, "exist_check", "0"));
		return server.login(params("phone", phone, "valid_code", server.code(phone)));
	}

	/** Asks for a code on the screen, waits for the "sent" popup, then types the code. */
	private static void code(final Activity a, int phoneField, final String phone) throws Exception {
		// 0 means the screen already shows the number and has no phone field to type in.
		if (phoneField != 0)
			type(a, phoneField, phone);
		// Registered before the click, so the countdown is ended even if the assertion below
		// fails.
		counting.add(a);
		click(a, R.id.btnGetSMSCode);
		// The code is read from the server only after the app's request has reached it.
		assertTrue(await(() -> popup().equals(a.getString(R.string.login_sms_code_sent))));
		type(a, R.id.edSMSCode, server.code(phone));
	}

	private LoginActivity signIn(String phone) throws Exception {
		final LoginActivity a = open(LoginActivity.class, new Intent());
		code(a, R.id.edPhoneNumber, phone);
		click(a, R.id.btnPhoneLogin);
		// The screen finishes once the server accepts the login.
		assertTrue(await(a::isFinishing));
		return a;
	}

	/** Settings as a signed-in user reaches it: launcher, diary tab, its settings button. */
	private SettingsActivity settings() throws Exception {
		MainFragmentActivity m = open(MainFragmentActivity.class, new Intent());
		click(m, R.id.btnDiary);
		// Lets the tab switch post its work before the settings button is pressed.
		later(100);
		click(m, R.id.btnSetting);
		// The settings screen is built from the intent the button started.
		return open(SettingsActivity.class, nextStarted(m));
	}

	/** A WeChat user without a phone, kept as LoginActivity keeps one after WeiXinLogin. */
	private UserInfo wechatUser(String nickname) throws Exception {
		// The openid borrows a fresh phone number so each call makes a new WeChat user.
		JSONObject w = server.weiXinLogin(params("openid", "o" + newPhone(), "nickname", nickname, "avatar", "http://127.0.0.1:18080/files/wx/0"));
		UserInfo u = ResourceTaker.userInfo = new UserInfo();
		u.authToken = w.getString("auth_token");
		u.userId = w.getInt("id");
		u.nickname = nickname;
		u.avatar = "http://127.0.0.1:18080/files/wx/0";
		u.phone = "";
		u.wechatLogin = true;
		prefs().edit().putString("auth_token", u.authToken).putInt("user_id", u.userId).putString("nickname", nickname)
				.putString("avatar", u.avatar).putString("phone", "").putBoolean("wechat_login", true).commit();
		return u;
	}

	private static void writePhoto(File f) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	@Test
	public void phoneLoginKeepsTheSessionAcrossAStart() throws Exception {
		LoginActivity a = open(LoginActivity.class, new Intent());
		click(a, R.id.btnGetSMSCode);
		// Asking for a code with no phone gives the empty-input popup.
		assertEquals(a.getString(R.string.login_input_null), popup());
		String phone = newPhone();
		code(a, R.id.edPhoneNumber, phone);
		// With the phone cleared after the code arrives, the login button gives the same popup.
		type(a, R.id.edPhoneNumber, "");
		click(a, R.id.btnPhoneLogin);
		assertEquals(a.getString(R.string.login_input_null), popup());

		a = signIn(phone);
		// A new phone user is sent on to UserInfoActivity to fill in a profile.
		assertEquals(".UserInfoActivity", started(a));
		assertEquals(ResourceTaker.userInfo.authToken, prefs().getString("auth_token", null));

		String known = newPhone();
		login(known, "老王");
		a = signIn(known);
		// A known user with a nickname is sent nowhere.
		assertNull(started(a));
		// With the user cleared, the main screen must restore it from the kept prefs.
		ResourceTaker.userInfo = null;
		open(MainFragmentActivity.class, new Intent());
		later(500);
		assertEquals("老王", ResourceTaker.userInfo.nickname);
		assertEquals(ResourceTaker.userInfo.authToken, prefs().getString("auth_token", null));
	}

	@Test
	public void refusedOrUnansweredLoginShowsTheFormAgain() throws Exception {
		final LoginActivity a = open(LoginActivity.class, new Intent());
		String phone = newPhone();
		code(a, R.id.edPhoneNumber, phone);
		type(a, R.id.edSMSCode, "000000");
		click(a, R.id.btnPhoneLogin);
		// 0 is VISIBLE: a wrong code brings the form back.
		assertTrue(await(() -> a.findViewById(R.id.layoutLogin).getVisibility() == 0));
		assertFalse(a.isFinishing());
		// The server is stopped inside try and restarted in finally, so later tests and stopServer
		// still find one.
		server.stop();
		try {
			type(a, R.id.edSMSCode, "123456");
			click(a, R.id.btnPhoneLogin);
			// 8 is GONE: the form hides while the request is under way, then returns when it
			// fails.
			assertEquals(8, a.findViewById(R.id.layoutLogin).getVisibility());
			assertTrue(await(() -> a.findViewById(R.id.layoutLogin).getVisibility() == 0));
			assertEquals(8, a.findViewById(R.id.imgChrysanthemum).getVisibility());
			// A WeChat sign-in with the server down ends with the spinner hidden.
			final LoginActivity w = wechatAnswers("code");
			assertTrue(await(() -> w.findViewById(R.id.imgChrysanthemum).getVisibility() == 8));
		} finally {
			server = BackendServer.start(18080);
		}
		// WeChat answers the code (held until the screen is up) and the profile, then the server stops before its own sign-in
		String code = server.wechat.code("微信丁", 1);
		LoginActivity l;
		synchronized (server.wechat) {
			l = wechatAnswers(code);
		}
		final LoginActivity w = l;
		// runOneTask instead of idle stops right after the task that stores access_token, before
		// the app's next step runs.
		for (ShadowLooper main = shadowOf(Looper.getMainLooper()); prefs().getString("access_token", null) == null; Thread.sleep(10))
			if (!main.isIdle())
				main.runOneTask();
		// Waits for requests already sent to finish, so stopping the server does not cut one off.
		while (AjaxCallback.getActiveCount() > 0)
			Thread.sleep(10);
		server.stop();
		try {
			assertTrue(await(() -> w.findViewById(R.id.imgChrysanthemum).getVisibility() == 8));
			assertFalse(w.isFinishing());
		} finally {
			server = BackendServer.start(18080);
		}
	}

	@Test
	public void profileWithACameraAvatarIsSavedAndKept() throws Exception {
		// Registered under the "media" authority, so the app's media queries and calls reach
		// Media.
		Robolectric.buildContentProvider(Media.class).create("media");
		String phone = newPhone();
		// The controller is kept so the screen can be recreated later.
		ActivityController<UserInfoActivity> c = Robolectric.buildActivity(UserInfoActivity.class, nextStarted(signIn(phone))).setup();
		UserInfoActivity u = c.get();
		click(u, R.id.imgAvatar);
		ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.lvDialog);
		// populateItems creates the list rows, so the camera item exists as child 0.
		shadowOf(items).populateItems();
		items.getChildAt(0).performClick();
		IntentForResult camera = shadowOf(u).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// A real JPEG at the path the app handed to the camera.
		writePhoto(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// the screen is recreated while the camera is in front
		u = c.recreate().get();
		// The result goes to the new instance, so the output path must survive recreation.
		shadowOf(u).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
		PhotoEditActivity edit = open(PhotoEditActivity.class, nextStarted(u));
		click(edit, R.id.next_btn);
		final UserInfoActivity u2 = open(UserInfoActivity.class, nextStarted(edit));
		type(u2, R.id.edit_name, "小明");
		click(u2, R.id.btn_male);
		// saved before the avatar is uploaded: the save is tried again 2.5 s later, under one loading popup
		click(u2, R.id.btn_save);
		// The upload service the app started is run by hand, with flags 0 and start id 1.
		Robolectric.buildService(UploadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		assertTrue(await(() -> ResourceTaker.userInfo.avatar.startsWith("http")));
		later(2500);
		assertTrue(await(u2::isFinishing));
		// Every dialog is closed at the end, so the retry did not leave a second loading popup.
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d.isShowing());
		assertEquals(".ContactListActivity", started(u2));
		JSONObject me = onServer(phone);
		assertEquals("小明", me.getString("nickname"));
		assertEquals(1, me.getInt("gender"));
		assertTrue(me.getString("avatar").startsWith("http://127.0.0.1:18080/files/"));
		// The server keeps uploads under tmpdir/upyun, at the path after /files/.
		assertTrue(new File(System.getProperty("java.io.tmpdir") + "/upyun", me.getString("avatar").replace("http://127.0.0.1:18080/files/", "")).isFile());

		ResourceTaker.userInfo = null;
		open(MainFragmentActivity.class, new Intent());
		later(500);
		assertEquals("小明", ResourceTaker.userInfo.nickname);
		assertNotNull(prefs().getString("auth_token", null));
	}

	@Test
	public void profileNameRulesAndTheAlbum() throws Exception {
		String phone = newPhone();
		UserInfoActivity u = open(UserInfoActivity.class, nextStarted(signIn(phone)));
		// Each input with its expected popup: an 11-character name, a blank, an inner space, a
		// full stop, then two valid names refused only for the missing avatar.
		String[][] cases = { { "一二三四五六七八九十一", "用户名太长啦" }, { "  ", "用户名不能为空" }, { "小 明", "用户名有特殊符号" },
				{ "小明。", "用户名有特殊符号" }, { "小明", "用户头像不能为空" }, { "Sam", "用户头像不能为空" } };
		for (String[] c : cases) {
			type(u, R.id.edit_name, c[0]);
			click(u, R.id.btn_save);
			// The input is the assertion message, so a failure names the case.
			assertEquals(c[0], c[1], popup());
			press(R.id.btnOnlyOne);
		}
		// None of the refused saves reached the server.
		assertEquals("", onServer(phone).getString("nickname"));
		// An avatar is set directly so validation passes. With the server down, the test only
		// waits for the loading popup to close.
		ResourceTaker.userInfo.avatar = "http://127.0.0.1:18080/files/a.jpg";
		server.stop();
		try {
			type(u, R.id.edit_name, "小明");
			click(u, R.id.btn_save);
			assertTrue(await(() -> !ShadowDialog.getLatestDialog().isShowing()));
		} finally {
			server = BackendServer.start(18080);
		}
		click(u, R.id.imgAvatar);
		ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.lvDialog);
		shadowOf(items).populateItems();
		// The second item opens the album with sel_userinfo_photo, and the profile screen
		// finishes.
		items.getChildAt(1).performClick();
		Intent album = nextStarted(u);
		assertEquals(".AlbumActivity", album.getComponent().getShortClassName());
		assertTrue(album.getBooleanExtra("sel_userinfo_photo", false));
		assertTrue(u.isFinishing());
	}

	/** WeChat's sign-in response with this code reaching the app; the LoginActivity it opens, if any. */
	private static LoginActivity wechatAnswers(String code) {
		// The extras carry the command type and code that WXEntryActivity reads; it must finish at
		// once and may start LoginActivity.
		WXEntryActivity e = open(WXEntryActivity.class, new Intent().putExtra("_wxapi_command_type", 1).putExtra("_wxapi_sendauth_resp_token", code));
		assertTrue(e.isFinishing());
		Intent login = nextStarted(e);
		return login == null ? null : open(LoginActivity.class, login);
	}

	@Test
	public void wechatLoginTakesWechatsCodeToPhoneBinding() throws Exception {
		LoginActivity a = open(LoginActivity.class, new Intent());
		click(a, R.id.btnLogin);
		// Without WeChat installed, a popup appears; its right button opens a view intent.
		assertEquals(a.getString(R.string.login_wechat_popup_hint), popup());
		press(R.id.btnRight);
		assertEquals(Intent.ACTION_VIEW, nextStarted(a).getAction());
		install("com.tencent.mm");
		click(a, R.id.btnLogin);
		Intent req = nextStarted(a);
		// With the package installed, the button sends a sign-in request asking for the
		// snsapi_userinfo scope.
		assertEquals("wxapi.SEND_REQ", req.getAction());
		assertTrue(req.getStringExtra("_wxapi_sendauth_req_scope").contains("snsapi_userinfo"));
		assertTrue(a.isFinishing());
		// The code "null" starts no LoginActivity.
		assertNull(wechatAnswers("null"));

		// a new WeChat user is asked for a phone, the same one again is not, another WeChat user is new
		int[] ids = new int[3];
		String[] who = { "微信甲", "微信甲", "微信乙" };
		for (int i = 0; i < 3; i++) {
			LoginActivity l = wechatAnswers(server.wechat.code(who[i], 1));
			assertTrue(await(l::isFinishing));
			assertEquals(i == 1 ? null : ".PhoneBindingActivity", started(l));
			ids[i] = prefs().getInt("user_id", 0);
			// The server's Diary answer for the stored id must carry this WeChat nickname.
			assertEquals(who[i], api("Diary", "user_id", "" + ids[i]).getJSONObject("user").getString("nickname"));
		}
		// The same WeChat user signs in to the same account, and a different one gets a new
		// account.
		assertEquals(ids[0], ids[1]);
		assertNotEquals(ids[0], ids[2]);

		// a code WeChat refuses: the no-network popup, whose retry shows the form
		LoginActivity l = wechatAnswers("used");
		assertTrue(await(() -> popup().equals(app.getString(R.string.login_no_network))));
		press(R.id.btnLeft);
		assertEquals(View.VISIBLE, l.findViewById(R.id.layoutLogin).getVisibility());
	}

	@Test
	public void wechatProfileCheckOnStartRenewsTheTokenOrSignsOut() throws Exception {
		// The first pass keeps the refresh token WeChat issued, and the second swaps in one WeChat
		// does not know.
		assertTrue(await(wechatAnswers(server.wechat.code("微信丙", 2))::isFinishing));
		for (String refresh : new String[] { prefs().getString("refresh_token", null), "unknown" }) {
			ResourceTaker.userInfo = null;
			prefs().edit().putString("access_token", "old").putString("refresh_token", refresh).commit();
			open(MainFragmentActivity.class, new Intent());
			if (refresh.equals("unknown"))
				assertTrue(await(() -> prefs().getString("auth_token", null) == null));
			else
				assertTrue(await(() -> !prefs().getString("access_token", "").equals("old")));
		}
	}

	@Test
	public void phoneIsBoundAfterWechatLoginAndFromSettings() throws Exception {
		String taken = newPhone();
		// Registered first, so binding it is refused with the server's message.
		onServer(taken);
		UserInfo w = wechatUser("微信用户");
		PhoneBindingActivity b = open(PhoneBindingActivity.class, new Intent());
		assertEquals("微信用户", text(b, R.id.txtNickName));
		click(b, R.id.btnGetSMSCode);
		assertEquals(b.getString(R.string.phone_binding_phone_null), popup());
		type(b, R.id.edPhoneNumber, taken);
		click(b, R.id.btnGetSMSCode);
		assertTrue(await(() -> popup().equals("该手机号已被绑定")));
		String phone = newPhone();
		code(b, R.id.edPhoneNumber, phone);
		assertTrue(b.findViewById(R.id.btnNext).isEnabled());
		click(b, R.id.btnNext);
		assertTrue(await(() -> popup().equals(app.getString(R.string.operation_successful))));
		// Lets the delayed step after the success popup run before checking where it led.
		later(1600);
		assertEquals(".ContactListActivity", started(b));
		assertEquals(phone, prefs().getString("phone", ""));
		// The phone now signs in to the WeChat account rather than a new user.
		assertEquals(w.userId, onServer(phone).getInt("id"));

		w = wechatUser("另一个");
		SettingsActivity s = open(SettingsActivity.class, new Intent());
		// A user without a phone is offered binding instead of a change.
		assertEquals(s.getString(R.string.setting_phone_null1), text(s, R.id.txtPhone_hint1));
		assertEquals(s.getString(R.string.setting_bind), text(s, R.id.btnChange));
		click(s, R.id.btnChange);
		PhoneBindingSimpleActivity bs = open(PhoneBindingSimpleActivity.class, nextStarted(s));
		phone = newPhone();
		code(bs, R.id.editPhone, phone);
		click(bs, R.id.btnNext);
		assertTrue(await(() -> popup().equals(app.getString(R.string.operation_successful))));
		later(1600);
		assertTrue(bs.isFinishing());
		// The simple binding screen finishes and starts nothing.
		assertNull(started(bs));
		assertEquals(w.userId, onServer(phone).getInt("id"));
		assertEquals(phone, text(open(SettingsActivity.class, new Intent()), R.id.txtPhone_hint1));
	}

	@Test
	public void phoneIsChangedWithBothCodes() throws Exception {
		String old = newPhone(), taken = newPhone(), phone = newPhone();
		onServer(taken);
		int id = login(old, "乙").getInt("id");
		SettingsActivity s = settings();
		click(s, R.id.btnChange);
		final ChangeNumberStepOneActivity one = open(ChangeNumberStepOneActivity.class, nextStarted(s));
		assertEquals(old, text(one, R.id.txtPhone));
		assertFalse(one.findViewById(R.id.btnNext).isEnabled());
		code(one, 0, old);
		// The right code is read before the wrong attempt; the test expects it still to work
		// afterwards.
		String right = server.code(old);
		type(one, R.id.edSMSCode, "000000");
		click(one, R.id.btnNext);
		assertTrue(await(() -> popup().equals("验证码错误")));
		type(one, R.id.edSMSCode, right);
		click(one, R.id.btnNext);
		assertTrue(await(one::isFinishing));
		ChangeNumberStepTwoActivity two = open(ChangeNumberStepTwoActivity.class, nextStarted(one));
		click(two, R.id.btnFinish);
		// Finishing with no phone gives the empty-input popup.
		assertEquals(app.getString(R.string.login_input_null), popup());
		type(two, R.id.edPhoneNumber, taken);
		click(two, R.id.btnGetSMSCode);
		assertTrue(await(() -> popup().equals("该手机号已被绑定")));
		code(two, R.id.edPhoneNumber, phone);
		click(two, R.id.btnFinish);
		assertTrue(await(() -> popup().equals(app.getString(R.string.change_number_done))));
		later(1600);
		assertTrue(two.isFinishing());
		assertEquals(phone, prefs().getString("phone", ""));
		// The account keeps its id under the new number.
		assertEquals(id, onServer(phone).getInt("id"));
	}

	@Test
	public void settingsShowTheUserLeadOnAndLogOut() throws Exception {
		String phone = newPhone();
		// The file sits in the server's upload folder, so the avatar URL serves it.
		writePhoto(new File(System.getProperty("java.io.tmpdir") + "/upyun/avatar_settings.jpg"));
		JSONObject u = login(phone, "丙");
		String avatar = "http://127.0.0.1:18080/files/avatar_settings.jpg";
		server.updateProfile(params("auth_token", u.getString("auth_token"), "avatar", avatar));
		prefs().edit().putString("avatar", avatar).commit();
		final SettingsActivity s = settings();
		// Waits until the avatar is no longer the default drawable; the screen also keeps a copy
		// as avatar.jpg.
		assertTrue(await(() -> shadowOf(((ImageView) s.findViewById(R.id.imgAvatar)).getDrawable()).getCreatedFromResId() != R.drawable.default_avatar));
		assertTrue(new File(s.getFilesDir(), "avatar.jpg").length() > 0);
		assertEquals(phone, text(s, R.id.txtPhone_hint1));
		assertEquals(s.getString(R.string.setting_change_phone_number), text(s, R.id.btnChange));
		int[] rows = { R.id.layoutPrivacy, R.id.layoutMsg, R.id.layoutAbout, R.id.layoutTNC, R.id.layoutFeedback, R.id.btnChange };
		String[] screens = { ".PrivacyActivity", ".MessageBoxActivity", ".AboutActivity", ".TNCActivity", ".FeedbackActivity", ".ChangeNumberStepOneActivity" };
		// Each settings row must start the screen at the same index.
		for (int i = 0; i < rows.length; i++) {
			click(s, rows[i]);
			assertEquals(screens[i], started(s));
		}

		click(s, R.id.txtShare);
		press(R.id.share_wechat_layout);
		// Sharing without WeChat installed shows the not-supported popup.
		assertEquals(s.getString(R.string.wechat_not_support), popup());
		install("com.tencent.mm");
		for (int scene = 0; scene < 2; scene++) {
			click(s, R.id.txtShare);
			press(scene == 0 ? R.id.share_wechat_layout : R.id.share_timeline_layout);
			Intent share = nextStarted(s);
			// Scene 0 comes from the chat item and scene 1 from the timeline item; both share the
			// download page.
			assertEquals(scene, share.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
			assertEquals("http://127.0.0.1:18080/download", share.getStringExtra("_wxapi_webpage_url"));
		}

		click(s, R.id.btnLogout);
		// The left button cancels logout, and the right one confirms it.
		press(R.id.btnLeft);
		assertNotNull(ResourceTaker.userInfo);
		click(s, R.id.btnLogout);
		press(R.id.btnRight);
		assertTrue(s.isFinishing());
		assertNull(ResourceTaker.userInfo);
		assertTrue(ResourceTaker.IS_LOGGED_OUT);
		assertNull(prefs().getString("auth_token", null));
		final String token = u.getString("auth_token");
		// After logout the server rejects the old token, so this waits until the upload call
		// throws.
		assertTrue(await(() -> {
			try {
				server.uploadPushToken(params("auth_token", token));
				return false;
			} catch (Exception e) {
				return true;
			}
		}));
	}

	@Test
	public void privacySwitchesReachTheServerAndAreKept() throws Exception {
		String phone = newPhone();
		login(phone, "丁");
		SettingsActivity s = settings();
		click(s, R.id.layoutPrivacy);
		final PrivacyActivity p = open(PrivacyActivity.class, nextStarted(s));
		// Both server switches start on and turn off only after the server answers.
		assertTrue(p.findViewById(R.id.btnSwitchHide).isSelected());
		click(p, R.id.btnSwitchHide);
		assertTrue(await(() -> !p.findViewById(R.id.btnSwitchHide).isSelected()));
		click(p, R.id.btnSwitchLimit);
		assertTrue(await(() -> !p.findViewById(R.id.btnSwitchLimit).isSelected()));
		click(p, R.id.btnSwitchAteShare);
		// The ate-share switch only changes a local pref.
		assertFalse(prefs().getBoolean("ate_repost", true));
		JSONObject me = onServer(phone);
		assertEquals(0, me.getInt("is_open_phone"));
		assertEquals(0, me.getInt("is_open_posts"));

		ResourceTaker.userInfo = null;
		// The main screen restores the user, and the new privacy screen must show the kept states.
		open(MainFragmentActivity.class, new Intent());
		final PrivacyActivity p2 = open(PrivacyActivity.class, new Intent());
		assertFalse(p2.findViewById(R.id.btnSwitchHide).isSelected());
		assertFalse(p2.findViewById(R.id.btnSwitchLimit).isSelected());
		assertFalse(p2.findViewById(R.id.btnSwitchAteShare).isSelected());
		click(p2, R.id.btnSwitchHide);
		assertTrue(await(() -> p2.findViewById(R.id.btnSwitchHide).isSelected()));
		assertEquals(1, onServer(phone).getInt("is_open_phone"));
	}

	@Test
	public void termsAndAboutAreFetchedAndFeedbackSent() throws Exception {
		login(newPhone(), "戊");
		final TNCActivity t = open(TNCActivity.class, new Intent());
		// Waits until the terms page has loaded its fetched HTML.
		assertTrue(await(() -> shadowOf((WebView) t.findViewById(R.id.wvContent)).getLastLoadDataWithBaseURL() != null));
		assertTrue(shadowOf((WebView) t.findViewById(R.id.wvContent)).getLastLoadDataWithBaseURL().data.contains("使用条款"));
		final AboutActivity a = open(AboutActivity.class, new Intent());
		assertTrue(await(() -> shadowOf((WebView) a.findViewById(R.id.wvContent)).getLastLoadDataWithBaseURL() != null));
		assertTrue(prefs().getString("about", "").length() > 0);

		final FeedbackActivity f = open(FeedbackActivity.class, new Intent());
		// Empty and blank feedback both get the empty popup.
		for (String empty : new String[] { "", "   " }) {
			type(f, R.id.edContent, empty);
			click(f, R.id.btnSend);
			assertEquals(f.getString(R.string.screens_feedback_empty), popup());
			press(R.id.btnOnlyOne);
		}
		type(f, R.id.edContent, "希望能按城市筛选");
		click(f, R.id.btnSend);
		assertTrue(await(() -> popup().equals(f.getString(R.string.screens_feedback_sent))));
		later(1600);
		assertTrue(f.isFinishing());
	}

	@Test
	public void startKeepsAgreementsAndOffersANewerVersion() throws Exception {
		login(newPhone(), "己");
		ActivityController<MainFragmentActivity> c = Robolectric.buildActivity(MainFragmentActivity.class, new Intent()).setup();
		// The first start stores the terms and about texts and shows no popup.
		assertTrue(await(() -> prefs().getString("tnc", "").length() > 0 && prefs().getString("about", "").length() > 0));
		later(500);
		assertEquals("", popup());
		c.pause().stop().destroy();
		// Destroying the screen unregisters its POST_ACTION receiver.
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent("com.albebex.camera.POST_ACTION")).isEmpty());
		try {
			// With app.version set, the start offers an update, and the left button opens the
			// download URL.
			System.setProperty("app.version", "1.1");
			MainFragmentActivity m = open(MainFragmentActivity.class, new Intent());
			assertTrue(await(() -> popup().equals("发现新版本，是否更新？")));
			press(R.id.btnLeft);
			assertEquals("http://127.0.0.1:18080/download", nextStarted(m).getDataString());
			// With app.must_update also set, the offer cannot be dismissed.
			System.setProperty("app.must_update", "1");
			open(MainFragmentActivity.class, new Intent());
			assertTrue(await(() -> popup().equals("发现新版本，是否更新？")));
			assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
		} finally {
			// Cleared in finally so later tests start without them.
			System.clearProperty("app.version");
			System.clearProperty("app.must_update");
		}
	}

	@Test
	public void anUnknownSessionLogsOutAndAsksToLogIn() throws Exception {
		// Prefs hold a session the server does not know.
		prefs().edit().putString("auth_token", "gone").putInt("user_id", 999).putString("nickname", "旧").putBoolean("wechat_login", false).commit();
		MainFragmentActivity m = open(MainFragmentActivity.class, new Intent());
		assertTrue(await(() -> popup().equals("登录已失效，请重新登录")));
		assertNull(ResourceTaker.userInfo);
		assertNull(prefs().getString("auth_token", null));
		press(R.id.btnOnlyOne);
		// Dismissing the popup leads to LoginActivity.
		assertEquals(".LoginActivity", started(m));
	}

}
