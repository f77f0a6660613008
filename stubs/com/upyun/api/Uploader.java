// Stand-in for the UpYun form-upload SDK (file storage): stores the file on this machine, in
// the folder named by the system property "upyun.dir" (default java.io.tmpdir + "/upyun"),
// under the policy's save-key made into one file name ("/" and odd characters -> "_"), and
// returns "/" + that name. A missing or unreadable file, or a bad policy, throws IOException.
// The fifth argument is not used.
package com.upyun.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

import android.util.Base64;

public class Uploader {
	/**
	 * signature and bucket are never read, so nothing checks the signature; the UpYun SDK sends
	 * both with the file to UpYun's server, which checks them.
	 */
	public static String upload(String policy, String signature, String bucket, String filePath, Object unused) throws IOException {
		String name;
		try {
			String key = new JSONObject(new String(Base64.decode(policy, Base64.DEFAULT))).getString("save-key");
			name = key.replaceAll("^/+", "").replaceAll("[^A-Za-z0-9._-]", "_");
		} catch (Exception e) {
			throw new IOException("bad policy: " + e);
		}
		if (name.length() == 0)
			name = "upload_" + System.currentTimeMillis();
		File dir = new File(System.getProperty("upyun.dir", System.getProperty("java.io.tmpdir") + "/upyun"));
		dir.mkdirs();
		InputStream in = new FileInputStream(filePath);
		try {
			OutputStream out = new FileOutputStream(new File(dir, name));
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;)
					out.write(buf, 0, n);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return "/" + name;
	}
}
