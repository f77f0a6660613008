/*
 * Drives the app's card-posting screens end to end under Robolectric against the backend server
 * kept by AppTest: taking or picking photos, editing the card, choosing its place and shop,
 * uploading it, and then the feeds and WeChat sharing. Helpers set up device state first (last
 * known location, geocoder answers, album photos, a saved draft, shops other users have posted).
 * Each test then clicks through real activities and follows each step through the next started
 * activity intent or service. The upload service is never started by the framework, so upload runs
 * it by hand, and await or looper idling covers the asynchronous parts.
 */
package com.albebex.camera.posting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.albebex.camera.AlbumActivity;
import com.albebex.camera.AppTest;
import com.albebex.camera.CaptureActivity;
import com.albebex.camera.CardEditActivity;
import com.albebex.camera.LocationSelActivity;
import com.albebex.camera.MainFragmentActivity;
import com.albebex.camera.PhotoEditActivity;
import com.albebex.camera.PhotoSelActivity;
import com.albebex.camera.R;
import com.albebex.camera.ShareActivity;
import com.albebex.camera.ShareWechatActivity;
import com.albebex.camera.StephenActivity;
import com.albebex.camera.data.PoiDate;
import com.albebex.camera.db.Draft;
import com.albebex.camera.db.DraftImage;
import com.albebex.camera.service.UploadService;
import com.albebex.camera.taker.ResourceTaker;
import com.albebex.camera.tools.Utils;
import com.albebex.server.BackendServer;
import com.amap.api.services.geocoder.GeocodeSearch;

/** Taking, writing and sending a card, from the capture buttons to the feeds. */
public class PostingTest extends AppTest {
	/** The device's media store: the album's photos, and the camera's output file made shareable. */
	@Before
	public void device() {
		// Registers the Media provider under the "media" authority and empties its static photo
		// list, so album contents never carry over from an earlier test.
		Robolectric.setupContentProvider(Media.class, "media");
		Media.photos.clear();
		// GeocodeSearch.geocoder is static, so every test gets a new Geocoder and one default
		// reverse-geocoding answer near 23.12, 113.25.
		GeocodeSearch.geocoder = new Geocoder(app);
		geocode(23.12, 113.25, "广州市越秀区中山路1号");
	}

	/**
	 * Makes this one address the shadowed geocoder's answer; calling it again mid-test, as the
	 * nearby-shops test does, replaces the earlier answer.
	 */
	static void geocode(double lat, double lon, String line) {
		Address a = new Address(Locale.CHINA);
		a.setLatitude(lat);
		a.setLongitude(lon);
		a.setLocality("广州市");
		a.setAddressLine(0, line);
		shadowOf(GeocodeSearch.geocoder).setFromLocation(Arrays.asList(a));
	}

