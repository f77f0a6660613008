/*
 * Grid adapter for one bucket's images that lets the user pick up to selectTotal of them.
 * Selections live in the public map keyed by file path, each with an id from an ever-growing
 * counter, so sorting by id gives the order they were picked. Every change, and every refused
 * pick, is reported through TextCallback.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageGridAdapter extends BaseAdapter {
	private Activity act;
	private List<ImageItem> dataList;
	private int selectTotal;
	/**
	 * Next selection id; it is not decreased on deselect, so ids stay unique but can have gaps.
	 */
	private int selCount;
	private TextCallback textcallback;
	public Map<String, SelPath> map = new HashMap<String, SelPath>();

	public static class SelPath {
		public int id;
		public String path;
	}

	public interface TextCallback {
		void onListen(int count);
	}

	public ImageGridAdapter(Activity act, List<ImageItem> list, int selectTotal) {
		this.act = act;
		dataList = list;
		this.selectTotal = selectTotal;
	}

	public void setTextCallback(TextCallback listener) {
		textcallback = listener;
	}

	public int getSelectTotal() {
		return selectTotal;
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
		if (convertView == null) convertView = act.getLayoutInflater().inflate(R.layout.item_image_grid, parent, false);
		final String path = dataList.get(position).imagePath;
		final View selView = convertView.findViewById(R.id.album_sel);
		// Set on every bind, since a recycled cell may still carry another image's tick.
		selView.setVisibility(map.containsKey(path) ? View.VISIBLE : View.GONE);
		AQuery aq = new AQuery(convertView);
		aq.id(R.id.album_image).image(new File(path), true, 200, new BitmapAjaxCallback().preset(AlbumActivity.bitmap));
		aq.id(R.id.album_image).clicked(new View.OnClickListener() {
			public void onClick(View v) {
				if (map.containsKey(path)) {
					map.remove(path);
					selView.setVisibility(View.GONE);
				} else if (map.size() >= selectTotal) {
					if (textcallback != null) textcallback.onListen(-1);
					return;
				} else {
					SelPath sp = new SelPath();
					sp.id = selCount++;
					sp.path = path;
					map.put(path, sp);
					selView.setVisibility(View.VISIBLE);
				}
				// Reports the new number of picks after a select or deselect.
				if (textcallback != null) textcallback.onListen(map.size());
			}
		});
		return convertView;
	}
}
