/*
 * Loads one picture through load, shows it and lets the user turn it in 90 degree steps. On next
 * it saves the current bitmap with write and routes the path by the intent flags. A business card
 * goes into the draft and back to LocationSelActivity, and an avatar goes into userInfo with an
 * avatar upload started. Anything else becomes a new draft image and goes on to CardEditActivity.
 * load and write are static so CardEditActivity can build an edited copy without this screen.
 */
package com.albebex.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.View;

import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.albebex.camera.db.Draft;
import com.albebex.camera.db.DraftImage;
import com.albebex.camera.service.UploadService;
import com.albebex.camera.taker.ResourceTaker;
import com.albebex.camera.tools.Utils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shows one photo (upright, an avatar cropped square), lets it be turned, and writes the edited
 * copy that the upload sends. A dish photo goes on to the card, a business card back to the
 * location step, an avatar to the profile.
 */
public class PhotoEditActivity extends _AbstractActivity {
	private String origin;
	private Bitmap photo;
	private boolean selBusiness, selUserinfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_edit);
		origin = getIntent().getStringExtra("origin_pic");
		selBusiness = getIntent().getBooleanExtra("sel_business_photo", false);
		selUserinfo = getIntent().getBooleanExtra("sel_userinfo_photo", false);
		// An avatar is loaded square; photo is null when the file could not be read.
		photo = load(origin, selUserinfo);
		cQuery.id(R.id.imgPhoto).image(photo);
		cQuery.id(R.id.back_btn).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		cQuery.id(R.id.btnRotate).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (photo == null)
					return;
				Matrix m = new Matrix();
				m.postRotate(90);
				// Each press builds a new bitmap from the current one, so photo always holds the
				// picture as turned so far and four presses return to the start.
				photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), m, true);
				cQuery.id(R.id.imgPhoto).image(photo);
			}
		});
		cQuery.id(R.id.next_btn).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String edited = write(photo);
				// Also reached when photo is null, since compress on it throws inside write.
				if (edited == null) {
					new CustomPopupNoButton(PhotoEditActivity.this).setContent(R.string.screens_photo_edit_failed).setIcon(R.drawable.warning).show(1500);
					return;
				}
				if (selBusiness) {
					Draft draft = Utils.getDraft(PhotoEditActivity.this);
					draft.businesscard = edited;
					Utils.saveDraft(PhotoEditActivity.this, draft);
					startActivity(new Intent(PhotoEditActivity.this, LocationSelActivity.class));
				} else if (selUserinfo) {
					ResourceTaker.userInfo.avatar = edited;
					startService(new Intent(PhotoEditActivity.this, UploadService.class).putExtra(UploadService.UPLOAD_TASK_EXTRA,
							UploadService.TASK_UPLOAD_USERINFO_AVATAR));
					startActivity(new Intent(PhotoEditActivity.this, UserInfoActivity.class));
				} else {
					DraftImage image = new DraftImage();
					image.originpic = origin;
					image.editpic = edited;
					image.page = -1;
					Utils.saveDraftImage(PhotoEditActivity.this, image, -1);
					startActivity(new Intent(PhotoEditActivity.this, CardEditActivity.class));
				}
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back returns to the screen that led here. A dish photo goes to the card only if the
		// draft already has images; otherwise this screen just finishes.
		if (selBusiness)
			startActivity(new Intent(this, LocationSelActivity.class));
		else if (selUserinfo)
			startActivity(new Intent(this, UserInfoActivity.class));
		else if (Utils.getDraftImages(this).size() > 0)
			startActivity(new Intent(this, CardEditActivity.class));
		finish();
	}

	/**
	 * Decodes the picture at most 1280 px on its longer side and turns it upright by its EXIF
	 * orientation; square crops the centre. Null when it cannot be read.
	 */
	public static Bitmap load(String path, boolean square) {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating pixels.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, o);
			o.inSampleSize = 1;
			// Doubles the sample size until the longer side fits. For example, 4000x3000 checks
			// 4000, then 2000, then 1000, giving inSampleSize 4 and a bitmap of about 1000x750.
			while (Math.max(o.outWidth, o.outHeight) / o.inSampleSize > 1280)
				o.inSampleSize *= 2;
			o.inJustDecodeBounds = false;
			Bitmap b = BitmapFactory.decodeFile(path, o);
			int exif = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			Matrix m = new Matrix();
			m.postRotate(exif == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : exif == ExifInterface.ORIENTATION_ROTATE_180 ? 180
					: exif == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
			// The square is cut before the rotation matrix applies; for example, 1000x750 gives a
			// 750 square starting at x 125, y 0, which is then turned.
			int s = Math.min(b.getWidth(), b.getHeight());
			if (square)
				return Bitmap.createBitmap(b, (b.getWidth() - s) / 2, (b.getHeight() - s) / 2, s, s, m, true);
			return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
		} catch (Exception e) {
			// An unreadable file decodes to null, so b.getWidth throws and lands here, and the
			// result is null.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes the bitmap as a new JPEG under PHOTO_ROOT_DIR and returns its path, or null.
	 */
	public static String write(Bitmap b) {
		try {
			File dir = new File(ResourceTaker.PHOTO_ROOT_DIR);
			dir.mkdirs();
			// createTempFile makes a new file with a unique name on each call, so earlier edits
			// are never overwritten.
			File f = File.createTempFile("edit_", ".jpg", dir);
			FileOutputStream out = new FileOutputStream(f);
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return f.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
