/*
 * Robolectric tests of the two boot activities. The product boot forwards straight to the splash.
 * The dev boot shows a chooser only when the dev-mode system property is set, and otherwise
 * behaves like the product boot. The property and the app's running mode are process-wide, so
 * tearDown resets both after each test.
 */
package com.peldaro.android.social.fenvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.BBConst;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BBBootActivityTest {

	@After
	public void tearDown() {
		// Without this reset, the property and the dev or test mode set by one test would change
		// how the next test's boot activity behaves.
		System.clearProperty(BBConst.PREDEFINED_DEV_MODE_SETTING);
		BBApp.setPackageRunningMode(com.peldaro.android.social.fenvato.common.BBPackageRunningMode.PACKAGE_MODE_PRODUCT);
	}

	private static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void productBootOpensTheSplashWhichShowsItsLayout() {
		Activity boot = Robolectric.buildActivity(BBProductBootActivity.class).setup().get();

		Intent splashIntent = nextStarted(boot);
		assertEquals(BBSplashActivity.class.getName(), splashIntent.getComponent().getClassName());
		assertTrue(boot.isFinishing());
		assertFalse(BBApp.testModeOn());

		Activity splash = Robolectric.buildActivity(BBSplashActivity.class, splashIntent).setup().get();
		ViewGroup content = (ViewGroup) splash.findViewById(android.R.id.content);
		// The splash content frame must hold exactly one child, its inflated layout.
		assertEquals(1, content.getChildCount());
		assertTrue(BBApp.getInstance().isInitialized());
	}

	@Test
	public void devChooserOpensEachMode() {
		// Set before the activity is built, because the boot activity decides whether to show the
		// chooser when it is created.
		System.setProperty(BBConst.PREDEFINED_DEV_MODE_SETTING, "true");
		Activity boot = Robolectric.buildActivity(BBDevBootActivity.class).setup().get();

		((Button) boot.findViewById(R.id.btDev)).performClick();
		assertTrue(BBApp.devModeOn());
		assertEquals(BBSplashActivity.class.getName(), nextStarted(boot).getComponent().getClassName());

		// Each choice is made on a newly built boot activity.
		boot = Robolectric.buildActivity(BBDevBootActivity.class).setup().get();
		((Button) boot.findViewById(R.id.btProduct)).performClick();
		assertFalse(BBApp.devModeOn());
		assertFalse(BBApp.testModeOn());
		assertEquals(BBSplashActivity.class.getName(), nextStarted(boot).getComponent().getClassName());
	}

	@Test
	public void devBootWithoutTheSettingActsAsProductBoot() {
		Activity boot = Robolectric.buildActivity(BBDevBootActivity.class).setup().get();

		// Without the property the chooser buttons are absent, and the activity has already
		// started its next screen and is finishing.
		assertNull(boot.findViewById(R.id.btDev));
		assertNotNull(nextStarted(boot));
		assertTrue(boot.isFinishing());
	}
}
