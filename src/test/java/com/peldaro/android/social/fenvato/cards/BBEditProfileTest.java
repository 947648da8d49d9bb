/*
 * Drives the profile editor end to end under Robolectric. It opens the editor from the home menu's
 * picture, types both names, picks a country code and a mobile number, and uploads a gallery
 * picture. It then reads the profile back through BBAzureProfileAPI and checks that the home menu
 * shows the same picture. The assertions read the second registered user's object, whose fields
 * the editor is expected to update as the upload finishes. storedProfile checks the server copy,
 * and showsPicture checks the image loader's memory cache.
 */
package com.peldaro.android.social.fenvato.cards;

import static com.peldaro.android.social.fenvato.cards.CardsTestSupport.editField;
import static com.peldaro.android.social.fenvato.cards.CardsTestSupport.field;
import static com.peldaro.android.social.fenvato.cards.CardsTestSupport.pickPictureFromGallery;
import static com.peldaro.android.social.fenvato.cards.CardsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.common.BBLocales;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.page.home.BBHomeActivity;
import com.peldaro.android.social.fenvato.page.profile.BBEditProfileActivity;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureProfileAPI;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureAPICompleteListener;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BBEditProfileTest {

	@Test
	public void namesPhoneAndPictureReachTheProfileAndTheMenu() throws Exception {
		TestUsers.register(TestUsers.newUserId("profb"), "secret1");
		// Registered last; this is the object whose imageUrl and imageBitmap the test later waits
		// on.
		final BBUserItem user = TestUsers.register(TestUsers.newUserId("profa"), "secret1");
		ActivityController<BBHomeActivity> home = Robolectric.buildActivity(BBHomeActivity.class, new Intent()).setup();
		home.get().findViewById(R.id.ivProfile).performClick();
		// The click only records the intent, and the editor is built from it by hand so it gets
		// the same extras the app would pass.
		Intent intent = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(BBEditProfileActivity.class.getName(), intent.getComponent().getClassName());
		final Activity profile = Robolectric.buildActivity(BBEditProfileActivity.class, intent).setup().get();

		editField(profile, field(profile, R.id.tvFirstName), "Alice");
		editField(profile, field(profile, R.id.tvLastName), "Smith");
		// An empty personal message is accepted, so the field editor finishes instead of staying
		// open, unlike the empty last name the card editor refuses.
		assertTrue(editField(profile, field(profile, R.id.tvPersonalMessage), "").isFinishing());
		// The welcome line joins both names, so "Alice" and "Smith" give "Welcome, Alice Smith".
		assertEquals("Welcome, Alice Smith", ((TextView) profile.findViewById(R.id.tvWelcomeUser)).getText().toString());
		field(profile, R.id.bbsMobileCountryCode).performClick();
		// Taps the dialog row at the index BBLocales reports for JP, and the stored profile must
		// then hold "+81" as the country code.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(BBLocales.getInstance(profile).getCountryIndexByCountryCode("JP"));
		CardsTestSupport.idle();
		// The editor is opened from the mobile field's icon view, not from the field row itself.
		editField(profile, field(profile, R.id.tvMobile).findViewById(R.id.ivIcon), "9012345678");
		pickPictureFromGallery(profile, profile.findViewById(R.id.ivProfile));
		// The upload counts as finished once the user object has a URL and its local bitmap has
		// been cleared.
		waitFor(() -> user.imageUrl != null && user.imageBitmap == null);

		// Reads a fresh copy from the server, so the check covers what was saved and not only the
		// in-memory object.
		BBUserItem stored = storedProfile(profile, user.userId);
		assertEquals("Alice", stored.firstName);
		assertEquals("Smith", stored.lastName);
		assertEquals("+81", stored.mobileNumberCountryCode);
		assertEquals("9012345678", stored.mobileNumber);
		assertEquals(user.imageUrl, stored.imageUrl);

		profile.findViewById(R.id.ibBack).performClick();
		// Pausing and resuming home makes it refresh the menu picture, which may load
		// asynchronously, hence the wait below.
		home.pause().resume();
		final ImageView menuPicture = (ImageView) home.get().findViewById(R.id.ivProfile);
		waitFor(() -> showsPicture(menuPicture, user.imageUrl));
	}

	/** The view shows the bitmap the image loader loaded from this address. */
	private static boolean showsPicture(ImageView view, String url) {
		// Compares bitmap identity against every cached entry for the URL, so a bitmap of any size
		// the loader cached for that address counts as a match.
		Drawable drawable = view.getDrawable();
		return drawable instanceof BitmapDrawable && MemoryCacheUtils
				.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache())
				.contains(((BitmapDrawable) drawable).getBitmap());
	}

	private static BBUserItem storedProfile(Activity activity, String userId) {
		// The AtomicReference gives the callback a final holder to write into and gives the wait
		// loop something to poll.
		final AtomicReference<BBUserItem> found = new AtomicReference<>();
		new BBAzureProfileAPI(activity, true).getProfile(userId, new OnAzureAPICompleteListener() {
			@Override
			public void onCompleted(BBAzureBaseWebAPI webapi) {
				found.set(((BBAzureProfileAPI) webapi).resultUserItem);
			}

			@Override
			public void onFailed(BBAzureBaseWebAPI webapi) {
			}

			@Override
			public void onCanceled(BBAzureBaseWebAPI webapi) {
			}
		});
		waitFor(() -> found.get() != null);
		assertNotNull(found.get());
		return found.get();
	}
}
