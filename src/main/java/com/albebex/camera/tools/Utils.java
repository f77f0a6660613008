/*
 * Static helpers, each taking a Context and reaching the shared ORMLite DatabaseHelper through
 * OpenHelperManager. The card being written is one Draft row plus DraftImage rows. getDraft and
 * saveDraft handle the row, getDraftImages and saveDraftImage the photos, hasDraft checks only the
 * photos, and clearDraft empties both tables. The other helpers build UpYun keys and share links
 * from ResourceTaker.HTTP_ROOT, fill the city table once from a raw resource, and send SMS.
 */
package com.albebex.camera.tools;

import android.content.Context;
import android.telephony.SmsManager;

import com.albebex.camera.R;
import com.albebex.camera.db.City;
import com.albebex.camera.db.DatabaseHelper;
import com.albebex.camera.db.Draft;
import com.albebex.camera.db.DraftImage;
import com.albebex.camera.taker.ResourceTaker;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * The card being written (draft and its photos), upload keys, share links, the city list and
 * other small helpers.
 */
public class Utils {

	private static DatabaseHelper helper(Context context) {
		return OpenHelperManager.getHelper(context, DatabaseHelper.class);
	}

	/** The card being written: its single row, or a new one when none is stored yet. */
	public static Draft getDraft(Context context) {
		try {
			Dao<Draft, Object> dao = helper(context).getDao(Draft.class);
			// When the table is empty the new Draft is not stored, so it persists only once
			// saveDraft is called.
			Draft draft = dao.queryBuilder().queryForFirst();
			return draft == null ? new Draft() : draft;
		} catch (SQLException e) {
			e.printStackTrace();
			return new Draft();
		}
	}

	public static void saveDraft(Context context, Draft draft) {
		try {
			helper(context).<Dao<Draft, Object>, Draft>getDao(Draft.class).createOrUpdate(draft);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** A card is left unsent while it has photos. */
	public static boolean hasDraft(Context context) {
		// A draft with text but no photos counts as no draft.
		return getDraftImages(context).size() > 0;
	}

	public static void clearDraft(Context context) {
		try {
			// Clears the row and the photos together, so no orphaned photos remain.
			TableUtils.clearTable(helper(context).getConnectionSource(), Draft.class);
			TableUtils.clearTable(helper(context).getConnectionSource(), DraftImage.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** The draft's photos in the order they were picked. */
	public static List<DraftImage> getDraftImages(Context context) {
		try {
			// Ascending id follows creation order.
			return helper(context).<Dao<DraftImage, Object>, DraftImage>getDao(DraftImage.class).queryBuilder().orderBy("id", true).query();
		} catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<DraftImage>();
		}
	}

	public static DraftImage getDraftImage(Context context, int id) {
		try {
			return helper(context).<Dao<DraftImage, Object>, DraftImage>getDao(DraftImage.class).queryForId(id);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Adds the photo (id -1) or stores it as row id. */
	public static void saveDraftImage(Context context, DraftImage image, int id) {
		try {
			Dao<DraftImage, Object> dao = helper(context).getDao(DraftImage.class);
			if (id == -1) {
				dao.create(image);
			} else {
				// Any other id becomes the primary key, and createOrUpdate replaces that row or
				// inserts it if absent.
				image.id = id;
				dao.createOrUpdate(image);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** UpYun save-key of a dish photo. */
	public static String generateSaveKey(String userId) {
		// A random UUID without dashes adds 32 hex characters, giving keys like /dish/<user>/<32
		// hex>.jpg that are practically unique.
		return "/dish/" + userId + "/" + UUID.randomUUID().toString().replace("-", "") + ".jpg";
	}

	public static String generateAvatarKey(String userId) {
		// The file name is the current time in milliseconds.
		return "/avatar/" + userId + "/" + System.currentTimeMillis() + ".jpg";
	}

	/** The web page of a shared card. */
	public static String getShareUrl(String shareId, String uid) {
		// String.replace turns every "/api" in HTTP_ROOT into "/share". share_id and uid are then
		// appended without URL encoding.
		return ResourceTaker.HTTP_ROOT.replace("/api", "/share") + "?share_id=" + shareId + "&uid=" + uid;
	}

	/** The same page for a card just sent, whose share id is "a" + its user + its time. */
	public static String getShareUrl(String userId, String time, String uid) {
		// For example, userId 7 and time 1234 give share_id a71234.
		return getShareUrl("a" + userId + time, uid);
	}

	/** The code of a city name; the code of all cities when the name is unknown. */
	public static String getCityCode(Context context, String cityName) {
		String code = new ResourceTaker(context).searchCityCode(cityName);
		// A null or unknown name falls back to the all-cities code from resources.
		return code == null ? context.getString(R.string.city_code_all) : code;
	}

	/** Fills the city table from res/raw/cities.txt (name, code, pinyin a line, tab-separated) once. */
	public static void parseCityList(Context context) throws Exception {
		final Dao<City, Object> dao = helper(context).getCitiesDataDao();
		// Any existing row skips the import, so it runs only while the table is empty.
		if (dao.countOf() > 0)
			return;
		final BufferedReader in = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(R.raw.cities), "UTF-8"));
		try {
			// callBatchTasks runs all the inserts as one batch instead of committing each row on
			// its own.
			dao.callBatchTasks(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					for (String line; (line = in.readLine()) != null;) {
						String[] f = line.trim().split("\t");
						// Lines with fewer than three tab-separated fields, and lines starting
						// with #, are skipped.
						if (f.length < 3 || line.startsWith("#"))
							continue;
						City c = new City();
						c.city_name = f[0];
						c.city_code = f[1];
						c.city_pinyin = f[2];
						dao.create(c);
					}
					return null;
				}
			});
		} finally {
			// The reader is closed whether the batch succeeds or throws.
			in.close();
		}
	}

	/** Where the signed-in user's avatar is kept. */
	public static String getAvatarFile(Context context) {
		return new File(context.getFilesDir(), "avatar.jpg").getPath();
	}

	public static void sendSMS(Context context, String phone, String body) {
		SmsManager sms = SmsManager.getDefault();
		// divideMessage splits a long body into SMS-sized parts. With no sent or delivery intents,
		// the outcome is not reported back.
		sms.sendMultipartTextMessage(phone, null, sms.divideMessage(body), null, null);
	}
}
