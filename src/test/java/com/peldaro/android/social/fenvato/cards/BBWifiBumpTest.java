/*
 * Simulates a shake-to-bump found by location. B's position is saved on the server, A's device
 * location is set a few tens of metres away, and an accelerometer event on A's exchange screen
 * starts the bump. The test waits for the nearby-user chooser, a prize dialog and the end of the
 * point calls. It checks the prize text and that one point pair for A and B exists on the server,
 * then picks B from the chooser and confirms a friend request.
 */
package com.peldaro.android.social.fenvato.cards;

import static com.peldaro.android.social.fenvato.cards.CardsTestSupport.addCard;
import static com.peldaro.android.social.fenvato.cards.CardsTestSupport.openExchange;
import static com.peldaro.android.social.fenvato.cards.CardsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.BBAppSetting;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.page.friends.BBAddFriendsActivity;
import com.peldaro.android.social.fenvato.page.friends.BBBumpSyncFragment;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureMLMPointAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureProfileAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class BBWifiBumpTest {

	@Test
	public void shakingNearAFriendAddsTheFriendAndWinsABumpPrize() {
		Application app = RuntimeEnvironment.getApplication();
		// Location permission, the location feature and an accelerometer are all provided so the
		// bump can use both.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

		BBUserItem b = TestUsers.register(TestUsers.newUserId("wfb"), "secret1");
		// B's coordinates; A's, set below, differ by 0.0003° latitude and 0.0004° longitude, about
		// 33 m and 36 m, so roughly 49 m apart.
		b.latitude = 35.6812;
		b.longitude = 139.7671;
		AtomicBoolean located = new AtomicBoolean();
		new BBAzureProfileAPI(app, true).updateProfile(b, new TestUsers.AzureDone(located));
		waitFor(() -> located.get());
		final BBUserItem a = TestUsers.register(TestUsers.newUserId("wfa"), "secret1");
		addCard(app, a, "Engineer");
		// A's position comes from the app settings, not from A's profile.
		BBAppSetting.getInstance(app).setLatitude(35.6815);
		BBAppSetting.getInstance(app).setLongitude(139.7675);

		final BBAddFriendsActivity screen = openExchange();
		screen.findViewById(R.id.flBump).performClick();
		// Acceleration of 40 on x with 9.8 on z, a magnitude of about 41.2 m/s², well above
		// gravity alone.
		SensorEvent shake = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				new float[] { 40f, 0f, 9.8f }).build();
		shadowOf(sensors).sendSensorEventToListeners(shake);
		// All three must hold (the chooser shown, a dialog present and no point call running) so
		// the checks below don't race the bump.
		waitFor(() -> chooser(screen) != null && ShadowAlertDialog.getLatestAlertDialog() != null
				&& !screen.isMLMAPICalling());
		AlertDialog prize = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Congratulations!", shadowOf(prize).getTitle().toString());
		assertEquals("You got 1 HelloPoint. Keep bumping to win FacePoints.", shadowOf(prize).getMessage().toString());
		final BBAzureMLMPointAPI pairs = new BBAzureMLMPointAPI(app, true);
		AtomicBoolean paired = new AtomicBoolean();
		// Asks the server for point pairs between A and B, and exactly one record must exist after
		// one bump.
		pairs.getPointPairs(a.userId, new ArrayList<>(Collections.singletonList(b.userId)), new TestUsers.AzureDone(paired));
		waitFor(() -> paired.get());
		assertEquals(1, pairs.resultPointItems.size());

		ListView nearby = (ListView) chooser(screen).getDialog().findViewById(R.id.lvUser);
		assertEquals(1, nearby.getAdapter().getCount());
		assertEquals(b.userId, ((TextView) nearby.getAdapter().getView(0, null, nearby).findViewById(R.id.tvUserName)).getText().toString());
		// Selecting row 0 opens a confirm dialog whose positive button sends the request.
		nearby.performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Friend request sent".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Looks up the chooser by its tag, which returns null until the bump has shown it.
	 */
	private static DialogFragment chooser(BBAddFriendsActivity screen) {
		return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(BBBumpSyncFragment.TAG_FRAGMENT_CHOOSEUSER);
	}
}
