/*
 * Encodes a bitmap as PNG bytes in memory and can recycle the bitmap once done. PNG is lossless,
 * so the quality argument of 100 is ignored.
 */
package com.albebex.camera.wxapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Helpers for WeChat share messages.
 */
public class Util {

	/** The bitmap as PNG bytes (thumbData / imageData of a message); recycled when asked. */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		// Recycling comes only after compress, because a recycled bitmap can no longer be read.
		if (needRecycle)
			bmp.recycle();
		return out.toByteArray();
	}
}
