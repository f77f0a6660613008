/*
 * Presents the sign-in screen and runs two login paths: WeChat OAuth, and a phone number with an
 * SMS code. WeChat login sends an SDK authorization request and closes. When the activity is
 * started with a "code" extra, init exchanges that code for tokens, and checkProfile fetches the
 * WeChat profile and posts it to the app's login endpoint, refreshing the token once if WeChat
 * rejects it. Both paths finish the same way: the server reply fills a UserInfo published through
 * ResourceTaker's static fields, the values are mirrored into the "DishCamera" preferences, the
 * push registration id is uploaded, and the activity closes, sometimes opening a follow-up screen.
 * The cooldown and lastGetSMSTime fields are shared between the UI thread and a background
 * countdown thread that throttles the SMS button.
 */
package com.albebex.camera;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.albebex.camera.data.UserInfo;
import com.albebex.camera.taker.ResourceTaker;
import com.albebex.camera.tools.Utils;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends _AbstractActivity {
    /**
     * Set only by checkProfile, from the values the code exchange or refresh saved to preferences,
     * and read again by its nested callbacks.
     */
    private String accessToken;
    private String openId;
    /**
     * WeChat SDK handle created and registered in onCreate. Both WeChat button handlers and the
     * refresh-failure path send authorization requests through it.
     */
    private IWXAPI iwxapi;
    /**
     * True while the SMS countdown thread runs. It is set on the UI thread when the "sent" popup
     * is dismissed and cleared by the thread itself, which ends its loop. It also stops a second
     * countdown from starting.
     */
    private boolean cooldown = false;
    /**
     * Wall-clock milliseconds at which the current countdown began. The thread derives the
     * remaining seconds from this value instead of counting ticks, so a late wake-up does not make
     * the display drift.
     */
    private long lastGetSMSTime = 0;

    /**
     * Opens the preferences file that every stored login value goes to, inflates the layout, and
     * registers the app id with the WeChat SDK before any button can use iwxapi.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferences = getSharedPreferences("DishCamera", Context.MODE_PRIVATE);
        setContentView(R.layout.activity_login_v2);

        // The true flag turns on the SDK's signature check. registerApp must run before any
        // sendReq call in the handlers.
        iwxapi = WXAPIFactory.createWXAPI(this, getString(R.string.wechat_id), true);
        iwxapi.registerApp(getString(R.string.wechat_id));

        // Back only closes the screen and leaves all stored login state unchanged.
        cQuery.id(R.id.btnBack).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.this.finish();
            }
        });
    }

    /**
     * All button wiring and the handling of an incoming code live in init, so they run on every
     * resume, not only at creation. Returning to this screen therefore rebinds the listeners. If
     * the intent still carries a code extra, it also repeats the token exchange.
     */
    @Override
    protected void onResume() {
        super.onResume();
        init();
    }

    /**
     * Binds the three login buttons, then picks the starting state. With a code extra it shows the
     * spinner and begins the token exchange. Without one it reveals the login form.
     */
    private void init() {
        cQuery.id(R.id.btnLogin).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // WeChat login needs the WeChat app installed. Without it, the user gets a popup
                // offering Cancel or a page to install it.
                if (iwxapi.isWXAppInstalled()) {
                    final SendAuth.Req req = new SendAuth.Req();
                    // The scope string lists the permissions requested. state is a fixed value and
                    // is not checked anywhere in this class.
                    req.scope = "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact";
                    req.state = "none";
                    iwxapi.sendReq(req);
                    // The activity closes right after sending, so nothing here waits for the SDK's
                    // reply. The flow continues only when a later start passes a "code" extra to
                    // init.
                    LoginActivity.this.finish();
                } else {
                    new CustomPopupDialog(LoginActivity.this).setContent(getString(R.string.login_wechat_popup_hint))
                            .setFirstButton(getString(R.string.text_cancel), new View.OnClickListener() {@Override public void onClick(View v) {}})
                            .setSecondButton(getString(R.string.login_wechat_popup_install), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Hands the install page to whatever app handles ACTION_VIEW
                                    // for that address.
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.wechat.com/cgi-bin/readtemplate?t=market_redirect"));
                                    startActivity(browserIntent);
                                }
                            }).show();
                }
            }
        });

        // Requests an SMS code for the entered number. Only emptiness is checked before sending.
        // Any other rejection comes back from the server as error_msg and is shown in a popup.
        cQuery.id(R.id.btnGetSMSCode).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cQuery.id(R.id.edPhoneNumber).getText().length() == 0) {
                    new CustomPopupDialog(LoginActivity.this).setContent(getString(R.string.login_input_null))
                            .setFirstButton(R.string.ok, new View.OnClickListener() {@Override public void onClick(View v) {}})
                            .show();
                } else {
                    showLoadingDialog();
                    Map<String, Object> params = new HashMap<>();
                    params.put("phone", cQuery.id(R.id.edPhoneNumber).getText().toString());
                    // exist_check is sent as 0 on every request from this screen.
                    params.put("exist_check", 0);
                    cQuery.ajax(ResourceTaker.getGetSMSCodeURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
                        public void callback(final String url, JSONObject object, AjaxStatus status) {
                            // Hidden first, so the loading dialog closes whatever the reply turns
                            // out to be.
                            hideLoadingDialog();
                            if (object != null) {
                                try {
                                    // result_code 1 means the code was sent. A reply without
                                    // result_code throws JSONException, which is only logged, so
                                    // the user sees no popup in that case.
                                    if (object.getInt("result_code") == 1) {
                                        new CustomPopupNoButton(LoginActivity.this).setContent(getString(R.string.login_sms_code_sent))
                                                .setIcon(R.drawable.tick)
                                                .setListener(new CustomPopupNoButton.CustomPopupListener() {
                                                    @Override
                                                    public void onDismiss() {
                                                        // The countdown starts only after the success popup
                                                        // dismisses, about 1500 ms later, and only if none
                                                        // is running. A second success during a countdown
                                                        // therefore starts no extra thread.
                                                        if (!cooldown) {
                                                            cooldown = true;
                                                            lastGetSMSTime = new Date().getTime();
                                                            // Disables the button and shows 59 at once, before
                                                            // the thread posts its first update.
                                                            cQuery.id(R.id.btnGetSMSCode).text("59").enabled(false);

                                                            new Thread() {
                                                                @Override
                                                                public void run() {
                                                                    // Each pass recomputes the time left from
                                                                    // lastGetSMSTime. The loop exits only after the
                                                                    // thread itself clears cooldown.
                                                                    while (cooldown) {
                                                                        // Example: 3400 ms after the start, (int) 3400 /
                                                                        // 1000 = 3, so the label reads 56. The label shows 0
                                                                        // from 59000 to 59999 ms. At 60000 ms the value
                                                                        // becomes -1 and the else branch ends the countdown.
                                                                        final int second = 59 - (int) (new Date().getTime() - lastGetSMSTime) / 1000;
                                                                        if (second > -1) {
                                                                            // Views may only be touched on the UI thread, so
                                                                            // each label update is posted with runOnUiThread.
                                                                            runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    cQuery.id(R.id.btnGetSMSCode).text("" + second);
                                                                                }
                                                                            });
                                                                            // Updating every 200 ms keeps the shown second
                                                                            // within a fifth of a second of the true remaining
                                                                            // time.
                                                                            try {
                                                                                sleep(200);
                                                                            } catch (InterruptedException e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                        } else {
                                                                            // Clearing the flag ends the while loop after this
                                                                            // pass, so the button reset below is posted exactly
                                                                            // once.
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
                                        // The server refused to send the code. Its error_msg
                                        // becomes the popup text.
                                        new CustomPopupNoButton(LoginActivity.this).setContent(object.getString("error_msg"))
                                                .setIcon(R.drawable.warning)
                                                .show(1500);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // A null object means no parseable JSON reply came back, for
                                // example after a network error. A generic "not sent" message is
                                // shown.
                                new CustomPopupNoButton(LoginActivity.this).setContent(getString(R.string.login_sms_code_not_sent))
                                        .setIcon(R.drawable.warning)
                                        .show(1500);
                            }
                        }
                    });
                }
            }
        });

        // Phone login posts the number and SMS code with the app version and platform. On success
        // it stores the session the same way the WeChat path does, but with wechatLogin false.
        cQuery.id(R.id.btnPhoneLogin).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cQuery.id(R.id.edPhoneNumber).getText().length() == 0 ||
                        cQuery.id(R.id.edSMSCode).getText().length() == 0) {
                    new CustomPopupDialog(LoginActivity.this).setContent(getString(R.string.login_input_null))
                            .setFirstButton(R.string.ok, new View.OnClickListener() {@Override public void onClick(View v) {}})
                            .show();
                } else {
                    // The form is hidden and the spinner shown while the request runs. It comes
                    // back for a null reply or an unrecognised result code, but not for -2 or a
                    // JSONException.
                    cQuery.id(R.id.layoutLogin).gone();
                    showLoadingChrysanthemum();
                    Map<String, Object> params = new HashMap<>();
                    params.put("phone", cQuery.id(R.id.edPhoneNumber).getText().toString());
                    params.put("valid_code", cQuery.id(R.id.edSMSCode).getText().toString());
                    params.put("version", getString(R.string.app_version));
                    params.put("platform", "android");
                    // openId is only set by checkProfile, so on this path it is null unless a
                    // WeChat profile check already ran in this instance.
                    Log.i(getClass().getName(), "do login to API server: openid=" + openId);
                    Log.i(getClass().getName(), "api server : " + ResourceTaker.getLoginURL());
                    cQuery.ajax(ResourceTaker.getLoginURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
                        public void callback(final String url, JSONObject object, AjaxStatus status) {
                            Log.i(getClass().getName(), "result from Login, status: " + status.getCode());
                            if (object != null) {
                                try {
                                    if (object.getInt("result_code") == 1) {
                                        // UPYUN_KEY and PAGE_SIZE are static fields on
                                        // ResourceTaker, so the values apply process-wide, not
                                        // just to this screen.
                                        ResourceTaker.UPYUN_KEY = object.getString("upyun_key");
                                        ResourceTaker.PAGE_SIZE = object.getInt("page_size");
                                        final UserInfo userInfo = new UserInfo();
                                        userInfo.authToken = object.getString("auth_token");
                                        userInfo.userId = object.getInt("id");
                                        userInfo.nickname = object.getString("nickname");
                                        // gender is normalised to 1 or 0: a server value of 1
                                        // stays 1, and any other value, for example 2, becomes 0.
                                        userInfo.gender = object.getInt("gender") == 1 ? 1 : 0;
                                        userInfo.avatar = object.getString("avatar");
                                        // phone is optional in the reply and defaults to an empty
                                        // string, so it is never null on this path.
                                        userInfo.phone = object.has("phone") ? object.getString("phone") : "";
                                        userInfo.isOpenPhone = object.getInt("is_open_phone");
                                        userInfo.isOpenPosts = object.getInt("is_open_posts");
                                        userInfo.wechatLogin = false;
                                        // Assigned only after every field is filled, so
                                        // ResourceTaker.userInfo is never seen half-built from
                                        // this path.
                                        ResourceTaker.userInfo = userInfo;

                                        // The same values are mirrored into preferences under
                                        // fixed keys. Key names, including "gemder", must stay
                                        // identical to the ones used wherever they are read back.
                                        SharedPreferences.Editor ed = sharedPreferences.edit();
                                        ed.putString("upyun_key", ResourceTaker.UPYUN_KEY);
                                        ed.putInt("page_size", ResourceTaker.PAGE_SIZE);
                                        ed.putString("auth_token", ResourceTaker.userInfo.authToken);
                                        ed.putInt("user_id", userInfo.userId);
                                        ed.putString("nickname", userInfo.nickname);
                                        ed.putInt("gemder", userInfo.gender);
                                        ed.putString("avatar", userInfo.avatar);
                                        ed.putString("phone", userInfo.phone);
                                        ed.putInt("is_open_phone", userInfo.isOpenPhone);
                                        ed.putInt("is_open_posts", userInfo.isOpenPosts);
                                        ed.putBoolean("wechat_login", false);
                                        // commit writes synchronously, so the values are stored
                                        // before the activity finishes.
                                        ed.commit();

                                        // Static flags other code can inspect. This class only
                                        // sets them and never clears them.
                                        ResourceTaker.BACK_FROM_LOGIN = true;
                                        Map<String, Object> params = new HashMap<>();
                                        params.put("auth_token", ResourceTaker.userInfo.authToken);
                                        params.put("push_token", JPushInterface.getRegistrationID(LoginActivity.this));
                                        params.put("platform", "android");
                                        // Uploads the push registration id with an empty callback.
                                        // The result is ignored, and login continues without
                                        // waiting for it.
                                        cQuery.ajax(ResourceTaker.getUploadPushTokenURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
                                            public void callback(String url, JSONObject object, AjaxStatus status) {}
                                        });

                                        hideLoadingChrysanthemum();
                                        // finish comes before the optional startActivity below.
                                        // The profile screen still opens, because finishing does
                                        // not cancel a later start.
                                        LoginActivity.this.finish();
                                        ResourceTaker.DO_LOG_IN = true;
                                        // New users, and users whose reply has an empty nickname,
                                        // are sent to fill in their profile. If is_new_user is
                                        // missing, getBoolean throws after finish has already run,
                                        // so the screen closes without opening the profile screen.
                                        if (object.getBoolean("is_new_user") || userInfo.nickname == null || userInfo.nickname.equals("")) {
                                            LoginActivity.this.startActivity(new Intent(LoginActivity.this, UserInfoActivity.class));
                                        }
                                    } else if (object.getInt("result_code") == -2) {
                                        // result_code -2 shows the server message and closes the
                                        // screen once the user confirms. The login form stays
                                        // hidden meanwhile.
                                        new CustomPopupDialog(LoginActivity.this).setContent(object.getString("error_msg"))
                                                .setFirstButton(R.string.ok, new View.OnClickListener() {@Override public void onClick(View v) { finish(); }})
                                                .show();
                                    } else {
                                        // Any other code quietly restores the form so the user can
                                        // try again. No message is shown.
                                        cQuery.id(R.id.layoutLogin).visibility(View.VISIBLE);
                                        hideLoadingChrysanthemum();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                cQuery.id(R.id.layoutLogin).visibility(View.VISIBLE);
                                hideLoadingChrysanthemum();
                            }
                        }
                    });
                }
            }
        });

        // The "code" extra is sent to the WeChat token endpoint below as the authorization code.
        // Its presence switches this screen into the exchange flow.
        String code = getIntent().getStringExtra("code");
        Log.d("login", "get auth token " + (sharedPreferences.getString("auth_token", null) != null));

        if (code != null) {
            showLoadingChrysanthemum();
            // Exchanges the code for tokens with a GET request. The base address, app id and
            // secret all come from string resources.
            String url = getString(R.string.wechat_api) + "/sns/oauth2/access_token?appid=" + getString(R.string.wechat_id) + "&secret=" + getString(R.string.wechat_key) + "&code=" + code + "&grant_type=authorization_code";
            Log.i(getClass().getName(), "do wx accesstoken");

            // AQuery passes a null json to the callback when the request fails or the body is not
            // JSON, which is what the outer null check handles.
            cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    Log.i(getClass().getName(), "get result :" + status.getError() + ", " + status.getCode());
                    if (json != null) {
                        Log.i(getClass().getName(), "wx auth result received");
                        // A reply containing errcode is an error. Only a reply without it carries
                        // the tokens.
                        if (!json.has("errcode")) {
                            try {
                                SharedPreferences.Editor ed = sharedPreferences.edit();
                                ed.putString("access_token", json.getString("access_token"));
                                ed.putString("refresh_token", json.getString("refresh_token"));
                                ed.putString("open_id", json.getString("openid"));
                                // expire_time is an absolute timestamp. For expires_in 7200 it is
                                // the current time plus 7,200,000 ms.
                                ed.putLong("expire_time", new Date().getTime() + json.getInt("expires_in") * 1000);
                                ed.commit();
                                // checkProfile reads the token and open id back from preferences,
                                // so the commit above must come first.
                                checkProfile();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Retry only reveals the login form and does not resend the exchange.
                            // Cancel closes the screen.
                            new CustomPopupDialog(LoginActivity.this).setContent(R.string.login_no_network)
                                    .setFirstButton(R.string.text_retry, new View.OnClickListener() {@Override public void onClick(View v) {cQuery.id(R.id.layoutLogin).visibility(View.VISIBLE);}})
                                    .setSecondButton(R.string.text_cancel, new View.OnClickListener() {@Override public void onClick(View v) {finish();}})
                                    .show();
                        }
                    } else {
                        // No JSON came back at all, so the form is shown and the spinner stopped.
                        cQuery.id(R.id.layoutLogin).visibility(View.VISIBLE);
                        hideLoadingChrysanthemum();
                    }
                }
            });
        } else {
            // Without a code there is nothing to exchange, so the screen just shows the login
            // form.
            cQuery.id(R.id.layoutLogin).visibility(View.VISIBLE);
        }

        // City list parsing is wrapped so that any exception is logged without interrupting the
        // login screen.
        try {
            Log.d("parse city", "start to get city");
            Utils.parseCityList(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls finish before super. The default back handling would also finish this activity, so the
     * net effect is that the screen closes.
     */
    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    /**
     * Fetches the WeChat profile with the saved token, then signs in to the app server with it. If
     * WeChat reports the token expired or invalid, it trades the refresh token for a new one and
     * calls itself again. If the refresh fails too, it clears auth_token and starts a new
     * authorization request.
     */
    private void checkProfile() {
        showLoadingChrysanthemum();
        // Read from preferences rather than passed in, so a call made after a refresh picks up the
        // newly saved tokens.
        accessToken = sharedPreferences.getString("access_token", null);
        openId = sharedPreferences.getString("open_id", null);
        String url = getString(R.string.wechat_api) + "/sns/userinfo?access_token=" + accessToken + "&openid=" + openId;
        Log.i(getClass().getName(), "wx profile request: openid=" + openId);
        cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                if (json != null) {
                    Log.i(getClass().getName(), "wx profile result : " + json.toString());
                    try {
                        // Profile fields are forwarded to the app's WeChat login endpoint. A
                        // profile without unionid makes getString throw, and that exception is
                        // only logged by the outer catch.
                        if (!json.has("errcode")) {
                            Map<String, Object> params = new HashMap<>();
                            params.put("access_token", accessToken);
                            params.put("openid", openId);
                            params.put("unionid", json.getString("unionid"));
                            params.put("gender", json.getInt("sex"));
                            params.put("avatar", json.getString("headimgurl"));
                            params.put("nickname", json.getString("nickname"));
                            params.put("version", getString(R.string.app_version));
                            params.put("platform", "android");
                            Log.i(getClass().getName(), "do login to API server: openid=" + openId);
                            Log.i(getClass().getName(), "api server : " + ResourceTaker.getWeiXinLoginURL());
                            cQuery.ajax(ResourceTaker.getWeiXinLoginURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
                                public void callback(final String url, JSONObject object, AjaxStatus status) {
                                    Log.i(getClass().getName(), "result from Login, status: " + status.getCode());
                                    if (object != null) {
                                        try {
                                            // Success handling mirrors the phone path. The
                                            // difference is that nickname, gender and avatar come
                                            // from the WeChat profile (json) rather than the
                                            // server reply, and wechatLogin is true.
                                            if (object.getInt("result_code") == 1) {
                                                ResourceTaker.UPYUN_KEY = object.getString("upyun_key");
                                                ResourceTaker.PAGE_SIZE = object.getInt("page_size");
                                                final UserInfo userInfo = new UserInfo();
                                                userInfo.authToken = object.getString("auth_token");
                                                userInfo.userId = object.getInt("id");
                                                userInfo.nickname = json.getString("nickname");
                                                // sex 1 maps to 1; any other value, such as 2 or 0,
                                                // maps to 0.
                                                userInfo.gender = json.getInt("sex") == 1 ? 1 : 0;
                                                userInfo.avatar = json.getString("headimgurl");
                                                userInfo.phone = object.has("phone") ? object.getString("phone") : "";
                                                userInfo.isOpenPhone = object.getInt("is_open_phone");
                                                userInfo.isOpenPosts = object.getInt("is_open_posts");
                                                userInfo.wechatLogin = true;
                                                ResourceTaker.userInfo = userInfo;

                                                SharedPreferences.Editor ed = sharedPreferences.edit();
                                                ed.putString("upyun_key", ResourceTaker.UPYUN_KEY);
                                                ed.putInt("page_size", ResourceTaker.PAGE_SIZE);
                                                ed.putString("auth_token", ResourceTaker.userInfo.authToken);
                                                ed.putInt("user_id", userInfo.userId);
                                                ed.putString("nickname", userInfo.nickname);
                                                ed.putInt("gemder", userInfo.gender);
                                                ed.putString("avatar", userInfo.avatar);
                                                ed.putString("phone", userInfo.phone);
                                                ed.putInt("is_open_phone", userInfo.isOpenPhone);
                                                ed.putInt("is_open_posts", userInfo.isOpenPosts);
                                                ed.putBoolean("wechat_login", true);
                                                ed.commit();

                                                // Analytics event carrying the user id and the open
                                                // id stored in preferences.
                                                HashMap<String, String> umengValue = new HashMap<>();
                                                umengValue.put("userid",""+userInfo.userId);
                                                umengValue.put("openid", sharedPreferences.getString("open_id", ""));

                                                ResourceTaker.BACK_FROM_LOGIN = true;
                                                MobclickAgent.onEvent(LoginActivity.this, "WeChatLogin", umengValue);
                                                Map<String, Object> params = new HashMap<>();
                                                params.put("auth_token", ResourceTaker.userInfo.authToken);
                                                params.put("push_token", JPushInterface.getRegistrationID(LoginActivity.this));
                                                params.put("platform", "android");
                                                Log.i(getClass().getName(), "reg ID = " + JPushInterface.getRegistrationID(LoginActivity.this));
                                                // The push id upload is fire-and-forget, as on the
                                                // phone path.
                                                cQuery.ajax(ResourceTaker.getUploadPushTokenURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
                                                    public void callback(String url, JSONObject object, AjaxStatus status) {}
                                                });

                                                hideLoadingChrysanthemum();
                                                // finish runs first. The phone-binding check below
                                                // still works, because the preferences object and
                                                // openId remain usable afterwards.
                                                LoginActivity.this.finish();
                                                ResourceTaker.DO_LOG_IN = true;

                                                /*
                                                Ask new users to bind a phone number, and users without one only
                                                once per open id (remembered in "saved_open_id").
                                                 */
                                                if (object.getBoolean("is_new_user")
                                                        || (
                                                            !sharedPreferences.getString("saved_open_id", "").contains(openId)
                                                                && (ResourceTaker.userInfo.phone == null
                                                                || ResourceTaker.userInfo.phone.trim().equals(""))
                                                        )) {

                                                    startActivity(new Intent(LoginActivity.this, PhoneBindingActivity.class));

                                                    // Appends the open id plus a comma to saved_open_id,
                                                    // so "a1," becomes "a1,b2,". The contains check
                                                    // above then skips this id next time. The editor
                                                    // from the success branch is reused for this second
                                                    // commit.
                                                    ed.putString("saved_open_id", sharedPreferences.getString("saved_open_id", "") + openId + ",");
                                                    ed.commit();
                                                }
                                            } else if (object.getInt("result_code") == -2) {
                                                // result_code -2 shows the server message and closes
                                                // the screen on confirmation.
                                                new CustomPopupDialog(LoginActivity.this).setContent(object.getString("error_msg"))
                                                        .setFirstButton(R.string.ok, new View.OnClickListener() {@Override public void onClick(View v) { finish(); }})
                                                        .show();
                                            } else {
                                                // Other result codes rebind the WeChat button with
                                                // the same handler init installs and bring the form
                                                // back, so the user can start over.
                                                cQuery.id(R.id.btnLogin).clicked(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        if (iwxapi.isWXAppInstalled()) {
                                                            final SendAuth.Req req = new SendAuth.Req();
                                                            req.scope = "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact";
                                                            req.state = "none";
                                                            iwxapi.sendReq(req);
                                                            LoginActivity.this.finish();
                                                        } else {
                                                            new CustomPopupDialog(LoginActivity.this).setContent(getString(R.string.login_wechat_popup_hint))
                                                                    .setFirstButton(getString(R.string.text_cancel), new View.OnClickListener() {@Override public void onClick(View v) {}})
                                                                    .setSecondButton(getString(R.string.login_wechat_popup_install), new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View v) {
                                                                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.wechat.com/cgi-bin/readtemplate?t=market_redirect"));
                                                                            startActivity(browserIntent);
                                                                        }
                                                                    }).show();
                                                        }
                                                    }
                                                });
                                                hideLoadingChrysanthemum();
                                                cQuery.id(R.id.layoutLogin).visibility(View.VISIBLE);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        cQuery.id(R.id.layoutLogin).visibility(View.VISIBLE);
                                        hideLoadingChrysanthemum();
                                    }
                                }
                            });
                        } else {
                            // Only the two token codes below lead to a refresh. Any other errcode
                            // is only logged.
                            Log.w(getClass().getName(), "wx error: " + json.toString());
                            if (json.getInt("errcode") == 42001 || json.getInt("errcode") == 40001) { // access token expired or invalid
                                // Builds the refresh request from the refresh_token saved during
                                // the code exchange. Unlike the code exchange, this request
                                // carries no secret.
                                String refreshUrl = getString(R.string.wechat_api) + "/sns/oauth2/refresh_token?appid=" + getString(R.string.wechat_id) +
                                        "&refresh_token=" + sharedPreferences.getString("refresh_token", null) + "&grant_type=refresh_token";
                                cQuery.ajax(refreshUrl, JSONObject.class, new AjaxCallback<JSONObject>() {
                                    @Override
                                    public void callback(String url, JSONObject json, AjaxStatus status) {
                                        if (json != null) {
                                            Log.i(getClass().getName(), "wx refresh result received");
                                            try {
                                                // A successful refresh saves the new tokens the same
                                                // way the code exchange does, then re-runs
                                                // checkProfile, which reads them back.
                                                if (!json.has("errcode")) {
                                                    SharedPreferences.Editor ed = sharedPreferences.edit();
                                                    ed.putString("access_token", json.getString("access_token"));
                                                    ed.putString("refresh_token", json.getString("refresh_token"));
                                                    ed.putString("open_id", json.getString("openid"));
                                                    ed.putLong("expire_time", new Date().getTime() + json.getInt("expires_in") * 1000);
                                                    ed.commit();
                                                    checkProfile();
                                                } else {
                                                    // The refresh failed. The stored auth_token is
                                                    // cleared and a fresh WeChat authorization request
                                                    // is sent without the installed-app check, then this
                                                    // screen closes.
                                                    SharedPreferences.Editor ed = sharedPreferences.edit();
                                                    ed.putString("auth_token", null);
                                                    ed.commit();
                                                    final SendAuth.Req req = new SendAuth.Req();
                                                    req.scope = "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact";
                                                    req.state = "none";
                                                    iwxapi.sendReq(req);
                                                    LoginActivity.this.finish();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            // A network failure during refresh restores the login
                                            // form.
                                            cQuery.id(R.id.layoutLogin).visibility(View.VISIBLE);
                                            hideLoadingChrysanthemum();
                                        }
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // No profile reply came back, so the form is restored and the spinner stopped.
                    cQuery.id(R.id.layoutLogin).visibility(View.VISIBLE);
                    hideLoadingChrysanthemum();
                }
            }
        });
    }

    /**
     * Shows the spinner image and starts its frame animation. The image's background must be an
     * AnimationDrawable, or the cast throws. The assert only runs when Java assertions are
     * enabled.
     */
    public void showLoadingChrysanthemum() {
        ImageView image = (ImageView)findViewById(R.id.imgChrysanthemum);
        image.setVisibility(View.VISIBLE);

        AnimationDrawable anim = (AnimationDrawable)image.getBackground();
        assert anim != null;
        anim.start();
    }

    /**
     * Reverse of showLoadingChrysanthemum: hides the image and stops its animation, so frames do
     * not keep advancing while it is gone.
     */
    public void hideLoadingChrysanthemum() {
        ImageView image = (ImageView)findViewById(R.id.imgChrysanthemum);
        image.setVisibility(View.GONE);

        AnimationDrawable anim = (AnimationDrawable)image.getBackground();
        assert anim != null;
        anim.stop();
    }
}
