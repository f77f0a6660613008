/*
 * Covers the contacts flow: the phone's address book is imported, contacts already registered are
 * sent friend requests, and the rest are invited by SMS. Book is registered under the contacts
 * authority and answers every query with the rows in the static book, in the order of the caller's
 * projection. The test walks from the new-friend screen through the import prompt to the contact
 * list, which is opened again with activity results forwarded the way the framework would. It
 * checks the rows, the contacts stored in the database, the server's friend requests and the SMS
 * sent.
 */
package com.albebex.camera.friends;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Proxy;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.telephony.SmsManager;
import android.widget.ListView;

import com.android.internal.telephony.ISms;
import com.albebex.camera.ContactListActivity;
import com.albebex.camera.ImportContactActivity;
import com.albebex.camera.NewFriendActivity;
import com.albebex.camera.R;
import com.albebex.camera.SendSMSActivity;
import com.albebex.camera.db.Contact;
import com.albebex.camera.db.DatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/** Contacts: imported from the phone's address book, users asked to be friends, the others invited by SMS. */
public class ContactsTest extends FriendsBase {
	/**
	 * Static, so the provider instance Robolectric creates reads what the test set; it must be
	 * filled before the list queries it.
	 */
	static String[][] book;

	/** The phone's address book (ContactsContract phones). */
	public static class Book extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Columns are whatever projection the caller asks for, and every row gives name then
			// number, so the app must ask in that order; uri, selection and order are ignored.
			MatrixCursor c = new MatrixCursor(projection);
			for (String[] row : book)
				c.addRow(row);
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void contactsImportedUsersRequestedOthersInvitedBySms() throws Exception {
		String pb = newPhone(), pm = newPhone();
		JSONObject bob = user("Bob", pb);
		// Bob's number appears formatted as +86 xxx-xxxx and again plain; the list shows two rows
		// and the database stores two contacts, so both forms collapse into one contact.
		book = new String[][] { { "Bobby", "+86 " + pb.substring(0, 3) + "-" + pb.substring(3) }, { "Mom", pm }, { "Bobby", pb } };
		// Registers the provider under the com.android.contacts authority, where the app's phone
		// query resolves.
		Robolectric.buildContentProvider(Book.class).create("com.android.contacts");
		JSONObject a = login(newPhone(), "Amy");

		NewFriendActivity start = open(NewFriendActivity.class, new Intent());
		start.findViewById(R.id.layoutContactList).performClick();
		Intent next = nextStarted(start);
		assertEquals(ImportContactActivity.class.getName(), next.getComponent().getClassName());
		ImportContactActivity ask = open(ImportContactActivity.class, next);
		ask.findViewById(R.id.btnImport).performClick();
		next = nextStarted(ask);
		assertTrue(next.getBooleanExtra("fromNewFriend", false));
		final ContactListActivity list = open(ContactListActivity.class, next);
		final ListView lv = (ListView) list.findViewById(R.id.lvContacts);
		// A registered number shows the server's user name and an add action; an unregistered
		// number shows an invite action.
		assertTrue(await(() -> rows(lv).toString().equals("[Bobby Bob 添加, Mom " + pm + " 邀请]")));
		assertEquals(2, OpenHelperManager.getHelper(list, DatabaseHelper.class).getContactsDataDao().countOf());

		row(lv, 0).findViewById(R.id.btnAdd).performClick();
		assertTrue(popped("好友请求已发送"));
		assertEquals("Bobby Bob 已发送", rows(lv).get(0));
		// Bob's pending request comes from Amy's id, proving the tap reached the server.
		assertEquals(a.getInt("id"), server.messages(params("auth_token", token(bob))).getJSONArray("request_add_friend").getJSONObject(0).getInt("id"));

		row(lv, 1).findViewById(R.id.btnAdd).performClick();
		// The invite uses startActivityForResult; a cancelled send leaves the row in its invite
		// state.
		ShadowActivity.IntentForResult sms = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(SendSMSActivity.class.getName(), sms.intent.getComponent().getClassName());
		SendSMSActivity send = open(SendSMSActivity.class, sms.intent);
		assertEquals("Mom", texts(send.findViewById(R.id.top_title)));
		send.findViewById(R.id.back_btn).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(send).getResultCode());
		shadowOf(list).receiveResult(sms.intent, Activity.RESULT_CANCELED, new Intent());
		assertEquals("Mom " + pm + " 邀请", rows(lv).get(1));
		// the device's SMS service (its preferred subscription)
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
				(proxy, m, args) -> m.getReturnType() == int.class ? 1 : m.getReturnType() == boolean.class ? Boolean.FALSE
						: m.getName().equals("asBinder") ? new Binder() : null));
		// Reopened now that an SMS service is registered; the proxy answers int calls with 1,
		// boolean calls with false and asBinder with a new Binder.
		send = open(SendSMSActivity.class, sms.intent);
		send.findViewById(R.id.send_btn).performClick();
		ShadowSmsManager.TextMultipartParams text = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals(pm, text.getDestinationAddress());
		// The invite is sent as multipart text to Mom's number, with the inviter's name in it.
		assertTrue(text.getParts().toString().contains("Amy"));
		assertTrue(send.isFinishing());
		// Forwards the send screen's own result code and intent, which flips the row to invited
		// and marks the stored contact invited.
		shadowOf(list).receiveResult(sms.intent, shadowOf(send).getResultCode(), shadowOf(send).getResultIntent());
		assertEquals("Mom " + pm + " 已邀请", rows(lv).get(1));
		Contact mom = OpenHelperManager.getHelper(list, DatabaseHelper.class).getContactsDataDao().queryForEq("phone", pm).get(0);
		assertTrue(mom.invited);

		// imported once: the next time the list opens at once
		start.findViewById(R.id.layoutContactList).performClick();
		assertEquals(ContactListActivity.class.getName(), nextStarted(start).getComponent().getClassName());
	}
}
