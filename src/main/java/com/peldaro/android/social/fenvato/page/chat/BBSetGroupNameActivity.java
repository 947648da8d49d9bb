/*
 * Screen for editing a group name that returns the result to its caller. onCreate reads the
 * current name from EXTRA_GROUP_NAME, and initUI, which reads that stored value, fills it into the
 * field and wires the buttons. Save returns RESULT_OK with the field text under the same key, and
 * Cancel just finishes.
 */
package com.peldaro.android.social.fenvato.page.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.util.Utils;

public class BBSetGroupNameActivity extends BBCommonActivity {
	/**
	 * The same key carries the starting name in and the edited name back out.
	 */
	public static final String EXTRA_GROUP_NAME = "extra_group_name";
	
	private EditText mETGroupName;
	private String mGroupName;
	private Button mBTCancel;
	private Button mBTSave;
	
	/**
	 * No result is set, so the caller receives the standard RESULT_CANCELED with no data.
	 */
	private View.OnClickListener mBTCancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private View.OnClickListener mBTSaveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The text is returned as typed, so an empty string or a name with spaces around it
			// still comes back as RESULT_OK.
			String groupName = mETGroupName.getText().toString();
			Intent intent = new Intent();
			intent.putExtra(EXTRA_GROUP_NAME, groupName);
			setResult(RESULT_OK, intent);
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mGroupName = intent.getStringExtra(EXTRA_GROUP_NAME);
		setContentView(R.layout.activity_set_group_name);
	}
	
	@Override
	public boolean supportOffline() {
		return true;
	}
	
	@Override
	protected void initUI() {
		mBTCancel = (Button) findViewById(R.id.btCancel);
		mBTCancel.setOnClickListener(mBTCancelClickListener);
		
		mBTSave = (Button) findViewById(R.id.btSave);
		mBTSave.setOnClickListener(mBTSaveClickListener);
		
		mETGroupName = (EditText) findViewById(R.id.etGroupName);
		// A null or empty starting name leaves the field blank.
		if (!Utils.isNullOrEmpty(mGroupName)) {
			mETGroupName.setText(mGroupName);
		}
		mETGroupName.requestFocus();
	}
}
