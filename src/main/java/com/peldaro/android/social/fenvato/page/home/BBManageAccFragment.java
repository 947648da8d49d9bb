/*
 * Builds the account-management screen from fragment_manageacc and wires its two buttons: one
 * opens BBRegistrationActivity from the hosting activity, and the other only shows a short toast
 * with the subscription_not_available text. onCreateView inflates the layout before initUI runs,
 * because initUI looks the buttons up in that view.
 */
package com.peldaro.android.social.fenvato.page.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.page.subscription.BBRegistrationActivity;

public class BBManageAccFragment extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		
		// Passing false lets container supply layout parameters, while the fragment manager
		// attaches the returned view itself.
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_manageacc, container, false);
		
		initUI(rootView);
		
		return rootView;
	}
	
	private Button mBTRegistration;
	private Button mBTSubscription;

	/**
	 * Both ids must exist in fragment_manageacc; a missing one makes findViewById return null and
	 * setOnClickListener throw.
	 */
	private void initUI(View view) {
		mBTRegistration = (Button) view.findViewById(R.id.btRegistration);
		mBTRegistration.setOnClickListener(mBTRegistrationClickListener);
		
		mBTSubscription = (Button) view.findViewById(R.id.btSubscription);
		mBTSubscription.setOnClickListener(mBTSubscriptionClickListener);
	}
	
	private View.OnClickListener mBTRegistrationClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Explicit intent with no extras, started from the hosting activity.
			Intent intent = new Intent(getActivity(), BBRegistrationActivity.class);
			getActivity().startActivity(intent);
		}
	};

	private View.OnClickListener mBTSubscriptionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens nothing; it only shows the resource message for Toast.LENGTH_SHORT.
			Toast.makeText(getActivity(), 
					getResources().getString(R.string.subscription_not_available), 
					Toast.LENGTH_SHORT).show();
		}
	};
}
