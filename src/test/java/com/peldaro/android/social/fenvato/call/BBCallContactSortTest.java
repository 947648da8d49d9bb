/*
 * Checks how the call contacts screen groups and orders device contacts. It fills the contacts
 * provider from BBCallContactsTest with six names, starts the app and sets a current user, then
 * opens the screen. After loading ends, it reads each list row's text, taking section headers from
 * view type 0.
 */
package com.peldaro.android.social.fenvato.call;

import static org.junit.Assert.assertEquals;

import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.BBApp;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.call.BBCallContactsTest.DeviceContacts;
import com.peldaro.android.social.fenvato.page.call.BBCallContactsActivity;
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
public class BBCallContactSortTest {

	@Test
	public void contactsAreSortedUnderSectionsWithChineseNamesUnderTheirPinyinLetter() {
		// The names mix case and include a Chinese name, an empty name and one led by digits. Each
		// gets contact id i and number +1202555010 followed by i, typed as mobile.
		String[] names = { "Zoe", "王伟", "", "alice", "Wendy", "123 Taxi" };
		DeviceContacts.rows = new Object[names.length][];
		for (int i = 0; i < names.length; i++) {
			DeviceContacts.rows[i] = new Object[] { String.valueOf(i), names[i], "+1202555010" + i, Phone.TYPE_MOBILE };
		}
		// The provider is registered before the activity is built so that the screen's query reads
		// these rows.
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		BBApp.getInstance().initApp();
		BBUserItem.setCurrentUserName(RuntimeEnvironment.getApplication(), TestUsers.newUserId("cc"));

		BBCallContactsActivity activity = Robolectric.buildActivity(BBCallContactsActivity.class).setup().get();
		final View progress = activity.findViewById(R.id.progress);
		// Loading is over once the progress view is no longer visible; the limit is 10000.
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
			// Rows of view type 0 are section headers read from tvSectionName, and every other row
			// is a contact read from tvUserName.
			TextView name = (TextView) row.findViewById(adapter.getItemViewType(i) == 0 ? R.id.tvSectionName : R.id.tvUserName);
			rows.add(name.getText().toString());
		}
		// The headers are A, W, Z and #. alice sorts under A despite lower case, and 王伟 sits under
		// W by its pinyin, ahead of Wendy. The digit-led name falls under #, and the empty name is
		// left out, giving nine rows from six names.
		assertEquals(Arrays.asList("A", "alice", "W", "王伟", "Wendy", "Z", "Zoe", "#", "123 Taxi"), rows);
	}
}
