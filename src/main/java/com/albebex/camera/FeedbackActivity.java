/*
 * Posts the trimmed feedback text with the auth token to the feedback URL. On result_code 1 a tick
 * popup is shown and the screen finishes when that popup is dismissed. A null reply or another
 * code shows a warning and leaves the text in place for another try.
 */
package com.albebex.camera;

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
 * Sends the user's feedback text to the backend; an empty text is refused.
 */
public class FeedbackActivity extends _AbstractActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		cQuery.id(R.id.btnSend).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = cQuery.id(R.id.edContent).getText().toString().trim();
				// The check runs on trimmed text, so whitespace alone counts as empty and nothing
				// is sent.
				if (content.equals("")) {
					new CustomPopupDialog(FeedbackActivity.this).setContent(R.string.screens_feedback_empty).setFirstButton(R.string.ok, null).show();
					return;
				}
				showLoadingDialog();
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("auth_token", ResourceTaker.userInfo.authToken);
				params.put("content", content);
				cQuery.ajax(ResourceTaker.getFeedbackURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
						hideLoadingDialog();
						try {
							if (json == null) {
								new CustomPopupNoButton(FeedbackActivity.this).setContent(R.string.popup_network_error).setIcon(R.drawable.warning).show(1500);
							} else if (json.getInt("result_code") == 1) {
								new CustomPopupNoButton(FeedbackActivity.this).setContent(R.string.screens_feedback_sent).setIcon(R.drawable.tick)
										.setListener(new CustomPopupNoButton.CustomPopupListener() {
											@Override
											public void onDismiss() {
												finish();
											}
										}).show(1500);
							} else {
								new CustomPopupNoButton(FeedbackActivity.this).setContent(json.getString("error_msg")).setIcon(R.drawable.warning).show(1500);
							}
						} catch (JSONException e) {
							// A reply missing result_code or error_msg is only logged; the loading
							// dialog has already been hidden.
							e.printStackTrace();
						}
					}
				});
			}
		});
	}
}
