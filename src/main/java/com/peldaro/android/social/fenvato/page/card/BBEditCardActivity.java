/*
 * Lets the user create a new business card, or edit or delete an existing one, using a form of
 * text fields and country spinners next to a two-page pager that shows the card's front and back.
 * initUI wires the views, reads the card and mode from the launching intent, fills the country
 * lists and then fills the form. Each field tap starts BBEditCardValueActivity for a result, and
 * onActivityResult writes the returned text back into the form and, for some fields, into both
 * card fragments. The card object mCard is shared with the pager fragments, which report picked
 * images back through the CardFragmentListener callbacks. Save copies the form into mCard and
 * sends it through BBAzureCardAPI; success finishes with RESULT_OK, while failure is only logged
 * and the screen stays open.
 */
package com.peldaro.android.social.fenvato.page.card;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.BBLocales;
import com.peldaro.android.social.fenvato.common.ui.BBBackCardFragment;
import com.peldaro.android.social.fenvato.common.ui.BBCardFragment;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.common.ui.BBFrontCardFragment;
import com.peldaro.android.social.fenvato.common.ui.BBSpinner;
import com.peldaro.android.social.fenvato.common.ui.BBTextHintView;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.azure.BBCardItem;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureCardAPI;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureCommonAPICompleteListener;
import com.peldaro.android.ui.common.CustomViewPager;
import com.peldaro.android.util.Utils;

import java.util.ArrayList;
import java.util.Locale;

import junit.framework.Assert;

/**
 * Acts as the CardFragmentListener for both card faces, so the fragments hand picked logo and
 * background bitmaps back here and read them again through getCardLogo and getCardBackground.
 */
public class BBEditCardActivity extends BBCommonActivity implements BBCardFragment.CardFragmentListener {
	/**
	 * Log tag for every RemoteLogger call in this activity.
	 */
	private final static String TAG_CARD = "Card";

	/**
	 * Pager page count: page 0 is the front card fragment and page 1 the back, and the same index
	 * is stored as the card's templateId.
	 */
	private final static int NUM_PAGES = 2;

	/**
	 * View id given to the preview container so the preview fragment transaction can target it by
	 * id.
	 */
	private final static int FRAGMENT_ID = 2000;

	/**
	 * Intent extra holding the serialized BBCardItem to edit; when it is absent, loadCardInfo
	 * builds a new card from the user's profile.
	 */
	public static final String KEY_CARD = "card";
	/**
	 * Intent extra choosing create mode; it is read with a default of true, so a caller that omits
	 * it gets create mode.
	 */
	public static final String KEY_CREATE = "create";

	/**
	 * Filled in loadCountries alongside mCountries.
	 */
	private ArrayList<Locale> mCountryLocales = new ArrayList<Locale>();
	/**
	 * Country names in the order given to all four spinners by loadCountries, so a spinner's
	 * selected position indexes this list directly.
	 */
	private ArrayList<String> mCountries = new ArrayList<String>();

	/**
	 * UI variables
	 */
	private TextView mTVTitle;

	/**
	 * Created lazily by CardPagerAdapter.getItem; the spinner listeners, onActivityResult and
	 * showUpdatedValue call into both face fields without a null check, so they rely on the pager
	 * having built both pages.
	 */
	private BBFrontCardFragment mBBFrontCard;
	private BBBackCardFragment mBBBackCard;

	private BBTextHintView mTVFirstName;
	private BBTextHintView mTVLastName;
	private BBTextHintView mTVJobTitle;
	private BBTextHintView mTVEmail;

	private BBTextHintView mTVCompanyName;
	private BBTextHintView mTVCompanyWeb;
	private BBTextHintView mTVCompanyAddress1;
	private BBTextHintView mTVCompanyAddress2;
	private BBTextHintView mTVCompanyAddress3;
	private BBTextHintView mTVPostalCode;
	private BBTextHintView mTVMobileNum;
	private BBTextHintView mTVOfficeNum;
	private BBTextHintView mTVFaxNum;
	private ImageView mIVFirstIndicator;
	private ImageView mIVSecondIndicator;
	private TextView mTVDefaultCard;

	private BBSpinner mSPPhoneCodeMobile;
	private BBSpinner mSPPhoneCodeOffice;
	private BBSpinner mSPPhoneCodeFax;

	private BBSpinner mSPCountry;

	private ToggleButton mTBDefaultCard;
	private ImageButton mBTBack;
	private Button mBTPreview;
	private Button mBTSave;
	private Button mBTDelete;
	
	private CustomViewPager mVPCard;
	private PagerAdapter mCardPagerAdapter;

	private RelativeLayout mRLPreview;
	private BBCardFragment mBBCardPreview;

	/**
	 * Variables for data
	 */
	private boolean mCreateCard = true;
	/**
	 * Card being edited, shared with both pager fragments through setCardItem; form values are
	 * copied into it only by updateCardFromUI, just before a save.
	 */
	private BBCardItem mCard;
	/**
	 * Set to false at the end of initUI so setup itself counts as no change; later set to true by
	 * returned field edits and image updates, and read by handleCardChanges in edit mode.
	 */
	private boolean mUpdated = true; // default true

