package com.peldaro.android.social.fenvato.page.call;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.BBApp;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BBCallContactsActivityTest {

	/** The device's contacts: one phone row per contact. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(projection);
			String[] names = { "Zoe", "王伟", "", "alice", "Wendy", "123 Taxi" };
			for (int i = 0; i < names.length; i++) {
				c.addRow(new Object[] { String.valueOf(i), names[i], null, "+1202555010" + i, Phone.TYPE_MOBILE, 0 });
			}
			return c;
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
	public void contactsAreSortedUnderSectionsWithChineseNamesUnderTheirPinyinLetter() {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		BBApp.getInstance().initApp();
		BBUserItem.setCurrentUserName(RuntimeEnvironment.getApplication(), TestUsers.newUserId("cc"));

		BBCallContactsActivity activity = Robolectric.buildActivity(BBCallContactsActivity.class).setup().get();
		final View progress = activity.findViewById(R.id.progress);
		TestUsers.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return progress.getVisibility() != View.VISIBLE;
			}
		}, 10000);

		ListView list = (ListView) activity.findViewById(R.id.lvContacts);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView name = (TextView) row.findViewById(adapter.getItemViewType(i) == 0 ? R.id.tvSectionName : R.id.tvUserName);
			rows.add(name.getText().toString());
		}
		assertEquals(Arrays.asList("A", "alice", "W", "王伟", "Wendy", "Z", "Zoe", "#", "123 Taxi"), rows);
	}
}
