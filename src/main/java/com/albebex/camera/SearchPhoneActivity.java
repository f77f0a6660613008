/*
 * Searches for a user by a number typed into the search field and opens DiaryActivity for the
 * match. The keyboard's search action calls performSearch, which accepts only 11 or 6 characters.
 * It then sends the stored auth_token and the input as query parameters to the URL from
 * ResourceTaker. A result_code of 1 opens DiaryActivity with the returned id, nickname and
 * is_friend; other codes show the server's error_msg, and a null reply shows the no-network
 * message.
 */
package com.albebex.camera;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util._AbstractActivity;
import com.albebex.camera.taker.ResourceTaker;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchPhoneActivity extends _AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_phone);
		findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}

		});

		init();
	}

	private void init() {
		// performSearch uses aQuery, so init must run before any search.
		aQuery = new AQuery(this);
		aQuery.id(R.id.edSearch).getEditText()
				.setOnEditorActionListener(new OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int actionId,
							KeyEvent keyEvent) {
						// Only the search action is consumed; returning false leaves other editor
						// actions to their default handling.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							performSearch();
							return true;
						}

						return false;
					}
				});
	}

	private void performSearch() {
		// The check counts characters, not digits: any text of 11 or 6 characters is sent.
		if (aQuery.id(R.id.edSearch).getText().length() != 11 &&
			aQuery.id(R.id.edSearch).getText().length() != 6) {
			CustomPopupDialog cpd = new CustomPopupDialog(this);
			cpd.setContent(getString(R.string.search_phone_error_msg));
			cpd.setFirstButton(getString(R.string.ok), null);
			cpd.show();
		} else {
			showLoadingDialog();
			String searchURL = ResourceTaker.getSearchFriendByPhoneURL();
			// Values are joined as they stand; a missing token is appended as the text "null".
			String parameter = "?auth_token="
					+ sharedPreferences.getString("auth_token", null)
					+ "&input="
					+ aQuery.id(R.id.edSearch).getText();

			aQuery.ajax(searchURL + parameter, JSONObject.class,
					new AjaxCallback<JSONObject>() {

						@Override
						public void callback(String url, JSONObject json,
								AjaxStatus status) {
							// The loading dialog is hidden first, on every outcome.
							hideLoadingDialog();
							if (json != null) {
								try {
									if (json.getInt("result_code") == 1) {
										startActivity(new Intent(
												SearchPhoneActivity.this,
												DiaryActivity.class)
												.putExtra(
														"user_id",
														json.getInt("id"))
												.putExtra(
														"user_name",
														json.getString("nickname"))
												.putExtra(
														"is_friend",
														json.getBoolean("is_friend")));
									} else {
										CustomPopupDialog cpd = new CustomPopupDialog(
												SearchPhoneActivity.this);
										cpd.setContent(json
												.getString("error_msg"));
										cpd.setFirstButton(
												getString(R.string.ok), null);
										cpd.show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								CustomPopupDialog cpd = new CustomPopupDialog(
										SearchPhoneActivity.this);
								cpd.setContent(getString(R.string.no_network));
								cpd.setFirstButton(getString(R.string.ok),
										null);
								cpd.show();
							}
						}

					});
		}
	}

}
