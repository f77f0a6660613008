/*
 * Helpers the feed tests share. They write a JPEG that cards point at, post cards and accept
 * friendships through the server API, feed the app a device location, and wait while running the
 * main looper. freshFeeds runs before each test and sets img, which post and direct PostCard calls
 * then put in every dish. fix replaces the location proxy's geocoder and pushes a network fix.
 * until advances the app's clock so that delayed refreshes actually run while a condition is
 * polled.
 */
package com.albebex.camera.feeds;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;

import android.app.Activity;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Base64;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.albebex.camera.AppTest;
import com.albebex.camera.R;
import com.amap.api.location.LocationManagerProxy;

/** What the feed tests share: cards posted as other users, a device fix, and the app's clock run while waiting. */
abstract class FeedsBase extends AppTest {
	/** A photo stored on the server, as UploadService leaves one. */
	static String img;

	@Before
	public void freshFeeds() throws Exception {
		// The directory comes from the upyun.dir property and otherwise defaults to an upyun
		// folder under java.io.tmpdir; img names feeds.jpg under the server's files path.
		File dir = new File(System.getProperty("upyun.dir", System.getProperty("java.io.tmpdir") + "/upyun"));
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "feeds.jpg"));
		// An 8×8 image compressed at quality 90 gives a small but valid JPEG for the app to
		// download.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		img = "http://127.0.0.1:18080/files/feeds.jpg";
	}

	static String b64(String text) {
		// Base64.DEFAULT wraps lines and ends with a newline; the bytes come from the platform
		// charset. Card comments are sent this way.
		return Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
	}

	/** A card with the parameters UploadService sends: n dish photos at a shop in a city. */
	static int post(JSONObject u, String shop, String city, double lat, double lon, int n) throws Exception {
		JSONArray d = new JSONArray();
		// Dish names are the shop plus an index, so three dishes at 三店 are 三店0, 三店1 and 三店2, which
		// the row-tag checks read.
		for (int i = 0; i < n; i++)
			d.put(new JSONObject().put("name", shop + i).put("url", img));
		// The timestamp serves both as post_at and inside share_id ("a" + user id + millis), so
		// two cards by one user get distinct share ids unless they are posted in the same
		// millisecond.
		long at = System.currentTimeMillis();
		// Returns the new card's id from the response.
		return api("PostCard", "auth_token", u.getString("auth_token"), "rest_name", shop, "rest_phone", "010-1234", "address", shop + "路1号",
				"post_at", "" + at, "comment", b64("好吃的" + shop), "lat", "" + lat, "lon", "" + lon, "share_id", "a" + u.getInt("id") + at,
				"city_code", city, "dishes", d.toString(), "kind", "2").getInt("id");
	}

	static String poi(JSONObject u, int card) throws Exception {
		return api("GetCard", "auth_token", u.getString("auth_token"), "card_id", "" + card).getJSONObject("card").getString("poi");
	}

	static void friends(JSONObject a, JSONObject b) throws Exception {
		api("RequestAddFriend", "auth_token", a.getString("auth_token"), "user_id", "" + b.getInt("id"));
		// Reads the first pending request in b's messages, so b is assumed to have no earlier
		// friend request.
		int req = api("Messages", "auth_token", b.getString("auth_token")).getJSONArray("request_add_friend").getJSONObject(0).getInt("req_id");
		api("PostAcceptFriend", "auth_token", b.getString("auth_token"), "req_id", "" + req);
	}

	/** The device's network fix, named as this city by the geocoder the AMap stand-in asks. */
	static void fix(double lat, double lon, String city) {
		LocationManager lm = (LocationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService("location");
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		Address a = new Address(Locale.CHINA);
		a.setLocality(city);
		// A new geocoder on each call, so the locality returned is always the city of the latest
		// fix.
		LocationManagerProxy.geocoder = new Geocoder(org.robolectric.RuntimeEnvironment.getApplication());
		shadowOf(LocationManagerProxy.geocoder).setFromLocation(Arrays.asList(a));
		// The provider is enabled before the fix is simulated; simulateLocation then delivers the
		// fix to registered listeners and records it as the last known location.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).simulateLocation(l);
	}

	/** As AppTest.await, but the app's clock runs too (its refreshes are posted with delays); 20 s. */
	static boolean until(Callable<Boolean> done) throws Exception {
		// The deadline is 20 s of wall time. Each pass advances the main looper by 100 ms of app
		// time, checks the condition, then sleeps 10 ms of real time so background threads can
		// progress.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (done.call())
				return true;
		}
		return false;
	}

	static String started(Activity a) {
		return nextStarted(a).getComponent().getClassName();
	}

	static ListAdapter rows(ListView lv) {
		// Assumes the list has header or footer views, since only then does ListView wrap its
		// adapter in a HeaderViewListAdapter.
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	/** A row of the popup list shown last. */
	static void pick(int row) {
		ListView lv = (ListView) dialog().findViewById(R.id.lvDialog);
		// Clicks the row's own view, built by getView, so the row's click listener fires rather
		// than an item click.
		lv.getAdapter().getView(row, null, lv).performClick();
	}

	/** Types into the comment bar; Robolectric keeps the activity's focus apart from the view's, so it is set as a device would. */
	static void type(Activity a, String text) {
		TextView ed = (TextView) a.findViewById(R.id.edComment);
		shadowOf(a).setCurrentFocus(ed);
		ed.setText(text);
	}
}
