/*
 * Receives WeChat SDK callbacks for this app. On creation it builds and registers an API client
 * with the app id from resources, then passes the launching intent to an inline handler. A request
 * is logged and the activity closes. An auth response with a usable code starts LoginActivity with
 * that code as the "code" extra. Each handler path finishes the activity.
 */
package com.albebex.camera.wxapi;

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

		Log.d("wechat",  "we entyr act start!!!!");

		iwxapi = WXAPIFactory.createWXAPI(this, getString(R.string.wechat_id), true);
		iwxapi.registerApp(getString(R.string.wechat_id));

		iwxapi.handleIntent(getIntent(), new IWXAPIEventHandler() {

			@Override
			public void onReq(BaseReq baseReq) {

				Log.i(getClass().getName(), "openid = " + baseReq.openId);
				finish();
			}

			@Override
			public void onResp(BaseResp baseResp) {
				Log.i(getClass().getName(), "on baseResp");
				// 1: response to a SendAuth request
				if (baseResp.getType() == 1) {
					String code = ((SendAuth.Resp) baseResp).code;
					Log.i(getClass().getName(), "code = " + code);
					// Both a null code and the literal text "null" are rejected, so LoginActivity
					// is never started without a code.
					if (code != null && !code.equals("null")) {
						WXEntryActivity.this.startActivity(new Intent(WXEntryActivity.this, LoginActivity.class).putExtra("code", code));
					}
					finish();
				} else {
					// Any other response type is only logged by its number before closing.
					Log.i(getClass().getName(), "" + baseResp.getType());
					finish();
				}
			}
			
		});
		
	}

}
