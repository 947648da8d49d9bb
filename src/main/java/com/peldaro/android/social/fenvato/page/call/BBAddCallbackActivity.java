/*
 * Lets the user add a new callback number or edit one passed in the intent, then sends it through
 * the current user's call info and closes the screen on success. The phone field and the country
 * spinner are kept in step by two listeners. Choosing a country writes that country's calling code
 * into the phone field, and typing a number moves the spinner to the country its calling code
 * belongs to. mCallbackNumberItem is the shared state: null means add, non-null means update. The
 * Save handler fills it from the fields before calling addCallbackNumber or updateCallbackNumber.
 */
package com.peldaro.android.social.fenvato.page.call;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.BBLocales;
import com.peldaro.android.social.fenvato.common.phoneno.BBDialerFormattingTextWatcher;
import com.peldaro.android.social.fenvato.common.phoneno.BBPhoneNormalizer;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.common.ui.BBSpinner;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.azure.BBCallbackNumberItem;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureCommonAPICompleteListener;
import com.peldaro.android.util.Utils;

import java.util.ArrayList;
import java.util.Locale;

import junit.framework.Assert;

public class BBAddCallbackActivity extends BBCommonActivity {
	/**
	 * Tag passed to RemoteLogger for every log line from this screen.
	 */
	private static final String TAG = "Callback Number";

	/**
	 * Intent extra key for a serializable BBCallbackNumberItem to edit; when the extra is absent
	 * the screen starts empty and Save adds a new number.
	 */
	public static final String EXTRA_CALLBACK_NUMBER = "extra_callback_number";

	private EditText mETDescription;
	private EditText mETPhoneNo;
	private BBSpinner mSPCountry;
	private Button mBTClose;
	private Button mBTSave;
	private Button mBTCancel;
	private ImageButton mBTBack;

	private ArrayList<Locale> mCountryLocales = new ArrayList<Locale>();
	/**
	 * Country names in spinner order; the spinner listener indexes this list with the selected
	 * position, so it must hold the same entries loadCountries gives the spinner.
	 */
	private ArrayList<String> mCountries = new ArrayList<String>();

	/**
	 * Item being edited or built: onCreate sets it from the intent, Save creates or fills it, and
	 * a failed add resets it to null.
	 */
	private BBCallbackNumberItem mCallbackNumberItem;

