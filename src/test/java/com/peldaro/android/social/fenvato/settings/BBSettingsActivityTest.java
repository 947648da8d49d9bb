/*
 * Opens the settings screen once its loads finish, then checks that its pages save and read back.
 * The reward page's type and on/off choice are saved, and a new settings screen must show them
 * again. The general page's language choice is stored, becomes the JVM default locale and restarts
 * home in that language. Pages are fragments found by class in the activity's fragment manager,
 * and spinner picks go through their list dialog.
 */
package com.peldaro.android.social.fenvato.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.BBAppSetting;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.common.ui.BBSpinner;
import com.peldaro.android.social.fenvato.page.home.BBHomeActivity;
import com.peldaro.android.social.fenvato.page.settings.BBGeneralSettingFragment;
import com.peldaro.android.social.fenvato.page.settings.BBRewardSettingFragment;
import com.peldaro.android.social.fenvato.page.settings.BBSettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BBSettingsActivityTest {

	private final Locale mDefaultLocale = Locale.getDefault();

	/** The locale change sets the JVM's default locale, which outlives the test. */
	@After
	public void restoreLocale() {
		// Restored after each test so later tests do not run under Japanese.
		Locale.setDefault(mDefaultLocale);
	}

	/** Settings as the home's menu opens it, once both gateway loads have arrived. */
	private static BBSettingsActivity openSettings() {
		final BBSettingsActivity settings = Robolectric.buildActivity(BBSettingsActivity.class,
				new Intent().setClassName("com.fenvato", BBSettingsActivity.class.getName())).setup().get();
		// Waits up to 20 seconds for the progress view to stop being VISIBLE before any field is
		// read.
		TestUsers.idleUntil(() -> settings.findViewById(R.id.progress).getVisibility() != View.VISIBLE, 20000);
		return settings;
	}

	/** The view of the settings page (a fragment in the pager) of the given class. */
	private static View page(BBSettingsActivity settings, Class<?> pageClass) {
		// Only fragments the manager currently holds are searched, so the page must already exist;
		// otherwise the AssertionError names the missing page.
		for (Fragment fragment : settings.getSupportFragmentManager().getFragments()) {
			if (pageClass.isInstance(fragment)) {
				return fragment.getView();
			}
		}
		throw new AssertionError("no page " + pageClass.getSimpleName());
	}

	/** Taps the spinner and picks a row in the list it opens. */
	private static void pick(BBSpinner spinner, int row) {
		// Opens the list dialog and clicks the row, then idles the main looper so the spinner's
		// selection handling runs.
		spinner.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void rewardSettingIsSavedToTheGatewayAndReadBack() {
		TestUsers.register(TestUsers.newUserId("rset"), "secret1");
		final BBSettingsActivity settings = openSettings();

		BBSpinner rewardType = (BBSpinner) settings.findViewById(R.id.bbsRewardType);
		// A fresh user starts with the point reward type, a 0.00 balance and 0 remaining.
		assertEquals(settings.getString(R.string.settings_basic_value_point), rewardType.getText());
		assertEquals("0.00", ((TextView) settings.findViewById(R.id.tvFacePoint)).getText().toString());
		assertEquals("0", ((TextView) settings.findViewById(R.id.tvBumpRewardRemain)).getText().toString());

		// Row 1 is the chat-point type checked on reopening, and tvOff selects off.
		pick(rewardType, 1);
		settings.findViewById(R.id.tvOff).performClick();
		page(settings, BBRewardSettingFragment.class).findViewById(R.id.btSave).performClick();
		// The save completes in the background, so the wait ends only once the local ringtone
		// setting has turned false. After that the success dialog must be the latest one shown.
		TestUsers.idleUntil(() -> !BBAppSetting.getInstance(settings).getRewardRingtone(), 20000);
		assertEquals(settings.getString(R.string.settings_save_success),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// A new settings screen must show the saved choices. The reward type reads chat point, and
		// the off option is marked by having a background while on has none.
		BBSettingsActivity again = openSettings();
		assertEquals(settings.getString(R.string.settings_chat_point),
				((BBSpinner) again.findViewById(R.id.bbsRewardType)).getText());
		assertNotNull(again.findViewById(R.id.tvOff).getBackground());
		assertNull(again.findViewById(R.id.tvOn).getBackground());
	}

	@Test
	public void pickingAnotherLanguageStoresItAndRestartsHomeInIt() {
		TestUsers.register(TestUsers.newUserId("gset"), "secret1");
		BBSettingsActivity settings = openSettings();

		// The general button brings the general page forward, and idling lets it build before its
		// spinner is looked up.
		settings.findViewById(R.id.btGeneralSetting).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Row 3 is expected to be Japanese, and it is stored with language index 3.
		pick((BBSpinner) settings.findViewById(R.id.bbsLanguage), 3);
		page(settings, BBGeneralSettingFragment.class).findViewById(R.id.btSave).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		assertEquals(Locale.JAPANESE.getLanguage(), BBAppSetting.getInstance(settings).getLocale().getLanguage());
		assertEquals(3, BBAppSetting.getInstance(settings).getLanguageIndex());
		assertEquals(Locale.JAPANESE.getLanguage(), Locale.getDefault().getLanguage());
		Intent homeIntent = shadowOf(settings).getNextStartedActivity();
		assertEquals(BBHomeActivity.class.getName(), homeIntent.getComponent().getClassName());
		// Home is restarted with CLEAR_TOP and the settings screen is finishing. The home built
		// from that intent must then carry "ja" as its first configuration locale.
		assertTrue((homeIntent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(settings.isFinishing());

		BBHomeActivity home = Robolectric.buildActivity(BBHomeActivity.class, homeIntent).setup().get();
		assertEquals("ja", home.getResources().getConfiguration().getLocales().get(0).getLanguage());
	}
}
