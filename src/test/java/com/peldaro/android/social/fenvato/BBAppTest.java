package com.peldaro.android.social.fenvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.page.signup.BBLoginSignupActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BBAppTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final Locale mDefaultLocale = Locale.getDefault();

	@After
	public void restoreLocale() {
		BBAppSetting.getInstance(mApp).getPreferencesEditor().remove("locale_language").remove("locale_country").commit();
		Locale.setDefault(mDefaultLocale);
	}

	private AlertDialog broadcastAndGetDialog(String action) {
		mApp.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void upgradeBroadcastsShowTheirDialogOnTheVisibleScreen() {
		BBApp.getInstance().initApp();
		ActivityController<BBLoginSignupActivity> screen = Robolectric.buildActivity(BBLoginSignupActivity.class).setup();

		AlertDialog recommend = broadcastAndGetDialog("BROADCAST_RECOMMEND_UPGRADE_APPLICATION");
		assertEquals(mApp.getString(R.string.upgrade_recommended), shadowOf(recommend).getMessage().toString());
		recommend.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		AlertDialog required = broadcastAndGetDialog("BROADCAST_REQUEST_UPGRADE_APPLICATION");
		assertEquals(mApp.getString(R.string.upgrade_required), shadowOf(required).getMessage().toString());
		required.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals("market://details?id=" + mApp.getPackageName(), store.getDataString());
		assertTrue(screen.get().isFinishing());

		ShadowAlertDialog.reset();
		screen.pause();
		assertNull(broadcastAndGetDialog("BROADCAST_REQUEST_UPGRADE_APPLICATION"));
	}

	@Test
	public void localeBroadcastAppliesTheChosenLocale() {
		BBApp.getInstance().initApp();
		BBAppSetting.getInstance(mApp).setLocale(Locale.SIMPLIFIED_CHINESE);

		mApp.sendBroadcast(new Intent("BROADCAST_LOCALE_CHANGED"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Locale.SIMPLIFIED_CHINESE, Locale.getDefault());
	}
}
