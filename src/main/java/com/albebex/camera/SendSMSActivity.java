/*
 * Shows a send screen whose title and text come from the starting intent, and on send texts the
 * number in the "send_phone" extra. Sending finishes with RESULT_OK and the back button with
 * RESULT_CANCELED, each with an empty intent.
 */
package com.albebex.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;
import com.albebex.camera.taker.ResourceTaker;
import com.albebex.camera.tools.Utils;

public class SendSMSActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final AQuery aQuery = new AQuery(this);
		setContentView(R.layout.activity_send_sms);
		final String title = getIntent().getStringExtra("send_title");
		final String phone = getIntent().getStringExtra("send_phone");
		final String text = getIntent().getStringExtra("send_text");
		aQuery.id(R.id.top_title).text(title);
		aQuery.id(R.id.send_input).text(text);
		
		aQuery.id(R.id.send_btn).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The body is the contact_list_sms_body string filled with the current user's
				// nickname and phone; the text shown in send_input is not read.
				Utils.sendSMS(SendSMSActivity.this, phone, getString(R.string.contact_list_sms_body, ResourceTaker.userInfo.nickname, ResourceTaker.userInfo.phone));
				setResult(Activity.RESULT_OK, new Intent());
				finish();
			}
		});
		
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED, new Intent());
				finish();				
			}
		});
	}
}
