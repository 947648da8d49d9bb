/*
 * A settings screen with a back button that closes it and a toggle that shows and edits the
 * current user's force-SMS-callback flag through the shared BBCallSetting.
 */
package com.peldaro.android.social.fenvato.page.call;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;

public class BBCallSettingsActivity extends BBCommonActivity{

	private ImageButton mIBBack;
	private ToggleButton mTBForceSMS;
	
	private View.OnClickListener mIBBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };		
    	    	    	
	private CompoundButton.OnCheckedChangeListener mTBForceSMSCheckChangedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Each change is committed at once, so nothing needs saving when the screen closes.
			BBCallSetting.getInstance(BBCallSettingsActivity.this).setForceSMSCallback(isChecked);
		}
		
	}; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_settings);
	}
	
	@Override
	public boolean supportOffline() {
		return true;
	}
	
	@Override
	protected void initUI() { 
		
		mIBBack = (ImageButton)findViewById(R.id.ibBack);
		mIBBack.setOnClickListener(mIBBackClickListener);	
		
		mTBForceSMS = (ToggleButton)findViewById(R.id.tbForceSMS);
		// The stored value is applied before the listener is attached, so this first setChecked
		// does not write the same value back.
		mTBForceSMS.setChecked(BBCallSetting.getInstance(this).getForceSMSCallback());
		mTBForceSMS.setOnCheckedChangeListener(mTBForceSMSCheckChangedListener);
	}
	
}
