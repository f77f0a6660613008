/*
 * Base of the job tests. A BackendServer on port 18080 runs for each test class. Before each test
 * the app's static state, AQuery's requests and the database are reset; after each test,
 * awaitLeftovers waits until no app thread, request or due main-thread task remains. The helpers
 * sign users in the way the app stores them, drive the main looper until a condition holds, call
 * the server directly and read dialogs, started intents and installed packages. Media stands in
 * for the media provider.
 */
package com.albebex.camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.albebex.camera.data.Restaurant;
import com.albebex.camera.db.DatabaseHelper;
import com.albebex.camera.db.Post;
import com.albebex.camera.taker.ResourceTaker;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.pelrinor.util.BaseFragment;
import com.albebex.server.BackendServer;

/** Base of the job tests: a fresh backend replacement on the app's own port per class, and users logged in as the app keeps them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Shared by every test in a class; tests that stop it replace it with a new one on the same
	 * port.
	 */
	protected static BackendServer server;
	/**
	 * Counter that keeps phone numbers within one run apart.
	 */
	private static int phones;

	protected Application app;

	@BeforeClass
	public static void startServer() throws Exception {
		server = BackendServer.start(18080);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void startApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Statics left by an earlier test would carry its login or location into this one.
		ResourceTaker.userInfo = null;
		ResourceTaker.IS_LOGGED_OUT = ResourceTaker.BACK_FROM_LOGIN = ResourceTaker.DO_LOG_IN = ResourceTaker.BACK_FROM_LOCATIONSEL = false;
		ResourceTaker.LOCATION = ResourceTaker.MY_LOCATION = ResourceTaker.CHECK_LOCATIONA = ResourceTaker.CHECK_LOCATIONB = null;
		// the app's statics, AQuery's network threads and connection pool and the open database outlive a test:
		// each starts anew
		AjaxCallback.cancel();
		AjaxCallback.setReuseHttpClient(true);
		BaseFragment.recommendPost = new ArrayList<Post>();
		BaseFragment.latestPost = new ArrayList<Post>();
		BaseFragment.friendPost = new ArrayList<Post>();
		BaseFragment.nearbyRestaurant = new ArrayList<Restaurant>();
		// Fresh four-entry arrays, so refresh times and load-more flags start over.
		BaseFragment.lastRefreshTime = new long[4];
		BaseFragment.currentRecommendPage = 1;
		BaseFragment.hasLoadMore = new boolean[] { true, true, true, true };
		BaseFragment.mAMapLocationManager = null;
		LocationManagerProxy.geocoder = null;
		GeocodeSearch.geocoder = null;
		// Empties the stored data through the app's database helper.
		OpenHelperManager.getHelper(app, DatabaseHelper.class).clearAll();
	}

	/** What a test started ends in it: the app's own threads and its server requests, and what they post to the main thread. */
	@After
	public void awaitLeftovers() throws Exception {
		// Fails the test if leftovers have not settled within await's 10 s.
		assertTrue(await(() -> settled()));
	}

	/** Nothing of the app's is under way: no thread of its own, no server request, nothing due on the main thread. */
	protected static boolean settled() {
		return !appThreadRunning() && AjaxCallback.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
	}

	private static boolean appThreadRunning() {
		// A thread counts as the app's if any frame is a com.albebex.camera class; the current
		// thread is skipped because the test itself runs app code.
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement f : t.getValue())
				if (t.getKey() != Thread.currentThread() && f.getClassName().startsWith("com.albebex.camera."))
					return true;
		return false;
	}

	/** A new phone number the server has never seen. */
	protected static String newPhone() {
		// Adds the counter to the nanosecond remainder times 10000: counter 1 with remainder 123
		// gives 1230001 and the phone "13901230001".
		return String.format("139%08d", ++phones + System.nanoTime() % 1000 * 10000);
	}

	protected static Map<String, String> params(String... kv) {
		Map<String, String> p = new HashMap<String, String>();
		// Keys and values alternate; an odd number of arguments throws on the missing value.
		for (int i = 0; i < kv.length; i += 2)
			p.put(kv[i], kv[i + 1]);
		return p;
	}

	/** Registers a user on the server with this nickname and keeps the session in the app's prefs, as LoginActivity does. */
	protected JSONObject login(String phone, String nickname) throws Exception {
		// A code must be requested before login; server.code reads the one just issued.
		server.getSMSCode(params("phone", phone, "exist_check", "0"));
		JSONObject u = server.login(params("phone", phone, "valid_code", server.code(phone)));
		server.updateProfile(params("auth_token", u.getString("auth_token"), "nickname", nickname));
		// The same keys and file the app reads; commit writes at once, so the next screen sees the
		// session.
		app.getSharedPreferences("DishCamera", Context.MODE_PRIVATE).edit()
				.putString("auth_token", u.getString("auth_token")).putInt("user_id", u.getInt("id"))
				.putString("nickname", nickname).putString("avatar", u.getString("avatar"))
				.putString("phone", phone).putBoolean("wechat_login", false).commit();
		// The login answer predates the profile update, so the nickname is put in by hand.
		return u.put("nickname", nickname);
	}

	protected static <T extends Activity> T open(Class<T> c, Intent intent) {
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Runs the main looper until the condition holds (AQuery answers arrive from its threads); false after 10 s. */
	protected static boolean await(Callable<Boolean> done) throws Exception {
		// idle runs only the main-thread tasks due at the current clock, so delayed posts are not
		// reached here; the 10 ms sleeps let network threads deliver.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return true;
		}
		return false;
	}

	/** A form POST to the backend replacement, as the app sends one. */
	protected static JSONObject api(String name, String... kv) throws Exception {
		String body = "";
		for (int i = 0; i < kv.length; i += 2)
			body += "&" + kv[i] + "=" + URLEncoder.encode(kv[i + 1], "UTF-8");
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/api/" + name).openConnection();
		// Enabling output makes HttpURLConnection send a POST.
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes("UTF-8"));
		// The "\\A" delimiter reads the whole response as one token.
		return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
	}

	protected static Dialog dialog() {
		// The latest dialog may already be dismissed; callers check isShowing where it matters.
		return ShadowDialog.getLatestDialog();
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Pulls up: XListView's footer asks for the next page. */
	protected static void more(ListView lv) {
		ListAdapter a = lv.getAdapter();
		((ViewGroup) a.getView(a.getCount() - 1, null, lv)).getChildAt(0).performClick();
	}

	/** An app installed on the device, as PackageManager reports it. */
	protected void install(String name) {
		PackageInfo i = new PackageInfo();
		i.packageName = name;
		i.applicationInfo = new ApplicationInfo();
		i.applicationInfo.packageName = name;
		// Registers the package so PackageManager lookups find it.
		shadowOf(app.getPackageManager()).installPackage(i);
	}

	/** The device's media provider: the images it lists, and the camera's file output kept as a file. */
	public static class Media extends ContentProvider {
		/**
		 * Static list that tests fill; startApp does not clear it.
		 */
		public static List<String> photos = new ArrayList<String>();

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// MatrixCursor needs the values to match the projection, so the app's query must ask
			// for exactly three columns.
			MatrixCursor c = new MatrixCursor(projection);
			for (String p : photos)
				c.addRow(new Object[] { "b1", "Camera", p });
			return c;
		}

		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			// Hands back a file Uri for the path passed as arg, under EXTRA_STREAM.
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}

		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	protected static Intent nextStarted(Activity a) {
		// Each call removes and returns the next started intent, or null when there is none.
		return shadowOf(a).getNextStartedActivity();
	}
}
