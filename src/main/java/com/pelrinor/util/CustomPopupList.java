/*
 * Titled list dialog. Title and cancelability are set by chained methods, and the rows come from
 * whatever BaseAdapter is passed to adapter, which fills the layout's ListView.
 */
package com.pelrinor.util;

import android.app.Dialog;
import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.albebex.camera.R;

public class CustomPopupList extends Dialog {

	public CustomPopupList(Context context) {
		super(context, R.style.CustomDialog);
		
		setContentView(R.layout.custom_popup_list);
	}
	
	public CustomPopupList title(CharSequence content) {
		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setText(content);
		return this;
	}
	
	public CustomPopupList title(int contentId) {
		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtTitle.setText(contentId);
		return this;
	}
	
	public CustomPopupList cancelable(boolean bool) {
		setCancelable(bool);
		return this;
	}
	
	/**
	 * No item click listener is set here, so taps and any dismissal must be handled by the
	 * adapter's own views.
	 */
	public CustomPopupList adapter(BaseAdapter adapter) {
		ListView lvDialog = (ListView) findViewById(R.id.lvDialog);
		lvDialog.setAdapter(adapter);
		return this;
	}

}
