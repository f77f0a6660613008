/*
 * Shows a privacy settings screen with three switches: two mirror server-side profile flags held
 * on ResourceTaker.userInfo, and one is a local preference only. On start, init sets each switch's
 * selected state from userInfo.isOpenPhone, userInfo.isOpenPosts and the stored "ate_repost"
 * boolean. Tapping either server-backed switch posts the opposite of its current state to the
 * profile update URL. The switch, the userInfo field and the stored preference change only after
 * the reply carries result_code 1. The local switch flips and saves in the same tap. cQuery and
 * sharedPreferences are inherited from _AbstractActivity.
 */
package com.albebex.camera;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.albebex.camera.taker.ResourceTaker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyActivity extends _AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy);
		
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
		// A value of 1 selects the switch; any other value, including 0, shows it off.
		if(ResourceTaker.userInfo.isOpenPhone==1)
			cQuery.id(R.id.btnSwitchHide).selected(true);
		else
			cQuery.id(R.id.btnSwitchHide).selected(false);
		if(ResourceTaker.userInfo.isOpenPosts==1)
			cQuery.id(R.id.btnSwitchLimit).selected(true);
		else
			cQuery.id(R.id.btnSwitchLimit).selected(false);
		// Defaults to true when no value is stored, so the switch starts on until the user turns
		// it off.
		if(sharedPreferences.getBoolean("ate_repost", true))
			cQuery.id(R.id.btnSwitchAteShare).selected(true);
		else
			cQuery.id(R.id.btnSwitchAteShare).selected(false);
		
		
		// The handler reads the switch's current selected state instead of keeping its own field,
		// so the request always sends the inverse of what the user sees: selected sends 0,
		// unselected sends 1.
		cQuery.id(R.id.btnSwitchHide).clicked(new View.OnClickListener() {
			
			@SuppressWarnings({ "rawtypes", "unchecked" })
			@Override
			public void onClick(View view) {
				if(cQuery.id(R.id.btnSwitchHide).getSelected())
				{
					// The loading dialog stays up until the callback runs, and hideLoadingDialog
					// is the first step there, so a success, an error reply or a null reply all
					// dismiss it.
					showLoadingDialog();
					Map<String,Object> params = new HashMap<String,Object>();
					params.put("auth_token", ResourceTaker.userInfo.authToken);	
					params.put("is_open_phone", 0);	
					// The switch is not toggled here but only in the callback on success, so a
					// failed or refused request leaves the screen showing the old value.
					cQuery.ajax(ResourceTaker.getUpdateProfileURL(),params,JSONObject.class,new AjaxCallback<JSONObject>(){
						@Override
						public void callback(String url, JSONObject json, AjaxStatus status) {
							hideLoadingDialog();
							if(json!=null)
							{
								try {
									// getInt throws JSONException if result_code is absent; the
									// catch below only logs it, so the switch, userInfo and the
									// stored value stay unchanged and no popup appears.
									if(json.getInt("result_code")==1)
									{
										// The in-memory flag, the "is_open_phone" preference and
										// the switch are updated together so all three agree;
										// commit writes synchronously on the UI thread.
										ResourceTaker.userInfo.isOpenPhone = 0;
										sharedPreferences.edit().putInt("is_open_phone", 0).commit();
										cQuery.id(R.id.btnSwitchHide).selected(false);
									}
									else
									{
										// Shows the server's error_msg for 1500 ms; if error_msg
										// is missing, getString throws and the catch leaves the
										// user with no message.
										new CustomPopupNoButton(PrivacyActivity.this).setContent(json.getString("error_msg")).setIcon(R.drawable.warning).show(1500);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							else
								new CustomPopupNoButton(PrivacyActivity.this).setContent(R.string.popup_network_error).setIcon(R.drawable.warning).show(1500);
						}	
					});
				}
				else
				{
					// Mirror of the branch above for turning the flag on: sends 1 and, on success,
					// stores 1 and selects the switch.
					showLoadingDialog();
					Map<String,Object> params = new HashMap<String,Object>();
					params.put("auth_token", ResourceTaker.userInfo.authToken);	
					params.put("is_open_phone", 1);	
					cQuery.ajax(ResourceTaker.getUpdateProfileURL(),params,JSONObject.class,new AjaxCallback<JSONObject>(){
						@Override
						public void callback(String url, JSONObject json, AjaxStatus status) {
							hideLoadingDialog();
							if(json!=null)
							{
								try {
									if(json.getInt("result_code")==1)
									{
										ResourceTaker.userInfo.isOpenPhone = 1;
										sharedPreferences.edit().putInt("is_open_phone", 1).commit();
										cQuery.id(R.id.btnSwitchHide).selected(true);
									}
									else
									{
										new CustomPopupNoButton(PrivacyActivity.this).setContent(json.getString("error_msg")).setIcon(R.drawable.warning).show(1500);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							else
								new CustomPopupNoButton(PrivacyActivity.this).setContent(R.string.popup_network_error).setIcon(R.drawable.warning).show(1500);
						}	
					});
				}
			}
		});
		
		// Same request-then-confirm pattern as the phone switch, applied to "is_open_posts" and
		// userInfo.isOpenPosts.
		cQuery.id(R.id.btnSwitchLimit).clicked(new View.OnClickListener() {
			
			@SuppressWarnings({ "rawtypes", "unchecked" })
			@Override
			public void onClick(View view) {
				if(cQuery.id(R.id.btnSwitchLimit).getSelected())
				{
					showLoadingDialog();
					Map<String,Object> params = new HashMap<String,Object>();
					params.put("auth_token", ResourceTaker.userInfo.authToken);	
					params.put("is_open_posts", 0);	
					cQuery.ajax(ResourceTaker.getUpdateProfileURL(),params,JSONObject.class,new AjaxCallback<JSONObject>(){
						@Override
						public void callback(String url, JSONObject json, AjaxStatus status) {
							hideLoadingDialog();
							if(json!=null)
							{
								try {
									if(json.getInt("result_code")==1)
									{								
										// Memory, preference and switch move to 0 together, only
										// after the server accepts.
										ResourceTaker.userInfo.isOpenPosts = 0;
										sharedPreferences.edit().putInt("is_open_posts", 0).commit();
										cQuery.id(R.id.btnSwitchLimit).selected(false);
									}
									else
									{
										new CustomPopupNoButton(PrivacyActivity.this).setContent(json.getString("error_msg")).setIcon(R.drawable.warning).show(1500);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							else
								new CustomPopupNoButton(PrivacyActivity.this).setContent(R.string.popup_network_error).setIcon(R.drawable.warning).show(1500);
						}	
					});
				}
				else
				{
					// Turning the flag on: sends 1 and selects the switch only on result_code 1.
					showLoadingDialog();
					Map<String,Object> params = new HashMap<String,Object>();
					params.put("auth_token", ResourceTaker.userInfo.authToken);	
					params.put("is_open_posts", 1);	
					cQuery.ajax(ResourceTaker.getUpdateProfileURL(),params,JSONObject.class,new AjaxCallback<JSONObject>(){
						@Override
						public void callback(String url, JSONObject json, AjaxStatus status) {
							hideLoadingDialog();
							if(json!=null)
							{
								try {
									if(json.getInt("result_code")==1)
									{									
										ResourceTaker.userInfo.isOpenPosts = 1;
										sharedPreferences.edit().putInt("is_open_posts", 1).commit();
										cQuery.id(R.id.btnSwitchLimit).selected(true);
									}
									else
									{
										new CustomPopupNoButton(PrivacyActivity.this).setContent(json.getString("error_msg")).setIcon(R.drawable.warning).show(1500);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							else
								new CustomPopupNoButton(PrivacyActivity.this).setContent(R.string.popup_network_error).setIcon(R.drawable.warning).show(1500);
						}	
					});
				}
			}
		});
		
		// Makes no network call: flips the switch and persists "ate_repost" in the same tap, and
		// init reads the value back on the next visit.
		cQuery.id(R.id.btnSwitchAteShare).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(cQuery.id(R.id.btnSwitchAteShare).getSelected())
				{
					cQuery.id(R.id.btnSwitchAteShare).selected(false);
					// commit blocks until the preference is written, so a later read of
					// "ate_repost" sees the new value.
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean("ate_repost", false);
					editor.commit();
				}
				else
				{
					cQuery.id(R.id.btnSwitchAteShare).selected(true);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putBoolean("ate_repost", true);
					editor.commit();
				}
			}
		});
	}

}
