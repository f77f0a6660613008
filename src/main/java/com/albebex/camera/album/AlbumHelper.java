/*
 * Singleton that groups every external-storage image into buckets by bucket id, newest image
 * first. init must be called with a context before getImagesBucketList, which needs its content
 * resolver.
 */
package com.albebex.camera.album;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images.Media;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AlbumHelper {
	private static AlbumHelper instance;
	private ContentResolver cr;

	public static AlbumHelper getHelper() {
		if (instance == null) instance = new AlbumHelper();
		return instance;
	}

	public void init(Context context) {
		cr = context.getContentResolver();
	}

	public List<ImageBucket> getImagesBucketList(boolean refresh) {
		// A LinkedHashMap keeps buckets in first-seen order. Since rows come newest first, both
		// each bucket's list and the bucket order follow the newest images.
		Map<String, ImageBucket> buckets = new LinkedHashMap<String, ImageBucket>();
		Cursor c = cr.query(Media.EXTERNAL_CONTENT_URI, new String[] { Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME, Media.DATA }, null, null,
				Media.DATE_ADDED + " DESC");
		if (c != null) {
			while (c.moveToNext()) {
				ImageBucket bucket = buckets.get(c.getString(0));
				if (bucket == null) {
					bucket = new ImageBucket();
					bucket.bucketName = c.getString(1);
					bucket.imageList = new ArrayList<ImageItem>();
					buckets.put(c.getString(0), bucket);
				}
				ImageItem item = new ImageItem();
				item.imagePath = c.getString(2);
				bucket.imageList.add(item);
				// count always equals the list's size, since both grow together.
				bucket.count++;
			}
			c.close();
		}
		return new ArrayList<ImageBucket>(buckets.values());
	}
}
