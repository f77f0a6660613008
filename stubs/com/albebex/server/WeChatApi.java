/*
 * Stand-in for WeChat's web API (a sign-in service this machine cannot reach), answered by BackendServer under
 * /wechat/ (the app's R.string.wechat_api): sns/oauth2/access_token (a code for tokens), sns/oauth2/refresh_token and
 * sns/userinfo. code() plays the WeChat app on the device: its signed-in account grants the sign-in and gets a
 * one-time code. Each account has its own openid and unionid; unknown codes and tokens get WeChat's errcode reply.
 */
package com.albebex.server;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class WeChatApi {
	static final int EXPIRES_IN = 7200;

	static class Account {
		String openid, unionid, nickname;
		int sex;
	}

	final Random random = new SecureRandom();
	final Map<String, Account> accounts = new HashMap<String, Account>();
	final Map<String, Account> codes = new HashMap<String, Account>(), refresh = new HashMap<String, Account>();
	final Map<String, Object[]> tokens = new HashMap<String, Object[]>();

	String id() {
		return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
	}

	/** The WeChat app signed in as this account (made on first use) grants the app's sign-in: a one-time code. */
	public synchronized String code(String nickname, int sex) {
		Account a = accounts.get(nickname);
		if (a == null) {
			accounts.put(nickname, a = new Account());
			a.openid = "o" + id();
			a.unionid = "u" + id();
			a.nickname = nickname;
			a.sex = sex;
		}
		String code = id();
		codes.put(code, a);
		return code;
	}

	/**
	 * Only the code, refresh_token, access_token and openid parameters are read; appid, secret and
	 * grant_type, which WeChat's API requires, are ignored here.
	 */
	synchronized JSONObject answer(String path, Map<String, String> p) throws Exception {
		if (path.equals("sns/oauth2/access_token")) {
			Account a = codes.remove(p.get("code"));
			if (a == null)
				return error(40029, "invalid code");
			String r = id();
			refresh.put(r, a);
			return grant(a, r);
		} else if (path.equals("sns/oauth2/refresh_token")) {
			Account a = refresh.get(p.get("refresh_token"));
			// Refresh tokens here never expire and are never replaced, unlike WeChat's, which
			// expire.
			return a == null ? error(40030, "invalid refresh_token") : grant(a, p.get("refresh_token"));
		} else if (path.equals("sns/userinfo")) {
			Object[] t = tokens.get(p.get("access_token"));
			if (t == null || !((Account) t[0]).openid.equals(p.get("openid")))
				return error(40001, "invalid credential, access_token is invalid or not latest");
			if (System.currentTimeMillis() > (Long) t[1])
				return error(42001, "access_token expired");
			Account a = (Account) t[0];
			// Unlike WeChat's reply, the profile has no province, city, country or privilege
			// fields, and headimgurl is always empty.
			return new JSONObject().put("openid", a.openid).put("nickname", a.nickname).put("sex", a.sex)
					.put("headimgurl", "").put("unionid", a.unionid);
		}
		return error(40066, "invalid url");
	}

	/** A new access token for the account, renewed by its refresh token. */
	JSONObject grant(Account a, String refreshToken) throws Exception {
		String access = id();
		tokens.put(access, new Object[] { a, System.currentTimeMillis() + EXPIRES_IN * 1000L });
		return new JSONObject().put("access_token", access).put("expires_in", EXPIRES_IN).put("refresh_token", refreshToken)
				.put("openid", a.openid).put("scope", "snsapi_userinfo");
	}

	static JSONObject error(int code, String msg) throws Exception {
		return new JSONObject().put("errcode", code).put("errmsg", msg);
	}
}
