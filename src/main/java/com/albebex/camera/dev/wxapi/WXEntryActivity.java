/*
 * Receives WeChat SDK callbacks: onCreate registers the app ID from resources and passes the
 * launching intent to the SDK, which calls back onResp or onReq. An auth response with a usable
 * code forwards that code to LoginActivity. Each callback then finishes this activity, so it does
 * not stay on screen.
 */
package com.albebex.camera.dev.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.albebex.camera.LoginActivity;
import com.albebex.camera.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity {

	private IWXAPI iwxapi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("wechat", "we entyr act start!!!!");
		iwxapi = WXAPIFactory.createWXAPI(this, getString(R.string.wechat_id), true);
		iwxapi.registerApp(getString(R.string.wechat_id));
		iwxapi.handleIntent(getIntent(), new IWXAPIEventHandler() {

			@Override
			public void onResp(BaseResp baseResp) {
				Log.i(getClass().getName(), "on baseResp");
				// type 1 is the auth (login) response
				if (baseResp.getType() == 1) {
					String code = ((SendAuth.Resp) baseResp).code;
					Log.i(getClass().getName(), "code = " + code);

					// The literal string null is rejected as well as a null reference, so only a
					// real code starts login.
					if (code != null && !code.equals("null")) {
						startActivity(new Intent(WXEntryActivity.this, LoginActivity.class).putExtra("code", code));
					}

					// Finishing here returns control to LoginActivity, or to the previous screen
					// when no code arrived.
					finish();

				} else {
					Log.i(getClass().getName(), baseResp.getType() + "");
					finish();
				}
			}

			@Override
			public void onReq(BaseReq baseReq) {
				Log.i(getClass().getName(), "openid = " + baseReq.openId);
				finish();
			}
		});
	}

}
