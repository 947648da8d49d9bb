/*
 * Checks that a gateway login call that cannot connect reaches onFailed through the app's default
 * MLM listener. The call must leave no error text, no login details and no dialog showing. Each
 * test starts the test servers, initialises the app and builds a login-signup activity as the
 * context for the calls.
 */
package com.peldaro.android.social.fenvato.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.peldaro.android.social.fenvato.BBApp;
import com.peldaro.android.social.fenvato.TestServers;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.page.signup.BBLoginSignupActivity;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMLoginAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.OnMLMCommonAPICompleteListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class BBMLMGatewayTest {

	/**
	 * A port that was bound and then released, so nothing is listening on it when the login
	 * connects.
	 */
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
		// A one-slot array that the listener can write to; it stays null until either callback
		// runs.
		final String[] outcome = new String[1];
		api.exec(new OnMLMCommonAPICompleteListener(mActivity) {
			@Override
			public void onCompleted(BBMLMBaseWebAPI webapi) {
				outcome[0] = "completed";
			}

			@Override
			public void onFailed(BBMLMBaseWebAPI webapi) {
				// The default failure handling still runs, so the test can check what it leaves on
				// screen.
				super.onFailed(webapi);
				outcome[0] = "failed";
			}
		});
		TestUsers.idleUntil(() -> outcome[0] != null, 20000);
		return outcome[0];
	}

	@Test
	public void unreachableGatewayReachesOnFailed() throws Exception {
		// Port 0 lets the system choose a free loopback port; closing the socket at the end of the
		// block frees it again, so a connection to it is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			sClosedPort = socket.getLocalPort();
		}
		BBMLMLoginAPI unreachable = new BBMLMLoginAPI(mActivity, TestUsers.newUserId("off"), "secret99") {
			@Override
			protected String getAbsoluteUrl(String path) {
				return "http://127.0.0.1:" + sClosedPort + "/iGateway/" + path;
			}
		};
		assertEquals("failed", run(unreachable));
		// A refused connection leaves the error message empty and sets no login details.
		assertEquals("", unreachable.getErrorMsg());
		assertNull(unreachable.loginDetails);
		// No dialog opened for the call is still showing after the failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
