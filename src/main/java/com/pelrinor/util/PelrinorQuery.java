/*
 * Android Query subclass that adds a few view helpers, checks every ajax reply for an expired
 * session, and RSA-encrypts strings with a public key read from the assets. Both ajax overloads
 * wrap the caller's callback. A JSON reply whose result_code is -1 clears the saved token, the
 * user info and the local database, removes the push alias, and shows a dialog that leads to
 * LoginActivity; the caller's callback is then not invoked. Every other reply, including non-JSON
 * ones, reaches the caller unchanged. rsaEncode copies the key asset to a cache file, parses it as
 * X.509 and encrypts with it.
 */
package com.pelrinor.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.androidquery.AbstractAQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.albebex.camera.LoginActivity;
import com.albebex.camera.R;
import com.albebex.camera.db.DatabaseHelper;
import com.albebex.camera.taker.ResourceTaker;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

public class PelrinorQuery extends AbstractAQuery<PelrinorQuery> {

	public PelrinorQuery(Activity act) {
		super(act);
	}

	public PelrinorQuery(View root) {
		super(root);
	}

	public PelrinorQuery(Activity act, View root) {
		super(act, root);
	}

	public PelrinorQuery(Context context) {
		super(context);
	}
	
	/**
	 * Acts on the view chosen by the last id() call and returns this for chaining, like the other
	 * AQuery setters.
	 */
	public PelrinorQuery selected(boolean selected) {
		getView().setSelected(selected);
		return this;
	}
	
	@Override
	public <K> PelrinorQuery ajax(String url, Class<K> type, final AjaxCallback<K> callback) {
		return super.ajax(url, type, new AjaxCallback<K>(){
			@Override
			public void callback(String url, K object, AjaxStatus status) {
				// If result_code is absent or not a number, getInt throws and the reply goes to
				// the caller. If error_msg is missing, getString throws after the logout steps, so
				// the caller also gets the reply.
				try {
					// -1 is invalid session token, logged out immediately
					if(object instanceof JSONObject && ((JSONObject) object).getInt("result_code") == -1) {
						SharedPreferences sp = PelrinorQuery.this.getContext().getSharedPreferences("DishCamera", Context.MODE_PRIVATE);
						SharedPreferences.Editor spe = sp.edit();
						// Putting null for a key removes that entry, so auth_token is gone after
						// commit.
						spe.putString("auth_token", null);
						spe.commit();
						// Static session state is reset so other screens see the user as logged
						// out.
						ResourceTaker.userInfo = null;
						ResourceTaker.IS_LOGGED_OUT = true;

						DatabaseHelper databaseHelper = OpenHelperManager.getHelper(PelrinorQuery.this.getContext(), DatabaseHelper.class);
						databaseHelper.clearAll();

						// A null alias unbinds this device from the user for push; the result is
						// ignored.
						JPushInterface.setAlias(PelrinorQuery.this.getContext(), null, new TagAliasCallback() {
							@Override
							public void gotResult(int arg0, String arg1, Set<String> arg2) {}
						});
						//Show dialog
						new CustomPopupDialog(PelrinorQuery.this.getContext()).setContent(((JSONObject) object).getString("error_msg")).setFirstButton(R.string.ok, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								PelrinorQuery.this.getContext().startActivity(new Intent(PelrinorQuery.this.getContext(), LoginActivity.class));
							}
						}).show();
						// Returning here means the caller's callback never runs for this reply.
						return;
					}
				} catch (JSONException e) {	}
				callback.callback(url, object, status);
			}
		});
	}
	
	@Override
	public <K> PelrinorQuery ajax(String url, Map<String, ?> params, Class<K> type, final AjaxCallback<K> callback) {
		// Same session check as the overload above, for requests that send parameters.
		return super.ajax(url, params, type, new AjaxCallback<K>(){
			@Override
			public void callback(String url, K object, AjaxStatus status) {
				try {
					// -1 is invalid session token, logged out immediately
					if(object instanceof JSONObject && ((JSONObject) object).getInt("result_code") == -1) {
						SharedPreferences sp = PelrinorQuery.this.getContext().getSharedPreferences("DishCamera", Context.MODE_PRIVATE);
						SharedPreferences.Editor spe = sp.edit();
						spe.putString("auth_token", null);
						spe.commit();
						ResourceTaker.userInfo = null;
						ResourceTaker.IS_LOGGED_OUT = true;

						DatabaseHelper databaseHelper = OpenHelperManager.getHelper(PelrinorQuery.this.getContext(), DatabaseHelper.class);
						databaseHelper.clearAll();

						JPushInterface.setAlias(PelrinorQuery.this.getContext(), null, new TagAliasCallback() {
							@Override
							public void gotResult(int arg0, String arg1, Set<String> arg2) {}
						});
						//Show dialog
						new CustomPopupDialog(PelrinorQuery.this.getContext()).setContent(((JSONObject) object).getString("error_msg")).setFirstButton(R.string.ok, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								PelrinorQuery.this.getContext().startActivity(new Intent(PelrinorQuery.this.getContext(), LoginActivity.class));
							}
						}).show();
						return;
					}
				} catch (JSONException e) {	}
				callback.callback(url, object, status);
			}
		});
	}
	/**
	 * Returns null on any failure, such as a missing asset or a message too long for one RSA
	 * block, because every exception is swallowed. message.getBytes() uses the platform default
	 * charset.
	 */
	public byte[] rsaEncode(String message) {
		byte[] encrypted = null;
		try {
			Log.i(getClass().getName(), "start rsa");
			Cipher cipher = Cipher.getInstance("RSA");
			// The key is read again from the assets on every call.
			cipher.init(Cipher.ENCRYPT_MODE, getPublicKey("id_rsa.pub"));
			Log.i(getClass().getName(), "finish rsa");
			encrypted = cipher.doFinal(message.getBytes());
		} catch (Exception e) {}
		return encrypted;
	}
	private PublicKey getPublicKey(String filename) throws Exception {
		// If the copy fails, f is null and new FileInputStream throws, so rsaEncode returns null.
		File f = createFileFromInputStream(getContext().getAssets().open(filename));
		FileInputStream fis = new FileInputStream(f);
		DataInputStream dis = new DataInputStream(fis);
		// The whole file is read as key bytes, and X509EncodedKeySpec expects a DER-encoded
		// SubjectPublicKeyInfo.
		byte[] keyBytes = new byte[(int)f.length()];
		dis.readFully(keyBytes);
		dis.close();
		X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		return kf.generatePublic(spec);
	}
	/**
	 * Copies the stream into a fixed name in the app cache directory, overwriting any earlier
	 * copy, and returns null on IOException.
	 */
	private File createFileFromInputStream(InputStream inputStream) { 
		File f = null;
		try {
			// app-private cache dir; the process working directory is not writable
			f = new File(getContext().getCacheDir(), "rsa_file");
			OutputStream outputStream = new FileOutputStream(f); 
			byte buffer[] = new byte[1024];
			int length = 0; 
			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			while((length = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer,0,length); 
			}
			outputStream.close(); 
			inputStream.close(); 
		} catch (IOException e) {
			f = null;
		}
		return f; 
	}
	/**
	 * Both getSelected and getVisibility read from the view currently targeted by id().
	 */
	public boolean getSelected() {
		return getView().isSelected();
	}
	public int getVisibility() {
		return getView().getVisibility();
	}
}
