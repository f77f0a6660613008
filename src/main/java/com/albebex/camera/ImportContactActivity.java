/*
 * Consent step before the address book is read: import opens ContactListActivity, forwarding the
 * incoming fromNewFriend flag unchanged, and both buttons close this screen.
 */
package com.albebex.camera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelrinor.util._AbstractActivity;

/**
 * Asks before the phone's contacts are read; ContactListActivity does the import.
 */
public class ImportContactActivity extends _AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_contact);
		cQuery.id(R.id.back_btn).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		cQuery.id(R.id.btnImport).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A missing flag is forwarded as false, which gives the list its done button.
				startActivity(new Intent(ImportContactActivity.this, ContactListActivity.class).putExtra("fromNewFriend",
						getIntent().getBooleanExtra("fromNewFriend", false)));
				finish();
			}
		});
	}
}
