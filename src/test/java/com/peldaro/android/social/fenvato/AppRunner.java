/*
 * Walks the app's screens one at a time. Each activity gets up to 50 rounds of 200 ms of
 * main-looper time plus a short real sleep to start another activity. Its visible text is then
 * printed, and the started intent is built into the next activity. The walk ends after 10 screens
 * or when no explicitly addressed activity was started.
 */
package com.peldaro.android.social.fenvato;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The app's start in its host (README): starts the replacement servers, launches the launcher
 * activity with the real Application, follows each screen it opens and prints what it shows.
 * Not a test; run with -Dtest=AppRunner.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

	@Test
	public void run() throws Exception {
		TestServers.start();
		Activity activity = Robolectric.buildActivity(BBProductBootActivity.class).setup().get();
		for (int screens = 0; activity != null && screens < 10; screens++) {
			Intent next = null;
			for (int i = 0; i < 50 && next == null; i++) {
				// Advances the main looper's clock so messages due in that time run; the real
				// sleep gives background threads time to post their results.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
				Thread.sleep(20);
				next = shadowOf(activity).getNextStartedActivity();
			}
			print(activity);
			// An intent without a component names no class that could be built here, so the walk
			// stops.
			if (next == null || next.getComponent() == null) {
				break;
			}
			Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			activity = Robolectric.buildActivity(cls, next).setup().get();
		}
	}

	private static void print(Activity activity) {
		System.out.println("=== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		// Skips both INVISIBLE and GONE views, together with their whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// The indent is passed on unchanged, so the output is a flat list of texts in tree
				// order.
				print(group.getChildAt(i), indent);
			}
		}
	}
}