	// =================================================================================
	// // Main Functions
	// =================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A missing extra leaves this null, which puts the whole screen in add mode.
		mCallbackNumberItem = (BBCallbackNumberItem) getIntent()
				.getSerializableExtra(BBAddCallbackActivity.EXTRA_CALLBACK_NUMBER);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_callback);
	}

	@Override
	public boolean supportOffline() {
		return true;
	}

	@Override
	protected void initUI() {
		// The views come from activity_add_callback, so onCreate must have set that layout before
		// this runs.
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.international_call_callback_numbers);

		mBTBack = (ImageButton) findViewById(R.id.ibBack);
		mBTBack.setOnClickListener(mBTBackOnClickListener);
		mBTClose = (Button) findViewById(R.id.btClose);
		mBTClose.setOnClickListener(mBTCloseClickListener);
		mBTCancel = (Button) findViewById(R.id.btCancel);
		mBTCancel.setOnClickListener(mBTCancelClickListener);
		mBTSave = (Button) findViewById(R.id.btSave);
		mBTSave.setOnClickListener(mBTSaveClickListener);

		mETDescription = (EditText) findViewById(R.id.etDescription);
		mETPhoneNo = (EditText) findViewById(R.id.etPhoneNo);
		mETPhoneNo.addTextChangedListener(mETPhoneNoTextWatcher);
		mSPCountry = (BBSpinner) findViewById(R.id.bbsCountry);
		mSPCountry.setOnSpinnerItemSelectedListener(mCountrySpinnerItemSelectedListener);

		// The spinner is filled before refreshUI so a stored calling code can be turned into a
		// spinner index.
		loadCountries();
		refreshUI();
	}

	/**
	 * With an item, its stored calling code is given a leading plus via Utils.getPhoneNoWithPlus
	 * before it is looked up as a spinner index; with no item every field is cleared.
	 */
	private void refreshUI() {
		if (mCallbackNumberItem != null) {
			mETDescription.setText(mCallbackNumberItem.description);
			mSPCountry.setSelection(BBLocales.getInstance(this).getCountryIndexByCountryCallingCode(
					Utils.getPhoneNoWithPlus(mCallbackNumberItem.countryCallingCode)));
			mETPhoneNo.setText(mCallbackNumberItem.phoneNumber);
		} else {
			mETDescription.setText("");
			mSPCountry.setText("");
			mETPhoneNo.setText("");
		}
	}

	private void loadCountries() {
		mCountries.addAll(BBLocales.getInstance(this).getCountries());

		mSPCountry.setContents(mCountries);
		mCountryLocales.addAll(BBLocales.getInstance(this).getCountryLocales());
	}

	/**
	 * The current user must exist, which the assertion enforces before the item is sent.
	 */
	private void addCallbackNumber() {
		RemoteLogger.d(TAG, "Add new callback number started");

		BBUserItem currUserItem = BBUserItem.getCurrUserItem();
		Assert.assertFalse(currUserItem == null);

		currUserItem.getCallInfo().addCallbackNumber(this, mCallbackNumberItem, false, true,
				new OnAzureCommonAPICompleteListener(this) {
					@Override
					public void onCompleted(BBAzureBaseWebAPI webapi) {
						RemoteLogger.v(TAG, "Add new callback number: Success");

						// Success closes the screen; the new number is not shown here again.
						finish();
					}

					@Override
					public void onFailed(BBAzureBaseWebAPI webapi) {
						super.onFailed(webapi);

						// Dropping the item makes the next Save build a fresh one and take the add
						// path again, instead of the update path for an item that was never
						// stored.
						mCallbackNumberItem = null;
					}
				});
	}

	/**
	 * Only success is handled here; on failure the item keeps the edited values, so pressing Save
	 * again sends another update.
	 */
	private void updateCallbackNumber() {
		RemoteLogger.i(TAG, String.format("Update callback number started, id = %s", mCallbackNumberItem.id));

		BBUserItem currUserItem = BBUserItem.getCurrUserItem();
		Assert.assertFalse(currUserItem == null);

		currUserItem.getCallInfo().updateCallbackNumber(this, mCallbackNumberItem, false, true,
				new OnAzureCommonAPICompleteListener(this) {
					@Override
					public void onCompleted(BBAzureBaseWebAPI webapi) {
						RemoteLogger.v(TAG, "Update callback number: Success");

						finish();
					}
				});
	}

	// =================================================================================
	// // UI Event Handlers
	// =================================================================================
	private View.OnClickListener mBTBackOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Back, Close and Cancel all leave the screen without storing anything typed.
			finish();
		}
	};

	private View.OnClickListener mBTCloseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			finish();
		}
	};

	private View.OnClickListener mBTCancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			finish();
		}
	};

	private View.OnClickListener mBTSaveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			String description = mETDescription.getText().toString();
			String phoneNo = mETPhoneNo.getText().toString();

			// Both fields are required; the alert returns before validation or any network call.
			if (Utils.isNullOrEmpty(description) || Utils.isNullOrEmpty(phoneNo)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(BBAddCallbackActivity.this);
				builder.setTitle(BBAddCallbackActivity.this
						.getResources().getString(R.string.mycards_alert_title));
				builder.setMessage(BBAddCallbackActivity.this.getResources().getString(
						R.string.international_call_empty_fields_alert));
				builder.setPositiveButton(android.R.string.ok, null);
				builder.show();
				return;
			}

			// The number is checked as it stands in the field, after the dialer formatter has run
			// on it.
			if (!BBPhoneNormalizer.getInstance(BBAddCallbackActivity.this).isPhoneNumberValid(phoneNo)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(BBAddCallbackActivity.this);
				builder.setTitle(BBAddCallbackActivity.this
						.getResources().getString(R.string.mycards_alert_title));
				builder.setMessage(BBAddCallbackActivity.this.getResources().getString(
						R.string.spaxtel_invalid_phone_number));
				builder.setPositiveButton(android.R.string.ok, null);
				builder.show();
				return;
			}

			// No item means add mode: a new item is built with the current user's id.
			if (mCallbackNumberItem == null) {
				BBUserItem currUserItem = BBUserItem.getCurrUserItem();
				Assert.assertFalse(currUserItem == null);

				mCallbackNumberItem = new BBCallbackNumberItem();
				mCallbackNumberItem.userId = currUserItem.userId;
				mCallbackNumberItem.description = description;
				// The calling code comes from the country name shown in the spinner, not from the
				// typed number.
				mCallbackNumberItem.countryCallingCode = BBLocales.getInstance(BBAddCallbackActivity.this)
						.getCountryCallingCodeByCountryName(mSPCountry.getText());
				mCallbackNumberItem.phoneNumber = phoneNo;
				// The first callback number becomes the default one
				mCallbackNumberItem.isDefault = (currUserItem.getCallInfo()
						.getDefaultCallbackNumber(BBAddCallbackActivity.this) == null) ? true : false;

				// isDefault is true only when the user has no default callback number yet.
				addCallbackNumber();
			} else {
				// Edit mode keeps the existing id, userId and isDefault and overwrites only
				// description, calling code and number.
				BBUserItem currUserItem = BBUserItem.getCurrUserItem();
				Assert.assertFalse(currUserItem == null);

				mCallbackNumberItem.description = description;
				mCallbackNumberItem.countryCallingCode = BBLocales.getInstance(BBAddCallbackActivity.this)
						.getCountryCallingCodeByCountryName(mSPCountry.getText());
				mCallbackNumberItem.phoneNumber = phoneNo;

				updateCallbackNumber();
			}

		}
	};

	private BBSpinner.OnSpinnerItemSelectedListener mCountrySpinnerItemSelectedListener = new BBSpinner.OnSpinnerItemSelectedListener() {
		public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long arg3) {
			// Compares the ISO country parsed from the typed number with the chosen country; when
			// both match, the number already belongs to that country and is left alone.
			String strCurrCountryCode = BBPhoneNormalizer.getInstance(BBAddCallbackActivity.this)
					.getCountryIsoCode(mETPhoneNo.getText().toString());
			String strNewCountryCode = BBLocales.getInstance(BBAddCallbackActivity.this)
					.getCountryCode(mSPCountry.getText());
			Assert.assertTrue(strNewCountryCode != null);
			// A null parse result, such as an empty or unparsable field, always falls through and
			// replaces the text.
			if (strCurrCountryCode != null && strNewCountryCode.equals(strCurrCountryCode))
				return;

			// Uses the selected position into mCountries, which holds the same order as the
			// spinner contents.
			String strChosenCountry = mCountries.get(mSPCountry.getSelectedItemPosition());
			String strCountryCallingCode = BBLocales.getInstance(BBAddCallbackActivity.this)
					.getCountryCallingCodeByCountryName(strChosenCountry);
			mETPhoneNo.setText(strCountryCallingCode);
			mETPhoneNo.setSelection(mETPhoneNo.length()); // move cursor to the end of the text
			// Focus moves to the phone field so the user can type the rest of the number after the
			// calling code.
			mETPhoneNo.requestFocus();
		}
	};

	private BBDialerFormattingTextWatcher mETPhoneNoTextWatcher = new BBDialerFormattingTextWatcher(this) {
		public synchronized void afterTextChanged(android.text.Editable s) {
			// The base formatter runs first, so the calling code is read from the formatted text.
			super.afterTextChanged(s);

			String strCurrCountryCallingCode = BBPhoneNormalizer.getInstance(BBAddCallbackActivity.this)
					.getCountryCallingCode(s.toString());
			// Update country spinner
			int nSPCountryIdx = BBLocales.getInstance(BBAddCallbackActivity.this)
					.getCountryIndexByCountryCallingCode(strCurrCountryCallingCode);
			// Skipping setSelection when the index already matches avoids reselecting the same
			// country on every keystroke.
			if (nSPCountryIdx != mSPCountry.getSelectedItemPosition())
				mSPCountry.setSelection(nSPCountryIdx);
		}
	};
}
