/*
 * Adapter showing each image bucket as its name with the image count in brackets, plus a cover
 * thumbnail. The cover is the bucket's first image, which under AlbumHelper's ordering is its
 * newest.
 */
package com.albebex.camera.album;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.albebex.camera.AlbumActivity;
import com.albebex.camera.R;
import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;

import java.io.File;
import java.util.List;

public class ImageBucketAdapter extends BaseAdapter {
	private Activity act;
	private List<ImageBucket> dataList;

	public ImageBucketAdapter(Activity act, List<ImageBucket> list) {
		this.act = act;
		dataList = list;
	}

	public int getCount() {
		return dataList == null ? 0 : dataList.size();
	}

	public Object getItem(int position) {
		return dataList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) convertView = act.getLayoutInflater().inflate(R.layout.item_image_bucket, parent, false);
		ImageBucket bucket = dataList.get(position);
		AQuery aq = new AQuery(convertView);
		aq.id(R.id.album_name).text(bucket.bucketName + " (" + bucket.count + ")");
		// The cover is decoded at 200 px width with memory caching, and the shared
		// AlbumActivity.bitmap is shown until it loads. An empty bucket shows that shared bitmap
		// instead.
		if (bucket.imageList.size() > 0)
			aq.id(R.id.album_image).image(new File(bucket.imageList.get(0).imagePath), true, 200, new BitmapAjaxCallback().preset(AlbumActivity.bitmap));
		else
			aq.id(R.id.album_image).image(AlbumActivity.bitmap);
		return convertView;
	}
}
