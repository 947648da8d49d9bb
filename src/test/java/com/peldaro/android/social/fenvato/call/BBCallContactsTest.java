/*
 * Checks the call contacts flow from the home screen: listing device contacts, filtering by
 * search, opening a contact's details and tapping a number to reach the keypad. DeviceContacts
 * serves as the phone's contacts provider and returns whatever rows a test puts in its static rows
 * field. Both this test and BBCallContactSortTest register it under the contacts authority before
 * building the screen.
 */
package com.peldaro.android.social.fenvato.call;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.model.call.BBContactCellItem;
import com.peldaro.android.social.fenvato.page.call.BBCallContactDetailActivity;
import com.peldaro.android.social.fenvato.page.call.BBCallContactsActivity;
import com.peldaro.android.social.fenvato.page.call.BBCallKeypadActivity;
import com.peldaro.android.social.fenvato.page.home.BBHomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BBCallContactsTest {

	/**
	 * The device's contacts: one row per phone number (contact id, name, number, type), as the
	 * contacts provider gives them.
	 */
	public static class DeviceContacts extends ContentProvider {
		/**
		 * The rows served by query; a test sets it before the screen queries the provider.
		 */
		static Object[][] rows;
		/**
		 * Alice Brown has a mobile and a work number under contact id 7, and Bob Stone has one
		 * home number under id 9.
		 */
		private static final Object[][] ROWS = {
				{ "7", "Alice Brown", "+44 20 7946 0000", Phone.TYPE_MOBILE },
				{ "7", "Alice Brown", "+44 20 7946 0999", Phone.TYPE_WORK },
				{ "9", "Bob Stone", "+1 202-555-0199", Phone.TYPE_HOME } };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			List<String> columns = Arrays.asList(projection);
			MatrixCursor cursor = new MatrixCursor(projection);
			for (Object[] row : rows) {
				Object[] values = new Object[projection.length];
				values[columns.indexOf(Phone.CONTACT_ID)] = row[0];
				values[columns.indexOf(Phone.DISPLAY_NAME)] = row[1];
				values[columns.indexOf(Phone.NUMBER)] = row[2];
				values[columns.indexOf(Phone.TYPE)] = row[3];
				values[columns.indexOf(Phone.IS_SUPER_PRIMARY)] = 0;
				cursor.addRow(values);
			}
			return cursor;
		}

		/**
		 * The provider only serves reads: onCreate reports success, and the type and write methods
		 * change nothing.
		 */
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void contactsAreListedSearchedAndANumberTappedDials() {
		// Logs a user in, serves the default rows, and opens the contacts screen through the home
		// screen's contacts button.
		CallTestSupport.login("ct");
		DeviceContacts.rows = DeviceContacts.ROWS;
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		Activity home = Robolectric.buildActivity(BBHomeActivity.class).setup().get();
		home.findViewById(R.id.btCallContacts).performClick();
		Activity contacts = Robolectric.buildActivity(BBCallContactsActivity.class,
				shadowOf(home).getNextStartedActivity()).setup().get();

		ListView list = (ListView) contacts.findViewById(R.id.lvContacts);
		// Four list entries mean headers A and B plus one entry per contact, so Alice's two
		// numbers under id 7 form a single entry; index 1 is Alice and index 2 is the B header.
		TestUsers.idleUntil(() -> list.getAdapter().getCount() == 4, 10000);
		assertEquals("Alice Brown", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tvUserName))
				.getText().toString());
		assertEquals("B", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.tvSectionName))
				.getText().toString());
		((EditText) contacts.findViewById(R.id.etSearch)).setText("bob");
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Bob Stone", ((BBContactCellItem) list.getAdapter().getItem(1)).dataItem.displayName);
		((EditText) contacts.findViewById(R.id.etSearch)).setText("");
		assertEquals(4, list.getAdapter().getCount());

		// Clicking Alice's entry at position 1 starts the detail page for a result, which shows
		// her name and both numbers, the second labelled Work.
		list.performItemClick(null, 1, 1);
		Intent detailIntent = shadowOf(contacts).getNextStartedActivityForResult().intent;
		assertEquals(BBCallContactDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
		Activity detail = Robolectric.buildActivity(BBCallContactDetailActivity.class, detailIntent).setup().get();
		assertEquals("Alice Brown", ((TextView) detail.findViewById(R.id.tvName)).getText().toString());
		ListView numbers = (ListView) detail.findViewById(R.id.lvPhoneNumbers);
		assertEquals(2, numbers.getAdapter().getCount());
		assertEquals("Work", ((TextView) numbers.getAdapter().getView(1, null, numbers).findViewById(R.id.tvPhoneType))
				.getText().toString());

		// Tapping the work number starts the keypad with that number filled in, and the keypad
		// asks for a calling method; the dialog reset keeps waitForDialog from finding an older
		// dialog.
		numbers.performItemClick(null, 1, 1);
		Intent dial = shadowOf(detail).getNextStartedActivity();
		assertEquals(BBCallKeypadActivity.class.getName(), dial.getComponent().getClassName());
		ShadowDialog.reset();
		Activity keypad = Robolectric.buildActivity(BBCallKeypadActivity.class, dial).setup().get();
		assertEquals("+44 20 7946 0999", ((EditText) keypad.findViewById(R.id.etPhoneNo)).getText().toString());
		assertEquals(keypad.getString(R.string.spaxtel_select_calling_method),
				shadowOf(CallTestSupport.waitForDialog()).getTitle().toString());
	}
}
