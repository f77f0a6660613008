/*
 * Loading dialog with an icon and a percentage label that the back key cannot close. Callers set
 * the icon, update the text as progress changes, and may show it for a fixed time, after which it
 * dismisses itself.
 */
package com.pelrinor.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import com.albebex.camera.R;

public class CustomContactLoadingPopup extends Dialog {
	private Context mContext;
	
	public CustomContactLoadingPopup(Context context) {
		super(context, R.style.CustomLoading);
		mContext = context;
		setContentView(R.layout.custom_popup_contact_loading);
		setCancelable(false);
	}

	public CustomContactLoadingPopup setIcon(int iconId) {
		ImageView imgIcon = (ImageView) findViewById(R.id.imgIcon);
		imgIcon.setImageResource(iconId);
		return this;
	}
	
	public void setPercentage(String percentage) {
		TextView txtPercentage = (TextView) findViewById(R.id.txtPercentage);
		txtPercentage.setText(percentage);
	}
	
	/**
	 * The delayed dismiss is posted to a Handler on the calling thread's Looper, so call this from
	 * a thread that has one, normally the main thread.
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
