/*
 * Loading dialog with a text line and an icon, configured by chained setters that return this. It
 * can also be shown for a fixed time, after which it dismisses itself.
 */
package com.pelrinor.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import com.albebex.camera.R;

public class CustomLoadingPopup extends Dialog {
	private Context mContext;
	
	public CustomLoadingPopup(Context context) {
		super(context, R.style.CustomLoading);
		mContext = context;
		setContentView(R.layout.custom_popup_loading);
		// Back key and outside taps cannot close it; it must be dismissed in code or through
		// show(long).
		setCancelable(false);
	}

	public CustomLoadingPopup setContent(CharSequence content) {
		TextView txtContent = (TextView) findViewById(R.id.txtContent);
		txtContent.setText(content);
		return this;
	}
	
	public CustomLoadingPopup setContent(int contentId) {
		TextView txtContent = (TextView) findViewById(R.id.txtContent);
		txtContent.setText(contentId);
		return this;
	}

	public CustomLoadingPopup setIcon(int iconId) {
		ImageView imgIcon = (ImageView) findViewById(R.id.imgIcon);
		imgIcon.setImageResource(iconId);
		return this;
	}
	
	/**
	 * Example: show(2000) displays now and dismisses about two seconds later on the calling
	 * thread's Looper. It returns void, unlike the setters.
	 */
	public void show(long timeInMilSec) {
		show();
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				dismiss();
			}
		}, timeInMilSec);
	}
}
