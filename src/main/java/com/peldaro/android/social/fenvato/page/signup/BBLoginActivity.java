/*
 * Login screen that checks that both fields are filled in and then logs in against two back ends
 * in a fixed order. The MLM login runs first. Only its completion, or its failure when
 * BBConst.LOGIN_WITHOUT_CORRECT_PASSWORD is set, starts the Azure login, which carries the MLM
 * member code and sub-accounts. If Azure answers with the localized "not registered" message, an
 * Azure account is created from the MLM login details. Both a successful Azure login and a
 * completed signup open the home screen as a fresh task. Links on the screen also open the sign-up
 * and forgot-password screens.
 */
package com.peldaro.android.social.fenvato.page.signup;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.BBConst;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.model.BBCountry;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.mlm.BBMLMLoginDetails;
import com.peldaro.android.social.fenvato.page.home.BBHomeActivity;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureLoginAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureSignupAPI;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureAPICompleteListener;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureCommonAPICompleteListener;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMLoginAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.OnMLMCommonAPICompleteListener;

public class BBLoginActivity extends BBCommonActivity
{		
	private EditText mETUserID;
	private EditText mETPassword;
	private Button mBTLogin;
	private TextView mTVForgotPassword;
	private TextView mTVSignup;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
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
	protected void initUI() 
	{
		mETUserID = (EditText)findViewById(R.id.etUserID);
		mETPassword = (EditText)findViewById(R.id.etPassword);
		// Pressing the keyboard's Go action in the password field runs the same
		// validate-then-login path as the login button.
		mETPassword.setOnEditorActionListener(mETActionListener);
				
		mBTLogin = (Button)findViewById(R.id.btLogin);
		mBTLogin.setOnClickListener(mLoginClickListener);
		
		mTVForgotPassword = (TextView)findViewById(R.id.tvForgotPassword); 
		mTVForgotPassword.setOnClickListener(mForgotPasswordClickListener);
		
		mTVSignup = (TextView)findViewById(R.id.tvSignup); 
		mTVSignup.setOnClickListener(mSignupClickListener);
	}
	
	private TextView.OnEditorActionListener mETActionListener = new TextView.OnEditorActionListener() 
	{		
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		{
			boolean ret = false;
			
			// Only IME_ACTION_GO is consumed by returning true; any other action returns false and
			// keeps the default editor handling.
			if(actionId == EditorInfo.IME_ACTION_GO)
			{
				ret = true;
				
				if(!checkValidation())
				{
					Toast.makeText(
							BBLoginActivity.this, 
							getString(R.string.please_fill_correct_info),
							Toast.LENGTH_LONG
							).show();
				}	
				else
				{
					login();					
				}
			}
			
			return ret;
		}
	};
	
	private View.OnClickListener mLoginClickListener = new View.OnClickListener() 
	{	
		@Override
		public void onClick(View v) 
		{
			if(!checkValidation())
			{
				Toast.makeText(
						BBLoginActivity.this, 
						getString(R.string.please_fill_correct_info),
						Toast.LENGTH_LONG
						).show();
			}	
			else
			{
				login();					
			}
		}
	};		

	private View.OnClickListener mSignupClickListener = new View.OnClickListener() 
	{	
		@Override
		public void onClick(View v) 
		{
			// Started on top of this screen, so pressing back returns to login.
			Intent intent = new Intent(BBLoginActivity.this, BBSignupActivity.class);			
			startActivity(intent);
		}
	};		

	private View.OnClickListener mForgotPasswordClickListener = new View.OnClickListener() 
	{	
		@Override
		public void onClick(View v) 
		{
			Intent intent = new Intent(BBLoginActivity.this, BBForgetPasswordActivity.class);				
			startActivity(intent);
		}
	};		
	
	/**
	 * Returns false when either field is empty, checking the user ID first; for example "alice"
	 * with an empty password fails. Whitespace is not trimmed, so a single space counts as filled
	 * in.
	 */
	private boolean checkValidation()
	{
		boolean ret = true;
		
		String userId = mETUserID.getText().toString();
		String password = mETPassword.getText().toString();
		
		if(userId==null||
				userId.equals(""))
		{
			ret = false;
		}
		else if(password==null||
				password.equals(""))
		{
			ret = false;
		}		
		
		return ret;
	}
	
