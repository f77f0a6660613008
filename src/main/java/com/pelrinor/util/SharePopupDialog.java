/*
 * Share dialog with an animated GIF header and two buttons, one to share to a friend and one to a
 * timeline. Each setter wraps the caller's listener so it runs first and the dialog then
 * dismisses.
 */
package com.pelrinor.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.ant.liao.GifView;
import com.albebex.camera.R;

public class SharePopupDialog extends Dialog {

	public SharePopupDialog(Context context) {
		super(context, R.style.CustomDialog);
		
		setContentView(R.layout.share_popup_dialog);
		GifView gifTitle = (GifView) findViewById(R.id.gifTitle);
		gifTitle.setGifImage(R.drawable.share_popup_icon);
	}
	
	public SharePopupDialog setShareToFriend(final View.OnClickListener listener) {
		findViewById(R.id.btnShareFriend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is called directly, so it must be non-null, unlike in
				// CustomPopupDialog where null is allowed.
				listener.onClick(v);
				dismiss();
			}
		});
		return this;
	}
	
	public SharePopupDialog setShareToTimeline(final View.OnClickListener listener) {
		findViewById(R.id.btnShareTimeline).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
				dismiss();
			}
		});
		return this;
	}
}
