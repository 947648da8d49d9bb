/*
 * Shows one friend's profile, read-only, for the user id passed in the starting intent under
 * KEY_FRIEND. initUI binds the views and fills the country spinner. loadProfileInfo then draws
 * whatever user item is already cached for that id and asks the server for fresh data. Both fetch
 * paths report to profileUpdatedListener, which hides the progress bar and, on success, looks the
 * friend up again by id and redraws. The unfriend button asks the friend API to remove this id
 * from the current user's friends and closes the screen once that succeeds.
 */
package com.peldaro.android.social.fenvato.page.friends;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.BBLocales;
import com.peldaro.android.social.fenvato.common.BBUtils;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.common.ui.BBSpinner;
import com.peldaro.android.social.fenvato.common.ui.BBTextHintView;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureFriendAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureProfileAPI;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureCommonAPICompleteListener;
import com.peldaro.android.ui.common.AspectRatioImageView;
import com.peldaro.android.util.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class BBFriendProfileActivity extends BBCommonActivity {
	/**
	 * Intent extra key whose value is the friend's user id string, not a user item;
	 * BBFriendsActivity puts friend.userId under it.
	 */
	public static final String KEY_FRIEND = "friend"; 
	
	private ProgressBar mProgressBar;
	/**
	 * Cached user item for mFriendUserId; while it is null, refreshUI draws nothing and the views
	 * keep their layout defaults.
	 */
	private BBUserItem mFriend;
	private String mFriendUserId;
	private Button mBTUnFriend;

	private TextView mTVWelcomeUser;
	private AspectRatioImageView mIVProfile;
    private BBTextHintView mTVPersonalMessage, mTVFirstName, mTVLastName;
    private BBTextHintView mTVEmail;
    private TextView mTVMobile, mTVUserId;
    private TextView mTVHomePhoneNum, mTVOfficePhoneNum, mTVFaxPhoneNum;
    private BBSpinner mSPCountry;
    private ImageButton mBTBack;
    
    private ArrayList<Locale> mCountryLocales = new ArrayList<Locale>();
	private ArrayList<String> mCountries = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friendprofile);
	}
	
	@Override
	public boolean supportOffline() {
		return true;
	}
	
	@Override
	protected void initUI() {
		mBTBack = (ImageButton)findViewById(R.id.ibBack);
		mBTBack.setOnClickListener(mBTBackClickListener);
		
		mProgressBar = (ProgressBar)findViewById(R.id.progress);
		mBTUnFriend = (Button)findViewById(R.id.btUnFriend);
		mBTUnFriend.setOnClickListener(mBTUnFriendClickListener);
		mTVWelcomeUser = (TextView)findViewById(R.id.tvWelcomeUser);
		mIVProfile = (AspectRatioImageView)findViewById(R.id.ivProfile);
		mTVPersonalMessage = (BBTextHintView)findViewById(R.id.tvPersonalMessage);
		
		mTVFirstName = (BBTextHintView)findViewById(R.id.tvFirstName);
		mTVLastName = (BBTextHintView)findViewById(R.id.tvLastName);
		mTVUserId = (TextView)findViewById(R.id.tvUserId);
		mTVEmail = (BBTextHintView)findViewById(R.id.tvEmail);
		mSPCountry	= (BBSpinner)findViewById(R.id.bbsCountry);
		mTVMobile = (TextView)findViewById(R.id.tvMobile);
		mTVHomePhoneNum = (TextView)findViewById(R.id.tvHome);		
		mTVOfficePhoneNum = (TextView)findViewById(R.id.tvOffice);
		mTVFaxPhoneNum = (TextView)findViewById(R.id.tvFax);
		
		// Countries must be loaded first because refreshUI, which runs inside loadProfileInfo,
		// selects a spinner entry by index.
		loadCountries();
		loadProfileInfo();
	}
	
	private void loadCountries() {
		mCountries.addAll(BBLocales.getInstance(this).getCountries());
		mCountryLocales.addAll(BBLocales.getInstance(this).getCountryLocales());
		
		mSPCountry.setContents(mCountries);
	}
	
	private void loadProfileInfo() {
		Intent intent = getIntent();
		// Requires the intent to carry extras; the id read here is kept so the listener can look
		// the friend up again after the network call.
		mFriendUserId = intent.getExtras().getString(KEY_FRIEND);

		mFriend = BBUserItem.getUserItemByUserId(mFriendUserId);
		refreshUI();
		
		// Stays visible until profileUpdatedListener receives either onCompleted or onFailed.
		mProgressBar.setVisibility(View.VISIBLE);
		// With no cached item there is nothing to refresh, so the profile is fetched by id;
		// otherwise the cached item refreshes itself.
		if (mFriend == null) {
			BBAzureProfileAPI profileApi = new BBAzureProfileAPI(this, true);
			profileApi.getProfile(mFriendUserId, profileUpdatedListener);
		} else {
			mFriend.refreshProfile(this, true, false, profileUpdatedListener);
		}
	}
	
	private void refreshUI() {
		if (mFriend != null) {
			// Image
		    if (!Utils.isNullOrEmpty(mFriend.imageUrl)) {
		    	BBUtils.getInstance(this).loadImage(mIVProfile, mFriend.imageUrl);
		    } else
		    	mIVProfile.setImageResource(R.drawable.iv_profile);
		    mTVWelcomeUser.setText(getResources().getString(R.string.welcome_user, mFriend.firstName, mFriend.lastName));
		    mTVPersonalMessage.setText(mFriend.status);
		    
		    mTVFirstName.setText(mFriend.firstName);
		    mTVLastName.setText(mFriend.lastName);
		    mTVEmail.setText(mFriend.email);
		    // Each phone line is the localized label, a space, then the number built from the
		    // country code (given a plus by Utils.getPhoneNoWithPlus) and the number; home, office
		    // and fax repeat this pattern.
		    mTVMobile.setText(getResources().getString(R.string.friends_label_mobile) + " " + BBLocales.getPhoneNumberWithCountryCallingCode(
		    		Utils.getPhoneNoWithPlus(mFriend.mobileNumberCountryCode), mFriend.mobileNumber));
		    mTVHomePhoneNum.setText(getResources().getString(R.string.friends_label_home) + " " + BBLocales.getPhoneNumberWithCountryCallingCode(
		    		Utils.getPhoneNoWithPlus(mFriend.homeNumberCountryCode), mFriend.homeNumber));
		    mTVOfficePhoneNum.setText(getResources().getString(R.string.friends_label_office) + " " + BBLocales.getPhoneNumberWithCountryCallingCode(
		    		Utils.getPhoneNoWithPlus(mFriend.officeNumberCountryCode), mFriend.officeNumber));
		    mTVFaxPhoneNum.setText(getResources().getString(R.string.friends_label_fax) + " " + BBLocales.getPhoneNumberWithCountryCallingCode(
		    		Utils.getPhoneNoWithPlus(mFriend.faxNumberCountryCode), mFriend.faxNumber));
		    mTVUserId.setText(getResources().getString(R.string.profile_label_userid) + " " + mFriend.userId);
		    
		    // The index comes from BBLocales for the friend's ISO country code, so it only lines
		    // up if the spinner was filled from the same BBLocales country list in loadCountries.
		    mSPCountry.setSelection(BBLocales.getInstance(this).getCountryIndexByCountryCode(mFriend.countryIsoCode));
		}
	}

	/**
	 * Shared by both fetch paths in loadProfileInfo. The callback does not receive the user item,
	 * so the friend is re-read by id; if nothing is stored under that id, refreshUI skips drawing.
	 */
	OnAzureCommonAPICompleteListener profileUpdatedListener = new OnAzureCommonAPICompleteListener(this) {
		@Override
		public void onCompleted(BBAzureBaseWebAPI webapi) {
			mProgressBar.setVisibility(View.INVISIBLE);
			
			mFriend = BBUserItem.getUserItemByUserId(mFriendUserId);
			refreshUI();
		}

		@Override
		public void onFailed(BBAzureBaseWebAPI webapi) {
			// Base failure handling runs first; the screen keeps whatever cached data it already
			// showed.
			super.onFailed(webapi);
			mProgressBar.setVisibility(View.INVISIBLE);
		}
	};
	
	private View.OnClickListener mBTBackClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private View.OnClickListener mBTUnFriendClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			BBUserItem userItem = BBUserItem.getCurrUserItem();
			BBAzureFriendAPI api = new BBAzureFriendAPI(BBFriendProfileActivity.this, false);
			// Only success is overridden, so the screen closes on success; on failure the base
			// listener's handling applies and the screen stays open.
			api.removeFriend(userItem, mFriendUserId, new OnAzureCommonAPICompleteListener(BBFriendProfileActivity.this) {
				@Override
				public void onCompleted(BBAzureBaseWebAPI webapi) {
					finish();
				}
			});
		}
	}; 
}
