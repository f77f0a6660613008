/*
 * Popup with text and icon but no buttons, which closes itself after a timeout. show(long) posts a
 * delayed dismiss and then notifies the optional CustomPopupListener, so callers can chain work
 * after the popup disappears.
 */
package com.pelrinor.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import com.albebex.camera.R;

public class CustomPopupNoButton extends Dialog {
	private CustomPopupListener listener;
	
	public CustomPopupNoButton(Context context) {
		super(context, R.style.CustomPopup);
		
		setContentView(R.layout.custom_popup_with_no_button);
	}

	public CustomPopupNoButton setContent(CharSequence content) {
		TextView txtContent = (TextView) findViewById(R.id.txtContent);
		txtContent.setText(content);
		return this;
	}
	
	public CustomPopupNoButton setContent(int contentId) {
		TextView txtContent = (TextView) findViewById(R.id.txtContent);
		txtContent.setText(contentId);
		return this;
	}

	public CustomPopupNoButton setIcon(int iconId) {
		ImageView imgIcon = (ImageView) findViewById(R.id.imgIcon);
		imgIcon.setImageResource(iconId);
		return this;
	}
	
	/**
	 * Example: setListener(l).show(1500) shows now, and about 1.5 s later dismisses and calls
	 * l.onDismiss(). The field is read when the timer fires, so a listener set after show still
	 * takes effect.
	 */
	public CustomPopupNoButton show(long timeInMilSec) {
		show();
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				dismiss();
				if(listener != null)
					listener.onDismiss();
			}
		}, timeInMilSec);
		return this;
	}

	public CustomPopupNoButton setListener(CustomPopupListener listener) {
		this.listener = listener;
		return this;
	}
	
	/**
	 * Called only from the timed dismiss in show(long), not when the dialog is closed any other
	 * way.
	 */
	public interface CustomPopupListener {
		public void onDismiss();
	}
}
