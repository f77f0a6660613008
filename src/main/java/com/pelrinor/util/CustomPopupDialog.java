/*
 * Message dialog with one or two buttons, built by chaining setters on the inflated layout. A
 * first-button setter shows the single button and records its text and wrapped listener. A
 * second-button setter hides that button, reveals the two-button row, and copies the recorded text
 * and listener onto the left button. Every listener is wrapped so the caller's action runs, if
 * given, and the dialog then dismisses. The first button must therefore be set before the second,
 * or the left button gets empty text and no listener.
 */
package com.pelrinor.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albebex.camera.R;

public class CustomPopupDialog extends Dialog {
	/**
	 * These fields carry the first button's state across calls, so a second-button setter can move
	 * it onto the left button.
	 */
	private View.OnClickListener btn1Listener;
	private CharSequence btn1Str;
	private int btn1TextId;
	
	public CustomPopupDialog(Context context) {
		super(context, R.style.CustomDialog);
		
		setContentView(R.layout.custom_popup_dialog);
	}

	public CustomPopupDialog setContent(CharSequence content) {
		TextView txtMessage = (TextView) findViewById(R.id.txtMessage);
		txtMessage.setText(content);
		return this;
	}
	
	public CustomPopupDialog setContent(int contentId) {
		TextView txtMessage = (TextView) findViewById(R.id.txtMessage);
		txtMessage.setText(contentId);
		return this;
	}
	
	/**
	 * Clears layoutContent before adding v, so repeated calls keep only the last view.
	 */
	public CustomPopupDialog setContentLayout(View v) {
		LinearLayout layoutContent = (LinearLayout) findViewById(R.id.layoutContent);
		layoutContent.removeAllViews();
		layoutContent.addView(v);
		return this;
	}
	
	public CustomPopupDialog setFirstButton(CharSequence btn1Str, final View.OnClickListener listener) {
		Button btnConfirm = (Button) findViewById(R.id.btnOnlyOne);
		btnConfirm.setVisibility(View.VISIBLE);
		btnConfirm.setText(btn1Str);
		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null listener is allowed: the button then only dismisses.
				if(listener != null) listener.onClick(v);
				dismiss();
			}
		};
		btnConfirm.setOnClickListener(l);
		this.btn1Str = btn1Str;
		btn1Listener = l;
		return this;
	}
	
	public CustomPopupDialog setSecondButton(CharSequence btn2Str, final View.OnClickListener listener) {
		findViewById(R.id.btnOnlyOne).setVisibility(View.GONE);
		findViewById(R.id.layoutTwoButton).setVisibility(View.VISIBLE);
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setText(btn2Str);
		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) listener.onClick(v);
				dismiss();
			}
		};
		btnRight.setOnClickListener(l);
		Button btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setText(btn1Str);
		// Reuses the wrapped listener from setFirstButton, so the left button also dismisses after
		// its action.
		btnLeft.setOnClickListener(btn1Listener);
		return this;
	}
	
	public CustomPopupDialog setFirstButton(int btn1TextId, final View.OnClickListener listener) {
		Button btnConfirm = (Button) findViewById(R.id.btnOnlyOne);
		btnConfirm.setVisibility(View.VISIBLE);
		btnConfirm.setText(btn1TextId);
		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) listener.onClick(v);
				dismiss();
			}
		};
		btnConfirm.setOnClickListener(l);
		this.btn1TextId = btn1TextId;
		// Reads the resolved string back from the button, so both setFirstButton overloads leave
		// btn1Str as text for the second-button setters.
		this.btn1Str = btnConfirm.getText();
		btn1Listener = l;
		return this;
	}
	
	public CustomPopupDialog setSecondButton(int btn2TextId, final View.OnClickListener listener) {
		findViewById(R.id.btnOnlyOne).setVisibility(View.GONE);
		findViewById(R.id.layoutTwoButton).setVisibility(View.VISIBLE);
		Button btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setText(btn2TextId);
		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null) listener.onClick(v);
				dismiss();
			}
		};
		btnRight.setOnClickListener(l);
		Button btnLeft = (Button) findViewById(R.id.btnLeft);
		btnLeft.setText(btn1Str);
		btnLeft.setOnClickListener(btn1Listener);
		return this;
	}

	public CustomPopupDialog setDismissListener(final DialogInterface.OnDismissListener listener) {
		setOnDismissListener(listener);
		return this;
	}
	
	public CustomPopupDialog setCancel(boolean isCancel) {
		this.setCancelable(isCancel);
		return this;
	}
}