	/**
	 * Only inflates the layout; looking up and wiring the views happens in initUI.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_editcard);
	}
	
	@Override
	public boolean supportOffline() {
		return true;
	}

	/**
	 * Looks up and wires every view, then runs setup in a fixed order. loadBundleData supplies
	 * mCard and the mode, loadCountries fills mCountries before the prefix spinner listeners that
	 * index into it are attached, and loadCardInfo fills the form from mCard. Clearing mUpdated
	 * last means none of this setup counts as a user change.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void initUI() {
		mTVTitle = (TextView) findViewById(R.id.tvTitle);

		mTVFirstName = (BBTextHintView) findViewById(R.id.tvFirstName);
		mTVFirstName.setOnClickListener(mTVClickListener);

		mTVLastName = (BBTextHintView) findViewById(R.id.tvLastName);
		mTVLastName.setOnClickListener(mTVClickListener);

		mTVJobTitle = (BBTextHintView) findViewById(R.id.tvJobTitle);
		mTVJobTitle.setOnClickListener(mTVClickListener);

		mTVEmail = (BBTextHintView) findViewById(R.id.tvEmail);
		mTVEmail.setOnClickListener(mTVClickListener);
		// Only email, postal code and the three phone fields also get an edit-icon listener; the
		// id passed here comes back as parentViewId in mETEditClickListener.
		mTVEmail.setOnEditClickListener(mETEditClickListener, R.id.tvEmail);

		mTVCompanyName = (BBTextHintView) findViewById(R.id.tvCompanyName);
		mTVCompanyName.setOnClickListener(mTVClickListener);

		mTVCompanyWeb = (BBTextHintView) findViewById(R.id.tvCompanyWebAddress);
		mTVCompanyWeb.setOnClickListener(mTVClickListener);

		mTVCompanyAddress1 = (BBTextHintView) findViewById(R.id.tvCompanyAddress1);
		mTVCompanyAddress1.setOnClickListener(mTVClickListener);

		mTVCompanyAddress2 = (BBTextHintView) findViewById(R.id.tvCompanyAddress2);
		mTVCompanyAddress2.setOnClickListener(mTVClickListener);

		mTVCompanyAddress3 = (BBTextHintView) findViewById(R.id.tvCompanyAddress3);
		mTVCompanyAddress3.setOnClickListener(mTVClickListener);

		mTVPostalCode = (BBTextHintView) findViewById(R.id.tvPostalCode);
		mTVPostalCode.setOnClickListener(mTVClickListener);
		mTVPostalCode.setOnEditClickListener(mETEditClickListener, R.id.tvPostalCode);

		mTVMobileNum = (BBTextHintView) findViewById(R.id.tvMobileNum);
		mTVMobileNum.setOnClickListener(mTVClickListener);
		mTVMobileNum.setOnEditClickListener(mETEditClickListener, R.id.tvMobileNum);

		mTVOfficeNum = (BBTextHintView) findViewById(R.id.tvOfficeNum);
		mTVOfficeNum.setOnClickListener(mTVClickListener);
		mTVOfficeNum.setOnEditClickListener(mETEditClickListener, R.id.tvOfficeNum);

		mTVFaxNum = (BBTextHintView) findViewById(R.id.tvFaxNum);
		mTVFaxNum.setOnClickListener(mTVClickListener);
		mTVFaxNum.setOnEditClickListener(mETEditClickListener, R.id.tvFaxNum);

		mIVFirstIndicator = (ImageView) findViewById(R.id.ivFirstPageIndicator);
		mIVSecondIndicator = (ImageView) findViewById(R.id.ivSecondPageIndicator);

		mTVDefaultCard = (TextView) findViewById(R.id.tvDefaultCard);

		mSPPhoneCodeMobile = (BBSpinner) findViewById(R.id.bbsMobileCountryCode);
		mSPPhoneCodeOffice = (BBSpinner) findViewById(R.id.bbsOfficeCountryCode);
		mSPPhoneCodeFax = (BBSpinner) findViewById(R.id.bbsFaxCountryCode);

		mTBDefaultCard = (ToggleButton) findViewById(R.id.tbCheckDefaultCard);

		mBTBack = (ImageButton) findViewById(R.id.ibBack);
		mBTBack.setOnClickListener(mBTBackClickListener);

		mBTPreview = (Button) findViewById(R.id.btPreview);
		mBTPreview.setOnClickListener(mBTPreviewClickListener);

		mBTSave = (Button) findViewById(R.id.btSave);
		mBTSave.setOnClickListener(mBTSaveClickListener);

		mBTDelete = (Button) findViewById(R.id.btDelete);
		mBTDelete.setOnClickListener(mBTDeleteClickListener);

		mVPCard = (CustomViewPager) findViewById(R.id.vpCards);
		mCardPagerAdapter = new CardPagerAdapter(getSupportFragmentManager());
		mVPCard.setAdapter(mCardPagerAdapter);
		// onPageSelected keeps the two dot indicators in step with the visible card face.
		mVPCard.setOnPageChangeListener(mVPCardPageChangeListener);

		mSPCountry = (BBSpinner) findViewById(R.id.bbsCountry);
		mSPCountry.setOnSpinnerItemSelectedListener(mSPCountryItemSelectedListener);

		mRLPreview = (RelativeLayout) findViewById(R.id.rlPreview);
		// Tapping anywhere on the preview overlay closes it.
		mRLPreview.setOnClickListener(mRLPreviewClickListener);

		/**
		 * Read data from intent
		 */
		loadBundleData();
		
		loadCountries();
		
		mSPPhoneCodeMobile.setOnSpinnerItemSelectedListener(mMobilePrefixSpinnerItemSelectedListener);
		mSPPhoneCodeOffice.setOnSpinnerItemSelectedListener(mOfficePrefixSpinnerItemSelectedListener);
		mSPPhoneCodeFax.setOnSpinnerItemSelectedListener(mFaxPrefixSpinnerItemSelectedListener);

		loadCardInfo();
		
