/*
 * Opens the system camera to shoot into a new timestamped JPEG at the external storage root. It
 * then passes that file path to PhotoEditActivity and closes itself. The business-card flag read
 * from the intent is passed along, and a cancelled business-card shot goes back to
 * LocationSelActivity.
 */
package com.albebex.camera;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.pelrinor.util._AbstractActivity;

import java.io.File;

/**
 * Takes a photo with the system camera and hands it to PhotoEditActivity. With
 * "get_business_card" the photo becomes the draft's business card.
 */
public class CaptureActivity extends _AbstractActivity {
	private File photoFile;
	private boolean businessCard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		businessCard = getIntent().getBooleanExtra("get_business_card", false);
		// The path is fixed before the camera starts because EXTRA_OUTPUT makes the camera write
		// there, and onActivityResult only gets back a result code, not the picture.
		photoFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "capture_" + System.currentTimeMillis() + ".jpg");
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		i.putExtra("orientation", 0);
		i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
		startActivityForResult(i, 117);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			Intent intent = new Intent(this, PhotoEditActivity.class);
			intent.putExtra("origin_pic", photoFile.getAbsolutePath());
			if (businessCard)
				intent.putExtra("sel_business_photo", true);
			startActivity(intent);
		} else if (businessCard) {
			// LocationSelActivity closed itself when it opened the camera
			startActivity(new Intent(this, LocationSelActivity.class));
		}
		// Finishes in every case, so the capture screen never stays on the back stack.
		finish();
	}
}
