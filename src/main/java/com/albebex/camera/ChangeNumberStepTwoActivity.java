/*
 * Second step of changing the account's phone number: the user requests an SMS code for the new
 * number and then submits the new number and code together with the old code received in the
 * "old_vc" extra. Both buttons post form parameters through the inherited cQuery and report the
 * outcome in short CustomPopupNoButton popups. After a successful SMS request, a background thread
 * counts the button down from 59 and re-enables it, coordinating through the cooldown and
 * lastGetSMSTime fields. A successful change writes the new number to the inherited
 * sharedPreferences and to ResourceTaker.userInfo, then closes the screen.
 */
package com.albebex.camera;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.albebex.camera.taker.ResourceTaker;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeNumberStepTwoActivity extends _AbstractActivity {
    /**
     * True while the countdown thread runs. It is that thread's loop condition and stops a second
     * thread from starting, and only the thread itself clears it once time runs out.
     */
    private boolean cooldown = false;
    /**
     * Wall-clock milliseconds when the countdown began. The thread derives the remaining seconds
     * from this value instead of counting ticks, so a late wake-up does not make the display
     * drift.
     */
    private long lastGetSMSTime = 0;
    /**
     * Verification code from the previous step, sent unchanged as old_vc with the change request.
     */
    private String oldValidCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_number_step_2);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        init();
    }

    private void init(){
        oldValidCode = getIntent().getStringExtra("old_vc");
        cQuery.id(R.id.btnGetSMSCode).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoadingDialog();
                Map<String, Object> params = new HashMap<>();
                // The number is sent exactly as typed, with no local format check, along with an
                // integer exist_check flag of 1.
                params.put("phone", cQuery.id(R.id.edPhoneNumber).getText().toString());
                params.put("exist_check", 1);
                final String url = ResourceTaker.getGetSMSCodeURL();
                cQuery.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject json, AjaxStatus status) {
                        hideLoadingDialog();
                        // A null json means the request failed or the body could not be parsed as
                        // JSON, and the generic "not sent" popup covers both cases.
                        if (json != null) {
                            try {
                                // A result_code of 1 means success, and any other value shows the
                                // server's error_msg. A missing key throws JSONException, which is
                                // only printed, so no popup appears in that case.
                                if (json.getInt("result_code") == 1) {
                                    new CustomPopupNoButton(ChangeNumberStepTwoActivity.this).setContent(getString(R.string.login_sms_code_sent)).setIcon(R.drawable.tick).setListener(new CustomPopupNoButton.CustomPopupListener() {
                                        @Override
                                        public void onDismiss() {
                                            // The countdown starts only after the confirmation
                                            // popup is dismissed. The cooldown check keeps a
                                            // repeated dismiss from launching a second thread.
                                            if(!cooldown) {
                                                cooldown = true;
                                                lastGetSMSTime = new Date().getTime();
                                                // The button shows 59 and is disabled at once, so it
                                                // cannot be tapped before the thread's first update.
                                                cQuery.id(R.id.btnGetSMSCode).text("59").enabled(false);
                                                new Thread(){
                                                    @Override
                                                    public void run() {
                                                        while(cooldown){

                                                            // Remaining seconds equal 59 minus the whole seconds
                                                            // elapsed. At 3,400 ms this gives 59 - 3 = 56, and
                                                            // at 60,000 ms it gives -1, which ends the countdown
                                                            // after about sixty seconds.
                                                            final int second = 59 - (int) ((new Date().getTime() - lastGetSMSTime)/1000);
                                                            if(second > -1){
                                                                // Views may only be changed on the UI thread, so
                                                                // each label update is posted there. The value is
                                                                // held in a final local so the Runnable can capture
                                                                // it.
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        cQuery.id(R.id.btnGetSMSCode).text("" + second);
                                                                    }
                                                                });
                                                                try {
                                                                    // Polling every 200 ms makes the label change within
                                                                    // a fifth of a second of each whole-second boundary.
                                                                    this.sleep(200);
                                                                } catch (InterruptedException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }else{
                                                                // Clearing the flag ends this loop and lets a later
                                                                // successful request start a new countdown. The
                                                                // button gets its original label back and is enabled
                                                                // again.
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
                                    new CustomPopupNoButton(ChangeNumberStepTwoActivity.this).setContent(json.getString("error_msg")).setIcon(R.drawable.warning).show(1500);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            new CustomPopupNoButton(ChangeNumberStepTwoActivity.this).setContent(getString(R.string.login_sms_code_not_sent)).setIcon(R.drawable.warning).show(1500);
                        }
                    }
                });
            }
        });

        cQuery.id(R.id.btnFinish).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields must be non-empty. Otherwise no request is sent and the
                // login_input_null warning appears instead.
                if(cQuery.id(R.id.edPhoneNumber).getText() != null && !cQuery.id(R.id.edPhoneNumber).getText().toString().equals("") && cQuery.id(R.id.edSMSCode).getText() != null && !cQuery.id(R.id.edSMSCode).getText().toString().equals("")) {
                    showLoadingDialog();
                    Map<String, String> params = new HashMap<>();
                    // ResourceTaker.userInfo must already be populated, because its authToken is
                    // read here.
                    params.put("auth_token", ResourceTaker.userInfo.authToken);
                    params.put("new_phone", cQuery.id(R.id.edPhoneNumber).getText().toString());
                    params.put("new_vc", cQuery.id(R.id.edSMSCode).getText().toString());
                    // Both codes travel in this one request: the new one proves the new number and
                    // the old one comes from step one.
                    params.put("old_vc", oldValidCode);
                    String url = ResourceTaker.getChangePhoneURL();
                    cQuery.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject json, AjaxStatus status) {
                            hideLoadingDialog();
                            if (json != null) {
                                try {
                                    if (json.getInt("result_code") == 1) {
                                        // Local state is updated only when the success popup is
                                        // dismissed, and the screen closes right after.
                                        new CustomPopupNoButton(ChangeNumberStepTwoActivity.this).setContent(getString(R.string.change_number_done)).setIcon(R.drawable.tick).setListener(new CustomPopupNoButton.CustomPopupListener() {
                                            @Override
                                            public void onDismiss() {
                                                // The phone is read again from the field at
                                                // dismissal time. commit() writes synchronously, so
                                                // the value is stored before finish().
                                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                                editor.putString("phone",cQuery.id(R.id.edPhoneNumber).getText().toString());
                                                editor.commit();
                                                // Keeps the in-memory user info consistent with the
                                                // persisted phone.
                                                ResourceTaker.userInfo.phone = cQuery.id(R.id.edPhoneNumber).getText().toString();
                                                finish();
                                            }
                                        }).show(1500);
                                    } else {
                                        new CustomPopupNoButton(ChangeNumberStepTwoActivity.this).setContent(json.getString("error_msg")).setIcon(R.drawable.warning).show(1500);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // A failed or unparsable change response reuses the SMS-not-sent
                                // message.
                                new CustomPopupNoButton(ChangeNumberStepTwoActivity.this).setContent(getString(R.string.login_sms_code_not_sent)).setIcon(R.drawable.warning).show(1500);
                            }
                        }
                    });
                }else{
                    new CustomPopupNoButton(ChangeNumberStepTwoActivity.this).setContent(R.string.login_input_null).setIcon(R.drawable.warning).show(1500);
                }
            }
        });
    }
}