	private void login()
	{
		// Both values are final so the nested callbacks can still use them after the asynchronous
		// calls return.
		final String userID = mETUserID.getText().toString();
		final String password = mETPassword.getText().toString();
		
		// Kept final so the callbacks can read its loginDetails once exec has finished.
		final BBMLMLoginAPI mlmLoginApi = new BBMLMLoginAPI(
				BBLoginActivity.this, 
				userID, 
				password
				);
		mlmLoginApi.exec(new OnMLMCommonAPICompleteListener(BBLoginActivity.this)
		{
			@Override
			public void onFailed(BBMLMBaseWebAPI webapi) 
			{
				// With the constant set, an MLM failure is routed into onCompleted and the Azure
				// login still runs; otherwise the base listener's failure handling applies and
				// Azure is never tried.
				if(BBConst.LOGIN_WITHOUT_CORRECT_PASSWORD)
				{
					onCompleted(webapi);
				}
				else
				{
					super.onFailed(webapi);
				}
			}

			@Override
			public void onCompleted(BBMLMBaseWebAPI webapi) 
			{
				BBAzureLoginAPI api = new BBAzureLoginAPI(
						BBLoginActivity.this,
						true
						);
				
				api.mlmLoginCompleted = true;
				
				// loginDetails can be null, for instance after a forced pass through onFailed;
				// membCode and subAccounts are then left unset.
				if(mlmLoginApi.loginDetails!=null)
				{
					api.membCode = mlmLoginApi.loginDetails.membCode;
					api.subAccounts = mlmLoginApi.loginDetails.subAccounts;
				}
								
				api.login(userID, password, new OnAzureAPICompleteListener() 
				{
					@Override
					public void onFailed(BBAzureBaseWebAPI webapi) 
					{
						try
						{
							// The branch depends on the server error text equaling the app's
							// not_registered string in the current locale. If errorMsg or
							// loginDetails is null, the exception lands in the catch below and the
							// user sees no message.
							if(webapi.errorMsg.equals(BBLoginActivity.this.getString(R.string.not_registered)))
							{
								BBMLMLoginDetails loginDetails = mlmLoginApi.loginDetails;
								
								BBAzureSignupAPI signupApi = new BBAzureSignupAPI(
										BBLoginActivity.this,
										true
										);
								
								signupApi.doLogin = false;
								
								BBUserItem userItem = new BBUserItem();
								userItem.userId = loginDetails.membId;
								userItem.firstName = loginDetails.firstName;
								userItem.lastName = loginDetails.lastName;
								userItem.email = loginDetails.email;
								// The Azure country code is looked up from the MLM countryType
								// through the BBCountry singleton.
								userItem.countryIsoCode = BBCountry.getInstance(
										BBLoginActivity.this
										).getIsoCode(loginDetails.countryType);
								userItem.gender = loginDetails.genderType;
								
								// The Azure account receives the password the user typed; no
								// password comes from the MLM details.
								userItem.password = password;
								
								// One leading plus sign is stripped, so "+65" becomes "65". A null
								// code, or one without a plus, is stored unchanged.
								String prefixPhoneNumber = loginDetails.mobilePhoneCode;
								if(prefixPhoneNumber!=null&&
										prefixPhoneNumber.startsWith("+"))
								{
									prefixPhoneNumber = prefixPhoneNumber.substring(1);
								}								
								userItem.mobileNumberCountryCode = prefixPhoneNumber;
								userItem.mobileNumber = loginDetails.mobilePhoneNumber;
								userItem.mlmMemberCode = mlmLoginApi.loginDetails.membCode;
								userItem.setMLMJsonAccounts(mlmLoginApi.loginDetails.subAccounts);
								
								signupApi.signup(userItem, 
										new OnAzureCommonAPICompleteListener(
												BBLoginActivity.this) 
								{	
									@Override
									public void onCompleted(BBAzureBaseWebAPI webapi) 
									{
										Intent intent = new Intent(
												BBLoginActivity.this, 
												BBHomeActivity.class
												);	
										// CLEAR_TASK together with NEW_TASK removes the login
										// screens from the back stack, so back cannot return here
										// after signing in.
										intent.addFlags(
												Intent.FLAG_ACTIVITY_CLEAR_TASK|
												Intent.FLAG_ACTIVITY_NEW_TASK
												);
										BBLoginActivity.this.startActivity(intent);
									}
								});
							}
							else
							{
								// Any other Azure failure is shown to the user with the raw server
								// message.
								Toast.makeText(
										BBLoginActivity.this, 
										webapi.errorMsg, 
										Toast.LENGTH_LONG
										).show();
								
							}
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}

					@Override
					public void onCompleted(BBAzureBaseWebAPI webapi) 
					{
						Intent intent = new Intent(
								BBLoginActivity.this, 
								BBHomeActivity.class
								);	
						intent.addFlags(
								Intent.FLAG_ACTIVITY_CLEAR_TASK|
								Intent.FLAG_ACTIVITY_NEW_TASK
								);
						BBLoginActivity.this.startActivity(intent);
					}

					// A cancelled Azure login does nothing, and the user stays on this screen.
					@Override
					public void onCanceled(BBAzureBaseWebAPI webapi) {	
					}
				});
			}		
		});
	}
}
