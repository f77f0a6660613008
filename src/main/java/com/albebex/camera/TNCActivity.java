/*
 * Displays the terms text in a WebView and fetches it only when no copy is cached under "tnc". The
 * request sends the last stored updated_at with kind=2. A reply that carries "content" stores the
 * text and its timestamp, then init loads the cached HTML.
 */
package com.albebex.camera;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util._AbstractActivity;
import com.albebex.camera.taker.ResourceTaker;

import org.json.JSONException;
import org.json.JSONObject;

public class TNCActivity extends _AbstractActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tnc);

		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String tnc = sharedPreferences.getString("tnc", "");
		// An empty value means nothing has been cached yet, or no earlier request ever stored
		// content.
		if (tnc.equals("")) {
			String url = ResourceTaker.getAgreementURL();

			long tnc_last_update = sharedPreferences.getLong("tnc_last_update", 0);
			// With no timestamp stored, the default 0 gives "?updated_at=0&kind=2".
			String params = "?updated_at=" + tnc_last_update + "&kind=2";
			cQuery.ajax(url + params, JSONObject.class,
					new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject json, AjaxStatus status) {
							// A null reply, or one without "content", stores nothing and never
							// calls init, so the WebView stays blank.
							if (json != null) {
								if (json.has("content")) {
									SharedPreferences.Editor ed = sharedPreferences.edit();
									try {
										String tnc = json.getString("content");
										ed.putString("tnc", tnc);

										long tnc_last_update = json.getLong("updated_at");
										ed.putLong("tnc_last_update", tnc_last_update);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// commit sits after the catch. If "content" parses but
									// "updated_at" fails, the text is still saved and shown
									// without a new timestamp.
									ed.commit();
									init();
								}
							}
						}
					});
		} else {
			init();
		}
	}

	private void init() {
		cQuery.id(R.id.wvContent).getWebView().setBackgroundColor(Color.TRANSPARENT);
		// A null base URL is passed, and the transparent background set just before lets the
		// layout show through the page.
		cQuery.id(R.id.wvContent).getWebView().loadDataWithBaseURL(null, sharedPreferences.getString("tnc", ""), "text/html", "UTF-8", null);
	}
}
