/*
 * Small dialog that shows the user's balance as a formatted number with a single OK button that
 * dismisses it. The caller passes the balance to show(double), which stores it and refreshes the
 * message before showing. Because the views exist only after onCreate, initUI refreshes again so
 * the stored value appears on the first show.
 */
package com.peldaro.android.social.fenvato.page.call;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.fenvato.R;

import java.text.DecimalFormat;

public class BBCallCheckPointDialog extends Dialog {
	private TextView mTVMessage;
	private Button mBTOk;
	
	/**
	 * Balance to display; set by show(double) and read by refreshUI.
	 */
	private double mPoint;
	private Context mContext;
	
	//=================================================================================
	//Main functions
	//=================================================================================
	public BBCallCheckPointDialog(Context context) {
		super(context);
		
		this.mContext = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE); // must be called before setContentView()
		setContentView(R.layout.dialog_show_point);
		getWindow().setBackgroundDrawableResource(R.color.transparent);
		
		initUI();
	}
	
	/**
	 * On the first call the views do not exist yet, so refreshUI skips and the text is set when
	 * onCreate runs initUI.
	 */
	public void show(double point) {
		mPoint = point;
		
		refreshUI();
		show();
	}
	
	private void initUI() {
		mTVMessage = (TextView) findViewById(R.id.tvMessage);
		mBTOk = (Button) findViewById(R.id.btOk);
		mBTOk.setOnClickListener(mBTOkClickListener);
		
		refreshUI();
	}
	
	private void refreshUI() {
		// Null until onCreate has looked up the views.
		if (mTVMessage != null) {
			// The pattern keeps at most two decimals and drops trailing zeros: 12.5 shows as 12.5,
			// 3.456 as 3.46, 7.0 as 7.
			DecimalFormat formatter = new DecimalFormat("0.##");
			String strPoint = formatter.format(mPoint);
			mTVMessage.setText(String.format(mContext.getString(R.string.international_call_your_balance),
											 strPoint));
		}
	}
	
	//=================================================================================
	//UI Event Handlers
	//=================================================================================
	private View.OnClickListener mBTOkClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
}
