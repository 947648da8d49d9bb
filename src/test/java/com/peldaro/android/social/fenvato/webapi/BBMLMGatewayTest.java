package com.peldaro.android.social.fenvato.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.peldaro.android.social.fenvato.BBApp;
import com.peldaro.android.social.fenvato.TestServers;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.model.BBCountry;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.mlm.BBMLMLoginDetails;
import com.peldaro.android.social.fenvato.page.signup.BBLoginSignupActivity;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMLoginAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMSignupAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.OnMLMCommonAPICompleteListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class BBMLMGatewayTest {

	private static int sClosedPort;

	private Activity mActivity;

	@Before
	public void setUp() {
		TestServers.start();
		BBApp.getInstance().initApp();
		mActivity = Robolectric.buildActivity(BBLoginSignupActivity.class).setup().get();
	}

	/** Runs the call with the app's default MLM listener; returns "completed" or "failed". */
	private String run(BBMLMBaseWebAPI api) {
		final String[] outcome = new String[1];
		api.exec(new OnMLMCommonAPICompleteListener(mActivity) {
			@Override
			public void onCompleted(BBMLMBaseWebAPI webapi) {
				outcome[0] = "completed";
			}

			@Override
			public void onFailed(BBMLMBaseWebAPI webapi) {
				super.onFailed(webapi);
				outcome[0] = "failed";
			}
		});
		TestUsers.idleUntil(() -> outcome[0] != null, 20000);
		return outcome[0];
	}

	private BBUserItem newUser(String userId) {
		BBUserItem user = new BBUserItem();
		user.userId = userId;
		user.firstName = "Ann";
		user.lastName = "Lee";
		user.email = userId + "@example.com";
		user.countryIsoCode = "JP";
		user.gender = false;
		user.password = "secret99";
		user.mobileNumberCountryCode = "81";
		user.mobileNumber = "9012345678";
		return user;
	}

	@Test
	public void signUpThenLogInReturnsTheMemberAndItsAccounts() {
		BBUserItem user = newUser(TestUsers.newUserId("mlm"));
		BBMLMSignupAPI signup = new BBMLMSignupAPI(mActivity, user);
		assertEquals("completed", run(signup));

		BBMLMLoginAPI login = new BBMLMLoginAPI(mActivity, user.userId, "secret99");
		assertEquals("completed", run(login));
		BBMLMLoginDetails details = login.loginDetails;
		assertEquals(signup.membCode, details.membCode);
		assertEquals(user.userId, details.membId);
		assertEquals("Ann", details.firstName);
		assertFalse(details.genderType);
		assertEquals(BBCountry.getInstance(mActivity).getInternalCountryCode("JP"), details.countryType);
		assertEquals("9012345678", details.mobilePhoneNumber);
		BBUserItem loggedIn = new BBUserItem();
		loggedIn.setMLMJsonAccounts(details.subAccounts);
		assertEquals(user.userId, loggedIn.getMLMMainAccount().accId);
		user.setMLMJsonAccounts(signup.subAccounts);
		assertEquals(user.getAccCode(), loggedIn.getAccCode());

		BBMLMLoginAPI wrong = new BBMLMLoginAPI(mActivity, user.userId, "secret98");
		assertEquals("failed", run(wrong));
		assertEquals("Invalid ID or password", wrong.getErrorMsg());
		assertNull(wrong.loginDetails);
		assertEquals("Invalid ID or password", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusalAndUnreachableGatewayReachOnFailed() throws Exception {
		BBUserItem user = newUser(TestUsers.newUserId("dup"));
		assertEquals("completed", run(new BBMLMSignupAPI(mActivity, user)));
		BBMLMSignupAPI again = new BBMLMSignupAPI(mActivity, user);
		assertEquals("failed", run(again));
		assertEquals(0, again.getReturnStatus());
		assertEquals("The ID " + user.userId + " is already registered", ShadowToast.getTextOfLatestToast());

		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			sClosedPort = socket.getLocalPort();
		}
		BBMLMLoginAPI unreachable = new BBMLMLoginAPI(mActivity, user.userId, "secret99") {
			@Override
			protected String getAbsoluteUrl(String path) {
				return "http://127.0.0.1:" + sClosedPort + "/iGateway/" + path;
			}
		};
		ShadowToast.reset();
		assertEquals("failed", run(unreachable));
		assertEquals("", unreachable.getErrorMsg());
		assertNull(unreachable.loginDetails);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
