/*
 * Runs the screen where a signed-in user binds a phone number: it requests an SMS code for the
 * typed number, then submits the phone, the code and the user's auth token, and on success stores
 * the suggested friends and the phone locally. onCreate logs an analytics event and wires the back
 * button, then init sets up every other widget and the WeChat API. User data is read from the
 * static ResourceTaker.userInfo, and the "fromSetting" intent extra switches between a settings
 * flow, which only finishes, and an onboarding flow, which goes on to ContactListActivity. The
 * cooldown and lastGetSMSTime fields are shared between the UI thread and a background countdown
 * thread that locks the SMS button for about a minute after a code is sent.
 */
package com.albebex.camera;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.albebex.camera.taker.ResourceTaker;
import com.albebex.camera.wxapi.Util;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "fromSetting" extra is read again in several places rather than cached, so every branch
 * follows the intent the activity was started with.
 */
public class PhoneBindingActivity extends _AbstractActivity {

    /**
     * True while a countdown thread is running; the thread loops on it and clears it itself when
     * the minute is up, and it blocks a second countdown from starting.
     */
    private boolean cooldown = false;
    /**
     * Wall-clock time in milliseconds of the last confirmed SMS send, used as the start point of
     * the countdown.
     */
    private long lastGetSMSTime = 0;
    /**
     * Created and registered in init; the share handler on btnEnter uses it, so init must run
     * before that button can be used.
     */
    private IWXAPI iwxapi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_binding);
        // Sends the current user id as the event attribute, turned into a string by concatenating
        // it with an empty string.
        HashMap<String, String> umengValue = new HashMap<String, String>();
        umengValue.put("userid", ResourceTaker.userInfo.userId+"");
        MobclickAgent.onEvent(this, "NewUserLogin", umengValue);

        // Cancelling finishes the activity without binding anything; the cancel event is logged
        // after finish, which is fine because finish only schedules the close.
        cQuery.id(R.id.back_btn).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                MobclickAgent.onEvent(PhoneBindingActivity.this, "PhoneBindingCancel");
            }
        });

        // Runs after setContentView, because every cQuery.id lookup in init needs the inflated
        // layout.
        init();
    }

    /**
     * Wires every view except the back button; the order only matters in that iwxapi is assigned
     * before any button can trigger a share.
     */
    private void init() {
        // The same app id string is used both to create the API and to register the app, so the
        // two calls stay in step.
        iwxapi = WXAPIFactory.createWXAPI(this, getString(R.string.wechat_id), true);
        iwxapi.registerApp(getString(R.string.wechat_id));

        cQuery.id(R.id.btnEnter).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FUCKING SHARE
                if(cQuery.id(R.id.cbShare).isChecked()) {
                    // The share card is rendered from its own drawing cache, so it must still be
                    // laid out and visible; the two GONE calls below run only after this capture.
                    View fuckingShare = cQuery.id(R.id.layoutFuckingShare).getView();
                    fuckingShare.setDrawingCacheEnabled(true);
                    fuckingShare.buildDrawingCache();
                    Bitmap bitmap = fuckingShare.getDrawingCache();

                    WXMediaMessage msg = new WXMediaMessage();
                    WXImageObject object = new WXImageObject();
                    // The capture is stretched to a fixed 720 by 1230 pixels whatever its own
                    // size, so a card with a different aspect ratio is distorted, not cropped.
                    Bitmap imageBmp = Bitmap.createScaledBitmap(bitmap, 720, 1230, true);
                    object.imageData = Util.bmpToByteArray(imageBmp, false);
                    msg.mediaObject = object;
                    msg.description = "天天吃货";

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // The current time in milliseconds serves as the transaction id, giving each
                    // request a tag that differs from earlier ones.
                    req.transaction = String.valueOf(System.currentTimeMillis());
                    req.message = msg;
                    // Timeline scene posts the image to the user's moments rather than to a single
                    // chat.
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;

                    iwxapi.sendReq(req);
                }

                // Runs whether or not the share box was ticked, so pressing Enter always closes
                // the introduction and share panels.
                cQuery.id(R.id.layoutIntroduction).visibility(View.GONE);
                cQuery.id(R.id.layoutFuckingShare).visibility(View.GONE);
            }
        });

        // Only edits to the code field re-check the Next button; the click handler on btnNext
        // tests both fields again, so a phone field emptied later is still caught.
        EditText edSMSCode = cQuery.id(R.id.edSMSCode).getEditText();
        edSMSCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Next turns orange and active only when both the code and the phone number have
                // text; otherwise it goes grey and inactive.
                if (s.length()>0 && cQuery.id(R.id.edPhoneNumber).getText().length() >0)
                    cQuery.id(R.id.btnNext).enabled(true).background(R.drawable.orange_button);
                else
                    cQuery.id(R.id.btnNext).enabled(false).background(R.drawable.grey_button);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // A round value of 66 rounds the corners of the avatar images set below.
        ImageOptions options = new ImageOptions();
        options.round = 66;

        String avatarURL = ResourceTaker.userInfo.avatar;
        // Picks a 132-pixel avatar: a link ending in "/0" has that final 0 replaced, so ".../0"
        // becomes ".../132", and any other link gets "!132" appended, so ".../a.png" becomes
        // ".../a.png!132".
        if(avatarURL.endsWith("/0")) {
            avatarURL = avatarURL.substring(0, avatarURL.length()-1) + "132";
        } else {
            avatarURL += "!132";
        }
        Log.i(getClass().getName(), "menu avatar link: " + avatarURL);
        // The same sized link and the same nickname feed three avatar views and three nickname
        // views, one set per panel of the layout.
        cQuery.id(R.id.imgAvatar).image(avatarURL, options);
        cQuery.id(R.id.imgNewAvatar).image(avatarURL, options);
        cQuery.id(R.id.imgNewShareAvatar).image(avatarURL, options);
        cQuery.id(R.id.txtNewNickName).text(ResourceTaker.userInfo.nickname);
        cQuery.id(R.id.txtNewShareNickName).text(ResourceTaker.userInfo.nickname);
        cQuery.id(R.id.txtNickName).text(ResourceTaker.userInfo.nickname);

        // In the settings flow the Next button takes a different label, since finishing there
        // returns to settings instead of going on to contacts.
        if (getIntent().getBooleanExtra("fromSetting", false))
            cQuery.id(R.id.btnNext).text(R.string.register_update_successful);

        // Starts disabled until the code watcher above enables it.
        cQuery.id(R.id.btnNext).enabled(false).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against empty input a second time, because the button state is not
                // refreshed when only the phone field changes.
                if(cQuery.id(R.id.edPhoneNumber).getText().length() == 0 ||
                        cQuery.id(R.id.edSMSCode).getText().length() == 0) {
                    new CustomPopupNoButton(PhoneBindingActivity.this)
                            .setContent(R.string.login_input_null)
                            .setIcon(R.drawable.warning)
                            .show(1500);
                } else {
                    // The loading dialog is hidden first thing in the callback, on every result
                    // including a null response.
                    showLoadingDialog();
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("phone", cQuery.id(R.id.edPhoneNumber).getText().toString());
                    params.put("auth_token", ResourceTaker.userInfo.authToken);
                    params.put("valid_code", cQuery.id(R.id.edSMSCode).getText().toString());
                    // The map sends phone, auth_token and valid_code; the response is parsed into
                    // a JSONObject, which is null if nothing could be read.
                    cQuery.ajax(ResourceTaker.getValidPhoneURL(), params, JSONObject.class,
                            new AjaxCallback<JSONObject>() {
                                @Override
                                public void callback(String url, JSONObject json,
                                                     AjaxStatus status) {
                                    hideLoadingDialog();
                                    if (json != null) {
                                        try {
                                            // A result_code of 1 means the binding succeeded; any
                                            // other value shows the server's error_msg text
                                            // instead.
                                            if (json.getInt("result_code") == 1) {
                                                JSONArray newFriends = json.getJSONArray("new_friends");
                                                // Each entry must have id, avatar, nickname and
                                                // phone; a missing key throws, which skips the
                                                // remaining entries and all the success steps after
                                                // the loop.
                                                for(int i=0; i<newFriends.length(); i++) {
                                                    JSONObject newFriend = newFriends.getJSONObject(i);
                                                    new ResourceTaker(PhoneBindingActivity.this)
                                                            .addRecommendFriend(newFriend.getInt("id"),
                                                                    newFriend.getString("avatar"),
                                                                    newFriend.getString("nickname"),
                                                                    newFriend.getString("phone"));
                                                }

                                                // The need_recommend flag is only set, never cleared
                                                // here, and only when at least one friend came back,
                                                // so an empty list leaves any earlier value alone.
                                                if (newFriends.length() > 0) {
                                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                                    editor.putBoolean("need_recommend", true);
                                                    editor.commit();
                                                }
                                                // The success event is logged before the popup, so
                                                // it is counted even if the user leaves before the
                                                // popup closes.
                                                MobclickAgent.onEvent(PhoneBindingActivity.this, "PhoneBindingSuccess");
                                                new CustomPopupNoButton(PhoneBindingActivity.this)
                                                        .setContent(getString(R.string.operation_successful))
                                                        .setIcon(R.drawable.tick)
                                                        .setListener(new CustomPopupNoButton.CustomPopupListener() {
                                                            @Override
                                                            public void onDismiss() {
                                                                // The phone is read again from the field when the
                                                                // popup closes, about 1.5 s later, and is saved both
                                                                // in memory and in shared preferences.
                                                                ResourceTaker.userInfo.phone = cQuery.id(R.id.edPhoneNumber).getText().toString();

                                                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                                                editor.putString("phone", cQuery.id(R.id.edPhoneNumber).getText().toString());
                                                                editor.commit();

                                                                // After finishing, the onboarding flow opens
                                                                // ContactListActivity while the settings flow just
                                                                // returns to the previous screen.
                                                                finish();
                                                                if(!getIntent().getBooleanExtra("fromSetting", false))
                                                                    startActivity(new Intent(PhoneBindingActivity.this, ContactListActivity.class));
                                                            }
                                                        })
                                                        .show(1500);
                                            } else {
                                                // getString throws if error_msg is missing, and that
                                                // exception goes to the catch below, so no popup
                                                // appears.
                                                new CustomPopupNoButton(PhoneBindingActivity.this)
                                                        .setContent(json.getString("error_msg"))
                                                        .setIcon(R.drawable.warning)
                                                        .show(1500);
                                            }
                                        } catch (JSONException e) {
                                            // On a parse error the stack trace is printed and
                                            // nothing else happens; the loading dialog has already
                                            // been hidden.
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // A null response, from a network failure or an unparsable
                                        // body, is reported with the same SMS-not-sent message in
                                        // both callbacks.
                                        new CustomPopupNoButton(PhoneBindingActivity.this)
                                                .setContent(getString(R.string.login_sms_code_not_sent))
                                                .setIcon(R.drawable.warning)
                                                .show(1500);
                                    }
                                }
                            });
                }
            }
        });

        // Asks the server to text a code to the typed number; the countdown starts only after the
        // server confirms and the popup closes.
        cQuery.id(R.id.btnGetSMSCode).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cQuery.id(R.id.edPhoneNumber).getText().length() == 0) {
                    new CustomPopupNoButton(PhoneBindingActivity.this)
                            .setContent(R.string.phone_binding_phone_null)
                            .setIcon(R.drawable.warning)
                            .show(1500);
                } else {
                    showLoadingDialog();
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("phone", cQuery.id(R.id.edPhoneNumber).getText().toString());
                    // exist_check is sent as the integer 1 next to the phone, which is why this
                    // map holds Object values and not String.
                    params.put("exist_check", 1);
                    cQuery.ajax(ResourceTaker.getGetSMSCodeURL(), params, JSONObject.class,
                            new AjaxCallback<JSONObject>() {
                                @Override
                                public void callback(String url, JSONObject json,
                                                     AjaxStatus status) {
                                    hideLoadingDialog();
                                    if (json != null) {
                                        try {
                                            if (json.getInt("result_code") == 1) {
                                                new CustomPopupNoButton(PhoneBindingActivity.this)
                                                        .setContent(getString(R.string.login_sms_code_sent))
                                                        .setIcon(R.drawable.tick)
                                                        .setListener(new CustomPopupNoButton.CustomPopupListener() {
                                                            @Override
                                                            public void onDismiss() {
                                                                // If a countdown is already running, a later success
                                                                // popup does not start a second thread.
                                                                if(!cooldown) {
                                                                    cooldown = true;
                                                                    // The start time is taken when the popup closes, not
                                                                    // when the server replied, so the minute counts from
                                                                    // the moment the user sees the button locked.
                                                                    lastGetSMSTime = new Date().getTime();
                                                                    // The label is set to 59 at once so there is no gap
                                                                    // before the thread's first update.
                                                                    cQuery.id(R.id.btnGetSMSCode).text("59").enabled(false);

                                                                    // A plain background thread does the timing, so the
                                                                    // UI thread never sleeps; every view change goes
                                                                    // through runOnUiThread because views may only be
                                                                    // changed on the UI thread.
                                                                    new Thread() {
                                                                        @Override
                                                                        public void run() {
                                                                            while (cooldown) {
                                                                                // Seconds left are 59 minus whole seconds elapsed,
                                                                                // using integer division; for example 2,500 ms
                                                                                // elapsed gives 2500 / 1000 = 2, so the label shows
                                                                                // 57.
                                                                                final int second = (int) (59 - ((new Date().getTime() - lastGetSMSTime) / 1000));
                                                                                // The label runs from 59 down to 0; at 60,000 ms
                                                                                // elapsed the value is 59 - 60 = -1, which ends the
                                                                                // countdown.
                                                                                if (second > -1) {
                                                                                    runOnUiThread(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            cQuery.id(R.id.btnGetSMSCode).text(second + "");
                                                                                        }
                                                                                    });
                                                                                    try {
                                                                                        // Sleeping 200 ms between checks updates the label
                                                                                        // about five times a second, so a change of second
                                                                                        // shows within 0.2 s.
                                                                                        sleep(200);
                                                                                    } catch (InterruptedException e) {
                                                                                        e.printStackTrace();
                                                                                    }
                                                                                } else {
                                                                                    // Clearing the flag here ends the while loop after
                                                                                    // this pass, so no sleep is needed in this branch.
                                                                                    cooldown = false;
                                                                                    runOnUiThread(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            // Restores the original label and makes the button
                                                                                            // usable again for a new request.
                                                                                            cQuery.id(R.id.btnGetSMSCode).text(R.string.login_get_sms_code).enabled(true);
                                                                                        }
                                                                                    });
                                                                                }
                                                                            }
                                                                        }
                                                                    }.start();
                                                                }
                                                            }
                                                        })
                                                        .show(1500);
                                            } else {
                                                new CustomPopupNoButton(PhoneBindingActivity.this)
                                                        .setContent(json.getString("error_msg"))
                                                        .setIcon(R.drawable.warning)
                                                        .show(1500);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        new CustomPopupNoButton(PhoneBindingActivity.this)
                                                .setContent(getString(R.string.login_sms_code_not_sent))
                                                .setIcon(R.drawable.warning)
                                                .show(1500);
                                    }
                                }
                            });
                }
            }
        });

        // The skip button is hidden in the settings flow; in onboarding it closes this screen and
        // opens the contact list without binding a phone.
        if (getIntent().getBooleanExtra("fromSetting", false))
            cQuery.id(R.id.btnSkip).visibility(View.GONE);
        else
            cQuery.id(R.id.btnSkip).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    startActivity(new Intent(PhoneBindingActivity.this, ContactListActivity.class));
                }
            });
    }
    
    /**
     * The back key's behaviour depends on the flow; the on-screen back button above is not
     * affected.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In onboarding, back sends the whole task to the background and returns true to consume
        // the key, so this screen is kept, not finished; in the settings flow the default handling
        // runs.
        if(keyCode == KeyEvent.KEYCODE_BACK && !getIntent().getBooleanExtra("fromSetting", false)) {
            this.moveTaskToBack(true);
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }
}
