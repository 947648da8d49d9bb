package com.peldaro.android.social.fenvato.call;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.TestServers;
import com.peldaro.android.social.fenvato.call.voip.BBPortSIPService;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.common.phoneno.BBPhoneNormalizer;
import com.peldaro.android.social.fenvato.model.azure.BBCallFavoriteItem;
import com.peldaro.android.social.fenvato.model.azure.BBCallbackNumberItem;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureCallAPI;
import com.peldaro.android.social.fenvato.page.call.BBCallKeypadActivity;
import com.peldaro.android.social.fenvato.page.call.BBCallUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/** Small helpers shared by the call tests. */
final class CallTestSupport {

	private static final AtomicLong sNextDid = new AtomicLong();

	private CallTestSupport() {
	}

	/**
	 * Registers and logs in a new user; returns its MLM account code.
	 */
	static String login(String prefix) {
		TestUsers.register(TestUsers.newUserId(prefix), "secret1");
		// Binding BBPortSIPService hands out its binder, as on a device.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BBPortSIPService.class);
		BBPortSIPService service = Robolectric.buildService(BBPortSIPService.class, intent).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				intent.getComponent(), service.onBind(intent));
		return BBUserItem.getCurrUserItem().getAccCode();
	}

	/**
	 * Gives the account code a Spaxtel account on DP slot whichDP (1-3), with the email and
	 * password the app derives from the code; returns its DID.
	 */
	static String addSpaxtelAccount(String accCode, int whichDP, int serviceLevel, double balance) {
		BBCallUtils utils = BBCallUtils.getInstance(RuntimeEnvironment.getApplication());
		String did = String.valueOf(31100000000L + sNextDid.getAndIncrement());
		TestServers.SPAXTEL.addAccount(utils.getSpaxtelEmail(accCode, whichDP), utils.getSpaxtelPassword(accCode),
				did, "devpw" + whichDP, serviceLevel, balance);
		return did;
	}

	/** Saves a callback number for the current user in Azure, as the add-callback screen does. */
	static BBCallbackNumberItem saveCallbackNumber(String description, String phoneNo) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BBUserItem user = BBUserItem.getCurrUserItem();
		BBCallbackNumberItem item = new BBCallbackNumberItem();
		item.userId = user.userId;
		item.description = description;
		item.phoneNumber = phoneNo;
		item.countryCallingCode = BBPhoneNormalizer.getInstance(activity).getCountryCallingCode(phoneNo);
		item.isDefault = user.getCallInfo().getDefaultCallbackNumber(activity) == null;
		AtomicBoolean done = new AtomicBoolean(false);
		user.getCallInfo().addCallbackNumber(activity, item, false, false, new TestUsers.AzureDone(done));
		waitFor(done);
		return item;
	}

	/** The callback numbers the current user has in Azure. */
	static ArrayList<BBCallbackNumberItem> storedCallbackNumbers(Activity activity) {
		BBAzureCallAPI api = new BBAzureCallAPI(activity, true);
		AtomicBoolean done = new AtomicBoolean(false);
		api.getCallbackNumbers(BBUserItem.getCurrUserItem().userId, new TestUsers.AzureDone(done));
		waitFor(done);
		return api.resultCallbackNumberItems;
	}

	/** The favourites the current user has in Azure. */
	static ArrayList<BBCallFavoriteItem> storedFavorites(Activity activity) {
		BBAzureCallAPI api = new BBAzureCallAPI(activity, true);
		AtomicBoolean done = new AtomicBoolean(false);
		api.getFavoritePhoneNumbers(BBUserItem.getCurrUserItem().userId, new TestUsers.AzureDone(done));
		waitFor(done);
		return api.resultFavoriteItems;
	}

	static void waitFor(AtomicBoolean done) {
		TestUsers.idleUntil(done::get, 10000);
	}

	/** The keypad opened as favourites/recents/contacts open it: it dials the number at once. */
	static Activity keypadDialing(String phoneNo) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BBCallKeypadActivity.class);
		intent.putExtra(BBCallKeypadActivity.EXTRA_PHONE_NO, phoneNo);
		ShadowDialog.reset();
		return Robolectric.buildActivity(BBCallKeypadActivity.class, intent).setup().get();
	}

	/** The keypad key with this tag ("0"-"9" digits, "10" add favourite, "11" clear). */
	static View key(Activity keypad, String tag) {
		return ((ViewGroup) keypad.findViewById(R.id.svKeypad)).findViewWithTag(tag);
	}

	static void dial(Activity keypad, String digits) {
		for (char c : digits.toCharArray()) {
			key(keypad, String.valueOf(c)).performClick();
		}
	}

	/** Clicks the view, then waits for the alert dialog that the click (or its background work) opens. */
	static AlertDialog clickForDialog(View view) {
		ShadowDialog.reset();
		view.performClick();
		return waitForDialog();
	}

	/** Taps a list row and picks an entry of the menu dialog it opens. */
	static void chooseFromRowMenu(ListView rows, int row, int choice) {
		ShadowDialog.reset();
		rows.performItemClick(null, row, row);
		shadowOf(waitForDialog()).clickOnItem(choice);
	}

	/** Waits for an alert dialog (not a progress) to show, after ShadowDialog.reset(). */
	static AlertDialog waitForDialog() {
		TestUsers.idleUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && !(d instanceof ProgressDialog);
		}, 10000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
