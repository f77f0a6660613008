/*
 * Lists the phone's address-book contacts and lets the user act on each one: ask a matched backend
 * user to be a friend, or invite anyone else by SMS. On first use importContacts reads and
 * deduplicates the numbers, shows them at once and uploads them. On a good reply it marks the
 * matched users and stores every contact in the contacts table; later visits just load the stored
 * rows for the current user. The contacts list is shared by the adapter and the callbacks, and
 * each replacement is followed by notifyDataSetChanged.
 */
package com.albebex.camera;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.albebex.camera.db.Contact;
import com.albebex.camera.db.DatabaseHelper;
import com.albebex.camera.taker.ResourceTaker;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone's contacts, matched against the backend's users and then kept in the contacts table
 * (once per user). A user can be asked to be a friend, anyone else invited by SMS.
 */
public class ContactListActivity extends _AbstractActivity {
	private List<Contact> contacts = new ArrayList<Contact>();
	private ContactAdapter adapter = new ContactAdapter();
	private Dao<Contact, Object> dao;
	/**
	 * The contact whose SMS screen is open; onActivityResult marks it invited when that screen
	 * reports success.
	 */
	private Contact inviting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_list);
		// Exactly one of back and done is visible, chosen by this flag; both only finish.
		boolean fromNewFriend = getIntent().getBooleanExtra("fromNewFriend", false);
		cQuery.id(R.id.back_btn).visibility(fromNewFriend ? View.VISIBLE : View.GONE).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// after sign-up the list is a step that ends with "done"
		cQuery.id(R.id.btnDone).visibility(fromNewFriend ? View.GONE : View.VISIBLE).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		cQuery.id(R.id.lvContacts).adapter(adapter);
		try {
			// Any failure opening the table or in the first query is only logged, leaving the list
			// empty.
			dao = OpenHelperManager.getHelper(this, DatabaseHelper.class).getContactsDataDao();
			if (new ResourceTaker(this).checkContactListImported()) {
				load();
			} else {
				importContacts();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void load() throws Exception {
		// Rows are filtered to the signed-in user's id and sorted by contact name. After an import
		// the list therefore switches from address-book order to name order.
		contacts = dao.queryBuilder().orderBy("contact_name", true).where().eq("ownerid", new SelectArg(ResourceTaker.userInfo.userId)).query();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Reads the phone numbers from the address book (one row per number) and sends them to the
	 * backend, which answers with the ones that belong to users; the matched list is then stored.
	 */
	private void importContacts() {
		showContactLoadingDialog();
		// Keyed by normalised number so each number appears once, in the order the address book
		// returned it.
		final Map<String, Contact> byPhone = new LinkedHashMap<String, Contact>();
		Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				// All non-digits are stripped; a null number becomes the text "null", which strips
				// to empty and is skipped below.
				String phone = String.valueOf(c.getString(1)).replaceAll("[^0-9]", "");
				// A 13-digit number beginning with 86 keeps only the 11 digits after them, so both
				// forms map to one key.
				if (phone.startsWith("86") && phone.length() == 13)
					phone = phone.substring(2);
				if (phone.length() == 0 || byPhone.containsKey(phone))
					continue;
				Contact contact = new Contact();
				contact.contact_name = c.getString(0);
				contact.phone = phone;
				contact.ownerid = ResourceTaker.userInfo.userId;
				byPhone.put(phone, contact);
			}
			c.close();
		}
		// Shown before the upload so the user sees the address book while waiting.
		contacts = new ArrayList<Contact>(byPhone.values());
		adapter.notifyDataSetChanged();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("auth_token", ResourceTaker.userInfo.authToken);
		params.put("phones", TextUtils.join(",", byPhone.keySet()));
		// Static flag raised for the length of the request and lowered first thing in the
		// callback, whatever the reply.
		ResourceTaker.CONTACT_UPLOAD_INPROGRESS = true;
		cQuery.ajax(ResourceTaker.getUploadContactsURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				ResourceTaker.CONTACT_UPLOAD_INPROGRESS = false;
				hideLoadingDialog();
				try {
					// On a null reply or another result code nothing is stored, and the list keeps
					// its unmatched entries.
					if (json == null || json.getInt("result_code") != 1) {
						new CustomPopupNoButton(ContactListActivity.this).setContent(json == null ? getString(R.string.failed_with_network_problem)
								: json.getString("error_msg")).setIcon(R.drawable.warning).show(1500);
						return;
					}
					JSONArray users = json.getJSONArray("users");
					for (int i = 0; i < users.length(); i++) {
						JSONObject u = users.getJSONObject(i);
						// Replies are matched back by the normalised phone; a phone that was not
						// uploaded is ignored.
						Contact contact = byPhone.get(u.getString("phone"));
						if (contact == null)
							continue;
						contact.userid = u.getInt("id");
						contact.nickname = u.getString("nickname");
						contact.avatar = u.getString("avatar");
						contact.added = u.getBoolean("is_friend");
					}
					// Every contact, matched or not, is stored with uploaded set. A throw part way
					// leaves the rows stored so far and skips the reload.
					for (Contact contact : byPhone.values()) {
						contact.uploaded = true;
						dao.create(contact);
					}
					load();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 119 is the request code the invite click uses. inviting is checked because only that
		// click sets the field.
		if (requestCode == 119 && resultCode == RESULT_OK && inviting != null) {
			inviting.invited = true;
			try {
				dao.update(inviting);
			} catch (Exception e) {
				e.printStackTrace();
			}
			adapter.notifyDataSetChanged();
		}
	}

	private class ContactAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public Contact getItem(int i) {
			return contacts.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup group) {
			if (view == null)
				view = getLayoutInflater().inflate(R.layout.item_contact, null, false);
			AQuery aq = new AQuery(view);
			final Contact contact = contacts.get(i);
			// A contact counts as a user only with a positive userid, which only the upload reply
			// sets.
			boolean user = contact.userid != null && contact.userid > 0;
			aq.id(R.id.txtName).text(contact.contact_name);
			aq.id(R.id.txtPhone).text(user ? contact.nickname : contact.phone);
			// A non-user shows invite or invited; a user shows added, requested or add, in that
			// priority. Only invite and add leave the button enabled with a click handler.
			int label = !user ? (contact.invited ? R.string.screens_contact_list_invited : R.string.screens_contact_list_invite)
					: contact.added ? R.string.screens_contact_list_added : contact.requested ? R.string.friend_requested : R.string.search_phone_add;
			boolean open = label == R.string.screens_contact_list_invite || label == R.string.search_phone_add;
			aq.id(R.id.btnAdd).text(label).enabled(open).clicked(!open ? null : new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (contact.userid == null || contact.userid <= 0) {
						inviting = contact;
						startActivityForResult(new Intent(ContactListActivity.this, SendSMSActivity.class).putExtra("send_title", contact.contact_name)
								.putExtra("send_phone", contact.phone)
								.putExtra("send_text", getString(R.string.contact_list_sms_body, ResourceTaker.userInfo.nickname, ResourceTaker.userInfo.phone)), 119);
					} else {
						requestFriend(contact);
					}
				}
			});
			return view;
		}
	}

	private void requestFriend(final Contact contact) {
		showLoadingDialog();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("auth_token", ResourceTaker.userInfo.authToken);
		params.put("user_id", contact.userid);
		cQuery.ajax(ResourceTaker.getRequestAddFriendURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				hideLoadingDialog();
				try {
					if (json == null) {
						new CustomPopupNoButton(ContactListActivity.this).setContent(R.string.failed_with_network_problem).setIcon(R.drawable.warning).show(1500);
					} else if (json.getInt("result_code") == 1) {
						// Besides updateRequestedContact, the in-memory row is flagged so its
						// button turns to requested at once.
						new ResourceTaker(ContactListActivity.this).updateRequestedContact(contact.userid);
						contact.requested = true;
						adapter.notifyDataSetChanged();
						new CustomPopupNoButton(ContactListActivity.this).setContent(R.string.add_friend_success).setIcon(R.drawable.tick).show(1500);
					} else {
						new CustomPopupNoButton(ContactListActivity.this).setContent(json.getString("error_msg")).setIcon(R.drawable.warning).show(1500);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
