/*
 * Lets the user add a call favorite or edit one passed in the intent, with a name, country and
 * phone number, and stores it through the current user's call info. save validates the fields,
 * then either builds a new BBCallFavoriteItem and adds it or overwrites the fields of the existing
 * one and updates it. mItem is the shared state across save, the add and update calls and their
 * callbacks. As in the callback number screen, the country spinner and phone field listeners keep
 * the chosen country and the number's calling code in step.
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
import com.peldaro.android.social.fenvato.model.azure.BBCallFavoriteItem;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureCommonAPICompleteListener;
import com.peldaro.android.util.Utils;

import java.util.ArrayList;
import java.util.Locale;

import junit.framework.Assert;

public class BBAddToFavoritesActivity extends BBCommonActivity {
	/**
	 * Intent extra key for a serializable BBCallFavoriteItem to edit.
	 */
	public static final String EXTRA_FAVORITE_ITEM = "extra_favorite_item";
	
	private EditText mETName;
	private EditText mETPhoneNo;
	private BBSpinner mSPCountry;
	private Button mBTSave;
	private Button mBTCancel;
	private ImageButton mBTBack;

	private ArrayList<Locale> mCountryLocales = new ArrayList<Locale>();
	/**
	 * Country names in the same order as the spinner, so a selected position indexes this list
	 * directly.
	 */
	private ArrayList<String> mCountries = new ArrayList<String>();
	
	/**
	 * Favorite being edited or built; a failed add resets it to null.
	 */
	private BBCallFavoriteItem mItem;

	//=================================================================================
	//// Main Functions
	//=================================================================================
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
		// Without the extra this stays null and the screen opens empty.
		mItem = (BBCallFavoriteItem) getIntent().getSerializableExtra(BBAddToFavoritesActivity.EXTRA_FAVORITE_ITEM);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_to_favorites);
	}
	
	@Override
	public boolean supportOffline() {
		return true;
	}
	
	@Override
	protected void initUI()	{
		// The views come from activity_add_to_favorites, which onCreate must already have set.
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.international_call_favorites);
		
		mBTBack = (ImageButton) findViewById(R.id.ibBack);
		mBTBack.setOnClickListener(mBTBackOnClickListener);
		mBTCancel = (Button) findViewById(R.id.btCancel);
		mBTCancel.setOnClickListener(mBTCancelClickListener);
		mBTSave = (Button) findViewById(R.id.btSave);
		mBTSave.setOnClickListener(mBTSaveClickListener);
		
		mETName = (EditText) findViewById(R.id.etName);
		mETPhoneNo = (EditText) findViewById(R.id.etPhoneNo);
		mETPhoneNo.addTextChangedListener(mETPhoneNoTextWatcher);
		mSPCountry = (BBSpinner) findViewById(R.id.bbsCountry);
		mSPCountry.setOnSpinnerItemSelectedListener(mCountrySpinnerItemSelectedListener);
		
		loadCountries();
		refreshUI();
	}
	
	private void refreshUI()
	{
		// Each field of an existing item is checked separately, so a partial item fills only what
		// it has and clears the rest.
		if (mItem == null) {
			mETName.setText("");
			mETPhoneNo.setText("");
			mSPCountry.setText("");
		} else {
			if (!Utils.isNullOrEmpty(mItem.name))
				mETName.setText(mItem.name);
			else
				mETName.setText("");
			// A stored calling code gets a leading plus before the spinner index lookup; with
			// none, the first spinner entry is selected.
			if (!Utils.isNullOrEmpty(mItem.countryCallingCode))
				mSPCountry.setSelection(BBLocales.getInstance(this)
										.getCountryIndexByCountryCallingCode(Utils.getPhoneNoWithPlus(mItem.countryCallingCode)));
			else
				mSPCountry.setSelection(0);
			if (!Utils.isNullOrEmpty(mItem.phoneNumber))
				mETPhoneNo.setText(mItem.phoneNumber);
			else
				mETPhoneNo.setText("");
		}
	}
	
	private void loadCountries() {
		mCountries.addAll(BBLocales.getInstance(this).getCountries());

		mSPCountry.setContents(mCountries);
		mCountryLocales.addAll(BBLocales.getInstance(this).getCountryLocales());
	}
		
	/**
	 * Checks the fields in order, emptiness first and then number validity, each alert returning
	 * early, before anything is sent.
	 */
	private void save()	{
		String name = mETName.getText().toString();
		String phoneNo = mETPhoneNo.getText().toString();
		
		if (Utils.isNullOrEmpty(name) || Utils.isNullOrEmpty(phoneNo)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(BBAddToFavoritesActivity.this);
			builder.setTitle(getResources().getString(R.string.mycards_alert_title));
			builder.setMessage(getResources().getString(R.string.international_call_empty_fields_alert));
			builder.setPositiveButton(android.R.string.ok, null);
			builder.show();
			return;
		}

		if (!BBPhoneNormalizer.getInstance(BBAddToFavoritesActivity.this).
				isPhoneNumberValid(phoneNo)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(BBAddToFavoritesActivity.this);
			builder.setTitle(getResources().getString(R.string.mycards_alert_title));
			builder.setMessage(getResources().getString(R.string.spaxtel_invalid_phone_number));
			builder.setPositiveButton(android.R.string.ok, null);
			builder.show();
			return;
		}

		// An item with no id counts as new too: it is replaced by a fresh item, so a favorite
		// passed in without an id is added rather than updated.
		if (mItem == null || mItem.id == null) {
			mItem = new BBCallFavoriteItem();
			
			BBUserItem currUserItem = BBUserItem.getCurrUserItem();
			Assert.assertFalse(currUserItem == null);
			mItem.userId = currUserItem.userId;
			mItem.name = name;
			// The calling code is taken from the country name in the spinner, not parsed from the
			// typed number.
			mItem.countryCallingCode = BBLocales.getInstance(BBAddToFavoritesActivity.this)
										.getCountryCallingCodeByCountryName(mSPCountry.getText());
			mItem.phoneNumber = phoneNo;
			
			addCallFavoriteItem();
		} else {
			// Edit mode keeps the existing id and userId and overwrites only name, calling code
			// and number.
			mItem.name = name;
			mItem.countryCallingCode = BBLocales.getInstance(BBAddToFavoritesActivity.this)
										.getCountryCallingCodeByCountryName(mSPCountry.getText());
			mItem.phoneNumber = phoneNo;

			updateCallFavoriteItem();
		}
	}
	
	private void addCallFavoriteItem() {
		BBUserItem currUserItem = BBUserItem.getCurrUserItem();
		Assert.assertFalse(currUserItem == null);
		
		currUserItem.getCallInfo().addFavoriteNumber(this, mItem, false, true, new OnAzureCommonAPICompleteListener(this) {
			@Override
			public void onCompleted(BBAzureBaseWebAPI webapi) {
				RemoteLogger.v(TAG, "Add call favorite item: Success");
				
				// The callback can arrive after the screen has gone, so finish is called only
				// while the activity is still alive.
				if (isAlive()) {
					finish();
				}
			}
			
			@Override
			public void onFailed(BBAzureBaseWebAPI webapi) {
				super.onFailed(webapi);
				
				// Clearing the item sends the next Save down the add path with a freshly built
				// item.
				mItem = null;
			}
		});
	}
	
	private void updateCallFavoriteItem() {
		BBUserItem currUserItem = BBUserItem.getCurrUserItem();
		Assert.assertFalse(currUserItem == null);
		
		// No onFailed override here, so after a failed update the item keeps the edited fields and
		// another Save updates it again.
		currUserItem.getCallInfo().updateFavoriteNumber(this, mItem, false, true, new OnAzureCommonAPICompleteListener(this) {
			@Override
			public void onCompleted(BBAzureBaseWebAPI webapi) {
				RemoteLogger.v(TAG, String.format("Update call favorite item: Success id: %s", mItem.id));
				
				if (isAlive()) {
					finish();
				}
			}
		});
	}
	
	//=================================================================================
	//// UI Event Handlers
	//=================================================================================
	private View.OnClickListener mBTBackOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Back and Cancel both close the screen without saving.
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
			save();
		}
	};

	private BBSpinner.OnSpinnerItemSelectedListener mCountrySpinnerItemSelectedListener
				= new BBSpinner.OnSpinnerItemSelectedListener() {
		public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long arg3) {
			// If the typed number already parses to the chosen country's ISO code, the field is
			// left alone; otherwise, including an unparsable number, it is replaced with that
			// country's calling code.
			String strCurrCountryCode = BBPhoneNormalizer.getInstance(BBAddToFavoritesActivity.this)
													.getCountryIsoCode(mETPhoneNo.getText().toString());
			String strNewCountryCode = BBLocales.getInstance(BBAddToFavoritesActivity.this)
													.getCountryCode(mSPCountry.getText());
			Assert.assertTrue(strNewCountryCode != null);
			if (strCurrCountryCode != null && strNewCountryCode.equals(strCurrCountryCode))
				return;
	
			// The selected position indexes mCountries, which matches the spinner order.
			String strChosenCountry = mCountries.get(mSPCountry.getSelectedItemPosition());
			String strCountryCallingCode = BBLocales.getInstance(BBAddToFavoritesActivity.this)
														.getCountryCallingCodeByCountryName(strChosenCountry);
			mETPhoneNo.setText(strCountryCallingCode);
			mETPhoneNo.setSelection(mETPhoneNo.length()); //move cursor to the end of the text
			// Focus moves to the phone field so typing continues after the calling code.
			mETPhoneNo.requestFocus();
		}
	};
	
	private BBDialerFormattingTextWatcher mETPhoneNoTextWatcher = new BBDialerFormattingTextWatcher(this) {
		public synchronized void afterTextChanged(android.text.Editable s) {
			// Formatting runs first so the calling code is read from the formatted text.
			super.afterTextChanged(s);
			
			String strCurrCountryCallingCode = BBPhoneNormalizer.getInstance(BBAddToFavoritesActivity.this)
																		.getCountryCallingCode(s.toString());
			//Update country spinner
			int nSPCountryIdx = BBLocales.getInstance(BBAddToFavoritesActivity.this)
												.getCountryIndexByCountryCallingCode(strCurrCountryCallingCode);
			// The spinner is moved only when the index differs, so typing within one country does
			// not reselect it.
			if (nSPCountryIdx != mSPCountry.getSelectedItemPosition())
				mSPCountry.setSelection(nSPCountryIdx);
		}
	};
}
