/*
 * Provides a menu panel that inflates view_rightmenu into itself, shows the current user's profile
 * image, and forwards taps on that image and on four rows (logout, cards, promote, settings) to
 * one OnMenuActionListener. Each constructor runs init, which adds the inflated layout before
 * initUI looks up the children, so those lookups can find them. Each click listener checks for a
 * null listener, so taps before setOnMenuActionListener are ignored. The profile image loads once
 * during setup and again on each updateMenuView call, and both loads require a current user.
 */
package com.peldaro.android.social.fenvato.page.home;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.BBUtils;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;

import junit.framework.Assert;

public class BBMenuView extends LinearLayout {
	
	/**
	 * Kept for loadProfileImage, which needs it for BBUtils and for resources.
	 */
	private Context mContext;
	private ImageView mIVProfile;
	private TableRow mTRLogout;
	private TableRow mTRCards;
	private TableRow mTRPromote;
	private TableRow mTRSetting;
	
	public BBMenuView(Context context) {
		super(context);
		init(context);
	}

	public BBMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		mContext = context;
		
		// Inflated with no parent, so match-parent layout params are set explicitly before the
		// view is added.
		ViewGroup view = (ViewGroup) View.inflate(getContext(), 
				R.layout.view_rightmenu, null);
		view.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		addView(view);
		
		initUI(view);
	}
	
	/**
	 * Single receiver of menu actions; it is null until set, and each setOnMenuActionListener call
	 * replaces it.
	 */
	private OnMenuActionListener mListener;
	
	public interface OnMenuActionListener {
		public void onProfileImageClicked();
		public void onLogoutButtonClicked();
		public void onCardsButtonClicked();
		public void onPromoteButtonClicked();
		public void onSettingsButtonClicked();
	}
	public void setOnMenuActionListener(OnMenuActionListener listener) {
		mListener = listener;
	}
	
	/**
	 * Call after the current user changes to reload the profile image; the rows and their
	 * listeners are left as they are.
	 */
	public void updateMenuView() {
		loadProfileImage();
	}

	private View.OnClickListener mIVProfileClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mListener != null) {
				mListener.onProfileImageClicked();
			}
		}
	};
	
	private View.OnClickListener mTRLogoutClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mListener != null) {
				mListener.onLogoutButtonClicked();
			}
		}
	};
	
	private View.OnClickListener mTRCardsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mListener != null) {
				mListener.onCardsButtonClicked();
			}
		}
	};
	
	private View.OnClickListener mTRPromoteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mListener != null) {
				mListener.onPromoteButtonClicked();
			}
		}
	};
	
	private View.OnClickListener mTRSettingClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mListener != null) {
				mListener.onSettingsButtonClicked();
			}
		}
	};
	
	private void initUI(View view) {
		// Looks up through this view rather than the passed view; this works because init has
		// already added the inflated layout as a child.
		mIVProfile = (ImageView) findViewById(R.id.ivProfile);
		mIVProfile.setOnClickListener(mIVProfileClickListener);
		
		mTRLogout = (TableRow) findViewById(R.id.trLogout);
		mTRLogout.setOnClickListener(mTRLogoutClickListener);
		 
		mTRCards = (TableRow) findViewById(R.id.trCards);
		mTRCards.setOnClickListener(mTRCardsClickListener);
		
		mTRPromote = (TableRow) findViewById(R.id.trPromote);
		mTRPromote.setOnClickListener(mTRPromoteClickListener);
		
		mTRSetting = (TableRow) findViewById(R.id.trSetting);
		mTRSetting.setOnClickListener(mTRSettingClickListener);
		
		// Runs during construction, so a current user must already exist when the view is created.
		loadProfileImage();
	}
	
	private void loadProfileImage() {
		BBUserItem currentUser = BBUserItem.getCurrUserItem();
		// Fails with a JUnit assertion error when no current user is set, before imageUrl is read.
		Assert.assertTrue(currentUser!=null && true);
		// Hands BBUtils the image view, the user's imageUrl and a bitmap decoded from the bundled
		// iv_profile drawable; that resource is decoded again on every call.
		BBUtils.getInstance(mContext).loadImage(mIVProfile, currentUser.imageUrl,
				BitmapFactory.decodeResource(mContext.getResources(), R.drawable.iv_profile) );
	}
}
