/*
 * Collects a new user's profile, lets them pick and crop an optional photo, and registers them
 * with two back ends before opening the home screen. initUI wires the views and fills the gender
 * and country spinners, whose positions index mGenders, mCountries and mCountryLocales. Tapping
 * the photo opens a camera or gallery context menu. The picked file goes to a crop screen, and the
 * cropped file comes back through onActivityResult as mProfileBitmap. Register runs
 * checkValidation, then signup chains an MLM signup, an MLM login and an Azure signup, each
 * started from the previous call's success callback.
 */
package com.peldaro.android.social.fenvato.page.signup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.BBLocales;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.common.ui.BBCropImageActivity;
import com.peldaro.android.social.fenvato.common.ui.BBSpinner;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.page.home.BBHomeActivity;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureSignupAPI;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureCommonAPICompleteListener;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMLoginAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMSignupAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.OnMLMCommonAPICompleteListener;
import com.peldaro.android.ui.common.CircleImageView;
import com.peldaro.android.util.OnPickPictureCompleteListener;
import com.peldaro.android.util.PickPicture;
import com.peldaro.android.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class BBSignupActivity extends BBCommonActivity {
	private CircleImageView mProfileImageView;
	private TextView mTVUploadProfile;

	private EditText mETFirstName;
	private EditText mETLastName;
	private EditText mETEmail;
	private EditText mETUserID;
	private EditText mETPassword;
	private EditText mETContactNumber;

	private BBSpinner mSPGender;
	private BBSpinner mSPCountry;
	private BBSpinner mSPCountryCallingCode;

	private CheckBox mCBAgreeTerms;

	private Button mBTRegister;
	private View mVParentContextMenu;

	/**
	 * Request code for the crop screen's result. It has to differ from PickPicture's camera and
	 * gallery codes, because onActivityResult tells the three apart only by this value.
	 */
	private static final int REQUEST_CODE_PICK_PROFILE_IMAGE = 1000;
	/**
	 * Filled by loadCountries in the same order as mCountries. signup indexes it with the country
	 * spinner position, so both lists must stay aligned.
	 */
	private ArrayList<Locale> mCountryLocales = new ArrayList<Locale>();
	/**
	 * Backs both the country spinner and the calling-code spinner, so a given position means the
	 * same country in either one.
	 */
	private ArrayList<String> mCountries = new ArrayList<String>();

	private ArrayList<String> mGenders;
	/**
	 * Cropped profile photo, or null until a crop succeeds. signup sends whatever it holds at that
	 * moment.
	 */
	private Bitmap mProfileBitmap;

	private View.OnClickListener mProfileImageClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The menu is registered on mVParentContextMenu in initContextMenu, not on the image,
			// so the click opens it on that view.
			openContextMenu(mVParentContextMenu);
		}
	};
	private OnPickPictureCompleteListener mPickCompletedListener = new OnPickPictureCompleteListener() {

		@Override
		public void onFailed(Exception e) {

		}

		@Override
		public void onCompleted(final String filepath) {
			Intent cropIntent = new Intent(BBSignupActivity.this,
					BBCropImageActivity.class);
			cropIntent.putExtra("image_file_path",
					filepath);
			cropIntent.putExtra("crop_type", BBCropImageActivity.CROP_TYPE_PROFILE);

			startActivityForResult(cropIntent, REQUEST_CODE_PICK_PROFILE_IMAGE);
		}
	};
	private BBSpinner.OnSpinnerItemSelectedListener mCountrySpinnerItemSelectedListener = new BBSpinner.OnSpinnerItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			String countryCallingCode;
			// Looks up the country by the spinner's current selection rather than the callback's
			// position argument.
			String country = mCountries.get(mSPCountry
					.getSelectedItemPosition());
			countryCallingCode = BBLocales.getInstance(BBSignupActivity.this)
					.getCountryCallingCodeByCountryName(country);
			// The same position selects the same country here because both spinners share
			// mCountries. The spinner text is then replaced by the calling code instead of the
			// country name.
			mSPCountryCallingCode.setSelection(position);
			mSPCountryCallingCode.setText(countryCallingCode);
		}
	};
	private BBSpinner.OnSpinnerItemSelectedListener mCountryCallingCodeSpinnerItemSelectedListener = new BBSpinner.OnSpinnerItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			String countryCallingCode;
			// Keeps the calling-code spinner showing a code rather than a country name after the
			// user picks from it directly.
			String country = mCountries.get(mSPCountryCallingCode
					.getSelectedItemPosition());
			countryCallingCode = BBLocales.getInstance(BBSignupActivity.this)
					.getCountryCallingCodeByCountryName(country);
			mSPCountryCallingCode.setText(countryCallingCode);
		}
	};

	private View.OnClickListener mRegisterClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Any failing field yields the same generic toast, with nothing to say which field
			// failed.
			if (!checkValidation()) {
				Toast.makeText(BBSignupActivity.this,
						getString(R.string.please_fill_correct_info),
						Toast.LENGTH_LONG).show();
				return;
			}

			signup();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_signup);
	}

	@Override
	public boolean supportOffline() {
		return false;
	}

	@Override
	public boolean shouldbePassedLogin() {
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.profile_pickpicture_title);
		getMenuInflater().inflate(R.menu.menu_pickpicture, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int resId = item.getItemId();

		if (resId == R.id.item_camera) {
			PickPicture.getInstance(this).pickPictureFromCamera(
					mPickCompletedListener);
		} else if (resId == R.id.item_gallery) {
			PickPicture.getInstance(this).pickPictureFromGallery(
					mPickCompletedListener);
		}

		return true;
	}

	@Override
	protected void initUI() {
		// loadGender and loadCountries must run before any listener or checkValidation reads a
		// spinner position, since those reads index the lists they fill.
		mProfileImageView = (CircleImageView) findViewById(R.id.ivProfile);
		mProfileImageView.setOnClickListener(mProfileImageClickListener);
		mTVUploadProfile = (TextView) findViewById(R.id.tvUploadProfile);

		mETFirstName = (EditText) findViewById(R.id.etFirstName);
		mETLastName = (EditText) findViewById(R.id.etLastName);
		mETEmail = (EditText) findViewById(R.id.etEmail);
		mETUserID = (EditText) findViewById(R.id.etUserID);
		mSPGender = (BBSpinner) findViewById(R.id.bbsGender);
		mETPassword = (EditText) findViewById(R.id.etPassword);
		mSPCountry = (BBSpinner) findViewById(R.id.bbsCountry);
		mSPCountry
				.setOnSpinnerItemSelectedListener(mCountrySpinnerItemSelectedListener);

		mSPCountryCallingCode = (BBSpinner) findViewById(R.id.bbsPrefixPhoneNum);
		mETContactNumber = (EditText) findViewById(R.id.etContactNumber);

		mCBAgreeTerms = (CheckBox) findViewById(R.id.cbAgreeTerms);

		mBTRegister = (Button) findViewById(R.id.btRegister);
		mBTRegister.setOnClickListener(mRegisterClickListener);

		mVParentContextMenu = (View) findViewById(R.id.vParentContextMenu);

		loadGender();
		loadCountries();
		mSPCountryCallingCode
				.setOnSpinnerItemSelectedListener(mCountryCallingCodeSpinnerItemSelectedListener);

		// Context menu
		initContextMenu();
		makeLinkTextView();
	}

	/**
	 * Turns the bracketed part of the terms string into a link to BBTermsConditionActivity,
	 * removing the brackets. Example: "Agree to [Terms]" gives start 9 and end 15. In the stripped
	 * "Agree to Terms" the span covers offsets 9 to 14, because removing "[" shifts the "]"
	 * position left by one.
	 */
	private void makeLinkTextView() {
		String str = getResources().getString(R.string.agree_terms_conditions);
		int start = str.indexOf("[");
		int end = str.indexOf("]");

		str = str.replace("[", "").replace("]", "");

		// Without LinkMovementMethod, taps on the span inside the checkbox label would not reach
		// the ClickableSpan.
		mCBAgreeTerms.setMovementMethod(LinkMovementMethod.getInstance());
		mCBAgreeTerms.setText(str, TextView.BufferType.SPANNABLE);
		// Reads the text back so the span is attached to the buffer the view actually displays.
		Spannable mySpannable = (Spannable) mCBAgreeTerms.getText();
		ClickableSpan myClickableSpan = new ClickableSpan() {

			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(BBSignupActivity.this,
						BBTermsConditionActivity.class);
				startActivity(intent);
			}

		};
		mySpannable.setSpan(myClickableSpan, start, end - 1,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	private void initContextMenu() {
		registerForContextMenu(mVParentContextMenu);
	}

	private void loadGender() {
		mGenders = new ArrayList<String>(Arrays.asList(getResources()
				.getStringArray(R.array.gender)));
		mSPGender.setContents(mGenders);
	}

	private void loadCountries() {
		mCountries.addAll(BBLocales.getInstance(this).getCountries());
		mSPCountry.setContents(mCountries);
		mSPCountryCallingCode.setContents(mCountries);
		mCountryLocales.addAll(BBLocales.getInstance(this).getCountryLocales());
	}

	/**
	 * Checks fields in order and returns false at the first failure. The terms checkbox is checked
	 * last and its value is the result, so an otherwise valid form still fails while the box is
	 * unchecked.
	 */
	private boolean checkValidation() {
		String firstName = mETFirstName.getText().toString();
		String lastName = mETLastName.getText().toString();
		String email = mETEmail.getText().toString();
		String userId = mETUserID.getText().toString();
		String gender = mGenders.get(mSPGender.getSelectedItemPosition());
		String password = mETPassword.getText().toString();
		String country = mCountries.get(mSPCountry.getSelectedItemPosition());
		String prefixPhoneNumber = BBLocales
				.getInstance(this)
				.getCountryCallingCodeByCountryName(
						mCountries.get(mSPCountryCallingCode
								.getSelectedItemPosition()));
		String contactPhoneNumber = mETContactNumber.getText().toString();
		boolean isAgreed = mCBAgreeTerms.isChecked();

		if (!Utils.checkNameFormat(firstName)) {
			return false;
		}

		if (!Utils.checkNameFormat(lastName)) {
			return false;
		}

		if (!Utils.checkEmailFormat(email)) {
			return false;
		}

		if (userId == null || userId.equals("") || Utils.hasSpecialCharacters(userId)) {
			return false;
		}

		// Also rejects the spinner's prompt entry, so an untouched gender selection counts as
		// empty.
		if (gender == null
				|| gender.equals("")
				|| gender
						.equals(getResources().getString(R.string.select_your_gender))) {
			return false;
		}

		if (password == null || password.equals("")) {
			return false;
		}

		// Same prompt rule as gender, compared against the country prompt string.
		if (country == null
				|| country.equals("")
				|| country.equals(getResources().getString(
						R.string.select_your_country))) {
			return false;
		}

		// Fails when BBLocales returns no calling code for the country chosen in the calling-code
		// spinner.
		if (prefixPhoneNumber == null || prefixPhoneNumber.equals("")) {
			return false;
		}

		if (contactPhoneNumber == null || contactPhoneNumber.equals("")) {
			return false;
		}

		return isAgreed;
	}

	/**
	 * Builds a BBUserItem from the form and runs three registration calls in sequence. Each call
	 * starts only from the previous one's onCompleted, so reaching the home screen needs all three
	 * to succeed.
	 */
	private void signup() {
		final BBUserItem userItem = new BBUserItem();

		userItem.userId = mETUserID.getText().toString();
		userItem.firstName = mETFirstName.getText().toString();
		userItem.lastName = mETLastName.getText().toString();
		userItem.email = mETEmail.getText().toString();
		// Takes the display name of the locale at the country spinner position and maps it back to
		// an ISO code through BBLocales.
		userItem.countryIsoCode = BBLocales.getInstance(this).getCountryCode(
				mCountryLocales.get(mSPCountry.getSelectedItemPosition())
						.getDisplayCountry());
		// Stored as a boolean: true only when the chosen entry equals the male string, false for
		// any other entry.
		userItem.gender = mGenders.get(mSPGender.getSelectedItemPosition())
				.equals(getString(R.string.male)) ? true : false;
		userItem.password = mETPassword.getText().toString();
		String prefixPhoneNumber = BBLocales
				.getInstance(this)
				.getCountryCallingCodeByCountryName(
						mCountries.get(mSPCountryCallingCode
								.getSelectedItemPosition()));
		// The plus is stripped only when a code was found, so a failed lookup leaves the country
		// code null.
		if (prefixPhoneNumber != null) {
			prefixPhoneNumber = Utils
					.getPhoneNoWithoutPlus(prefixPhoneNumber);
		}

		userItem.mobileNumberCountryCode = prefixPhoneNumber;
		userItem.mobileNumber = mETContactNumber.getText().toString();
		userItem.imageBitmap = mProfileBitmap;

		BBMLMSignupAPI mlmSignupApi = new BBMLMSignupAPI(this, userItem);
		mlmSignupApi.exec(new OnMLMCommonAPICompleteListener(this) {

			@Override
			public void onCompleted(BBMLMBaseWebAPI webapi) {
				// Logs in with the credentials just registered to get the MLM member code and
				// sub-accounts that the Azure signup sends.
				final BBMLMLoginAPI mlmLoginApi = new BBMLMLoginAPI(
						BBSignupActivity.this, userItem.userId,
						userItem.password);
				mlmLoginApi
						.exec(new OnMLMCommonAPICompleteListener(BBSignupActivity.this) {

							@Override
							public void onCompleted(BBMLMBaseWebAPI webapi) {
								BBAzureSignupAPI signupApi = new BBAzureSignupAPI(
										BBSignupActivity.this, true);
								// Reads loginDetails from mlmLoginApi captured from the enclosing
								// scope, not from the callback's webapi argument.
								userItem.mlmMemberCode = mlmLoginApi.loginDetails.membCode;
								userItem.setMLMJsonAccounts(mlmLoginApi.loginDetails.subAccounts);

								signupApi
										.signup(
												userItem,
												new OnAzureCommonAPICompleteListener(
														BBSignupActivity.this) {

													@Override
													public void onCompleted(
															BBAzureBaseWebAPI webapi) {
														Intent intent = new Intent(
																BBSignupActivity.this,
																BBHomeActivity.class);
														// NEW_TASK with CLEAR_TASK drops this activity and
														// the rest of the back stack, so Back from the home
														// screen does not return to signup.
														intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
																| Intent.FLAG_ACTIVITY_CLEAR_TASK);
														startActivity(intent);
													}
												});
							}

						});

			}

			@Override
			public void onFailed(final BBMLMBaseWebAPI webapi) {
				// A failure without a return message shows nothing here.
				if (webapi.getReturnMessage() != null) {
					// Posts to the UI thread so the dialog is built there, whichever thread calls
					// onFailed.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Create alertdialog
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(
									BBSignupActivity.this);
							alertDialog.setTitle(getResources().getString(
									R.string.mycards_alert_title));
							alertDialog.setMessage(webapi.getReturnMessage());
							alertDialog.setPositiveButton(
									android.R.string.ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									});
							alertDialog.show();
						}
					});
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results other than RESULT_OK, such as a cancelled pick or crop, are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Camera and gallery results go back to PickPicture, which was handed
			// mPickCompletedListener when the pick started.
			case PickPicture.REQUEST_CODE_CAMERA:
				PickPicture.getInstance(this).onActivityResult(requestCode,
						resultCode, intent);
				break;
			case PickPicture.REQUEST_CODE_GALLERY:
				PickPicture.getInstance(this).onActivityResult(requestCode,
						resultCode, intent);
				break;

			case REQUEST_CODE_PICK_PROFILE_IMAGE:
				String filepath = intent.getExtras().getString(
						"filepath", "");
				// An empty or missing path from the crop screen keeps the previous photo and
				// bitmap.
				if (Utils.isNullOrEmpty(filepath)) {
					return;
				}
				mProfileBitmap = BitmapFactory.decodeFile(filepath);
				mProfileImageView.setImageBitmap(mProfileBitmap);
				// The upload prompt is hidden once a photo is shown.
				mTVUploadProfile.setVisibility(View.GONE);
				break;

			}
		}
	}
}
