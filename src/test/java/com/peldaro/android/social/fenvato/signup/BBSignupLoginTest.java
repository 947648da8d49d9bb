/*
 * Runs the start-up, language, sign-up, login and password-recovery flows under Robolectric
 * against the test servers, moving from screen to screen as a user would. Each step waits for the
 * current activity to start its next one, checks the intent's target class and builds that
 * activity from the intent. Results are checked on screen, in stored settings, and directly
 * against the gateway's login page and the profile API. Spinners use the real selection path for
 * the length of each test. The helpers at the end cover start-up, waiting, opening screens, typing
 * and picking.
 */
package com.peldaro.android.social.fenvato.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.BBApp;
import com.peldaro.android.social.fenvato.BBAppSetting;
import com.peldaro.android.social.fenvato.BBProductBootActivity;
import com.peldaro.android.social.fenvato.BBSplashActivity;
import com.peldaro.android.social.fenvato.TestServers;
import com.peldaro.android.social.fenvato.TestUsers;
import com.peldaro.android.social.fenvato.common.ui.BBCropImageActivity;
import com.peldaro.android.social.fenvato.common.ui.BBSpinner;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.page.home.BBHomeActivity;
import com.peldaro.android.social.fenvato.page.signup.BBForgetPasswordActivity;
import com.peldaro.android.social.fenvato.page.signup.BBLoginActivity;
import com.peldaro.android.social.fenvato.page.signup.BBLoginSignupActivity;
import com.peldaro.android.social.fenvato.page.signup.BBSelectPreferedLanguageActivity;
import com.peldaro.android.social.fenvato.page.signup.BBSignupActivity;
import com.peldaro.android.social.fenvato.page.signup.BBTermsConditionActivity;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureProfileAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMLoginAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BBSignupLoginTest {

	/**
	 * Spinners select as on a device (the shadow's default reports a null row view).
	 */
	@Before
	public void setUp() throws Exception {
		// The property is set, and the servers started, before each test builds any screen.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		TestServers.start();
	}

	@After
	public void tearDown() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	// ==========================================//
	// Jobs //
	// ==========================================//
	@Test
	public void firstStartAsksForTheLanguageOnce() {
		// A first start goes from the splash to the language screen.
		Activity splash = startApp();
		Activity language = open(BBSelectPreferedLanguageActivity.class, nextStarted(splash));

		// Choosing Thai stores th_TH with language index 4 and moves on to the login/sign-up
		// chooser.
		chooseLanguage(language, R.string.const_thailand);
		open(BBLoginSignupActivity.class, nextStarted(language));
		assertEquals(new Locale("th", "TH"), BBAppSetting.getInstance(language).getLocale());
		assertEquals(4, BBAppSetting.getInstance(language).getLanguageIndex());

		// A second start goes straight to the chooser, which open checks by class, so the language
		// is asked only once.
		open(BBLoginSignupActivity.class, nextStarted(startApp()));
	}

	@Test
	public void signupCreatesTheMemberAndProfileAndOpensHome() throws Exception {
		Activity chooser = startAppWithLanguageChosen();
		chooser.findViewById(R.id.btSignup).performClick();
		Activity signup = open(BBSignupActivity.class, nextStarted(chooser));

		String userId = TestUsers.newUserId("su");
		type(signup, R.id.etFirstName, "Ann");
		type(signup, R.id.etLastName, "Lee");
		type(signup, R.id.etEmail, userId + "@example.com");
		type(signup, R.id.etUserID, userId);
		// Gender and country are picked by their shown text, and the country sets the phone prefix
		// to +44.
		pick(signup, R.id.bbsGender, signup.getString(R.string.male));
		type(signup, R.id.etPassword, "secret1");
		pick(signup, R.id.bbsCountry, "United Kingdom");
		assertEquals("+44", ((BBSpinner) signup.findViewById(R.id.bbsPrefixPhoneNum)).getText());
		((CheckBox) signup.findViewById(R.id.cbAgreeTerms)).setChecked(true);

		// The first register, with no contact number, is refused with the fill-in toast. The
		// gateway's login answer for the new id is then checked to still carry return_status 0.
		signup.findViewById(R.id.btRegister).performClick();
		assertEquals(signup.getString(R.string.please_fill_correct_info), ShadowToast.getTextOfLatestToast());
		assertTrue(mlmLogin(userId, "secret1").contains("\"return_status\":0"));

		type(signup, R.id.etContactNumber, "2025550123");
		// With the number filled in, registering leads to home with the new user as the current
		// user.
		signup.findViewById(R.id.btRegister).performClick();
		Activity home = open(BBHomeActivity.class, nextStarted(signup));

		assertFalse(home.isFinishing());
		assertEquals(userId, BBApp.getCurrentUserId(home));
		// The member code on the current user must appear in the gateway's member record, which
		// also carries the country id for the picked country. It must also match the profile read
		// back through the profile API.
		String memberCode = BBUserItem.getCurrUserItem().mlmMemberCode;
		String member = mlmLogin(userId, "secret1");
		assertTrue(member.contains("\"memb_code\":\"" + memberCode + "\""));
		assertTrue(member.contains("\"memb_country_id\":\"179\""));
		BBAzureProfileAPI profile = new BBAzureProfileAPI(home, true);
		assertTrue(profile.getProfile(userId, null));
		assertEquals("Ann", profile.resultUserItem.firstName);
		assertEquals(memberCode, profile.resultUserItem.mlmMemberCode);
	}

	@Test
	public void signupPictureGoesThroughTheCropScreen() throws Exception {
		Activity chooser = startAppWithLanguageChosen();
		chooser.findViewById(R.id.btSignup).performClick();
		BBSignupActivity signup = open(BBSignupActivity.class, nextStarted(chooser));

		// Tapping the picture and choosing the gallery item asks for content. The test writes a
		// 200 by 200 PNG to the cache and returns its file URI as the picked result.
		signup.findViewById(R.id.ivProfile).performClick();
		signup.onContextItemSelected(new RoboMenuItem(R.id.item_gallery));
		Intent gallery = shadowOf(signup).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		File picture = new File(signup.getCacheDir(), "face.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(signup).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		// The pick must go through the crop screen with the profile crop type. Its result code and
		// intent are handed back to sign-up by receiveResult.
		Intent cropIntent = shadowOf(signup).getNextStartedActivity();
		assertEquals(BBCropImageActivity.CROP_TYPE_PROFILE, cropIntent.getIntExtra("crop_type", 0));
		Activity crop = open(BBCropImageActivity.class, cropIntent);
		crop.findViewById(R.id.btDone).performClick();
		shadowOf(signup).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

		// The cropped picture shows as a bitmap and the upload hint is GONE.
		assertTrue(((ImageView) signup.findViewById(R.id.ivProfile)).getDrawable() instanceof BitmapDrawable);
		assertEquals(View.GONE, signup.findViewById(R.id.tvUploadProfile).getVisibility());
	}

	@Test
	public void loginOpensHomeAndAWrongPasswordStays() {
		String userId = TestUsers.newUserId("li");
		TestUsers.register(userId, "secret1");
		Activity login = Robolectric.buildActivity(BBLoginActivity.class).setup().get();

		type(login, R.id.etUserID, userId);
		type(login, R.id.etPassword, "wrong");
		// A wrong password shows the invalid-credentials toast, waited for up to 20 seconds, and
		// starts no screen.
		login.findViewById(R.id.btLogin).performClick();
		TestUsers.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
		assertEquals("Invalid ID or password", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());

		type(login, R.id.etPassword, "secret1");
		login.findViewById(R.id.btLogin).performClick();
		open(BBHomeActivity.class, nextStarted(login));
		assertEquals(userId, BBUserItem.getCurrUserItem().userId);
	}

	@Test
	public void autoLoginUsesTheStoredCredentials() {
		String userId = TestUsers.newUserId("al");
		TestUsers.register(userId, "secret1");

		// With stored credentials, a fresh start reaches home without the login form.
		Activity home = open(BBHomeActivity.class, nextStarted(startApp()));
		assertEquals(userId, BBApp.getCurrentUserId(home));

		// Changing only the stored password makes the next start land on login with the mismatch
		// toast.
		BBUserItem.setCurrentUserPassword(home, "changed1");
		Activity splash = startApp();
		open(BBLoginActivity.class, nextStarted(splash));
		assertEquals(splash.getString(R.string.password_mismatched), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void termsAndGatewayFollowTheChosenLanguage() throws Exception {
		Activity language = open(BBSelectPreferedLanguageActivity.class, nextStarted(startApp()));
		// Traditional Chinese is chosen, yet the agree text is still expected in English. What
		// depends on the choice is checked below.
		chooseLanguage(language, R.string.const_chinese_tranditional);
		Activity chooser = open(BBLoginSignupActivity.class, nextStarted(language));
		chooser.findViewById(R.id.btSignup).performClick();
		Activity signup = open(BBSignupActivity.class, nextStarted(chooser));

		CheckBox agree = (CheckBox) signup.findViewById(R.id.cbAgreeTerms);
		assertEquals("I agree to the Terms and Conditions", agree.getText().toString());
		Spannable text = (Spannable) agree.getText();
		// The first clickable span must cover exactly "Terms and Conditions", and calling its
		// onClick must open the terms screen.
		ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
		assertEquals("Terms and Conditions",
				text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
		link.onClick(agree);
		Activity terms = open(BBTermsConditionActivity.class, nextStarted(signup));

		// The terms screen must show the traditional Chinese asset word for word, and the login
		// API must report language code "3" for this choice.
		assertEquals(asset(terms, "terms/terms_trad_cn.dat"), ((TextView) terms.findViewById(R.id.tvTerms)).getText().toString());
		assertEquals("3", new BBMLMLoginAPI(terms, "someone", "secret").getLanguageCode());
	}

	@Test
	public void forgotPasswordOnlyChecksTheId() {
		Activity chooser = startAppWithLanguageChosen();
		chooser.findViewById(R.id.btLogin).performClick();
		Activity login = open(BBLoginActivity.class, nextStarted(chooser));
		login.findViewById(R.id.tvForgotPassword).performClick();
		Activity forgot = open(BBForgetPasswordActivity.class, nextStarted(login));

		// An id containing a space and "!" is rejected with the fill-in toast.
		type(forgot, R.id.etUserID, "no such id!");
		forgot.findViewById(R.id.btSubmit).performClick();
		assertEquals(forgot.getString(R.string.please_fill_correct_info), ShadowToast.getTextOfLatestToast());

		// Toasts are reset so the count below sees only what the valid id causes. After two
		// seconds of clock there must be no toast and no new screen, and the screen stays open.
		ShadowToast.reset();
		type(forgot, R.id.etUserID, "someone");
		forgot.findViewById(R.id.btSubmit).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(0, ShadowToast.shownToastCount());
		assertNull(shadowOf(forgot).getNextStartedActivity());
		assertFalse(forgot.isFinishing());
	}

	// ==========================================//
	// Helpers //
	// ==========================================//
	/** The launcher's start: boot activity, then the splash it opens. */
	private static Activity startApp() {
		// The boot activity must start the splash, which open checks by class and then builds.
		Activity boot = Robolectric.buildActivity(BBProductBootActivity.class).setup().get();
		return open(BBSplashActivity.class, shadowOf(boot).getNextStartedActivity());
	}

	/** The start once a language was chosen: the login/sign-up chooser. */
	private static Activity startAppWithLanguageChosen() {
		// Marking the language as chosen makes the start land on the login/sign-up chooser instead
		// of the language screen.
		BBAppSetting.getInstance(BBApp.getInstance()).setPreferLang(true);
		return open(BBLoginSignupActivity.class, nextStarted(startApp()));
	}

	/** Runs the clock and the background work until the activity starts another one. */
	private static Intent nextStarted(final Activity activity) {
		// A one-element array carries the intent out of the lambda. Each poll advances the main
		// looper clock by 100 ms so delayed starts fire, then takes the next started activity;
		// polling stops after 30 seconds.
		final Intent[] next = new Intent[1];
		TestUsers.idleUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			next[0] = shadowOf(activity).getNextStartedActivity();
			return next[0] != null;
		}, 30000);
		return next[0];
	}

	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// Fails before building anything if the started screen is not the expected class.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Selects the row with this text in the language screen's spinner. */
	private static void chooseLanguage(Activity language, int textId) {
		Spinner spinner = (Spinner) language.findViewById(R.id.spLanguage);
		// Rows are compared by equals with the string resource, so a match needs String items. If
		// no row matches, an AssertionError is thrown.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (language.getString(textId).equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
				return;
			}
		}
		throw new AssertionError("no language row " + language.getString(textId));
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Taps a BBSpinner and chooses the entry in its list dialog. */
	private static void pick(Activity activity, int id, String entry) {
		BBSpinner spinner = (BBSpinner) activity.findViewById(id);
		spinner.performClick();
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Searches the dialog's adapter for the entry by equals and clicks it. It idles so the
		// spinner takes the choice, then asserts that the spinner's position equals the dialog
		// row.
		android.widget.ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (entry.equals(items.getItem(i))) {
				shadowOf(dialog).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals(i, spinner.getSelectedItemPosition());
				return;
			}
		}
		throw new AssertionError("no entry " + entry);
	}

	/** What the MLM replacement answers to a login with these credentials. */
	private static String mlmLogin(String userId, String password) throws Exception {
		// The base URL comes from the system property fenvato.mlmUrl and is used as a plain
		// prefix, so it must end where login.php can follow. The id and password are URL-encoded
		// into the query.
		URL url = new URL(System.getProperty("fenvato.mlmUrl") + "login.php?txtId=" + URLEncoder.encode(userId, "UTF-8")
				+ "&txtPassword=" + URLEncoder.encode(password, "UTF-8"));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// The whole response body is read and decoded as UTF-8.
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String asset(Activity activity, String path) throws Exception {
		// Reads the whole asset so it can be compared with the shown terms text.
		try (InputStream in = activity.getAssets().open(path)) {
			return new String(in.readAllBytes());
		}
	}
}