	/**
	 * Enables the network provider and sets its last known location stamped with the current time;
	 * the tests that never call this run with no location at all.
	 */
	void fix(double lat, double lon) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
	}

	void wechat() {
		install("com.tencent.mm");
	}

	/**
	 * Writes a solid-colour 40x30 JPEG at quality 90 and returns the same file for chaining; the
	 * parent directories are created so camera output paths under new folders can be written.
	 */
	static File photo(File f) throws Exception {
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFFCC3300);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}

	/** Another user's card makes the shop known to the server. */
	static void shop(JSONObject u, String name, String address, String phone, double lat, double lon) throws Exception {
		// Coordinates are sent as strings; the dishes field is a JSON array holding one dish,
		// which the other card tests need before the server accepts a card.
		api("PostCard", "auth_token", u.getString("auth_token"), "rest_name", name, "address", address, "rest_phone", phone, "lat", "" + lat,
				"lon", "" + lon, "city_code", "440100", "dishes", "[{\"name\":\"菜\",\"url\":\"x\"}]");
	}

	/** The circle feed the server gives me, newest first. */
	static JSONArray circle(JSONObject me) throws Exception {
		return api("GetCircle", "auth_token", me.getString("auth_token"), "kind", "9", "page", "1").getJSONArray("cards");
	}

	/**
	 * Returns null on an empty feed instead of throwing, so it can be polled inside await until
	 * the uploaded card shows up.
	 */
	static String circleName(JSONObject me) throws Exception {
		JSONArray a = circle(me);
		return a.length() == 0 ? null : a.getJSONObject(0).getString("rest_name");
	}

	/**
	 * Runs only the main-looper work that is due now; posted delays need later().
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's delayed steps (the feeds start refreshing after 500 ms) come due. */
	static void later() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The text of the popup dialog showing, if any. */
	static String message() {
		Dialog d = dialog();
		// Null when there is no dialog, when it is hidden, or when it has no txtMessage view, so
		// assertNull and equals checks can run without a dialog.
		View v = d == null || !d.isShowing() ? null : d.findViewById(R.id.txtMessage);
		return v == null ? null : ((TextView) v).getText().toString();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	/**
	 * Depth-first search of the view tree; isShown also requires every ancestor to be visible, and
	 * the text is matched as a substring, so a comment inside a longer line still counts.
	 */
	static boolean shows(View v, String t) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(t))
			return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), t))
					return true;
		return false;
	}

	static void tap(AdapterView<?> list, int i) {
		// Item clicks pass a null view, with position and id both equal to i; the idle afterwards
		// lets whatever the click posted run before the caller checks the result.
		list.performItemClick(null, i, i);
		idle();
	}

	static String poi(ListView list, int i) {
		return ((PoiDate) list.getAdapter().getItem(i)).name;
	}

	/** Runs the upload the screen started, as Android would. */
	static void upload(Intent started) {
		// startCommand(0, 1) delivers the intent with start id 1; the work itself runs on the
		// service's worker thread, which is why callers follow it with await.
		Robolectric.buildIntentService(UploadService.class, started).create().startCommand(0, 1);
	}

	/** The system camera takes a photo (or is cancelled) for this CaptureActivity; the intent it opens next. */
	static Intent camera(Intent capture, boolean ok) throws Exception {
		// Expects the capture screen to start the system camera with an output Uri, writes a real
		// photo to that path, then returns the result; the screen must finish either way, and
		// after a cancel nothing further is started, so null comes back.
		CaptureActivity ca = open(CaptureActivity.class, capture);
		Intent cam = nextStarted(ca);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		photo(new File(((Uri) cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(ca).receiveResult(cam, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		assertTrue(ca.isFinishing());
		return nextStarted(ca);
	}

	/**
	 * Returns null when the click opened only a dialog and no activity.
	 */
	static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
		return nextStarted(a);
	}

	/** A card left with this photo (and shop, when given). */
	void draft(String shop, String editpic) {
		// Origin and edited picture share one path; the shop fields are filled only when a name is
		// given, the address being the name plus "路".
		DraftImage im = new DraftImage();
		im.originpic = im.editpic = editpic;
		Utils.saveDraftImage(app, im, -1);
		Draft d = Utils.getDraft(app);
		if (shop != null) {
			d.shopname = shop;
			d.shoptel = "020-1";
			d.address = shop + "路";
		}
		Utils.saveDraft(app, d);
	}

	@Test
	public void captureADishAndSendItToTheFeedsAndMoments() throws Exception {
		// The other user's shop sits about 0.0001 degrees from the location set next, so it is the
		// only nearby shop; its phone field holds two numbers, and only the first should reach the
		// screen.
		shop(login(newPhone(), "老王"), "粤菜馆", "中山路2号", "020-1111,020-2222", 23.1201, 113.2501);
		JSONObject me = login(newPhone(), "小李");
		fix(23.12, 113.25);
		wechat();
		ActivityController<MainFragmentActivity> mc = Robolectric.buildActivity(MainFragmentActivity.class).setup();
		MainFragmentActivity main = mc.get();
		main.findViewById(R.id.btnCapture2).performClick();
		Intent capture = click(main, R.id.btnPopupCapture);
		// A cancelled camera must start nothing further.
		assertNull(camera(capture, false));

		Intent edit = camera(capture, true);
		Intent card = click(open(PhotoEditActivity.class, edit), R.id.next_btn);
		CardEditActivity ce = open(CardEditActivity.class, card);
		type(ce, R.id.edComment, "烧鹅很香");
		ce.findViewById(R.id.rbLunch).performClick();
		ce.findViewById(R.id.cbShare).performClick();
		// Ticking cbShare asks for a share after sending, which later produces the WeChat timeline
		// intent.
		final LocationSelActivity ls = open(LocationSelActivity.class, click(ce, R.id.next_btn));
		final ListView list = (ListView) ls.findViewById(R.id.location_poi_list);
		assertTrue(await(() -> list.getAdapter().getCount() == 1));
		tap(list, 0);
		assertEquals("粤菜馆", text(ls, R.id.dish_shop_name_input));
		assertEquals("020-1111", text(ls, R.id.dish_tel_input));
		ls.findViewById(R.id.next_btn).performClick();
		Intent started = shadowOf(ls).getNextStartedService();
		assertEquals(UploadService.TASK_UPLOAD_CARD, started.getIntExtra("task_type", 0));
		// With a phone present, the upload is not marked with the no-phone warning flag.
		assertFalse(started.hasExtra("poi_iswaring"));
		// The draft time is read before upload clears the draft; it must equal the card's post_at
		// and appear in the share id.
		long time = Utils.getDraft(app).time;
		upload(started);
		assertTrue(await(() -> ls.isFinishing()));

		JSONObject posted = circle(me).getJSONObject(0);
		assertEquals("粤菜馆", posted.getString("rest_name"));
		assertEquals(2, posted.getInt("kind"));
		assertEquals(time, posted.getLong("post_at"));
		String url = posted.getJSONArray("dishes").getJSONObject(0).getString("url");
		assertTrue(url, url.startsWith("http://127.0.0.1:18080/files/"));
		// The stored dish photo must also be served with the "!half" suffix appended.
		assertEquals(200, ((HttpURLConnection) new URL(url + "!half").openConnection()).getResponseCode());
		Intent share = nextStarted(ls);
		assertEquals("wxapi.SEND_REQ", share.getAction());
		assertEquals(1, share.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
		// The share link carries "a" followed by the user id and then the draft time, for example
		// user 7 with time 1000 gives a71000.
		assertTrue(share.getStringExtra("_wxapi_webpage_url").contains("share_id=a" + me.getInt("id") + time));
		assertFalse(Utils.hasDraft(app));

		// Pausing and resuming the main screen, then letting the delayed refresh come due, must
		// show the new card with its comment in the circle tab and then in the diary tab.
		mc.pause().resume();
		later();
		final View root = main.getWindow().getDecorView();
		assertTrue(main.findViewById(R.id.btnCircle).isSelected());
		assertTrue(await(() -> shows(root, "粤菜馆") && shows(root, "烧鹅很香")));
		main.findViewById(R.id.btnDiary).performClick();
		assertTrue(await(() -> root.findViewById(R.id.txtTabAte) != null && shows(root, "粤菜馆")));
	}

	@Test
	public void albumSendsOnePhotoToTheEditorAndSeveralToTheCard() throws Exception {
		login(newPhone(), "小李");
		// Eight album photos, p0 to p7, in the order the album lists them.
		for (int i = 0; i < 8; i++)
			Media.photos.add(photo(new File(app.getCacheDir(), "p" + i + ".jpg")).getPath());
		MainFragmentActivity main = open(MainFragmentActivity.class, new Intent());
		main.findViewById(R.id.btnCapture2).performClick();
		AlbumActivity album = open(AlbumActivity.class, click(main, R.id.btnPopupAlbum));
		tap((AdapterView<?>) album.findViewById(R.id.gridview), 0);
		Intent sel = nextStarted(album);

		PhotoSelActivity ps = open(PhotoSelActivity.class, sel);
		// A single pick goes straight to the photo editor with that photo's path.
		pick(ps, 5);
		assertEquals("完成(1)", text(ps, R.id.btn_done));
		Intent edit = click(ps, R.id.btn_done);
		assertEquals(PhotoEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(Media.photos.get(5), edit.getStringExtra("origin_pic"));

		ps = open(PhotoSelActivity.class, sel);
		// Picks 2, 0 and 7 in that order; the draft images must keep the order of picking, and the
		// middle one must have had an edited file written for it.
		pick(ps, 2, 0, 7);
		Intent card = click(ps, R.id.btn_done);
		assertTrue(card.getBooleanExtra("need_edit", false));
		CardEditActivity ce = open(CardEditActivity.class, card);
		List<DraftImage> images = Utils.getDraftImages(app);
		assertEquals(3, images.size());
		assertEquals(Media.photos.get(2), images.get(0).originpic);
		assertEquals(Media.photos.get(7), images.get(2).originpic);
		assertTrue(new File(images.get(1).editpic).length() > 0);

		Intent more = click(ce, R.id.btnAddPhoto);
		assertTrue(more.getBooleanExtra("from_card_edit", false));
		album = open(AlbumActivity.class, more);
		tap((AdapterView<?>) album.findViewById(R.id.gridview), 0);
		ps = open(PhotoSelActivity.class, nextStarted(album));
		// Seven picks with a limit of six: the seventh is refused with a message and the count
		// stays at six.
		pick(ps, 0, 1, 2, 3, 4, 5, 6);
		assertEquals("最多只能选6张照片", message());
		assertEquals("完成(6)", text(ps, R.id.btn_done));
	}

	/**
	 * Builds a fresh item view for each position and clicks its image; the selection must
	 * therefore live in the adapter or activity, not in views that happen to be attached.
	 */
	static void pick(PhotoSelActivity ps, int... at) {
		AdapterView<?> grid = (AdapterView<?>) ps.findViewById(R.id.gridview);
		for (int i : at)
			grid.getAdapter().getView(i, null, grid).findViewById(R.id.album_image).performClick();
	}

	@Test
	public void anUnsentCardIsOfferedAgainFromEveryCaptureButton() throws Exception {
		login(newPhone(), "小李");
		MainFragmentActivity main = open(MainFragmentActivity.class, new Intent());
		main.findViewById(R.id.btnCircle).performClick();
		later();
		// A saved circle_last_update shows the first refresh finished; switching tabs and back
		// then lets the empty feed show its own capture button.
		assertTrue(await(() -> app.getSharedPreferences("DishCamera", 0).getLong("circle_last_update", 0) > 0));
		main.findViewById(R.id.btnDiscover).performClick();
		main.findViewById(R.id.btnCircle).performClick();
		later();
		final View root = main.getWindow().getDecorView();
		assertTrue(await(() -> root.findViewById(R.id.btnNoRecordCapture) != null));
		assertEquals(CaptureActivity.class.getName(), click(main, R.id.btnNoRecordCapture).getComponent().getClassName());

		draft("面馆", "x.jpg");
		Draft d = Utils.getDraft(app);
		// A draft already marked as located is resumed at the location screen, not at the card
		// editor.
		d.isLocationed = true;
		Utils.saveDraft(app, d);
		for (int button : new int[] { R.id.btnCapture2, R.id.btnCapture }) {
			click(main, button);
			dialog().findViewById(R.id.btnLeft).performClick();
			assertEquals(LocationSelActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		}
		Utils.clearDraft(app);
		for (int button : new int[] { R.id.btnCapture2, R.id.btnCapture, R.id.btnNoRecordCapture }) {
			draft("面馆", "x.jpg");
			// With an unsent draft each capture button opens a dialog instead of a screen, so
			// click returns null.
			assertNull(click(main, button));
			assertEquals(app.getString(R.string.has_edit_card_des), message());
			dialog().findViewById(R.id.btnLeft).performClick();
			assertEquals(CardEditActivity.class.getName(), nextStarted(main).getComponent().getClassName());
			click(main, button);
			dialog().findViewById(R.id.btnRight).performClick();
			assertFalse(Utils.hasDraft(app));
			Intent anew = nextStarted(main);
			// Discarding the draft then does what the button does without one: btnCapture2 shows
			// the capture popup, and the other buttons open the camera.
			if (button == R.id.btnCapture2)
				assertEquals(View.VISIBLE, main.findViewById(R.id.layoutCapturePopup).getVisibility());
			else
				assertEquals(CaptureActivity.class.getName(), anew.getComponent().getClassName());
		}
	}

	@Test
	public void placeTheCardAmongNearbyShopsAndWithABusinessCard() throws Exception {
		JSONObject other = login(newPhone(), "老王");
		// Three shops north of the location set below, at latitude distances of 0.0101, 0.0201 and
		// 0.0002 degrees, so the nearby list must order them as the third, first and second
		// posted.
		shop(other, "川菜馆", "中山路9号", "020-3", 30.1301, 113.2601);
		shop(other, "湘菜馆", "天河路5号", "020-5", 30.1401, 113.3201);
		shop(other, "粥铺", "中山路3号", "", 30.1202, 113.2502);
		JSONObject me = login(newPhone(), "小李");
		fix(30.12, 113.25);
		draft(null, photo(new File(app.getCacheDir(), "d.jpg")).getPath());
		Draft share = Utils.getDraft(app);
		// Asking for a share while WeChat is not installed later leads to the unsupported message.
		share.isShare = true;
		Utils.saveDraft(app, share);
		LocationSelActivity ls = open(LocationSelActivity.class, new Intent());
		final ListView list = (ListView) ls.findViewById(R.id.location_poi_list);
		assertTrue(await(() -> list.getAdapter().getCount() == 3));
		assertEquals(Arrays.asList("粥铺", "川菜馆", "湘菜馆"), Arrays.asList(poi(list, 0), poi(list, 1), poi(list, 2)));
		// The place line comes from the default answer set before each test.
		assertEquals("广州市越秀区中山路1号", text(ls, R.id.dish_location_input));

		ls.findViewById(R.id.next_btn).performClick();
		assertEquals(app.getString(R.string.edit_no_shopname_warning), message());
		tap(list, 0);
		ls.findViewById(R.id.next_btn).performClick();
		assertEquals(app.getString(R.string.edit_no_tel_warning), message());
		dialog().findViewById(R.id.btnRight).performClick();
		// Declining the missing-phone warning must start no upload.
		assertNull(shadowOf(ls).getNextStartedService());

		geocode(30.14, 113.32, "广州市天河区天河路1号");
		ls.findViewById(R.id.search_mode_btn).performClick();
		type(ls, R.id.poi_search_input, "天河路1号");
		final ListView found = (ListView) ls.findViewById(R.id.search_poi_list);
		assertTrue(await(() -> found.getAdapter().getCount() == 1));
		tap(found, 0);
		assertEquals("广州市天河区天河路1号", text(ls, R.id.dish_location_input));
		// Choosing the searched address moves the centre to 30.14, 113.32, and the same three
		// shops are re-sorted with the nearest one first.
		assertTrue(await(() -> list.getAdapter().getCount() == 3 && poi(list, 0).equals("湘菜馆")));

		ls.findViewById(R.id.dish_shop_name_input).performClick();
		type(ls, R.id.poi_search_input, "湘菜");
		// Searching a shop name gives two rows; the second is the known shop, and picking it fills
		// its phone into the draft.
		assertEquals(2, found.getAdapter().getCount());
		tap(found, 1);
		assertEquals("湘菜馆", text(ls, R.id.dish_shop_name_input));
		assertEquals("020-5", Utils.getDraft(app).shoptel);
		ls.findViewById(R.id.dish_shop_name_input).performClick();
		type(ls, R.id.poi_search_input, "小面馆");
		tap(found, 0);
		// An unknown name typed in search is offered as the single row and is taken with an empty
		// phone.
		assertEquals("小面馆", text(ls, R.id.dish_shop_name_input));
		assertEquals("", text(ls, R.id.dish_tel_input));

		fix(30.1301, 113.2601);
		ls.findViewById(R.id.relocation_btn).performClick();
		assertTrue(await(() -> list.getAdapter().getCount() > 0 && poi(list, 0).equals("川菜馆")));
		// Relocating rereads the last known location, stores it in the draft and re-sorts the list
		// around it.
		assertEquals(30.1301, Utils.getDraft(app).lat, 1e-6);

		Intent capture = click(ls, R.id.location_capture);
		// The capture button from this screen asks for a business-card photo and closes the
		// location screen.
		assertTrue(capture.getBooleanExtra("get_business_card", false));
		assertTrue(ls.isFinishing());
		Intent edit = camera(capture, true);
		assertTrue(edit.getBooleanExtra("sel_business_photo", false));
		final LocationSelActivity back = open(LocationSelActivity.class, click(open(PhotoEditActivity.class, edit), R.id.next_btn));
		// After editing, the location screen reopens with the business-card file saved in the
		// draft and the typed shop name kept.
		assertTrue(new File(Utils.getDraft(app).businesscard).isFile());
		assertEquals("小面馆", text(back, R.id.dish_shop_name_input));
		back.findViewById(R.id.next_btn).performClick();
		dialog().findViewById(R.id.btnLeft).performClick();
		Intent started = shadowOf(back).getNextStartedService();
		// Confirming the missing-phone warning marks the upload with the poi_iswaring flag.
		assertTrue(started.getBooleanExtra("poi_iswaring", false));
		upload(started);
		final String noWechat = app.getString(R.string.wechat_not_support);
		assertTrue(await(() -> noWechat.equals(message())));
		JSONObject posted = circle(me).getJSONObject(0);
		assertEquals("小面馆", posted.getString("rest_name"));
		assertTrue(posted.getString("business_card_url").startsWith("http://127.0.0.1:18080/files/"));
		// the share asked for cannot go without WeChat: the card is kept as a draft
		assertTrue(Utils.hasDraft(app));
		// The card is posted but the requested share cannot happen, so the screen stays open.
		assertFalse(back.isFinishing());
	}

	@Test
	public void withoutAFixAnAddressFoundBySearchPlacesTheCard() throws Exception {
		// No last known location is set in this test; only the searched address supplies the
		// position.
		JSONObject me = login(newPhone(), "小李");
		draft(null, photo(new File(app.getCacheDir(), "d.jpg")).getPath());
		LocationSelActivity ls = open(LocationSelActivity.class, new Intent());
		ls.findViewById(R.id.search_mode_btn).performClick();
		type(ls, R.id.poi_search_input, "中山路1号");
		final ListView found = (ListView) ls.findViewById(R.id.search_poi_list);
		assertTrue(await(() -> found.getAdapter().getCount() == 1));
		tap(found, 0);
		ls.findViewById(R.id.dish_shop_name_input).performClick();
		type(ls, R.id.poi_search_input, "小面馆");
		tap(found, 0);
		ls.findViewById(R.id.next_btn).performClick();
		dialog().findViewById(R.id.btnLeft).performClick();
		upload(shadowOf(ls).getNextStartedService());
		assertTrue(await(() -> "小面馆".equals(circleName(me))));
		// The address sent is the geocoder's address line for the chosen search result.
		assertEquals("广州市越秀区中山路1号", circle(me).getJSONObject(0).getString("address"));
	}

	@Test
	public void aShopWithNoPhoneIsSentOnceConfirmedAndNoNetworkLeavesTheListUsable() throws Exception {
		login(newPhone(), "小李");
		fix(23.12, 113.25);
		draft("面馆", photo(new File(app.getCacheDir(), "d.jpg")).getPath());
		Draft d = Utils.getDraft(app);
		d.shoptel = null;
		Utils.saveDraft(app, d);
		LocationSelActivity ls = open(LocationSelActivity.class, new Intent());
		final ListView list = (ListView) ls.findViewById(R.id.location_poi_list);
		assertTrue(await(() -> list.getAdapter().getCount() == 1));
		ls.findViewById(R.id.search_mode_btn).performClick();
		type(ls, R.id.poi_search_input, "中山路1号");
		final ListView found = (ListView) ls.findViewById(R.id.search_poi_list);
		assertTrue(await(() -> found.getAdapter().getCount() == 1));
		// The server is down while a search result is chosen, and the progress indicator must
		// still hide; restarting it in finally keeps port 18080 serving later tests even if this
		// check fails.
		server.stop();
		try {
			tap(found, 0);
			final View progress = ls.findViewById(R.id.poi_search_progress);
			assertTrue(await(() -> progress.getVisibility() == View.GONE));
		} finally {
			server = BackendServer.start(18080);
		}
		ls.findViewById(R.id.next_btn).performClick();
		assertEquals(app.getString(R.string.edit_no_tel_warning), message());
		// Confirming the warning sends the card even with a null phone.
		dialog().findViewById(R.id.btnLeft).performClick();
		assertEquals(UploadService.TASK_UPLOAD_CARD, shadowOf(ls).getNextStartedService().getIntExtra("task_type", 0));
	}

	@Test
	public void theUploadServiceAnswersACardWithNoPhotoAndUploadsASinglePhoto() throws Exception {
		login(newPhone(), "小李");
		Draft d = Utils.getDraft(app);
		d.shopname = "面馆";
		d.shoptel = "020-1";
		d.address = "面馆路";
		Utils.saveDraft(app, d);
		LocationSelActivity ls = open(LocationSelActivity.class, new Intent());
		ls.findViewById(R.id.next_btn).performClick();
		// The draft has shop details but no photo.
		upload(shadowOf(ls).getNextStartedService());
		// the server wants a dish photo, and the screen tells of its answer
		final String failed = app.getString(R.string.card_send_failed_warning);
		assertTrue(await(() -> failed.equals(message())));

		draft(null, photo(new File(app.getCacheDir(), "p.jpg")).getPath());
		final int id = Utils.getDraftImages(app).get(0).id;
		// A photo task names one draft image by its id and stores the uploaded URL back on that
		// image.
		upload(new Intent(app, UploadService.class).putExtra("task_type", UploadService.TASK_UPLOAD_PHOTO).putExtra("pic_id", id));
		assertTrue(await(() -> String.valueOf(Utils.getDraftImage(app, id).url).startsWith("http://127.0.0.1:18080/files/")));
	}

	@Test
	public void aFailedUploadOffersRetryOrDraftAndTheCircleTellsOfIt() throws Exception {
		login(newPhone(), "小李");
		// The photo path points to a file that is never written, so every upload attempt fails.
		draft("面馆", new File(app.getCacheDir(), "gone.jpg").getPath());
		MainFragmentActivity main = open(MainFragmentActivity.class, new Intent());
		main.findViewById(R.id.btnCircle).performClick();
		idle();
		// An unsent draft alone makes the circle show its notification.
		assertEquals(app.getString(R.string.circle_draft_notification), text(main, R.id.txtNotification));
		LocationSelActivity ls = open(LocationSelActivity.class, new Intent());
		ls.findViewById(R.id.next_btn).performClick();
		Intent started = shadowOf(ls).getNextStartedService();
		// the upload runs on its own thread; the circle is looked at after each message the main thread handles
		Robolectric.buildIntentService(UploadService.class, started).create().get().onStartCommand(started, 0, 1);
		String failed = app.getString(R.string.card_send_failed_warning), sending = app.getString(R.string.circle_sending_notification);
		boolean sawSending = false;
		// Running one main-thread task at a time and reading the notification after each is what
		// catches the short-lived sending text before the failure replaces it; the loop gives up
		// after ten seconds.
		for (long end = System.currentTimeMillis() + 10000; !failed.equals(message()) && System.currentTimeMillis() < end;) {
			if (shadowOf(Looper.getMainLooper()).isIdle())
				Thread.sleep(5);
			else
				shadowOf(Looper.getMainLooper()).runOneTask();
			sawSending |= sending.equals(text(main, R.id.txtNotification));
		}
		assertTrue(sawSending);
		assertEquals(failed, message());
		assertEquals(app.getString(R.string.circle_failed_notification), text(main, R.id.txtNotification));
		// Tapping the failure notification starts the upload again from the main screen.
		main.findViewById(R.id.layoutNotification).performClick();
		assertEquals(UploadService.TASK_UPLOAD_CARD, shadowOf(main).getNextStartedService().getIntExtra("task_type", 0));

		dialog().findViewById(R.id.btnLeft).performClick();
		Intent retry = shadowOf(ls).getNextStartedService();
		assertEquals(UploadService.TASK_UPLOAD_CARD, retry.getIntExtra("task_type", 0));
		upload(retry);
		assertTrue(await(() -> failed.equals(message())));
		// Keeping it as a draft closes the screen and leaves the draft marked as located, so the
		// capture buttons later resume at the location screen.
		dialog().findViewById(R.id.btnRight).performClick();
		assertTrue(ls.isFinishing());
		assertTrue(Utils.getDraft(app).isLocationed && Utils.hasDraft(app));
	}

	@Test
	public void shareScreensDoWhatTheirButtonsSay() throws Exception {
		login(newPhone(), "小李");
		wechat();
		draft("面馆", photo(new File(app.getCacheDir(), "s.jpg")).getPath());
		// Recreating right after setup checks the screen once more after a configuration change;
		// by then the draft must already be gone.
		ShareActivity sa = Robolectric.buildActivity(ShareActivity.class, new Intent()).setup().recreate().get();
		assertFalse(Utils.hasDraft(app));
		// The friend button sends with scene 0 and the timeline button with scene 1.
		assertEquals(0, click(sa, R.id.btnShareFriend).getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
		assertEquals(1, click(sa, R.id.btnShareTimeline).getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
		click(sa, R.id.next_btn);
		// Leaving the share screen must also raise the static BACK_FROM_LOCATIONSEL flag.
		assertTrue(sa.isFinishing() && ResourceTaker.BACK_FROM_LOCATIONSEL);

		ShareWechatActivity sw = open(ShareWechatActivity.class, new Intent());
		assertEquals(MainFragmentActivity.class.getName(), click(sw, R.id.btnNext).getComponent().getClassName());
		assertTrue(sw.isFinishing());

		StephenActivity st = open(StephenActivity.class, new Intent());
		// The screen shows the logged-in user's nickname, and its enter button sends a timeline
		// share with a fixed description.
		assertEquals("小李", text(st, R.id.txtNewShareNickName));
		Intent moments = click(st, R.id.btnEnter);
		assertEquals(1, moments.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
		assertEquals("天天吃货", moments.getStringExtra("_wxapi_message_description"));
		click(st, R.id.back_btn);
		assertTrue(st.isFinishing());
	}
}
