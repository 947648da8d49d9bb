package com.peldaro.android.social.fenvato;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.page.signup.BBLoginSignupActivity;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureSignupAPI;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureAPICompleteListener;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMLoginAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMSignupAPI;
import com.peldaro.android.social.fenvato.webapi.OnAPICompletedListener;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Test helpers: waiting for the app's background work, and users registered the way the sign-up
 * screen does it (MLM sign-up, MLM login, Azure sign-up, which logs the user in).
 */
public final class TestUsers {

	private TestUsers() {
	}

	/** Runs the main looper until the condition holds; fails after the timeout. */
	public static void idleUntil(Callable<Boolean> condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				assertTrue("timed out waiting", System.currentTimeMillis() < end);
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the tasks on threads of their own, released together, and waits for them. */
	public static void runTogether(Runnable... tasks) throws InterruptedException {
		final CountDownLatch start = new CountDownLatch(1);
		ArrayList<Thread> threads = new ArrayList<Thread>();
		for (final Runnable task : tasks) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						start.await();
					} catch (InterruptedException e) {
						return;
					}
					task.run();
				}
			});
			thread.start();
			threads.add(thread);
		}
		start.countDown();
		for (Thread thread : threads) {
			thread.join(10000);
		}
	}

	/** A user id no other test uses (the replacement servers live as long as the test JVM). */
	public static String newUserId(String prefix) {
		return prefix + UUID.randomUUID().toString().substring(0, 8);
	}

	/**
	 * Registers a user with the MLM gateway and Azure, and leaves it logged in as the current
	 * user.
	 */
	public static BBUserItem register(String userId, String password) {
		TestServers.start();
		BBApp.getInstance().initApp();
		final Activity activity = Robolectric.buildActivity(BBLoginSignupActivity.class).setup().get();

		final BBUserItem userItem = new BBUserItem();
		userItem.userId = userId;
		userItem.firstName = "First" + userId;
		userItem.lastName = "Last";
		userItem.email = userId + "@example.com";
		userItem.countryIsoCode = "US";
		userItem.gender = true;
		userItem.password = password;
		userItem.mobileNumberCountryCode = "1";
		userItem.mobileNumber = "2025550123";

		final AtomicBoolean done = new AtomicBoolean(false);
		new BBMLMSignupAPI(activity, userItem).exec(new Listener() {
			@Override
			public void onCompleted(BBMLMBaseWebAPI webapi) {
				final BBMLMLoginAPI login = new BBMLMLoginAPI(activity, userItem.userId, userItem.password);
				login.exec(new Listener() {
					@Override
					public void onCompleted(BBMLMBaseWebAPI webapi) {
						userItem.mlmMemberCode = login.loginDetails.membCode;
						userItem.setMLMJsonAccounts(login.loginDetails.subAccounts);
						new BBAzureSignupAPI(activity, true).signup(userItem, new AzureDone(done));
					}
				});
			}
		});
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return done.get();
			}
		}, 20000);
		return userItem;
	}

	/** Marks an Azure call done; a failed call fails the test. */
	public static class AzureDone implements OnAzureAPICompleteListener {
		private final AtomicBoolean mDone;

		public AzureDone(AtomicBoolean done) {
			mDone = done;
		}

		@Override
		public void onCompleted(BBAzureBaseWebAPI webapi) {
			mDone.set(true);
		}

		@Override
		public void onFailed(BBAzureBaseWebAPI webapi) {
			throw new AssertionError("Azure call failed: " + webapi.errorMsg);
		}

		@Override
		public void onCanceled(BBAzureBaseWebAPI webapi) {
		}
	}

	private abstract static class Listener implements OnAPICompletedListener<BBMLMBaseWebAPI> {
		@Override
		public void onFailed(BBMLMBaseWebAPI webapi) {
			throw new AssertionError("MLM call failed: " + webapi.getReturnMessage());
		}

		@Override
		public void onCanceled(BBMLMBaseWebAPI webapi) {
		}
	}
}
