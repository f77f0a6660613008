/*
 * Collects a corrected restaurant name, address, phone and free text for the card whose id came in
 * "card_id", and posts them with the auth token to the correction URL. A reply with result_code 1
 * opens ErrorResultActivity and closes this screen. A null reply or another code shows a warning
 * popup and keeps the form.
 */
package com.albebex.camera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.albebex.camera.taker.ResourceTaker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a correction of the restaurant details of the card in "card_id".
 */
public class ErrorCorrectActivity extends _AbstractActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error_correct);
		cQuery.id(R.id.top_title).text(R.string.title_error_correct);
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		cQuery.id(R.id.btnSend).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("rest_name", cQuery.id(R.id.edRestName).getText().toString().trim());
				params.put("address", cQuery.id(R.id.edAddress).getText().toString().trim());
				params.put("rest_phone", cQuery.id(R.id.edPhone).getText().toString().trim());
				params.put("content", cQuery.id(R.id.edContent).getText().toString().trim());
				// All four values are trimmed strings, so the joined text is empty only when every
				// field is blank; one filled field is enough to send.
				if ((params.get("rest_name") + "" + params.get("address") + params.get("rest_phone") + params.get("content")).equals("")) {
					new CustomPopupDialog(ErrorCorrectActivity.this).setContent(R.string.screens_error_correct_empty).setFirstButton(R.string.ok, null).show();
					return;
				}
				params.put("auth_token", ResourceTaker.userInfo.authToken);
				// A missing extra sends card_id 0.
				params.put("card_id", getIntent().getIntExtra("card_id", 0));
				// The loading dialog appears only after the empty check, and the callback hides it
				// before reading the reply.
				showLoadingDialog();
				cQuery.ajax(ResourceTaker.getErrorCorrectURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
						hideLoadingDialog();
						try {
							if (json == null) {
								new CustomPopupNoButton(ErrorCorrectActivity.this).setContent(R.string.popup_network_error).setIcon(R.drawable.warning).show(1500);
							} else if (json.getInt("result_code") == 1) {
								startActivity(new Intent(ErrorCorrectActivity.this, ErrorResultActivity.class));
								finish();
							} else {
								new CustomPopupNoButton(ErrorCorrectActivity.this).setContent(json.getString("error_msg")).setIcon(R.drawable.warning).show(1500);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}
}
