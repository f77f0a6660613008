/*
 * Stand-in for the WeChat SDK (sign-in and share service), which this machine cannot reach.
 * isWXAppInstalled: PackageManager knows package "com.tencent.mm"; isWXAppSupportAPI: the same.
 * sendReq: only when it is installed, starts an activity intent with action "wxapi.SEND_REQ" for
 * that package carrying the request, and returns true; otherwise returns false.
 * handleIntent reads what WeChat sends back from the intent's extras:
 *   "_wxapi_basereq_openid" (String): present = a request from WeChat -> handler.onReq
 *   "_wxapi_command_type" (int): otherwise, a response of this type -> handler.onResp
 *       (1 = sign-in: SendAuth.Resp with code = "_wxapi_sendauth_resp_token")
 *   "_wxapi_basereq_transaction" (String): the request's transaction
 * The request intent carries "_wxapi_appid", "_wxapi_command_type", "_wxapi_basereq_transaction",
 * for sign-in "_wxapi_sendauth_req_scope"/"_wxapi_sendauth_req_state", for a share
 * "_wxapi_sendmessagetowx_req_scene", "_wxapi_message_title"/"_wxapi_message_description"
 * and, for a web page, "_wxapi_webpage_url".
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

public class WXAPIFactory {
	private static final String WX_PACKAGE = "com.tencent.mm";

	/**
	 * checkSignature is never read here, while in the WeChat SDK it turns on checking the
	 * installed WeChat's signature.
	 */
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXApi(context, appId);
	}

	private static class WXApi implements IWXAPI {
		private final Context context;
		private String appId;

		WXApi(Context context, String appId) {
			this.context = context;
			this.appId = appId;
		}

		/**
		 * This only stores the id and returns true, while the WeChat SDK registers the app with
		 * the WeChat app itself.
		 */
		public boolean registerApp(String appId) {
			this.appId = appId;
			return true;
		}

		public boolean isWXAppInstalled() {
			try {
				context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		/**
		 * This only checks that WeChat is installed, while the WeChat SDK also checks that the
		 * installed version supports the API.
		 */
		public boolean isWXAppSupportAPI() {
			return isWXAppInstalled();
		}

		public boolean sendReq(BaseReq req) {
			if (!isWXAppInstalled())
				return false;
			Intent i = new Intent("wxapi.SEND_REQ").setPackage(WX_PACKAGE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra("_wxapi_appid", appId).putExtra("_wxapi_basereq_transaction", req.transaction);
			if (req instanceof SendAuth.Req) {
				SendAuth.Req r = (SendAuth.Req) req;
				i.putExtra("_wxapi_command_type", 1).putExtra("_wxapi_sendauth_req_scope", r.scope).putExtra("_wxapi_sendauth_req_state", r.state);
			} else if (req instanceof SendMessageToWX.Req) {
				SendMessageToWX.Req r = (SendMessageToWX.Req) req;
				i.putExtra("_wxapi_command_type", 2).putExtra("_wxapi_sendmessagetowx_req_scene", r.scene);
				if (r.message != null) {
					i.putExtra("_wxapi_message_title", r.message.title).putExtra("_wxapi_message_description", r.message.description);
					if (r.message.mediaObject instanceof WXWebpageObject)
						i.putExtra("_wxapi_webpage_url", ((WXWebpageObject) r.message.mediaObject).webpageUrl);
				}
			}
			try {
				context.startActivity(i);
			} catch (Exception e) {
				Log.w("WXAPI", "sendReq: " + e);
			}
			return true;
		}

		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null)
				return false;
			if (intent.hasExtra("_wxapi_basereq_openid")) {
				BaseReq req = new BaseReq();
				req.openId = intent.getStringExtra("_wxapi_basereq_openid");
				req.transaction = intent.getStringExtra("_wxapi_basereq_transaction");
				handler.onReq(req);
				return true;
			}
			if (!intent.hasExtra("_wxapi_command_type"))
				return false;
			final int type = intent.getIntExtra("_wxapi_command_type", 0);
			BaseResp resp;
			if (type == 1) {
				SendAuth.Resp r = new SendAuth.Resp();
				r.code = intent.getStringExtra("_wxapi_sendauth_resp_token");
				resp = r;
			} else {
				resp = new BaseResp() {
					public int getType() {
						return type;
					}
				};
			}
			handler.onResp(resp);
			return true;
		}
	}
}
