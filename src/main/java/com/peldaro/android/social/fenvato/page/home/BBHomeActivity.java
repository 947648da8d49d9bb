/*
 * Runs the home screen. It wires the menu view and one button per target screen, and swaps account
 * and promotion fragments into a single panel. On first creation and on every new intent,
 * handleIntent may launch one screen straight away. mMenuView is created in initUI and used again
 * in onResume, so initUI must have run before the activity resumes.
 */
package com.peldaro.android.social.fenvato.page.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.page.call.BBCallContactsActivity;
import com.peldaro.android.social.fenvato.page.call.BBCallFavoritesActivity;
import com.peldaro.android.social.fenvato.page.call.BBCallKeypadActivity;
import com.peldaro.android.social.fenvato.page.call.BBCallOptionsDialog;
import com.peldaro.android.social.fenvato.page.call.BBCallRecentsActivity;
import com.peldaro.android.social.fenvato.page.card.BBMyCardsActivity;
import com.peldaro.android.social.fenvato.page.chat.BBContactsActivity;
import com.peldaro.android.social.fenvato.page.chat.BBConversationListActivity;
import com.peldaro.android.social.fenvato.page.friends.BBCardOwnersActivity;
import com.peldaro.android.social.fenvato.page.friends.BBFriendsActivity;
import com.peldaro.android.social.fenvato.page.profile.BBEditProfileActivity;
import com.peldaro.android.social.fenvato.page.settings.BBSettingsActivity;
import com.peldaro.android.social.fenvato.page.signup.BBLoginSignupActivity;

/**
 * Home: the side menu, the promote and account parts, the call options and a button for each
 * screen. The extra
 * "first_home_screen" (an index into SCREENS) opens that screen first; screen 0, the
 * conversations, also gets "conversation_id" so it opens that chat.
 */
public class BBHomeActivity extends BBCommonActivity {

	/**
	 * SCREENS and SCREEN_BUTTONS are parallel arrays: entry i of each goes together. initUI loops
	 * to SCREENS.length and indexes SCREEN_BUTTONS with it, so the button array must be at least
	 * as long or the loop throws ArrayIndexOutOfBoundsException.
	 */
	private static final Class<?>[] SCREENS = { BBConversationListActivity.class, BBContactsActivity.class,
			BBFriendsActivity.class, BBCardOwnersActivity.class, BBCallKeypadActivity.class,
			BBCallRecentsActivity.class, BBCallFavoritesActivity.class, BBCallContactsActivity.class };
	private static final int[] SCREEN_BUTTONS = { R.id.btConversations, R.id.btContacts, R.id.btFriends,
			R.id.btCardOwners, R.id.btKeypad, R.id.btRecents, R.id.btFavorites, R.id.btCallContacts };

	private BBMenuView mMenuView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		// A saved state means the activity is being recreated, for example after rotation, so
		// handling the launch intent again would reopen the screen that was already shown.
		if (savedInstanceState == null) {
			handleIntent(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Storing the new intent means later getIntent calls return it rather than the intent that
		// first created the activity.
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The profile picture may have changed on the profile screen.
		mMenuView.updateMenuView();
	}

	@Override
	protected void initUI() {
		mMenuView = new BBMenuView(this);
		mMenuView.setOnMenuActionListener(mMenuActionListener);
		((ViewGroup) findViewById(R.id.llMenu)).addView(mMenuView);

		for (int i = 0; i < SCREENS.length; i++) {
			// A final local copy is needed so that each anonymous listener captures its own screen
			// class.
			final Class<?> screen = SCREENS[i];
			findViewById(SCREEN_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(BBHomeActivity.this, screen));
				}
			});
		}

		findViewById(R.id.btCallOptions).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new BBCallOptionsDialog(BBHomeActivity.this).showAsDropDown(v);
			}
		});

		findViewById(R.id.btManageAcc).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The manage-account and promote parts share the flPart container. Each replace
				// drops whatever part was there before.
				showPart(new BBManageAccFragment());
			}
		});
	}

	@Override
	public boolean supportOffline() {
		return true;
	}

	private void handleIntent(Intent intent) {
		int firstScreen = intent.getIntExtra("first_home_screen", -1);
		// A missing extra yields -1 and opens nothing. For example, 4 opens the keypad, while 8 or
		// more is ignored because it is outside the array.
		if (firstScreen >= 0 && firstScreen < SCREENS.length) {
			Intent screenIntent = new Intent(this, SCREENS[firstScreen]);
			// The conversation id is put on whichever screen is chosen, not only screen 0. It is
			// null when the incoming intent lacks it.
			screenIntent.putExtra("conversation_id", intent.getStringExtra("conversation_id"));
			startActivity(screenIntent);
		}
	}

	private void showPart(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.flPart, fragment).commit();
	}

	private BBMenuView.OnMenuActionListener mMenuActionListener = new BBMenuView.OnMenuActionListener() {
		@Override
		public void onProfileImageClicked() {
			startActivity(new Intent(BBHomeActivity.this, BBEditProfileActivity.class));
		}

		@Override
		public void onLogoutButtonClicked() {
			BBUserItem.clearCredential(BBHomeActivity.this);

			Intent intent = new Intent(BBHomeActivity.this, BBLoginSignupActivity.class);
			// NEW_TASK with CLEAR_TASK empties the whole task, so Back from the login screen
			// cannot return to any signed-in screen. finishWithoutAnimation then ends this
			// activity too.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finishWithoutAnimation();
		}

		@Override
		public void onCardsButtonClicked() {
			startActivity(new Intent(BBHomeActivity.this, BBMyCardsActivity.class));
		}

		@Override
		public void onPromoteButtonClicked() {
			showPart(new BBPromoteFragment());
		}

		@Override
		public void onSettingsButtonClicked() {
			startActivity(new Intent(BBHomeActivity.this, BBSettingsActivity.class));
		}
	};
}
