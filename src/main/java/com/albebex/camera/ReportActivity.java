/*
 * Lets the user pick one reason for reporting a card and send it. Four reason rows share one
 * handler pattern: clear the tick on the previously chosen TextView, tick the tapped one, and set
 * reason to a fixed string, so the last tap wins. Send refuses to post until a reason is set, then
 * posts the auth token, the card_id extra and the reason to the report URL. Success opens
 * ErrorResultActivity and closes this screen. A refusal or a null reply shows a popup that closes
 * the screen on dismiss, and a malformed reply is only logged.
 */
package com.albebex.camera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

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

public class ReportActivity extends _AbstractActivity {

	
	/**
	 * The currently ticked row, kept so the next choice can clear its tick; null until the first
	 * choice.
	 */
	TextView selectedTV;
	/**
	 * Null means no reason has been chosen yet; the Send handler checks this before posting.
	 */
	String reason;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}		
		});	
		
		init();
	}
	
	private void init()
	{
		cQuery.id(R.id.txtPorn).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passing 0 for all four drawables removes the tick from the old row.
				if(selectedTV!=null)
					selectedTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				selectedTV = (TextView)v;
				selectedTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.report_tick, 0);
				reason = "porn";
			}
		});
		
		cQuery.id(R.id.txtFraud).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(selectedTV!=null)
					selectedTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				selectedTV = (TextView)v;
				selectedTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.report_tick, 0);
				reason = "fraud";
			}
		});
		
		cQuery.id(R.id.txtSensitive).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(selectedTV!=null)
					selectedTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				selectedTV = (TextView)v;
				selectedTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.report_tick, 0);
				reason = "sensitive";
			}
		});
		
		cQuery.id(R.id.txtAD).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(selectedTV!=null)
					selectedTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				selectedTV = (TextView)v;
				selectedTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.report_tick, 0);
				reason = "ad";
			}
		});
		
		cQuery.id(R.id.btnSend).clicked(new View.OnClickListener() {
			
			@SuppressWarnings({ "rawtypes", "unchecked" })
			@Override
			public void onClick(View v) {
				// Without a reason, a dialog asks for one; its OK handler does nothing itself and
				// no request is made.
				if(reason==null)
				{
					new CustomPopupDialog(ReportActivity.this).setContent(getString(R.string.report_no_reason_popup))
					.setFirstButton(getString(R.string.ok), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).show();
				}
				else
				{
					showLoadingDialog();
					Map<String,Object> params = new HashMap<String,Object>();
					params.put("auth_token", ResourceTaker.userInfo.authToken);
					// Sends 0 when the launching intent carries no card_id extra.
					params.put("card_id", getIntent().getIntExtra("card_id",0));
					params.put("reason", reason);
					cQuery.ajax(ResourceTaker.getReportURL(),params,JSONObject.class,new AjaxCallback<JSONObject>(){
						@Override
						public void callback(String url, JSONObject object, AjaxStatus status) {
							hideLoadingDialog();
							if(object!=null)
							{
								try {
									if(object.getInt("result_code")==1)
									{
										// finish after starting the result screen so Back does not
										// return to this form.
										startActivity(new Intent(ReportActivity.this,ErrorResultActivity.class));
										finish();
									}
									else
									{
										new CustomPopupNoButton(ReportActivity.this)
										.setIcon(R.drawable.tick)
										.setContent(object.getString("error_msg")).setListener(new CustomPopupNoButton.CustomPopupListener(){
											@Override
											public void onDismiss() {
												finish();
											}})
										.show(1500);
									}
								} catch (JSONException e) {
									// A reply without result_code or error_msg is only logged; the
									// loading dialog is already hidden and the screen stays open.
									e.printStackTrace();
								}
							}
							else
							{
								new CustomPopupNoButton(ReportActivity.this)
								.setIcon(R.drawable.tick)
								.setContent(getString(R.string.login_sms_code_sent)).setListener(new CustomPopupNoButton.CustomPopupListener(){
									@Override
									public void onDismiss() {
										finish();
									}})
								.show(1500);
							}
						}});
				}	
			}
		});
	}

}
