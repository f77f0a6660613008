/*
 * First step of changing the phone number: shows the current number, asks the server to text a
 * code to it, and checks the typed code before opening step two. Next stays disabled while the
 * code field is empty. After a code is sent, a background thread runs a 59-second countdown on the
 * send button, sharing the cooldown and lastGetSMSTime fields with the UI thread. The verified
 * code travels on to step two as the "old_vc" extra.
 */
package com.albebex.camera;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.albebex.camera.taker.ResourceTaker;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeNumberStepOneActivity extends _AbstractActivity {
	/**
	 * True while the countdown thread runs; the thread loops until it sets this back to false
	 * itself.
	 */
	private boolean cooldown = false;
	/**
	 * Start time in milliseconds; the thread derives the remaining seconds from it on each pass
	 * rather than counting down, so late wakeups do not make the count drift.
	 */
	private long lastGetSMSTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_number_step_1);

		// Back button
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		init();
	}

	private void init() {
		// Reads ResourceTaker.userInfo directly, so a logged-in user must already be held there
		// when this screen is created.
		cQuery.id(R.id.txtPhone).text(ResourceTaker.userInfo.phone);
		cQuery.id(R.id.edSMSCode).getEditText().addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				// An empty field greys out and disables Next; any text re-enables it with the
				// orange background.
				if (charSequence.length() <= 0 || charSequence.equals("")) {
					cQuery.id(R.id.btnNext).enabled(false).background(R.drawable.grey_button);
				} else {
					cQuery.id(R.id.btnNext).enabled(true).background(R.drawable.orange_button);
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});
		
		// Click on get sms code button
		cQuery.id(R.id.btnGetSMSCode).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showLoadingDialog();
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("phone", ResourceTaker.userInfo.phone);
				params.put("exist_check", 0);
				cQuery.ajax(ResourceTaker.getGetSMSCodeURL(), params, JSONObject.class, new AjaxCallback<JSONObject>(){
					public void callback(String url, JSONObject json, AjaxStatus status) {
						hideLoadingDialog();
						if (json != null) { 
							try {
								// Only result_code 1 counts as sent; other codes show the warning,
								// and a missing key throws JSONException, which is only printed,
								// so no popup appears.
								if (json.getInt("result_code") == 1) {
									new CustomPopupNoButton(ChangeNumberStepOneActivity.this)
											.setContent(getString(R.string.login_sms_code_sent))
											.setIcon(R.drawable.tick)
											.setListener(new CustomPopupNoButton.CustomPopupListener() {
										@Override
										public void onDismiss() {
											// Guards against a second countdown thread if the
											// popup is dismissed again while one is running.
											if (!cooldown) {
												cooldown = true;
												lastGetSMSTime = new Date().getTime();
												// The label shows 59 at once and the button stays
												// disabled until the thread re-enables it.
												cQuery.id(R.id.btnGetSMSCode).text("59").enabled(false);
												new Thread() {
													@Override
													public void run() {
														while (cooldown) {
															// Example: 3200 ms after the start, 3200 / 1000 = 3,
															// so 59 - 3 = 56 is shown; at 60000 ms the result is
															// -1.
															final int second = 59 - (int)(new Date().getTime() - lastGetSMSTime) / 1000;
															// -1 is first reached a full minute after the start
															// and takes the else branch, ending the countdown.
															if (second > -1) {
																runOnUiThread(new Runnable() {
																	@Override
																	public void run() {																
																		cQuery.id(R.id.btnGetSMSCode).text(second + "");
																	}
																});
																try {
																	// Polling every 200 ms keeps the label within a
																	// fifth of a second of each second boundary.
																	sleep(200);
																} catch (InterruptedException e) {
																	e.printStackTrace();
																}
															} else {
																// Clearing the flag ends the while loop after this
																// pass; the label reset and re-enable must run on
																// the UI thread.
																cooldown = false;
																runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		cQuery.id(R.id.btnGetSMSCode).text(R.string.login_get_sms_code).enabled(true);
																	}
																});
															}
														}
													}
												}.start();
											}
										}
									}).show(1500);
								} else {
									new CustomPopupNoButton(ChangeNumberStepOneActivity.this)
											.setContent(getString(R.string.login_sms_code_not_sent))
											.setIcon(R.drawable.warning)
											.show(1500);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							new CustomPopupNoButton(ChangeNumberStepOneActivity.this)
									.setContent(getString(R.string.login_sms_code_not_sent))
									.setIcon(R.drawable.warning)
									.show(1500);
						}
					}
				});
			}
		});
		
		// Click on next button
		cQuery.id(R.id.btnNext).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showLoadingDialog();
				// The auth token and the typed code are appended to the query string exactly as
				// they stand.
				final String url = ResourceTaker.getTestValidCodeURL()
						+ "?auth_token=" + ResourceTaker.userInfo.authToken
						+ "&valid_code=" + cQuery.id(R.id.edSMSCode).getText();
				cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
						hideLoadingDialog();
						// A null result means the request produced no parsed JSON, reported to the
						// user as no network.
						if (json != null) {
							try {
								if (json.getInt("result_code") == 1) {
									// This screen finishes before step two starts, and the same
									// typed code is passed along as "old_vc".
									finish();
									startActivity(new Intent(ChangeNumberStepOneActivity.this, ChangeNumberStepTwoActivity.class)
											.putExtra("old_vc", "" + cQuery.id(R.id.edSMSCode).getText()));
								} else {
									final CustomPopupDialog cpd = new CustomPopupDialog(ChangeNumberStepOneActivity.this);
									// For any code other than 1, the server's own error_msg text
									// is shown in a popup that has a single OK button.
									cpd.setContent(json.getString("error_msg"));
									cpd.setFirstButton(getString(R.string.ok), new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											cpd.dismiss();
										}
									});
									cpd.show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							final CustomPopupDialog cpd = new CustomPopupDialog(ChangeNumberStepOneActivity.this);
							cpd.setContent(getString(R.string.login_no_network));
							cpd.setFirstButton(getString(R.string.ok), new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									cpd.dismiss();
								}
							});
							cpd.show();
						}
					}
				});	
			}
		});
	}
}
