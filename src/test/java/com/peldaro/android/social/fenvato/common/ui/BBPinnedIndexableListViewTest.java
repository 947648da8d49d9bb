package com.peldaro.android.social.fenvato.common.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.model.call.BBContactItem;
import com.peldaro.android.social.fenvato.page.call.BBCallContactsAdapter;
import com.peldaro.android.social.fenvato.page.call.BBCallUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BBPinnedIndexableListViewTest {

	@Test
	public void theSectionIndexJumpsToEachHeader() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(R.layout.activity_call_contacts);
		BBPinnedIndexableListView list = (BBPinnedIndexableListView) activity.findViewById(R.id.lvContacts);

		ArrayList<BBContactItem> contacts = new ArrayList<BBContactItem>();
		for (String name : new String[] { "Zoe", "王伟", "alice", "Wendy", "123 Taxi" }) {
			BBContactItem contact = new BBContactItem();
			contact.displayName = name;
			contacts.add(contact);
		}
		BBCallContactsAdapter adapter = new BBCallContactsAdapter(activity, 0,
				BBCallUtils.getInstance(activity).getContactListWithSections(contacts));
		list.setAdapter(adapter);
		list.setFastScrollEnabled(true);

		// A, alice, W, 王伟, Wendy, Z, Zoe, #, 123 Taxi
		assertArrayEquals(new String[] { "A", "W", "Z", "#" }, adapter.getSections());
		assertEquals(3, adapter.getSectionForPosition(8));
		assertEquals(1, adapter.getSectionForPosition(3));
		assertEquals(7, adapter.getPositionForSection(9));
		assertTrue(adapter.isItemViewTypePinned(adapter.getItemViewType(5)));

		list.setSelection(adapter.getPositionForSection(2));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, list.getFirstVisiblePosition());
	}
}