		mUpdated = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {	
		// The REQUEST_CODE values are the field editors started from mTVClickListener and
		// mETEditClickListener. Each code maps to one field in showUpdatedValue.
		if ( resultCode == RESULT_OK ) {
			switch (requestCode) {
			case BBEditCardValueActivity.REQUEST_CODE_FIRSTNAME:
			case BBEditCardValueActivity.REQUEST_CODE_LASTNAME:
			case BBEditCardValueActivity.REQUEST_CODE_JOBTITLE:
			case BBEditCardValueActivity.REQUEST_CODE_EMAIL:
			case BBEditCardValueActivity.REQUEST_CODE_COMPANYNAME:
			case BBEditCardValueActivity.REQUEST_CODE_COMPANYWEB:
			case BBEditCardValueActivity.REQUEST_CODE_COMPANYADD1:
			case BBEditCardValueActivity.REQUEST_CODE_COMPANYADD2:
			case BBEditCardValueActivity.REQUEST_CODE_COMPANYADD3:
			case BBEditCardValueActivity.REQUEST_CODE_POSTALCODE:
			case BBEditCardValueActivity.REQUEST_CODE_MOBILENUM:
			case BBEditCardValueActivity.REQUEST_CODE_OFFICENUM:
			case BBEditCardValueActivity.REQUEST_CODE_FAXNUM:
				// The editor hands the edited text back under key_value1, the same extra the
				// current value was sent in; a missing value becomes an empty string.
				Bundle bundle = intent.getExtras();
				String value = bundle.getString("key_value1", ""); //$NON-NLS-1$	
				showUpdatedValue(value, requestCode);
				break;
			default:
				// Let the visible card page handle image picking results
				if (mVPCard.getCurrentItem() == 0) {
					if (!mBBFrontCard.handleActivityResult(requestCode, resultCode, intent)) {		           
						// A result code that neither face claims falls through to the base class.
						super.onActivityResult(requestCode, resultCode, intent);
					}
				} else {
					if (!mBBBackCard.handleActivityResult(requestCode, resultCode, intent)) {		           
						super.onActivityResult(requestCode, resultCode, intent);
					}
				}
				break;
			}
		} else {
			// Cancelled results, including those from the field editors, leave the form unchanged
			// and go to the base class.
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}	

	@Override
	protected void onSaveInstanceState(Bundle onState) {
		super.onSaveInstanceState(onState);
	}	

	@Override
	public void onBackPressed() {
		// Back goes through only when there is nothing to confirm; otherwise the dialog decides
		// whether to leave.
		if ( handleCardChanges() ) {
			super.onBackPressed();
		}
	}
	
	/**
	 * Returns true when the caller may close at once, which happens only in edit mode with
	 * mUpdated false. In create mode, or after any change, it shows the discard dialog and returns
	 * false; confirming that dialog finishes the activity itself with RESULT_CANCELED, so the
	 * caller must not finish as well.
	 */
	private boolean handleCardChanges() {
		if ( mCreateCard ) {
			showConfirmChangesDialog();
		} else {
			if ( mUpdated ) {				
				showConfirmChangesDialog();		
			} else {
				return true;
			}
		}
		
		return false;
	}	

	private View.OnClickListener mBTBackClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if ( handleCardChanges() ) {
				finish();
			}
		}
	};

	private android.view.View.OnClickListener mBTPreviewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showCardPreview();
		}		
	};
	
	private android.view.View.OnClickListener mBTSaveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Edit mode with a card from the intent updates that card; every other case, including
			// create mode, goes through createNewCard with the mCard built in loadCardInfo.
			if ( !mCreateCard && mCard != null ) {
				updateCard();
			} else {
				createNewCard(); 
			}			
		}		
	};

	private View.OnClickListener mRLPreviewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// The fragment is removed before the container views so it is detached while its view
			// still exists; commitAllowingStateLoss lets this run even after the activity state
			// has been saved.
			mRLPreview.setVisibility(View.GONE);
			if ( mBBCardPreview != null ) {
				getSupportFragmentManager().beginTransaction().remove(mBBCardPreview).commitAllowingStateLoss();
				mBBCardPreview = null;
			}
			mRLPreview.removeAllViews();
		}	
	};

	private View.OnClickListener mBTPreviewBackClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View arg0) {
			mRLPreview.setVisibility(View.GONE);
			mRLPreview.removeAllViews();			
		}
	};
	
	/**
	 * The delete button is only visible in edit mode, so mCard here is the card passed in the
	 * intent. No progress dialog is shown, unlike save, and a failure is only logged while the
	 * activity stays open.
	 */
	private View.OnClickListener mBTDeleteClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			RemoteLogger.d(TAG_CARD, "Delete card started");

			BBUserItem bbUserItem = BBUserItem.getCurrUserItem();

			BBAzureCardAPI bbaz = new BBAzureCardAPI(BBEditCardActivity.this, false);
			bbaz.removeCard(bbUserItem, mCard, new OnAzureCommonAPICompleteListener(BBEditCardActivity.this) {
				@Override
				public void onCompleted(BBAzureBaseWebAPI webapi) {	
					RemoteLogger.d(TAG_CARD, "Delete card: Success");

					Toast.makeText(BBEditCardActivity.this, getString(R.string.card_deleted), Toast.LENGTH_LONG).show();

					// Success reports RESULT_OK and closes, the same outcome as a successful
					// create or update.
					setResult(Activity.RESULT_OK);
					finish();
				}
				
				@Override
				public void onFailed(BBAzureBaseWebAPI webapi) {
					RemoteLogger.e(TAG_CARD, String.format("Delete card: Failed : %s", webapi.errorMsg));
				}
			});
		}
	};

	private View.OnClickListener mTVClickListener = new View.OnClickListener() {	
		@Override
		public void onClick(View view) {
			// Maps the tapped view's id to its field's current text, input type and request code;
			// the same request code comes back in onActivityResult. The name fields use the
			// two-value launcher so the editor also gets the other half of the name.
			int resId = view.getId();

			if ( resId == R.id.tvFirstName ) {
				showEditProfileValueActivityForName(mTVFirstName.getText(), mTVLastName.getText(), BBEditCardValueActivity.TYPE_TEXT, BBEditCardValueActivity.REQUEST_CODE_FIRSTNAME);
			} else if ( resId == R.id.tvLastName ) {
				showEditProfileValueActivityForName(mTVLastName.getText(), mTVFirstName.getText(), BBEditCardValueActivity.TYPE_TEXT, BBEditCardValueActivity.REQUEST_CODE_LASTNAME);
			} else if ( resId == R.id.tvJobTitle ) {
				showEditCardValueActivity(mTVJobTitle.getText(), BBEditCardValueActivity.TYPE_TEXT, BBEditCardValueActivity.REQUEST_CODE_JOBTITLE);				
			} else if ( resId == R.id.tvEmail ) {
				showEditCardValueActivity(mTVEmail.getText(), BBEditCardValueActivity.TYPE_EMAIL, BBEditCardValueActivity.REQUEST_CODE_EMAIL);						
			} else if ( resId == R.id.tvCompanyName ) {
				showEditCardValueActivity(mTVCompanyName.getText(), BBEditCardValueActivity.TYPE_TEXT, BBEditCardValueActivity.REQUEST_CODE_COMPANYNAME);						
			} else if ( resId == R.id.tvCompanyWebAddress ) {
				// The web address uses the TYPE_EMAIL input type, as the email field does.
				showEditCardValueActivity(mTVCompanyWeb.getText(), BBEditCardValueActivity.TYPE_EMAIL, BBEditCardValueActivity.REQUEST_CODE_COMPANYWEB);						
			} else if ( resId == R.id.tvCompanyAddress1 ) {
				showEditCardValueActivity(mTVCompanyAddress1.getText(), BBEditCardValueActivity.TYPE_TEXT, BBEditCardValueActivity.REQUEST_CODE_COMPANYADD1);						
			} else if ( resId == R.id.tvCompanyAddress2 ) {
				showEditCardValueActivity(mTVCompanyAddress2.getText(), BBEditCardValueActivity.TYPE_TEXT, BBEditCardValueActivity.REQUEST_CODE_COMPANYADD2);						
			} else if ( resId == R.id.tvCompanyAddress3 ) {
				showEditCardValueActivity(mTVCompanyAddress3.getText(), BBEditCardValueActivity.TYPE_TEXT, BBEditCardValueActivity.REQUEST_CODE_COMPANYADD3);						
			} else if ( resId == R.id.tvPostalCode ) {
				// The postal code uses TYPE_PHONE, as the phone fields do.
				showEditCardValueActivity(mTVPostalCode.getText(), BBEditCardValueActivity.TYPE_PHONE, BBEditCardValueActivity.REQUEST_CODE_POSTALCODE);						
			} else if ( resId == R.id.tvMobileNum ) {
				showEditCardValueActivity(mTVMobileNum.getText(), BBEditCardValueActivity.TYPE_PHONE, BBEditCardValueActivity.REQUEST_CODE_MOBILENUM);						
			} else if ( resId == R.id.tvOfficeNum ) {
				showEditCardValueActivity(mTVOfficeNum.getText(), BBEditCardValueActivity.TYPE_PHONE, BBEditCardValueActivity.REQUEST_CODE_OFFICENUM);						
			} else if ( resId == R.id.tvFaxNum ) {
				showEditCardValueActivity(mTVFaxNum.getText(), BBEditCardValueActivity.TYPE_PHONE, BBEditCardValueActivity.REQUEST_CODE_FAXNUM);						
			} 
		}
	};

	private BBTextHintView.OnEditClickListener mETEditClickListener = new BBTextHintView.OnEditClickListener() {		
		@Override
		public void onClick(View view, int parentViewId) {
			// parentViewId is the id registered with setOnEditClickListener in initUI, so only
			// these five fields can arrive here; each one opens the same editor as a tap on the
			// field.
			if ( parentViewId == R.id.tvEmail ) {
				showEditCardValueActivity(mTVEmail.getText(), BBEditCardValueActivity.TYPE_EMAIL, BBEditCardValueActivity.REQUEST_CODE_EMAIL);						
			} else if ( parentViewId == R.id.tvPostalCode ) {
				showEditCardValueActivity(mTVPostalCode.getText(), BBEditCardValueActivity.TYPE_PHONE, BBEditCardValueActivity.REQUEST_CODE_POSTALCODE);						
			} else if ( parentViewId == R.id.tvMobileNum ) {
				showEditCardValueActivity(mTVMobileNum.getText(), BBEditCardValueActivity.TYPE_PHONE, BBEditCardValueActivity.REQUEST_CODE_MOBILENUM);						
			} else if ( parentViewId == R.id.tvOfficeNum) {
				showEditCardValueActivity(mTVOfficeNum.getText(), BBEditCardValueActivity.TYPE_PHONE, BBEditCardValueActivity.REQUEST_CODE_OFFICENUM);						
			} else if ( parentViewId == R.id.tvFaxNum ) {
				showEditCardValueActivity(mTVFaxNum.getText(), BBEditCardValueActivity.TYPE_PHONE, BBEditCardValueActivity.REQUEST_CODE_FAXNUM);						
			}
		}
	};

	private BBSpinner.OnSpinnerItemSelectedListener mSPCountryItemSelectedListener = new BBSpinner.OnSpinnerItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long arg3) {
		}		
	};

	private BBSpinner.OnSpinnerItemSelectedListener mMobilePrefixSpinnerItemSelectedListener = new BBSpinner.OnSpinnerItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long arg3) {
			// The spinner position is also an index into mCountries, because loadCountries gave
			// the spinner that same list. The country name is turned into its calling code, which
			// becomes the spinner's shown text and is pushed to both faces with the current mobile
			// number.
			String country = mCountries.get(mSPPhoneCodeMobile.getSelectedItemPosition());
			String countryCallingCode = BBLocales.getInstance(BBEditCardActivity.this).getCountryCallingCodeByCountryName(country);
			mSPPhoneCodeMobile.setText(countryCallingCode);
			
			// Update Preview
			mBBBackCard.updateMobileNum(countryCallingCode, mTVMobileNum.getText());
			mBBFrontCard.updateMobileNum(countryCallingCode, mTVMobileNum.getText());
		}
	};

	private BBSpinner.OnSpinnerItemSelectedListener mOfficePrefixSpinnerItemSelectedListener = new BBSpinner.OnSpinnerItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long arg3) {
			// Unlike the mobile prefix, the office and fax prefixes only change the spinner text;
			// the card fragments are not told, and the value reaches mCard through
			// updateCardFromUI.
			String country = mCountries.get(mSPPhoneCodeOffice.getSelectedItemPosition());
			String countryCallingCode = BBLocales.getInstance(BBEditCardActivity.this).getCountryCallingCodeByCountryName(country);
			mSPPhoneCodeOffice.setText(countryCallingCode);
		}
	};

	private BBSpinner.OnSpinnerItemSelectedListener mFaxPrefixSpinnerItemSelectedListener = new BBSpinner.OnSpinnerItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long arg3) {
			String country = mCountries.get(mSPPhoneCodeFax.getSelectedItemPosition());
			String countryCallingCode = BBLocales.getInstance(BBEditCardActivity.this).getCountryCallingCodeByCountryName(country);
			mSPPhoneCodeFax.setText(countryCallingCode);
		}
	};

	private ViewPager.OnPageChangeListener mVPCardPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int page) {
			setCurrentPageIndex(page);
		}		
	};

	/**
	 * Serves the two card faces, caching each fragment in a field and reusing it on later getItem
	 * calls. Every call hands mCard to the fragment again, so a rebuilt page shows the current
	 * card object.
	 */
	private class CardPagerAdapter extends FragmentStatePagerAdapter {
		public CardPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			BBCardFragment card;

			if ( position == 0 ) {
				if ( mBBFrontCard == null ) {
					mBBFrontCard = new BBFrontCardFragment();
				}

				mBBFrontCard.setCardItem(mCard);				
				card = mBBFrontCard;				
			} else {
				if ( mBBBackCard == null ) {
					mBBBackCard = new BBBackCardFragment();			
				}

				mBBBackCard.setCardItem(mCard);
				card = mBBBackCard;		
			}			

			return card;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged,
			// so pages are rebuilt through getItem rather than kept.
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}
	}

	/**
	 * Load data passed through the intent
	 */
	private void loadBundleData() {
		// Reads the mode and the card from the launching intent; with no KEY_CARD extra mCard
		// stays null, which loadCardInfo accepts only in create mode.
		Intent intent = getIntent();

		Bundle bundle = intent.getExtras();
		mCreateCard = bundle.getBoolean(KEY_CREATE, true);
		mCard = (BBCardItem) bundle.getSerializable(KEY_CARD);
	}
	
	/**
	 * Fills the form from mCard, first building mCard from the current user's profile when none
	 * was passed. It also sets the title, the delete button, the default-card toggle, the phone
	 * prefixes, the starting pager page and the country.
	 */
	private void loadCardInfo() {
		BBUserItem bbUserItem = BBUserItem.getCurrUserItem();
		Assert.assertTrue(bbUserItem != null);

		if (mCard == null) {
			// A missing card is allowed only in create mode; edit mode must pass KEY_CARD.
			Assert.assertTrue(mCreateCard);

			// Copy User's profile enabled fields.
			mCard = new BBCardItem();
			mCard.ownerUserId = bbUserItem.userId;

			// Copy from profile
			mCard.firstName = bbUserItem.firstName;
			mCard.lastName = bbUserItem.lastName;
			mCard.email = bbUserItem.email;
			mCard.mobileNumber = bbUserItem.mobileNumber;
			mCard.officeNumber = bbUserItem.officeNumber;
			mCard.faxNumber = bbUserItem.faxNumber;

			// Profile country codes go through Utils.getPhoneNoWithPlus before use, while card
			// codes from the intent are used as stored.
			mCard.mobileNumberCountryCode = Utils.getPhoneNoWithPlus(bbUserItem.mobileNumberCountryCode);
			mCard.officeNumberCountryCode = Utils.getPhoneNoWithPlus(bbUserItem.officeNumberCountryCode);
			mCard.faxNumberCountryCode = Utils.getPhoneNoWithPlus(bbUserItem.faxNumberCountryCode);
		}

		if ( mCreateCard ) {
			mTVTitle.setText(getResources().getString(R.string.mycards_create_new_card));
			mBTDelete.setVisibility(View.GONE);
		} else {
			mTVTitle.setText(getResources().getString(R.string.mycards_update_current_card));
			mBTDelete.setVisibility(View.VISIBLE);
		}
		
		boolean hasDefaultCard = bbUserItem.hasDefaultCard(true);
		// Shows the toggle only when the user has a default card whose id differs from this card's
		// id. Example: with default id A, editing card B gives a visible, unchecked toggle;
		// editing A, or having no default at all, hides the toggle and leaves it checked, so save
		// then sends the default flag as true.
		if ( hasDefaultCard && (!hasDefaultCard || !Utils.equalsStringExceptNull(bbUserItem.getDefaultCardId(true), mCard.id) )) {
			mTBDefaultCard.setVisibility(View.VISIBLE);
			mTBDefaultCard.setChecked(false);
			mTVDefaultCard.setText(R.string.mycards_set_as_default_card);
		} else {
			mTBDefaultCard.setVisibility(View.GONE);
			mTBDefaultCard.setChecked(true);
			mTVDefaultCard.setText(R.string.mycards_defaultcard);
		}

		mTVFirstName.setText(mCard.firstName);
		mTVLastName.setText(mCard.lastName);
		mTVJobTitle.setText(mCard.jobTitle);
		mTVEmail.setText(mCard.email);

		mTVCompanyName.setText(mCard.companyName);
		mTVCompanyWeb.setText(mCard.webAddress);
		mTVCompanyAddress1.setText(mCard.companyAddress1);
		mTVCompanyAddress2.setText(mCard.companyAddress2);
		mTVCompanyAddress3.setText(mCard.companyAddress3);

		mTVPostalCode.setText(mCard.postalCode);

		mTVMobileNum.setText(mCard.mobileNumber);
		mSPPhoneCodeMobile.setText(mCard.mobileNumberCountryCode);
		// Each prefix spinner gets both the calling-code text and the list position of its
		// country, looked up by that calling code, so the shown text and the selected row agree.
		mSPPhoneCodeMobile.setSelection(BBLocales.getInstance(this).getCountryIndexByCountryCallingCode(mCard.mobileNumberCountryCode));
		mTVOfficeNum.setText(mCard.officeNumber);
		mSPPhoneCodeOffice.setText(mCard.officeNumberCountryCode);
		mSPPhoneCodeOffice.setSelection(BBLocales.getInstance(this).getCountryIndexByCountryCallingCode(mCard.officeNumberCountryCode));
		mTVFaxNum.setText(mCard.faxNumber);
		mSPPhoneCodeFax.setText(mCard.faxNumberCountryCode);
		mSPPhoneCodeFax.setSelection(BBLocales.getInstance(this).getCountryIndexByCountryCallingCode(mCard.faxNumberCountryCode));

		// templateId doubles as the pager index, 0 for the front and 1 for the back.
		// setCurrentItem reports a page change only when the page actually moves, so the
		// indicators are also set directly.
		mVPCard.setCurrentItem(mCard.templateId);
		setCurrentPageIndex(mCard.templateId);

		// A new card starts in the user's country; an existing card keeps its stored country.
		if ( mCreateCard ) {
			mSPCountry.setSelection(BBLocales.getInstance(this).getCountryIndexByCountryCode(bbUserItem.countryIsoCode));	
		} else {
			mSPCountry.setSelection(BBLocales.getInstance(this).getCountryIndexByCountryCode(mCard.countryIsoCode));	
		}
	}

	/**
	 * Confirm discards the edits and finishes with RESULT_CANCELED; Cancel only closes the dialog
	 * and leaves the form as it is.
	 */
	private void showConfirmChangesDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.mycards_alert_title));
		builder.setMessage(getResources().getString(R.string.mycards_confirm_lostchanges)); 
		
		builder.setPositiveButton(R.string.mycards_alert_button_confirm, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1) {

			}
		});

		builder.show();
	}

	/**
	 * Appends to the lists, so each call would duplicate entries; initUI calls it once. All four
	 * spinners share the one name list.
	 */
	private void loadCountries() {
		mCountries.addAll(BBLocales.getInstance(this).getCountries());
		
		mSPCountry.setContents(mCountries);
		mSPPhoneCodeFax.setContents(mCountries);
		mSPPhoneCodeMobile.setContents(mCountries);
		mSPPhoneCodeOffice.setContents(mCountries);
		mCountryLocales.addAll(BBLocales.getInstance(this).getCountryLocales());
	}

	/**
	 * Copies every form field into the given card, overwriting what it held. The country ISO code
	 * is looked up from the country spinner's shown name, the phone prefixes are taken as the
	 * spinners' shown text, and templateId is the visible pager page. Image fields are left alone,
	 * so bitmaps set by the fragment callbacks survive.
	 */
	private void updateCardFromUI(BBCardItem card) {
		Assert.assertTrue(card != null);
		card.firstName = mTVFirstName.getText().toString();
		card.lastName = mTVLastName.getText().toString();
		card.jobTitle = mTVJobTitle.getText().toString();
		card.email = mTVEmail.getText().toString();

		card.companyName = mTVCompanyName.getText().toString();
		card.webAddress = mTVCompanyWeb.getText().toString();
		card.companyAddress1 = mTVCompanyAddress1.getText().toString();
		card.companyAddress2 = mTVCompanyAddress2.getText().toString();
		card.companyAddress3 = mTVCompanyAddress3.getText().toString();

		card.postalCode = mTVPostalCode.getText().toString();

		card.mobileNumber = mTVMobileNum.getText().toString();
		card.mobileNumberCountryCode = mSPPhoneCodeMobile.getText().toString();
				
		card.countryIsoCode = BBLocales.getInstance(this).getCountryCode(mSPCountry.getText().toString());

		card.officeNumber = mTVOfficeNum.getText().toString();
		card.officeNumberCountryCode = mSPPhoneCodeOffice.getText().toString();

		card.faxNumber = mTVFaxNum.getText().toString();
		card.faxNumberCountryCode = mSPPhoneCodeFax.getText().toString();

		card.templateId = mVPCard.getCurrentItem();			
	}
	
	/**
	 * Writes the form into mCard and sends it together with the default-card toggle state, with a
	 * progress dialog shown by the API object. The returned mCard is the same object that was
	 * sent, returned before the server replies.
	 */
	private BBCardItem createNewCard() {
		RemoteLogger.d(TAG_CARD, "Create new card started");
		updateCardFromUI(mCard);

		BBUserItem bbUserItem = BBUserItem.getCurrUserItem();
		
		/**
		 * Add a card.
		 */
		BBAzureCardAPI bbaz = new BBAzureCardAPI(this, false);
		bbaz.showProgress(true, getString(R.string.waiting), true);
		bbaz.addCard(bbUserItem, mCard, mTBDefaultCard.isChecked(),new OnAzureCommonAPICompleteListener(BBEditCardActivity.this) {
			@Override
			public void onCompleted(BBAzureBaseWebAPI webapi) {	
				RemoteLogger.v(TAG_CARD, "Create new card: Success");
				
				Toast.makeText(BBEditCardActivity.this, getString(R.string.card_created), Toast.LENGTH_LONG).show();

				setResult(Activity.RESULT_OK);
				finish();
			}

			@Override
			public void onFailed(BBAzureBaseWebAPI webapi) {
				RemoteLogger.e(TAG_CARD, String.format("Create new card: Failed : %s", webapi.errorMsg));
			}
		});

		return mCard;
	}

	/**
	 * Works like createNewCard but also tells the API whether the card holds a background or logo
	 * bitmap.
	 */
	private void updateCard() {
		RemoteLogger.i(TAG_CARD, String.format("Update card started, cardId = %s", mCard.id));

		updateCardFromUI(mCard);

		// The two flags are true only when the card holds a bitmap, which the fragment image
		// callbacks set when a picture is picked.
		boolean hasBGImage = false;
		if (mCard.backgroundImageBitmap != null) {
			hasBGImage = true;
		}

		boolean hasLogoImage = false;
		if (mCard.logoImageBitmap != null) {
			hasLogoImage = true;
		}

		BBUserItem bbUserItem = BBUserItem.getCurrUserItem();

		BBAzureCardAPI bbaz = new BBAzureCardAPI(this, false);
		bbaz.showProgress(true, getString(R.string.waiting), true);
		bbaz.updateCard(bbUserItem, mCard, mTBDefaultCard.isChecked(), hasBGImage, hasLogoImage, new OnAzureCommonAPICompleteListener(BBEditCardActivity.this) {
			@Override
			public void onCompleted(BBAzureBaseWebAPI webapi) {	
				RemoteLogger.d(TAG_CARD, "Update card: Success");

				Toast.makeText(BBEditCardActivity.this, getString(R.string.card_updated), Toast.LENGTH_LONG).show();

				setResult(Activity.RESULT_OK);
				finish();
			}

			@Override
			public void onFailed(BBAzureBaseWebAPI webapi) {
				RemoteLogger.e(TAG_CARD, String.format("Update card: Failed : %s", webapi.errorMsg));
			}
		});
	}
	
	/**
	 * Builds a fresh overlay each time: a container with a fixed id is filled with a new front or
	 * back fragment matching the visible page. The preview uses a separate BBCardItem holding
	 * mCard's images plus the current form values, so unsaved edits show without changing mCard.
	 */
	private void showCardPreview() {
		mRLPreview.removeAllViews();

		LinearLayout llContainer = new LinearLayout(this);
		llContainer.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
 
		llContainer.setLayoutParams(rlParams);

		llContainer.setId(FRAGMENT_ID);

		BBCardItem previewCard = new BBCardItem();
		previewCard.backgroundImageUrl = mCard.backgroundImageUrl;
		previewCard.backgroundImageBitmap = mCard.backgroundImageBitmap;
		previewCard.logoImageUrl = mCard.logoImageUrl;
		previewCard.logoImageBitmap = mCard.logoImageBitmap;
		updateCardFromUI(previewCard);

		if (mVPCard.getCurrentItem() == 0) {
			mBBCardPreview = new BBFrontCardFragment();
		} else {
			mBBCardPreview = new BBBackCardFragment();
		}
		mBBCardPreview.setPreivewCard(true);
		mBBCardPreview.setCardItem(previewCard);
			
		FragmentTransaction fragTransaction =  getSupportFragmentManager().beginTransaction();
		// The add is scheduled rather than run at once, so the container added to the overlay just
		// after this is in place when the fragment's view is attached.
		fragTransaction.add(llContainer.getId(), mBBCardPreview, "fragment").commitAllowingStateLoss(); 
		
		mRLPreview.addView(llContainer);

		RelativeLayout.LayoutParams selectCardLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		int padding = (int)getResources().getDimension(R.dimen.common_padding_medium);		
		selectCardLayoutParams.setMargins(0, 0, 0, padding);
		selectCardLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		selectCardLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		
		mRLPreview.setVisibility(View.VISIBLE);
	}

	/**
	 * Any page other than 0 highlights the second dot, so only pages 0 and 1 are expected.
	 */
	private void setCurrentPageIndex(int page) {
		if (page == 0) {
			mIVFirstIndicator.setBackgroundResource(R.drawable.widget_circleindicator_selected);
			mIVSecondIndicator.setBackgroundResource(R.drawable.widget_circleindicator_normal);
		} else {
			mIVFirstIndicator.setBackgroundResource(R.drawable.widget_circleindicator_normal);
			mIVSecondIndicator.setBackgroundResource(R.drawable.widget_circleindicator_selected);
		}
	}

	/**
	 * Init data for CardEditValueActivity.
	 */
	private void showEditCardValueActivity(String value, int type, int requestCode) {
		// Sends the current text as key_value1 and the request code both as an extra and as the
		// result's request code; onActivityResult reads the edited text back from key_value1.
		Intent intent = new Intent(BBEditCardActivity.this, BBEditCardValueActivity.class);
		intent.putExtra("key_type", type);
		intent.putExtra("key_value1", value);
		intent.putExtra("requestCode", requestCode);

		startActivityForResult(intent, requestCode);
	}

	/**
	 * The caller puts the name being edited first, so for a last-name edit key_value1 holds the
	 * last name and key_value2 the first name.
	 */
	private void showEditProfileValueActivityForName(String firstname, String lastname, int type, int requestCode) {
		Intent intent = new Intent(BBEditCardActivity.this, BBEditCardValueActivity.class);
		intent.putExtra("key_type", type);
		intent.putExtra("key_value1", firstname);
		intent.putExtra("key_value2", lastname);
		intent.putExtra("requestCode", requestCode);

		startActivityForResult(intent, requestCode);
	}

	/**
	 * The names, job title, email, company name, web address and mobile number are mirrored live on
	 * both card fragments. The addresses, postal code, office and fax numbers only change the form
	 * until save.
	 */
	private void showUpdatedValue(String value, int requestCode) {
		switch (requestCode) {
		case BBEditCardValueActivity.REQUEST_CODE_FIRSTNAME:
			mTVFirstName.setText(value);
			// The full name is rebuilt from both form fields, so editing either name refreshes the
			// whole name on both faces.
			mBBFrontCard.updateFullName(mTVFirstName.getText().toString(), mTVLastName.getText().toString());
			mBBBackCard.updateFullName(mTVFirstName.getText().toString(), mTVLastName.getText().toString());
			break;
		case BBEditCardValueActivity.REQUEST_CODE_LASTNAME:
			mTVLastName.setText(value);
			mBBFrontCard.updateFullName(mTVFirstName.getText().toString(), mTVLastName.getText().toString());
			mBBBackCard.updateFullName(mTVFirstName.getText().toString(), mTVLastName.getText().toString());
			break;
		case BBEditCardValueActivity.REQUEST_CODE_JOBTITLE:
			mTVJobTitle.setText(value);
			mBBFrontCard.updateJobTitle(value);
			mBBBackCard.updateJobTitle(value);
			break;
		case BBEditCardValueActivity.REQUEST_CODE_EMAIL:
			mTVEmail.setText(value);
			mBBFrontCard.updateEmail(value);
			mBBBackCard.updateEmail(value);
			break;
		case BBEditCardValueActivity.REQUEST_CODE_COMPANYNAME:
			mTVCompanyName.setText(value);
			mBBFrontCard.updateCompanyName(value);
			mBBBackCard.updateCompanyName(value);
			break;
		case BBEditCardValueActivity.REQUEST_CODE_COMPANYWEB:
			mTVCompanyWeb.setText(value);
			mBBFrontCard.updateCompanyWebAddress(value);
			mBBBackCard.updateCompanyWebAddress(value);
			break;
		case BBEditCardValueActivity.REQUEST_CODE_COMPANYADD1:
			mTVCompanyAddress1.setText(value);
			break;
		case BBEditCardValueActivity.REQUEST_CODE_COMPANYADD2:
			mTVCompanyAddress2.setText(value);
			break;
		case BBEditCardValueActivity.REQUEST_CODE_COMPANYADD3:
			mTVCompanyAddress3.setText(value);
			break;
		case BBEditCardValueActivity.REQUEST_CODE_POSTALCODE:
			mTVPostalCode.setText(value);
			break;
		case BBEditCardValueActivity.REQUEST_CODE_MOBILENUM:
			mTVMobileNum.setText(value);
			// The mobile number is sent with the prefix currently shown on the mobile spinner.
			mBBBackCard.updateMobileNum(mSPPhoneCodeMobile.getText().toString(), value);
			mBBFrontCard.updateMobileNum(mSPPhoneCodeMobile.getText().toString(), value);
			break;
		case BBEditCardValueActivity.REQUEST_CODE_OFFICENUM:
			mTVOfficeNum.setText(value);
			break;
		case BBEditCardValueActivity.REQUEST_CODE_FAXNUM:
			mTVFaxNum.setText(value);
			break;
		default:
			break;
		}
		
		// Set for every returned edit, even when the text did not change, so leaving afterwards
		// always asks for confirmation.
		mUpdated = true;
	}

	/**
	 * Called by a card fragment after a logo is picked. Storing the bitmap on mCard makes
	 * updateCard send the logo flag and lets the preview copy it, and both faces are refreshed so
	 * they match.
	 */
	@Override
	public void onCardLogoUpdated(Bitmap bitmap) {
		mCard.logoImageBitmap = bitmap;
		
		mBBFrontCard.updateCardLogoImage(bitmap);
		mBBBackCard.updateCardLogoImage(bitmap);
		
		mUpdated = true;
	}

	/**
	 * Same flow as the logo callback, for the background image.
	 */
	@Override
	public void onCardBackgroundUpdated(Bitmap bitmap) {
		mCard.backgroundImageBitmap = bitmap;
		
		mBBFrontCard.updateCardBackImage(bitmap);
		mBBBackCard.updateCardBackImage(bitmap);
		
		mUpdated = true;
	}

	/**
	 * Returns null until a logo bitmap has been set on mCard.
	 */
	@Override
	public Bitmap getCardLogo() {
		return mCard.logoImageBitmap;
	}

	@Override
	public Bitmap getCardBackground() {
		return mCard.backgroundImageBitmap;
	}
}
