// Stand-in for the UpYun form-upload SDK (file storage): makes the upload policy (Base64 of
// the JSON {bucket, expiration, save-key}) and its signature (MD5 hex).
package com.upyun.api.utils;

import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import android.util.Base64;

public class UpYunUtils {
	public static String makePolicy(String saveKey, long expiration, String bucket) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("bucket", bucket);
		m.put("expiration", expiration);
		m.put("save-key", saveKey);
		return Base64.encodeToString(new JSONObject(m).toString().getBytes(), Base64.NO_WRAP);
	}

	public static String signature(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
				b.append(String.format("%02x", x & 0xff));
			return b.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
