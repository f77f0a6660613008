/*
 * Offers two ways to find new friends: a phone search, or the contact list. The contact-list route
 * opens `ContactListActivity` when contacts were already imported, and `ImportContactActivity`
 * otherwise; both are started with `fromNewFriend` set to true.
 */
package com.albebex.camera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;
import com.pelrinor.util._AbstractActivity;
import com.albebex.camera.taker.ResourceTaker;

public class NewFriendActivity extends _AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_friend);
		aQuery = new AQuery(this);
		init();
	}

	private void init() {
		aQuery.id(R.id.back_btn).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		aQuery.id(R.id.layoutSearchPhone).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startActivity(new Intent(NewFriendActivity.this, SearchPhoneActivity.class));
			}
		});
		aQuery.id(R.id.layoutContactList).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The import check runs on each tap, so a finished import sends later taps
				// straight to the contact list.
				if (new ResourceTaker(NewFriendActivity.this).checkContactListImported()) {
					startActivity(new Intent(NewFriendActivity.this, ContactListActivity.class)
							.putExtra("fromNewFriend", true));
				} else {
					startActivity(new Intent(NewFriendActivity.this, ImportContactActivity.class).putExtra("fromNewFriend",
							true));
				}
			}
		});
	}

}
