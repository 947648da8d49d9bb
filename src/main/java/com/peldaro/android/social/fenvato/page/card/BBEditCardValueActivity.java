/*
 * Lets the user edit one text value of a card and hands it back to the caller. The starting intent
 * supplies the current text under KEY_VALUE1, a keyboard kind under KEY_TYPE and a field code
 * under the "requestCode" extra. loadBundleInfo turns these into the prefilled text, the input
 * type and the screen title. Saving checks that first and last name are not blank, then returns
 * the text under KEY_VALUE1 with RESULT_OK. Going back finishes with no result set, so the caller
 * sees RESULT_CANCELED.
 */
package com.peldaro.android.social.fenvato.page.card;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.util.Utils;

public class BBEditCardValueActivity extends BBCommonActivity
{	
	public static final String KEY_VALUE1 = "key_value1";
	public static final String KEY_VALUE2 = "key_value2";
	public static final String KEY_TYPE = "key_type";
	
	/**
	 * Values for KEY_TYPE, each picking the input type in loadBundleInfo; any other value keeps
	 * the input type set by the layout.
	 */
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_EMAIL = 1;
	public static final int TYPE_PHONE = 2;
			
	/**
	 * Field codes, numbered 0 to 12 in a row and read from the "requestCode" extra; each one
	 * selects the title string, and only the first two get the blank check on save.
	 */
	public static final int REQUEST_CODE_FIRSTNAME = 0;
	public static final int REQUEST_CODE_LASTNAME = 1;
	public static final int REQUEST_CODE_JOBTITLE = 2;
	public static final int REQUEST_CODE_EMAIL = REQUEST_CODE_JOBTITLE + 1;
	public static final int REQUEST_CODE_COMPANYNAME = REQUEST_CODE_EMAIL + 1;
	public static final int REQUEST_CODE_COMPANYWEB = REQUEST_CODE_COMPANYNAME + 1;
	public static final int REQUEST_CODE_COMPANYADD1 = REQUEST_CODE_COMPANYWEB + 1;
	public static final int REQUEST_CODE_COMPANYADD2 = REQUEST_CODE_COMPANYADD1 + 1;
	public static final int REQUEST_CODE_COMPANYADD3 = REQUEST_CODE_COMPANYADD2 + 1;
	public static final int REQUEST_CODE_POSTALCODE = REQUEST_CODE_COMPANYADD3 + 1;
	public static final int REQUEST_CODE_MOBILENUM = REQUEST_CODE_POSTALCODE + 1;
	public static final int REQUEST_CODE_OFFICENUM = REQUEST_CODE_MOBILENUM + 1;
	public static final int REQUEST_CODE_FAXNUM = REQUEST_CODE_OFFICENUM + 1;
	
	private TextView mTVTitle;
	private ImageButton mBTBack;
	private Button mBTSave;
	private EditText mETValue;
	
	/**
	 * Field code from the starting intent, kept so the save listener knows which blank check and
	 * message apply.
	 */
	private int mRequestCode;
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editprofilevalue);
	}

	@Override
	protected void initUI()
	{
		mTVTitle = (TextView) findViewById(R.id.tvTitle);
		mBTBack = (ImageButton) findViewById(R.id.ibBack);
		mBTBack.setOnClickListener(mBTBackClickListener);
		mETValue = (EditText) findViewById(R.id.etValue);
		mBTSave = (Button) findViewById(R.id.btSave);
		mBTSave.setOnClickListener(mBTSaveClickListener);
		
		loadBundleInfo();
	}
	
	@Override
	public boolean supportOffline() {
		return true;
	}
	
	private void loadBundleInfo()
	{
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		
		String value = bundle.getString(KEY_VALUE1, "");
		int type = bundle.getInt(KEY_TYPE, TYPE_TEXT);
		// getInt with no default yields 0 when the extra is absent, which is the first-name code,
		// so that field's title and blank check then apply.
		mRequestCode = bundle.getInt("requestCode");
		
		mETValue.setText(value);
		// Puts the cursor after the prefilled text, so typing appends to it rather than starting
		// at the front.
		mETValue.setSelection(value.length());
		if (type == TYPE_TEXT)
			mETValue.setInputType(InputType.TYPE_CLASS_TEXT);
		else if (type == TYPE_EMAIL)
			mETValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		else if (type == TYPE_PHONE)
			mETValue.setInputType(InputType.TYPE_CLASS_PHONE);
		
		// A code outside 0 to 12 matches no case and leaves the title empty.
		String title = "";
		switch(mRequestCode)
		{
			case REQUEST_CODE_FIRSTNAME:
				title = getResources().getString(R.string.profile_hint_first_name);
				break;
			case REQUEST_CODE_LASTNAME:
				title = getResources().getString(R.string.profile_hint_last_name);
				break;
			case REQUEST_CODE_JOBTITLE:
				title = getResources().getString(R.string.mycards_job_title);
				break;
			case REQUEST_CODE_EMAIL:
				title = getResources().getString(R.string.profile_hint_email);
				break;
			case REQUEST_CODE_COMPANYNAME:
				title = getResources().getString(R.string.mycards_company_name);
				break;
			case REQUEST_CODE_COMPANYWEB:
				title = getResources().getString(R.string.mycards_company_webaddres);
				break;
			case REQUEST_CODE_COMPANYADD1:
				title = getResources().getString(R.string.mycards_company_address1);
				break;
			case REQUEST_CODE_COMPANYADD2:
				title = getResources().getString(R.string.mycards_company_address2);
				break;
			case REQUEST_CODE_COMPANYADD3:
				title = getResources().getString(R.string.mycards_company_address3);
				break;
			case REQUEST_CODE_POSTALCODE:
				title = getResources().getString(R.string.mycards_postalcode);
				break;
			case REQUEST_CODE_MOBILENUM:
				title = getResources().getString(R.string.profile_hint_mobile);
				break;
			case REQUEST_CODE_OFFICENUM:
				title = getResources().getString(R.string.profile_hint_office);
				break;
			case REQUEST_CODE_FAXNUM:
				title = getResources().getString(R.string.profile_hint_fax);
				break;
		}
		mTVTitle.setText(title);
	}
	
	private View.OnClickListener mBTBackClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			finish();
		}
	};
	
	private View.OnClickListener mBTSaveClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Only first and last name may not be blank; every other field, including email and
			// phone, can be returned empty.
			if (mRequestCode == REQUEST_CODE_FIRSTNAME || mRequestCode == REQUEST_CODE_LASTNAME)
			{
				String value = mETValue.getText().toString();
				if (Utils.isNullOrEmpty(value))
				{
					String msg;
					if (mRequestCode == REQUEST_CODE_FIRSTNAME)
						msg = getResources().getString(R.string.signup_fill_firstname);
					else
						msg = getResources().getString(R.string.signup_fill_lastname);
					Toast.makeText(BBEditCardValueActivity.this, msg, Toast.LENGTH_LONG).show();
					// Returns without setting a result or finishing, so the screen stays open for
					// the user to type a name.
					return;
				}							
			}
						
			// The result holds only the edited text under KEY_VALUE1, with no field code attached.
			Intent intent = new Intent();
			intent.putExtra(KEY_VALUE1, mETValue.getText().toString());
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};	
}
