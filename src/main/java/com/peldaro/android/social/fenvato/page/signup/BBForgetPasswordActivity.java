/*
 * Screen where the user types a user ID and taps submit. The typed text is checked with
 * Utils.checkNameFormat, and a long toast asking for correct information appears when that check
 * fails.
 */
package com.peldaro.android.social.fenvato.page.signup;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.util.Utils;

public class BBForgetPasswordActivity extends BBCommonActivity
{
	private EditText mETUserID;
	private Button mBTSubmit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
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
		
		mBTSubmit = (Button)findViewById(R.id.btSubmit);
		// The listener field is initialized when the activity object is constructed, so it is
		// already non-null when initUI attaches it, even though it is declared further down.
		mBTSubmit.setOnClickListener(mSubmitClickListener);
	}

	private View.OnClickListener mSubmitClickListener = new View.OnClickListener() 
	{	
		@Override
		public void onClick(View v) 
		{
			// The value is read from the user ID field even though the variable is called email,
			// and the format check runs on it exactly as typed.
			String email = mETUserID.getText().toString();
			
			if(!Utils.checkNameFormat(email))
			{
				Toast.makeText(
						BBForgetPasswordActivity.this, 
						getString(R.string.please_fill_correct_info),
						Toast.LENGTH_LONG
						).show();
			}
		}
	};	
}
