/*
 * Shows and edits the profile held in the shared current user item, copying each change back into
 * it and sending it with BBAzureProfileAPI. initUI binds the views, fills the country spinners
 * from BBLocales and loads the current user item into the views. Only after that does it attach
 * the phone-prefix listeners. Tapping a text field opens BBEditProfileValueActivity with a request
 * code from 0 to 8, and the returned value is shown by showUpdatedValue and saved at once. Tapping
 * the picture runs through a confirm dialog, the context menu, PickPicture and
 * BBCropImageActivity, and the cropped bitmap is saved the same way; onDestroy saves once more.
 */
package com.peldaro.android.social.fenvato.page.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.BBLocales;
import com.peldaro.android.social.fenvato.common.BBUtils;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.common.ui.BBCropImageActivity;
import com.peldaro.android.social.fenvato.common.ui.BBSpinner;
import com.peldaro.android.social.fenvato.page.card.BBEditCardValueActivity;
import com.peldaro.android.social.fenvato.common.ui.BBTextHintView;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureProfileAPI;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureAPICompleteListener;
import com.peldaro.android.ui.common.AspectRatioImageView;
import com.peldaro.android.util.NetworkUtils;
import com.peldaro.android.util.OnPickPictureCompleteListener;
import com.peldaro.android.util.PickPicture;
import com.peldaro.android.util.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class BBEditProfileActivity extends BBCommonActivity
{
	/**
	 * Request code for the crop screen, kept apart from the field request codes 0 to 8 so
	 * onActivityResult can tell the crop result from an edited value.
	 */
	private static final int	REQUEST_CODE_PICK_PROFILE_IMAGE	= 1000;

	private ImageButton			mBTBack;
	private TextView			mTVWelcomeUser;
	private LinearLayout		mLLParent;
	private AspectRatioImageView				mIVProfile;

	private BBTextHintView						mTVPersonalMessage;

	private BBTextHintView						mTVFirstName;

	private BBTextHintView						mTVLastName;

	private BBTextHintView						mTVEmail;
	private TextView							mTVUserId;

	// company information
	private BBSpinner							mSPCountry;

	// phone information
	private BBSpinner							mSPMobilePhoneCode;
	private BBTextHintView						mTVMobile;

	private BBSpinner							mSPHomePhoneCode;
	private BBTextHintView						mTVHomePhoneNum;

	private BBSpinner							mSPOfficePhoneCode;
	private BBTextHintView						mTVOfficePhoneNum;

	private BBSpinner							mSPFaxPhoneCode;
	private BBTextHintView						mTVFaxPhoneNum;

	// information for context menu
	private View mVParentContextMenu;

	/**
	 * Filled by loadCountries together with mCountries.
	 */
	private ArrayList<Locale>					mCountryLocales	= new ArrayList<Locale>();
	/**
	 * Country names given as contents to the country spinner and to every phone-prefix spinner, so
	 * a spinner's selected position indexes this list directly in saveProfileInfo and in the
	 * prefix listeners.
	 */
	private ArrayList<String>					mCountries		= new ArrayList<String>();

	/**
	 * Newly cropped picture waiting to be uploaded; null when there is none. updateProfile's
	 * completion sets it back to null, so later saves send no image and show no progress.
	 */
	private Bitmap								mProfileBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_editprofile);
	}

	@Override
	public boolean supportOffline()
	{
		return true;
	}

	/**
	 * Only RESULT_OK is handled, so a canceled editor or crop screen leaves the views and the
	 * profile unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
			// The request codes double as field ids set in the click listeners; code 3 is never
			// started by this screen, so it never arrives here.
			case 0: // persoal messages
			case 1: // first name
			case 2: // last name
			case 4: // email
			case 5: // mobile
			case 6: // home
			case 7: // office
			case 8: // fax
				// The editor hands the new text back under "key_value1", the same key used to pass
				// the old text in; for example, code 7 routes the value to the office number view,
				// and then the whole profile is saved.
				String value = data.getExtras().getString("key_value1", "");
				showUpdatedValue(value, requestCode);
				saveProfileInfo(false);
				break;
			// Camera and gallery results go back to the PickPicture singleton, which reports the
			// picked file to mPickCompletedListener; that listener then starts the crop screen.
			case PickPicture.REQUEST_CODE_CAMERA: // picture from camera
				PickPicture.getInstance(this).onActivityResult(requestCode, resultCode, data);
				break;
			case PickPicture.REQUEST_CODE_GALLERY: // picture from gallery
				PickPicture.getInstance(this).onActivityResult(requestCode, resultCode, data);
				break;
			case REQUEST_CODE_PICK_PROFILE_IMAGE:
				// when we've cropped image, then set crop image.
				String filepath = data.getExtras().getString("filepath", "");
				if (!Utils.isNullOrEmpty(filepath))
				{
					Bitmap bm = BitmapFactory.decodeFile(filepath);
					mProfileBitmap = bm;
					mIVProfile.setImageBitmap(mProfileBitmap);

					// Saving right away starts the picture upload without waiting for the screen
					// to close.
					saveProfileInfo(false);
				}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Name and message fields use plain click listeners, while email and phone fields use
	 * setOnEditClickListener with their own view ids; mETClickListener and mETEditClickListener
	 * route each one to the editor.
	 */
	@Override
	protected void initUI()
	{
		mBTBack = (ImageButton) findViewById(R.id.ibBack);
		mBTBack.setOnClickListener(mBTBackClickListener);

		mTVWelcomeUser = (TextView) findViewById(R.id.tvWelcomeUser);

		mIVProfile = (AspectRatioImageView) findViewById(R.id.ivProfile);
		mIVProfile.setOnClickListener(mProfileImageClickListener);

		mTVPersonalMessage = (BBTextHintView) findViewById(R.id.tvPersonalMessage);
		mTVPersonalMessage.setOnClickListener(mETClickListener);

		mTVFirstName = (BBTextHintView) findViewById(R.id.tvFirstName);
		mTVFirstName.setOnClickListener(mETClickListener);

		mTVLastName = (BBTextHintView) findViewById(R.id.tvLastName);
		mTVLastName.setOnClickListener(mETClickListener);

		mTVUserId = (TextView) findViewById(R.id.tvUserId);

		mTVEmail = (BBTextHintView) findViewById(R.id.tvEmail);
		mTVEmail.setOnEditClickListener(mETEditClickListener, R.id.tvEmail);

		// company information
		mSPCountry = (BBSpinner) findViewById(R.id.bbsCountry);
		mSPCountry.setOnSpinnerItemSelectedListener(mSPCountryItemSelectedListener);

		// phone
		mSPMobilePhoneCode = (BBSpinner) findViewById(R.id.bbsMobileCountryCode);
		mTVMobile = (BBTextHintView) findViewById(R.id.tvMobile);
		mTVMobile.setOnEditClickListener(mETEditClickListener, R.id.tvMobile);

		mSPHomePhoneCode = (BBSpinner) findViewById(R.id.bbsHomeCountryCode);
		mTVHomePhoneNum = (BBTextHintView) findViewById(R.id.tvHome);
		mTVHomePhoneNum.setOnEditClickListener(mETEditClickListener, R.id.tvHome);

		mSPOfficePhoneCode = (BBSpinner) findViewById(R.id.bbsOfficeCountryCode);
		mTVOfficePhoneNum = (BBTextHintView) findViewById(R.id.tvOffice);
		mTVOfficePhoneNum.setOnEditClickListener(mETEditClickListener, R.id.tvOffice);

		mSPFaxPhoneCode = (BBSpinner) findViewById(R.id.bbsFaxCountryCode);
		mTVFaxPhoneNum = (BBTextHintView) findViewById(R.id.tvFax);
		mTVFaxPhoneNum.setOnEditClickListener(mETEditClickListener, R.id.tvFax);

		mLLParent = (LinearLayout) findViewById(R.id.llParent);
		mLLParent.setOnClickListener(mLLParentClickListener);

		mVParentContextMenu = findViewById(R.id.vParentContextMenu);

		// loadCountries must run before loadProfileInfo, because the selections set there are
		// positions in the spinner contents that loadCountries supplies.
		initContextMenu();
		loadCountries();
		loadProfileInfo();

		// Attached after loadProfileInfo, so that if setting a selection fires these listeners,
		// they cannot overwrite the calling-code text that was just loaded.
		mSPMobilePhoneCode.setOnSpinnerItemSelectedListener(mMobilePrefixSpinnerItemSelectedListener);
		mSPHomePhoneCode.setOnSpinnerItemSelectedListener(mHomePrefixSpinnerItemSelectedListener);
		mSPOfficePhoneCode.setOnSpinnerItemSelectedListener(mOfficePrefixSpinnerItemSelectedListener);
		mSPFaxPhoneCode.setOnSpinnerItemSelectedListener(mFaxPrefixSpinnerItemSelectedListener);
	}

	@Override
	public void onDestroy()
	{
		// The views are copied into the current user item before the request is sent, so the item
		// holds the latest edits even though the screen is closing.
		super.onDestroy();

		saveProfileInfo(false);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Built whenever a context menu opens; mVParentContextMenu is the only view registered for
		// one.
		menu.setHeaderTitle(R.string.profile_pickpicture_title);
		getMenuInflater().inflate(R.menu.menu_pickpicture, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Camera or gallery start PickPicture with mPickCompletedListener; any other item does
		// nothing but is still reported as handled.
		int id = item.getItemId();
		if (id == R.id.item_camera)
		{
			PickPicture.getInstance(this).pickPictureFromCamera(mPickCompletedListener);
		}
		else if (id == R.id.item_gallery)
		{
			PickPicture.getInstance(this).pickPictureFromGallery(mPickCompletedListener);
		}

		return true;
	}

	private void initContextMenu()
	{
		registerForContextMenu(mVParentContextMenu);
	}

	private void loadProfileInfo()
	{
		BBUserItem currItem = BBUserItem.getCurrUserItem();

		// A null or empty image URL falls back to the bundled profile drawable.
		if (!Utils.isNullOrEmpty(currItem.imageUrl))
		{
			BBUtils.getInstance(this).loadImage(mIVProfile, currItem.imageUrl);
		}
		else
		{
			mIVProfile.setImageResource(R.drawable.iv_profile);
		}

		// The welcome line is formatted from first and last name; showUpdatedValue rebuilds it
		// whenever either name changes.
		mTVWelcomeUser.setText(getResources()
				.getString(R.string.welcome_user, currItem.firstName, currItem.lastName));

		mTVPersonalMessage.setText(currItem.status);
		mTVFirstName.setText(currItem.firstName);
		mTVLastName.setText(currItem.lastName);
		mTVEmail.setText(currItem.email);

		mTVMobile.setText(currItem.mobileNumber);
		mTVHomePhoneNum.setText(currItem.homeNumber);
		mTVOfficePhoneNum.setText(currItem.officeNumber);
		mTVFaxPhoneNum.setText(currItem.faxNumber);

		mTVUserId.setText(getResources().getString(R.string.profile_label_userid) + " " + currItem.userId);

		// The country spinner is positioned by finding the stored ISO code in BBLocales' country
		// list.
		mSPCountry.setSelection(BBLocales.getInstance(this).getCountryIndexByCountryCode(currItem.countryIsoCode));

		// set country calling code
		mSPMobilePhoneCode.setText(Utils.getPhoneNoWithPlus(currItem.mobileNumberCountryCode));
		int position = BBLocales.getInstance(this)
				.getCountryIndexByCountryCallingCode(Utils.getPhoneNoWithPlus(currItem.mobileNumberCountryCode));
		mSPMobilePhoneCode.setSelection(position);

		mSPHomePhoneCode.setText(Utils.getPhoneNoWithPlus(currItem.homeNumberCountryCode));
		int homePosition = BBLocales.getInstance(this)
				.getCountryIndexByCountryCallingCode(Utils.getPhoneNoWithPlus(currItem.homeNumberCountryCode));
		mSPHomePhoneCode.setSelection(homePosition);

		mSPOfficePhoneCode.setText(Utils.getPhoneNoWithPlus(currItem.officeNumberCountryCode));
		int officePosition = BBLocales.getInstance(this)
				.getCountryIndexByCountryCallingCode(Utils.getPhoneNoWithPlus(currItem.officeNumberCountryCode));
		mSPOfficePhoneCode.setSelection(officePosition);

		mSPFaxPhoneCode.setText(Utils.getPhoneNoWithPlus(currItem.faxNumberCountryCode));
		int faxPostion = BBLocales.getInstance(this)
				.getCountryIndexByCountryCallingCode(currItem.faxNumberCountryCode);
		mSPFaxPhoneCode.setSelection(faxPostion);
	}

	/**
	 * isFinish set to true closes the screen only after a successful update; every call here
	 * passes false.
	 */
	private void saveProfileInfo(final boolean isFinish)
	{
		// The item returned by getCurrUserItem is changed in place before the request is sent, so
		// the edits stay in it even if the update fails.
		final BBUserItem currItem = BBUserItem.getCurrUserItem();
		currItem.status = mTVPersonalMessage.getText();
		currItem.firstName = mTVFirstName.getText();
		currItem.lastName = mTVLastName.getText();

		currItem.email = mTVEmail.getText();
		currItem.mobileNumber = mTVMobile.getText();
		currItem.homeNumber = mTVHomePhoneNum.getText();
		currItem.officeNumber = mTVOfficePhoneNum.getText();
		currItem.faxNumber = mTVFaxPhoneNum.getText();

		// save country
		currItem.mobileNumberCountryCode = mSPMobilePhoneCode.getText();
		currItem.homeNumberCountryCode = mSPHomePhoneCode.getText();
		currItem.officeNumberCountryCode = mSPOfficePhoneCode.getText();
		currItem.faxNumberCountryCode = mSPFaxPhoneCode.getText();
		// The selected position picks a name from mCountries, which BBLocales turns into the ISO
		// code; for example, position 0 stores the code of the first country in the list.
		int position = mSPCountry.getSelectedItemPosition();

		String country = mCountries.get(position);
		String countryCode = BBLocales.getInstance(this).getCountryCode(country);
		currItem.countryIsoCode = countryCode;

		// save image only for current item
		if (mProfileBitmap != null)
		{
			currItem.imageBitmap = mProfileBitmap;
		}

		BBAzureProfileAPI azureProfileAPI = new BBAzureProfileAPI(this, false);
		// A progress indicator appears only when a picture is being uploaded; text-only saves
		// happen without one.
		if (mProfileBitmap != null)
		{
			azureProfileAPI.showProgress(true);
		}
		else
		{
			azureProfileAPI.showProgress(false);
		}

		azureProfileAPI.updateProfile(currItem, new OnAzureAPICompleteListener() {

			@Override
			public void onCompleted(BBAzureBaseWebAPI api)
			{
				// Clearing both references stops the same picture from being sent again by a later
				// save, such as the one in onDestroy.
				mProfileBitmap = null;
				currItem.imageBitmap = null;

				if (isFinish)
				{
					BBEditProfileActivity.this.finish();
				}
			}

			@Override
			public void onFailed(final BBAzureBaseWebAPI api)
			{
				// A failure with a message shows a toast and closes the screen on the UI thread; a
				// failure without a message does nothing and the screen stays open.
				if (!Utils.isNullOrEmpty(api.errorMsg))
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							Toast.makeText(BBEditProfileActivity.this, api.errorMsg, Toast.LENGTH_LONG)
									.show();

							BBEditProfileActivity.this.finish();
						}
					});
				}
			}

			@Override
			public void onCanceled(BBAzureBaseWebAPI api)
			{
			}
		});

	}

	private void loadCountries()
	{
		// The same name list backs every spinner, so one position means the same country in all of
		// them.
		mCountries.addAll(BBLocales.getInstance(this).getCountries());

		mSPCountry.setContents(mCountries);
		mSPHomePhoneCode.setContents(mCountries);
		mSPMobilePhoneCode.setContents(mCountries);
		mSPHomePhoneCode.setContents(mCountries);
		mSPOfficePhoneCode.setContents(mCountries);
		mSPFaxPhoneCode.setContents(mCountries);

		mCountryLocales.addAll(BBLocales.getInstance(this).getCountryLocales());
	}

	/**
	 * A picture change needs a network; offline, an alert with a single button appears, and that
	 * button only dismisses it.
	 */
	private View.OnClickListener mProfileImageClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v)
		{
			boolean isNetAvail = NetworkUtils.isNetworkAvailable(BBEditProfileActivity.this);
			if (!isNetAvail)
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(BBEditProfileActivity.this);
				alert.setTitle(getResources().getString(R.string.mycards_alert_title));
				alert.setMessage(getResources().getString(R.string.profile_network_error));

				alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton)
					{

					}
				});
				alert.show();
			}
			else
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(BBEditProfileActivity.this);

				alert.setTitle(getResources().getString(R.string.profile_change_profile_picture));
				alert.setMessage(getResources().getString(R.string.profile_change_current_profile_picture));

				alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// Opens the picture-source menu registered in initContextMenu; the choice
						// arrives in onContextItemSelected.
						openContextMenu(mVParentContextMenu);
					}
				});

				alert.setNegativeButton(android.R.string.no, null);
				alert.show();
			}
		}
	};

	private View.OnClickListener mBTBackClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v)
		{
			BBEditProfileActivity.this.finish();
		}
	};

	private View.OnClickListener mLLParentClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v)
		{
			// Tapping the background hides the soft keyboard of the focused view; with no focused
			// view it does nothing.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (getCurrentFocus() != null)
			{
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
		}
	};

	private BBSpinner.OnSpinnerItemSelectedListener	mSPCountryItemSelectedListener	= new BBSpinner.OnSpinnerItemSelectedListener() {

														@Override
														public void onItemSelected(AdapterView<?> adapterView,
																View view, int pos, long id)
														{
														}
													};

	private OnPickPictureCompleteListener mPickCompletedListener =
			new OnPickPictureCompleteListener() {
				@Override
				public void onCompleted(String filepath)
				{
					// The picked file is sent to the crop screen with the profile crop type; its
					// result returns to onActivityResult under REQUEST_CODE_PICK_PROFILE_IMAGE
					// with a "filepath" extra.
					Intent i = new Intent(BBEditProfileActivity.this, BBCropImageActivity.class);
					i.putExtra("image_file_path", filepath);
					i.putExtra("crop_type", BBCropImageActivity.CROP_TYPE_PROFILE);

					startActivityForResult(i, REQUEST_CODE_PICK_PROFILE_IMAGE);
				}

				// A failed pick is ignored, and the picture stays as it was.
				@Override
				public void onFailed(Exception exp)
				{
				}
			};

	private View.OnClickListener mETClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v)
		{
			// Plain-text fields: message, first name and last name use request codes 0, 1 and 2.
			int id = v.getId();
			if (id == R.id.tvPersonalMessage)
			{
				// The second argument is sent as "key_type" to the edit screen.
				showEditProfileValueActivity(mTVPersonalMessage.getText(), BBEditCardValueActivity.TYPE_TEXT, 0);
			}
			else if (id == R.id.tvFirstName)
			{
				showEditProfileValueActivity(mTVFirstName.getText(), BBEditCardValueActivity.TYPE_TEXT, 1);
			}
			else if (id == R.id.tvLastName)
			{
				showEditProfileValueActivity(mTVLastName.getText(), BBEditCardValueActivity.TYPE_TEXT, 2);
			}
		}
	};

	private BBTextHintView.OnEditClickListener mETEditClickListener = new BBTextHintView.OnEditClickListener() {

		@Override
		public void onClick(View v, int viewid)
		{
			// Email uses code 4 and the four phone numbers use codes 5 to 8, each with its own
			// editor type.
			if (viewid == R.id.tvEmail)
			{
				showEditProfileValueActivity(mTVEmail.getText(), BBEditCardValueActivity.TYPE_EMAIL, 4);
			}
			else if (viewid == R.id.tvMobile)
			{
				showEditProfileValueActivity(mTVMobile.getText(), BBEditCardValueActivity.TYPE_PHONE, 5);
			}
			else if (viewid == R.id.tvHome)
			{
				showEditProfileValueActivity(mTVHomePhoneNum.getText(), BBEditCardValueActivity.TYPE_PHONE, 6);
			}
			else if (viewid == R.id.tvOffice)
			{
				showEditProfileValueActivity(mTVOfficePhoneNum.getText(), BBEditCardValueActivity.TYPE_PHONE, 7);
			}
			else if (viewid == R.id.tvFax)
			{
				showEditProfileValueActivity(mTVFaxPhoneNum.getText(), BBEditCardValueActivity.TYPE_PHONE, 8);
			}
		}
	};

	private BBSpinner.OnSpinnerItemSelectedListener	mHomePrefixSpinnerItemSelectedListener	= new BBSpinner.OnSpinnerItemSelectedListener() {

																@Override
																public void onItemSelected(
																		AdapterView<?> adapterView, View view,
																		int pos, long id)
																{
																	// The country is read from the spinner's own
																	// selected position rather than from pos. Its
																	// calling code is then shown as the spinner text,
																	// which saveProfileInfo stores as the home number's
																	// country code.
																	String countryName = mCountries
																			.get(mSPHomePhoneCode
																					.getSelectedItemPosition());
																	String countryCallingCode = BBLocales.getInstance(BBEditProfileActivity.this)
																			.getCountryCallingCodeByCountryName(countryName);
																	mSPHomePhoneCode.setText(countryCallingCode);
																}
															};

	private BBSpinner.OnSpinnerItemSelectedListener	mMobilePrefixSpinnerItemSelectedListener	= new BBSpinner.OnSpinnerItemSelectedListener() {

																	@Override
																	public void onItemSelected(
																			AdapterView<?> adapterView, View view,
																			int pos, long id)
																	{
																		// Same lookup as the home prefix, for the mobile
																		// number: the selected country's calling code
																		// becomes the spinner text.
																		String countryName = mCountries
																				.get(mSPMobilePhoneCode
																						.getSelectedItemPosition());
																		String countryCallingCode = BBLocales
																				.getInstance(BBEditProfileActivity.this)
																				.getCountryCallingCodeByCountryName(countryName);
																		mSPMobilePhoneCode.setText(countryCallingCode);
																	}
																};

	private BBSpinner.OnSpinnerItemSelectedListener	mOfficePrefixSpinnerItemSelectedListener	= new BBSpinner.OnSpinnerItemSelectedListener() {

																		@Override
																		public void onItemSelected(
																				AdapterView<?> adapterView, View view,
																				int pos, long id)
																		{
																			// Same lookup for the office number; the selected
																			// country's name gives the calling code shown and
																			// later saved.
																			String countryName = mCountries
																					.get(mSPOfficePhoneCode
																							.getSelectedItemPosition());
																			String countryCallingCode = BBLocales
																					.getInstance(BBEditProfileActivity.this)
																					.getCountryCallingCodeByCountryName(countryName);
																			mSPOfficePhoneCode
																					.setText(countryCallingCode);
																		}
																	};

	private BBSpinner.OnSpinnerItemSelectedListener	mFaxPrefixSpinnerItemSelectedListener	= new BBSpinner.OnSpinnerItemSelectedListener() {

																	@Override
																	public void onItemSelected(
																			AdapterView<?> adapterView, View view,
																			int pos, long id)
																	{
																		// Same lookup for the fax number; the calling code
																		// shown here is what saveProfileInfo stores as the
																		// fax country code.
																		String countryName = mCountries
																				.get(mSPFaxPhoneCode
																						.getSelectedItemPosition());
																		String countryCallingCode = BBLocales
																				.getInstance(BBEditProfileActivity.this)
																				.getCountryCallingCodeByCountryName(countryName);
																		mSPFaxPhoneCode.setText(countryCallingCode);
																	}
																};

	// The field editor's code (its title and check) for each of this screen's request codes; -1
	// (personal message, home phone) gives no title and no check.
	private static final int[] VALUE_EDITOR_FIELDS = { -1, BBEditCardValueActivity.REQUEST_CODE_FIRSTNAME,
			BBEditCardValueActivity.REQUEST_CODE_LASTNAME, -1, BBEditCardValueActivity.REQUEST_CODE_EMAIL,
			BBEditCardValueActivity.REQUEST_CODE_MOBILENUM, -1, BBEditCardValueActivity.REQUEST_CODE_OFFICENUM,
			BBEditCardValueActivity.REQUEST_CODE_FAXNUM };

	/**
	 * The title parameter actually carries the field's current value, sent as "key_value1".
	 * requestCode must be 0 to 8, because it indexes VALUE_EDITOR_FIELDS to get the editor's own
	 * code, and the same number is used for startActivityForResult so the result is routed back to
	 * the right field.
	 */
	private void showEditProfileValueActivity(String title, int type, int requestCode)
	{
		Intent i = new Intent(BBEditProfileActivity.this, BBEditProfileValueActivity.class);
		i.putExtra("requestCode", VALUE_EDITOR_FIELDS[requestCode]);
		i.putExtra("key_type", type);
		i.putExtra("key_value1", title);
		i.putExtra("key_value2", "");

		startActivityForResult(i, requestCode);
	}

	private void showUpdatedValue(String value, int requestCode)
	{
		// The other name for the welcome line is read from the current user item, which
		// saveProfileInfo fills from the views after every edit, so it matches what is shown.
		BBUserItem currItem = BBUserItem.getCurrUserItem();
		switch (requestCode)
		{
		// Codes outside 0, 1, 2 and 4 to 8 match no case and change nothing.
		case 0:
			mTVPersonalMessage.setText(value);
			break;
		case 1:
			// A new first name is shown together with the stored last name in the welcome line.
			mTVFirstName.setText(value);
			mTVWelcomeUser
					.setText(getResources().getString(R.string.welcome_user, value, currItem.lastName));
			break;
		case 2:
			// A new last name is shown together with the stored first name in the welcome line.
			mTVLastName.setText(value);
			mTVWelcomeUser
					.setText(getResources()
									.getString(R.string.welcome_user, currItem.firstName, value));
			break;
		case 4:
			mTVEmail.setText(value);
			break;
		case 5:
			mTVMobile.setText(value);
			break;
		case 6:
			mTVHomePhoneNum.setText(value);
			break;
		case 7:
			mTVOfficePhoneNum.setText(value);
			break;
		case 8:
			mTVFaxPhoneNum.setText(value);
			break;
		}
	}
}
