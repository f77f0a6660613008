/*
 * Lets a logged-in user bind a phone number in two steps: request an SMS code, then submit the
 * phone, the code and the stored auth token. Both requests go through the activity's cQuery, and
 * each callback hides the loading dialog before it shows a 1500 ms popup. A successful bind
 * records any friends the server returns and stores the phone in ResourceTaker.userInfo and in
 * shared preferences. The SMS button runs a 60-second countdown on a background thread that shares
 * the cooldown and lastGetSMSTime fields with the UI thread. The fromSetting extra changes both
 * the screen shown after binding and what the back key does.
 */
package com.albebex.camera;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.albebex.camera.taker.ResourceTaker;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneBindingSimpleActivity extends _AbstractActivity {
    private IWXAPI iwxapi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binding);

        // Logs a NewUserLogin analytics event tagged with the current user id. Concatenating with
        // an empty string turns the id into the String the map needs.
        HashMap<String, String> umengValue = new HashMap<>();
        umengValue.put("userid", ResourceTaker.userInfo.userId + "");
        MobclickAgent.onEvent(this, "NewUserLogin", umengValue);

        // The on-screen back button always finishes the activity. Unlike the hardware back key in
        // onKeyDown, it does not look at fromSetting.
        cQuery.id(R.id.back_btn).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                MobclickAgent.onEvent(PhoneBindingSimpleActivity.this, "PhoneBindingSimpleActivity");
            }
        });
        init();
    }

    /**
     * cooldown is true while a countdown thread is running. It is set on the UI thread when the
     * countdown starts and cleared on the countdown thread when time runs out. lastGetSMSTime is
     * the countdown start in epoch milliseconds.
     */
    private boolean cooldown = false;
    private long lastGetSMSTime = 0;

    private void init() {
        // Only the SMS code field has this watcher, so the Next button's state is re-evaluated
        // when the code changes, not when the phone field changes.
        cQuery.id(R.id.edSMSCode).getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button is enabled and turned orange, and the hint is shown, only when both
                // the code and the phone are non-empty. Otherwise it goes grey and the hint
                // becomes INVISIBLE, which keeps its layout space.
                if (s.length() > 0 && cQuery.id(R.id.editPhone).getText().length() > 0) {
                    cQuery.id(R.id.btnNext).enabled(true).background(R.drawable.orange_button);
                    cQuery.id(R.id.bing_phone_hite).visibility(View.VISIBLE);
                } else {
                    cQuery.id(R.id.btnNext).enabled(false).background(R.drawable.grey_button);
                    cQuery.id(R.id.bing_phone_hite).visibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Next starts disabled, so it cannot be used until the watcher above enables it.
        cQuery.id(R.id.btnNext).enabled(false).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields are checked again here because the phone field can be cleared after
                // the watcher last enabled the button.
                if (cQuery.id(R.id.editPhone).getText().length() != 0 && cQuery.id(R.id.edSMSCode).getText().length() != 0) {
                    showLoadingDialog();
                    Map<String, String> params = new HashMap<>();
                    params.put("phone", cQuery.id(R.id.editPhone).getText().toString());
                    params.put("auth_token", ResourceTaker.userInfo.authToken);
                    params.put("valid_code", cQuery.id(R.id.edSMSCode).getText().toString());
                    // Posts phone, auth_token and valid_code to the validation URL and expects a
                    // JSON object back.
                    cQuery.ajax(ResourceTaker.getValidPhoneURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject json, AjaxStatus status) {
                            hideLoadingDialog();
                            if (json != null) {
                                try {
                                    // A result_code of 1 is the success branch. Any other value
                                    // shows the server's error_msg.
                                    if (json.getInt("result_code") == 1) {
                                        // new_friends is optional. When it is missing, an empty
                                        // array makes the loop do nothing and leaves the
                                        // preference flag untouched.
                                        JSONArray friendsJSON = json.has("new_friends") ? json.getJSONArray("new_friends") : new JSONArray();
                                        for (int i = 0; i < friendsJSON.length(); i++) {
                                            JSONObject userJSON = friendsJSON.getJSONObject(i);
                                            // A new ResourceTaker bound to this activity is built
                                            // for each friend entry before that entry is handed to
                                            // addRecommendFriend.
                                            ResourceTaker resourceTaker = new ResourceTaker(PhoneBindingSimpleActivity.this);
                                            resourceTaker.addRecommendFriend(userJSON);
                                        }
                                        // need_recommend is only ever set to true here and only
                                        // when at least one friend came back. A true stored by an
                                        // earlier bind is not cleared on this path.
                                        if (friendsJSON.length() > 0) {
                                            SharedPreferences.Editor editor = sharedPreferences.edit();
                                            editor.putBoolean("need_recommend", true);
                                            editor.commit();
                                        }

                                        MobclickAgent.onEvent(PhoneBindingSimpleActivity.this, "PhoneBindingSuccess");
                                        new CustomPopupNoButton(PhoneBindingSimpleActivity.this)
                                                .setContent(getString(R.string.operation_successful))
                                                .setIcon(R.drawable.tick)
                                                .setListener(new CustomPopupNoButton.CustomPopupListener() {
                                                    @Override
                                                    public void onDismiss() {
                                                        // The phone is read from the field again when the
                                                        // success popup is dismissed, about 1500 ms after it
                                                        // appears. It is then saved both in memory and under
                                                        // the "phone" preference key.
                                                        ResourceTaker.userInfo.phone = cQuery.id(R.id.editPhone).getText().toString();
                                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                                        editor.putString("phone", cQuery.id(R.id.editPhone).getText().toString());
                                                        editor.commit();
                                                        // The activity finishes first. Only when it was not
                                                        // opened from settings does the flow go on to
                                                        // ImportContactActivity.
                                                        finish();
                                                        if (!getIntent().getBooleanExtra("fromSetting", false)) {
                                                            startActivity(new Intent(PhoneBindingSimpleActivity.this, ImportContactActivity.class));
                                                        }
                                                    }
                                                }).show(1500);
                                    } else {
                                        new CustomPopupNoButton(PhoneBindingSimpleActivity.this).setContent(json.getString("error_msg")).setIcon(R.drawable.warning).show(1500);
                                    }
                                } catch (JSONException e) {
                                    // A missing result_code or error_msg lands here. The loading
                                    // dialog has already been hidden, so the user sees no popup at
                                    // all.
                                    e.printStackTrace();
                                }
                            } else {
                                // A null JSON result shows the same "SMS code not sent" warning
                                // that the SMS request uses.
                                new CustomPopupNoButton(PhoneBindingSimpleActivity.this).setContent(getString(R.string.login_sms_code_not_sent)).setIcon(R.drawable.warning).show(1500);
                            }
                        }
                    });
                } else {
                    new CustomPopupNoButton(PhoneBindingSimpleActivity.this).setContent(R.string.login_input_null).setIcon(R.drawable.warning).show(1500);
                }
            }
        });

        cQuery.id(R.id.btnGetSMSCode).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty phone field stops the SMS request before any network call and shows a
                // warning instead.
                if (cQuery.id(R.id.editPhone).getText().length() == 0) {
                    new CustomPopupNoButton(PhoneBindingSimpleActivity.this).setContent(R.string.phone_binding_phone_null).setIcon(R.drawable.warning).show(1500);
                } else {
                    showLoadingDialog();
                    Map<String, Object> params = new HashMap<>();
                    params.put("phone", cQuery.id(R.id.editPhone).getText().toString());
                    // exist_check is sent as the integer 1 along with the phone number.
                    params.put("exist_check", 1);
                    cQuery.ajax(ResourceTaker.getGetSMSCodeURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject json, AjaxStatus status) {
                            hideLoadingDialog();
                            if (json != null) {
                                try {
                                    if (json.getInt("result_code") == 1) {
                                        // The countdown starts only when the success popup is
                                        // dismissed, not when the response arrives.
                                        new CustomPopupNoButton(PhoneBindingSimpleActivity.this).setContent(getString(R.string.login_sms_code_sent)).setIcon(R.drawable.tick).setListener(new CustomPopupNoButton.CustomPopupListener() {
                                            @Override
                                            public void onDismiss() {
                                                // This guard stops a second countdown thread from
                                                // starting while one is still running.
                                                if (!cooldown) {
                                                    cooldown = true;
                                                    lastGetSMSTime = new Date().getTime();
                                                    // The button shows 59 and is disabled at once,
                                                    // before the background thread's first update
                                                    // arrives.
                                                    cQuery.id(R.id.btnGetSMSCode).text("59").enabled(false);

                                                    new Thread() {
                                                        @Override
                                                        public void run() {
                                                            while (cooldown) {
                                                                // The cast applies to the elapsed milliseconds
                                                                // before the division. For example, after 12500 ms:
                                                                // 12500 / 1000 = 12 and 59 - 12 = 47. At 60000 ms
                                                                // the value becomes -1, which ends the countdown.
                                                                final int second = 59 - (int) (new Date().getTime() - lastGetSMSTime) / 1000;
                                                                // Values from 59 down to 0 are shown. The first
                                                                // negative value takes the else branch.
                                                                if (second > -1) {
                                                                    // View updates must run on the UI thread, so each
                                                                    // tick posts a Runnable with a captured copy of the
                                                                    // number.
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            cQuery.id(R.id.btnGetSMSCode).text(second + "");
                                                                        }
                                                                    });
                                                                    try {
                                                                        // Polling every 200 ms keeps the label within a
                                                                        // fifth of a second of each whole-second change
                                                                        // without a busy loop.
                                                                        sleep(200);
                                                                    } catch (InterruptedException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                } else {
                                                                    // Clearing cooldown makes the while condition fail
                                                                    // straight after this pass, so the thread ends. A
                                                                    // later dismissal of a success popup can then start
                                                                    // a new countdown.
                                                                    cooldown = false;
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            // Restores the original label and re-enables the
                                                                            // button once the 60 seconds are up.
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
                                        new CustomPopupNoButton(PhoneBindingSimpleActivity.this).setContent(json.getString("error_msg")).setIcon(R.drawable.warning).show(1500);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                new CustomPopupNoButton(PhoneBindingSimpleActivity.this).setContent(getString(R.string.login_sms_code_not_sent)).setIcon(R.drawable.warning).show(1500);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When not opened from settings, the back key sends the whole task to the background
        // instead of finishing, so this screen is still on top when the app returns. When opened
        // from settings, the default back handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && !getIntent().getBooleanExtra("fromSetting", false)) {
            moveTaskToBack(true);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
