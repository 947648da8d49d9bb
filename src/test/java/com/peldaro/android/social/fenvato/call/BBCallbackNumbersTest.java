/*
 * Walks one user's callback numbers through the list and editor screens and checks each change in
 * Azure. It adds two numbers after two rejected saves, edits the second, makes it default and
 * deletes the first. Stored state is read back through CallTestSupport, and the list screen is
 * refreshed by pausing and resuming it.
 */
package com.peldaro.android.social.fenvato.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.model.azure.BBCallbackNumberItem;
import com.peldaro.android.social.fenvato.page.call.BBAddCallbackActivity;
import com.peldaro.android.social.fenvato.page.call.BBCallbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BBCallbackNumbersTest {

	@Test
	public void callbackNumbersAreAddedEditedMadeDefaultAndDeletedInAzure() {
		CallTestSupport.login("cn");
		ActivityController<BBCallbackActivity> controller = Robolectric.buildActivity(BBCallbackActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), BBCallbackActivity.class)).setup();
		BBCallbackActivity list = controller.get();

		Activity add = openAdd(list);
		// Saving with both fields blank is rejected with the empty-fields alert.
		assertEquals(add.getString(R.string.international_call_empty_fields_alert), saveAndGetAlert(add));
		type(add, "Home", "12345");
		// A number without a country code is rejected as invalid.
		assertEquals(add.getString(R.string.spaxtel_invalid_phone_number), saveAndGetAlert(add));
		saveAndFinish(add, "Home", "+12025550111");
		saveAndFinish(openAdd(list), "Office", "+12025550122");

		ArrayList<BBCallbackNumberItem> stored = CallTestSupport.storedCallbackNumbers(list);
		assertEquals(2, stored.size());
		// The first number saved for a user with none becomes the default.
		assertTrue(find(stored, "Home").isDefault);
		// Azure keeps the number in display form, with spaces and a dash.
		assertEquals("+1 202-555-0122", find(stored, "Office").phoneNumber);

		ListView rows = refreshed(controller, 2);
		// The default number is expected in the first row.
		assertEquals("Home", ((BBCallbackNumberItem) rows.getItemAtPosition(0)).description);
		// Row 1 is Office; menu entry 0 opens the editor for it.
		CallTestSupport.chooseFromRowMenu(rows, 1, 0);
		Intent edit = shadowOf(list).getNextStartedActivity();
		Activity editor = Robolectric.buildActivity(BBAddCallbackActivity.class, edit).setup().get();
		// Idling lets the editor fill its fields from the intent before they are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("+1 202-555-0122", ((EditText) editor.findViewById(R.id.etPhoneNo)).getText().toString());
		saveAndFinish(editor, "Work", "+12025550133");

		rows = refreshed(controller, 2);
		// Menu entry 2 makes row 1 (Work) the default.
		CallTestSupport.chooseFromRowMenu(rows, 1, 2);
		TestUsers.idleUntil(() -> find(CallTestSupport.storedCallbackNumbers(list), "Work").isDefault, 10000);
		// Making one number default clears the flag on the other.
		assertFalse(find(CallTestSupport.storedCallbackNumbers(list), "Home").isDefault);

		rows = refreshed(controller, 2);
		// Work is now first, so the default number is the one listed first.
		assertEquals("Work", ((BBCallbackNumberItem) rows.getItemAtPosition(0)).description);
		// Row 1 is now Home; menu entry 1 asks to delete it, which needs the confirmation below.
		CallTestSupport.chooseFromRowMenu(rows, 1, 1);
		AlertDialog confirm = CallTestSupport.waitForDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestUsers.idleUntil(() -> CallTestSupport.storedCallbackNumbers(list).size() == 1, 10000);
		// Only Work's number is left.
		assertEquals("+1 202-555-0133", CallTestSupport.storedCallbackNumbers(list).get(0).phoneNumber);
	}

	private static Activity openAdd(Activity list) {
		list.findViewById(R.id.btCreate).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(BBAddCallbackActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(BBAddCallbackActivity.class, intent).setup().get();
	}

	/**
	 * Sets both fields and idles so the screen's formatting of the typed text runs before saving.
	 */
	private static void type(Activity add, String description, String phoneNo) {
		((EditText) add.findViewById(R.id.etDescription)).setText(description);
		((EditText) add.findViewById(R.id.etPhoneNo)).setText(phoneNo);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the message of the alert that Save opens when the input is rejected.
	 */
	private static String saveAndGetAlert(Activity add) {
		return shadowOf(CallTestSupport.clickForDialog(add.findViewById(R.id.btSave))).getMessage().toString();
	}

	/**
	 * The save goes to Azure in the background, so success is taken to be the editor finishing.
	 */
	private static void saveAndFinish(Activity add, String description, String phoneNo) {
		type(add, description, phoneNo);
		add.findViewById(R.id.btSave).performClick();
		TestUsers.idleUntil(add::isFinishing, 10000);
	}

	/** Back on the list screen: it shows the cached numbers, then Azure's. */
	private static ListView refreshed(ActivityController<BBCallbackActivity> controller, int count) {
		// Pausing and resuming makes the list screen reload; the wait ends once the row count
		// matches.
		controller.pause().resume();
		ListView rows = (ListView) controller.get().findViewById(R.id.lvCallbackNumbers);
		TestUsers.idleUntil(() -> rows.getAdapter().getCount() == count, 10000);
		return rows;
	}

	private static BBCallbackNumberItem find(ArrayList<BBCallbackNumberItem> items, String description) {
		for (BBCallbackNumberItem item : items) {
			if (description.equals(item.description)) {
				return item;
			}
		}
		// A missing description fails the test rather than returning null.
		throw new AssertionError("no callback number " + description);
	}
}
