/*
 * Builds the promotion screen from fragment_promotion and gives its two buttons handlers that
 * start BBInviteActivity and BBRewardsActivity from the hosting activity. initUI runs on the
 * freshly inflated view before it is returned, so the buttons are wired by the time the fragment
 * is shown.
 */
package com.peldaro.android.social.fenvato.page.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.page.promote.BBInviteActivity;
import com.peldaro.android.social.fenvato.page.promote.BBRewardsActivity;

public class BBPromoteFragment extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_promotion, container, false);
		
		initUI(rootView);
		
		return rootView;
	}
	
	private Button mBTInvite;
	private Button mBTRewards;
	
	/**
	 * Requires btInvite and btRewards in fragment_promotion; a missing id gives null and a
	 * NullPointerException here.
	 */
	private void initUI(View view) {
		mBTInvite = (Button) view.findViewById(R.id.btInvite);
		mBTInvite.setOnClickListener(mBTInviteClickListener);
		
		mBTRewards = (Button) view.findViewById(R.id.btRewards);
		mBTRewards.setOnClickListener(mBTRewardsClickListener);
	}
	
	private View.OnClickListener mBTInviteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Plain explicit intent with no extras, so the invite and rewards screens receive no
			// data from this fragment.
			Intent intent = new Intent(getActivity(), BBInviteActivity.class);
			getActivity().startActivity(intent);
		}
	};

	private View.OnClickListener mBTRewardsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), BBRewardsActivity.class);
			getActivity().startActivity(intent);
		}
	};
}
