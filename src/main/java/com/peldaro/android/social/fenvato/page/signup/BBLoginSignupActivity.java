/*
 * Entry screen with two buttons: one opens the sign-up screen and the other opens the login
 * screen. Each target is started on top of this activity, which stays in the back stack.
 */
package com.peldaro.android.social.fenvato.page.signup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;

public class BBLoginSignupActivity extends BBCommonActivity
{		
	private Button mBTSignup;
	private Button mBTLogin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_signup);
	}

	@Override
	public boolean supportOffline() {
		// Unlike the login and forgot-password screens, this one reports true for offline support.
		return true;
	}

	@Override
	public boolean shouldbePassedLogin() {
		return false;
	}

	@Override
	protected void initUI() 
	{
		mBTSignup = (Button)findViewById(R.id.btSignup);
		mBTSignup.setOnClickListener(mSignupClickListener);
		
		mBTLogin = (Button)findViewById(R.id.btLogin);
		mBTLogin.setOnClickListener(mLoginClickListener);
	}
	
	/**
	 * Both click handlers only start the next screen and pass no extras.
	 */
	private View.OnClickListener mSignupClickListener = new View.OnClickListener() 
	{	
		@Override
		public void onClick(View v) 
		{
			Intent intent = new Intent(BBLoginSignupActivity.this, BBSignupActivity.class);			
			startActivity(intent);
		}
	};	
	
	private View.OnClickListener mLoginClickListener = new View.OnClickListener() 
	{	
		@Override
		public void onClick(View v) 
		{
			Intent intent = new Intent(BBLoginSignupActivity.this, BBLoginActivity.class);			
			startActivity(intent);
		}
	};		
}
