/*
 * Confirmation screen whose back and OK buttons share one listener that only finishes it.
 */
package com.albebex.camera;

import android.os.Bundle;
import android.view.View;

import com.pelrinor.util._AbstractActivity;

/**
 * Tells the user that a report or a correction was received.
 */
public class ErrorResultActivity extends _AbstractActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error_result);
		// ErrorCorrectActivity finishes itself after opening this screen, so closing it does not
		// return to the sent form.
		View.OnClickListener close = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		findViewById(R.id.back_btn).setOnClickListener(close);
		findViewById(R.id.btnOK).setOnClickListener(close);
	}
}
