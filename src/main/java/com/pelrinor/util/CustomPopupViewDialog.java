/*
 * Titled dialog whose body is any view the caller supplies. Title, cancelability and content are
 * set by chained methods that return this.
 */
package com.pelrinor.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albebex.camera.R;

public class CustomPopupViewDialog extends Dialog {

	public CustomPopupViewDialog(Context context) {
		super(context, R.style.CustomDialog);
		setContentView(R.layout.custom_popup_view_dialog);
	}
	
	public CustomPopupViewDialog title(CharSequence content) {
		TextView txtTitle = (TextView) findViewById(R.id.dialog_title);
		txtTitle.setText(content);
		return this;
	}
	
	public CustomPopupViewDialog title(int contentId) {
		TextView txtTitle = (TextView) findViewById(R.id.dialog_title);
		txtTitle.setText(contentId);
		return this;
	}
	
	public CustomPopupViewDialog cancelable(boolean bool) {
		setCancelable(bool);
		return this;
	}
	
	/**
	 * Clears layoutContent first, so only the latest view is shown. The view must not already have
	 * a parent, or addView throws.
	 */
	public CustomPopupViewDialog view(View view) {
		((ViewGroup) findViewById(R.id.layoutContent)).removeAllViews();
		((ViewGroup) findViewById(R.id.layoutContent)).addView(view);
		return this;
	}

}
