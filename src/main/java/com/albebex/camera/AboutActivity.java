/*
 * Shows the about page as HTML in a web view, taken from the "about" pref. When that pref is
 * empty, onCreate first asks the agreement URL for kind 1 since the kept timestamp. It stores the
 * returned content and its updated_at, and only then calls init; otherwise init runs at once.
 */
package com.albebex.camera;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util._AbstractActivity;
import com.albebex.camera.taker.ResourceTaker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the "about" text kept in prefs (MainFragmentActivity refreshes it), fetched here when
 * none is kept yet.
 */
public class AboutActivity extends _AbstractActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		cQuery.id(R.id.txtVersion).text(getString(R.string.screens_about_version, getString(R.string.app_version)));
		if (sharedPreferences.getString("about", "").equals("")) {
			// On a null reply or one without "content", nothing is stored and init is not called.
			cQuery.ajax(ResourceTaker.getAgreementURL() + "?updated_at=" + sharedPreferences.getLong("about_last_update", 0) + "&kind=1",
					JSONObject.class, new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject json, AjaxStatus status) {
							if (json != null && json.has("content")) {
								try {
									sharedPreferences.edit().putString("about", json.getString("content"))
											.putLong("about_last_update", json.getLong("updated_at")).commit();
								} catch (JSONException e) {
									e.printStackTrace();
								}
								init();
							}
						}
					});
		} else {
			init();
		}
	}

	private void init() {
		cQuery.id(R.id.wvContent).getWebView().setBackgroundColor(Color.TRANSPARENT);
		// A null base URL with the HTML type renders the stored text as markup. The transparent
		// background set just before lets the layout show through.
		cQuery.id(R.id.wvContent).getWebView().loadDataWithBaseURL(null, sharedPreferences.getString("about", ""), "text/html", "UTF-8", null);
	}
}
