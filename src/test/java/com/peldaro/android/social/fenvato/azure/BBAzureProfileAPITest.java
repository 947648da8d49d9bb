/*
 * Checks the profile web API against a running backend with users registered through TestUsers. It
 * covers adding a profile twice, lookup by user id, a picture upload on update, search by part of
 * an id and the nearby-user query. Each check takes a new BBAzureProfileAPI from api(), so the
 * results and errorMsg of one call do not carry into the next.
 */
package com.peldaro.android.social.fenvato.azure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.fenvato.R;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.table.query.QueryOperations;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureProfileAPI;
import com.peldaro.android.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BBAzureProfileAPITest {

	private static BBAzureProfileAPI api() {
		return new BBAzureProfileAPI(RuntimeEnvironment.getApplication(), true);
	}

	@Test
	public void profileIsStoredFoundAndUpdatedWithAnUploadedPicture() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String userId = TestUsers.newUserId("Prof");
		BBUserItem user = TestUsers.register(userId, "secret1");

		BBAzureProfileAPI again = api();
		// register has already stored the profile, so adding it again fails with the already_exist
		// string as errorMsg.
		assertFalse(again.addProfile(user, null));
		assertEquals(context.getString(R.string.already_exist), again.errorMsg);

		BBAzureProfileAPI get = api();
		// The id is looked up in upper case and is still found, and the stored password is the MD5
		// of the plain one.
		assertTrue(get.getProfile(userId.toUpperCase(), null));
		assertEquals(user.id, get.resultUserItem.id);
		assertEquals(Utils.md5("secret1"), get.resultUserItem.md5Password);

		// An 8 by 8 red bitmap is sent by updateProfile, which must set imageUrl to a blob on the
		// local host under images/ whose name starts with the user's id and an underscore.
		user.imageBitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		user.imageBitmap.eraseColor(Color.RED);
		user.status = "On holiday";
		assertTrue(api().updateProfile(user, null));
		assertTrue(user.imageUrl, user.imageUrl.startsWith("http://127.0.0.1:10000/devstoreaccount1/images/" + user.id + "_"));
		HttpURLConnection blob = (HttpURLConnection) new URL(user.imageUrl).openConnection();
		assertEquals(200, blob.getResponseCode());
		InputStream in = blob.getInputStream();
		// The blob answers 200 and begins with 0xFF 0xD8, the JPEG start-of-image marker, so the
		// picture was stored as a JPEG.
		assertEquals(0xFF, in.read());
		assertEquals(0xD8, in.read());
		in.close();

		// The backend row holds the same image URL and the new status.
		JsonObject stored = AzureBackend.rows("BBUserTable", QueryOperations.field("user_id").eq(userId)).get(0).getAsJsonObject();
		assertEquals(user.imageUrl, stored.get("image_url").getAsString());
		assertEquals("On holiday", stored.get("status").getAsString());
	}

	@Test
	public void searchNeedsThreeCharactersAndFindsByPartOfTheUserId() {
		String userId = TestUsers.newUserId("Srch");
		TestUsers.register(userId, "secret1");

		BBAzureProfileAPI shortKey = api();
		// Two characters of the id are too few, so the search returns false and leaves no results.
		assertFalse(shortKey.searchUsers(userId.substring(4, 6), null));
		assertTrue(shortKey.resultUserItems.isEmpty());

		BBAzureProfileAPI search = api();
		// Dropping the first four characters and changing case still finds exactly this user, so
		// search matches part of the id whatever its case.
		assertTrue(search.searchUsers(userId.substring(4).toUpperCase(), null));
		assertEquals(1, search.resultUserItems.size());
		assertEquals(userId, search.resultUserItems.get(0).userId);
	}

	@Test
	public void nearByUsersAreThoseInsideTheRadiusExceptTheCentralOne() {
		// The centre is random within 50 degrees of latitude and 150 of longitude, which makes
		// users from other runs unlikely to be in range. One degree of latitude is about 111 km,
		// so Near sits about 111 m north and Far about 5.6 km north. The single result shows that
		// radius 500 reaches Near but not Far, and that Me at the centre is left out.
		double lat = -50 + Math.random() * 100;
		double lng = -150 + Math.random() * 300;
		BBUserItem near = located(TestUsers.newUserId("Near"), lat + 0.001, lng);
		BBUserItem far = located(TestUsers.newUserId("Far"), lat + 0.05, lng);
		BBUserItem me = located(TestUsers.newUserId("Me"), lat, lng);

		BBAzureProfileAPI nearBy = api();
		assertTrue(nearBy.getNearByUsers(lat, lng, 500, me.userId, new ArrayList<String>(), null));
		assertEquals(1, nearBy.resultUserItems.size());
		assertEquals(near.userId, nearBy.resultUserItems.get(0).userId);
	}

	/**
	 * Registers a user and stores the given position through updateProfile so that the nearby
	 * query can find it.
	 */
	private static BBUserItem located(String userId, double lat, double lng) {
		BBUserItem user = TestUsers.register(userId, "secret1");
		user.latitude = lat;
		user.longitude = lng;
		assertTrue(api().updateProfile(user, null));
		return user;
	}
}
