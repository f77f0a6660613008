/*
 * Shows a screen whose next button opens MainFragmentActivity; finish comes first, but the new
 * activity still starts because finish only takes effect after the click handler returns.
 */
package com.albebex.camera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelrinor.util._AbstractHomeActivity;

public class ShareWechatActivity extends _AbstractHomeActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_wechat);

		init();
	}

	private void init() {
		cQuery.id(R.id.btnNext).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				startActivity(new Intent(ShareWechatActivity.this, MainFragmentActivity.class));
			}
		});
	}
}
