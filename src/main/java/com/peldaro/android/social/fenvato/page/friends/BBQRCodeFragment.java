/*
 * Shows the current user's QR code inside a template image with their avatar, and offers a button
 * that opens a QR scanner. onCreateView calls initUI, which finds the views and loads the avatar.
 * initUI also builds the JSON payload into msgObject and registers a one-shot layout listener. On
 * the first layout pass, that listener sizes the code, template and avatar views and calls
 * generateQRCode, whose callback posts the bitmap to the UI thread. setCardId has to run before
 * onCreateView for its id to reach the payload.
 */
package com.peldaro.android.social.fenvato.page.friends;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fenvato.R;
import com.google.zxing.client.android.CaptureActivity;
import com.peldaro.android.social.fenvato.common.BBUtils;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.mlm.BBMLMAccount;
import com.peldaro.android.util.Utils;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public class BBQRCodeFragment extends Fragment {
	/**
	 * Request code for the scanner launch; since the activity, not this fragment, starts it, the
	 * result arrives in the host activity's onActivityResult.
	 */
	public static final int REQUEST_CODE_QRCODE					= 100;
	
	/**
	 * Pixel size requested from createQRCode; the ImageView showing it is sized separately from
	 * the layout measurements.
	 */
	private static int 	QR_CODE_WIDTH							= 200;
	private static int 	QR_CODE_HEIGHT							= 200;
	
	private ImageView		mIVQRCode;
	private ImageView 		mIVQRCodeTemplate;
	private ImageView 		mIVUserAvatar;
	private Button 			mBTScan;
	private Bitmap 			mProfileBitmap;
	private JSONObject 		msgObject;
	private int 			mViewType;
	private View 			mVQRCode;
	/**
	 * Set once a bitmap arrives while the fragment is added, after which generateQRCode does
	 * nothing.
	 */
	private boolean 		mBGeneratedCode								= false;
	private String 			mCardId;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootViewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_qrcode, container, false);
		initUI(rootViewGroup);
		Log.d("FENVATO-QR", "onCreateView");
		return rootViewGroup;
	}
	
	protected void generateQRCode() {
		if (msgObject != null && !mBGeneratedCode) {
			String s = msgObject.toString();
			BBUtils.getInstance(getActivity()).createQRCode(s, QR_CODE_WIDTH, QR_CODE_HEIGHT, new OnQRCodeCreateListener() {
				
				@Override
				public void onCreatedBitmap(final Bitmap bitmap) {
					// A callback arriving after the fragment was detached is dropped and leaves
					// mBGeneratedCode false, so a later call can try again.
					if (BBQRCodeFragment.this.isAdded()) {
						mBGeneratedCode = true;
						// The image views are touched only on the UI thread, whatever thread the
						// callback comes in on.
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								mIVQRCode.setImageBitmap(bitmap);
								mVQRCode.setVisibility(View.VISIBLE);
							}
						});
					}
				}
			});
		}
	}
	
	private void initUI(ViewGroup rootViewGroup) {
		mIVQRCode = (ImageView) rootViewGroup.findViewById(R.id.ivQRCode);
		mIVQRCodeTemplate = (ImageView) rootViewGroup.findViewById(R.id.ivQRCodeTemplate);
		mIVUserAvatar = (ImageView) rootViewGroup.findViewById(R.id.ivUserAvatar);
		
		mBTScan = (Button) rootViewGroup.findViewById(R.id.btScan);
		mBTScan.setOnClickListener(mBTScanClickListener);
		
		mVQRCode = rootViewGroup.findViewById(R.id.qrcode_result_layout);
		
		BBUserItem userItem = BBUserItem.getCurrUserItem();
		if (!Utils.isNullOrEmpty(userItem.imageUrl)) {
			BBUtils.getInstance(BBQRCodeFragment.this.getActivity()).loadImage(mIVUserAvatar, userItem.imageUrl, mProfileBitmap);
		} else {
			mIVUserAvatar.setImageResource(R.drawable.iv_profile);
		}
		
		mVQRCode.setVisibility(View.INVISIBLE);
		
		BBUserItem currentUserItem = BBUserItem.getCurrUserItem();
		BBMLMAccount account = currentUserItem.getMLMMainAccount();
		// Fails with a JUnit assertion error when the user has no main account, since
		// account.accCode goes into the payload below.
		Assert.assertTrue(account != null);
		
		ViewTreeObserver viewTreeObserver = mIVQRCode.getViewTreeObserver();
		viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				
				int viewWidth = BBQRCodeFragment.this.getView().getWidth();
				int viewHeight = BBQRCodeFragment.this.getView().getHeight();
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mIVQRCode.getLayoutParams();
				// The code view becomes a square half the shorter side of the fragment view; for
				// 1080 by 1920 that is 540 by 540.
				layoutParams.width = viewWidth < viewHeight ? viewWidth / 2 : viewHeight / 2;
				layoutParams.height = layoutParams.width;
				mIVQRCode.setLayoutParams(layoutParams);
				// Set qr code template's size by qr code size.
				
				RelativeLayout.LayoutParams templateLayoutParams = (RelativeLayout.LayoutParams) mIVQRCodeTemplate.getLayoutParams();
				// Template and avatar scale from the code size by fixed ratios: for a 540 code,
				// 540*810/435.0 gives 1005 wide, 540*856/437.0 gives 1057 high, and the avatar
				// gets 540*2/9 = 120 per side.
				templateLayoutParams.width = (int) (layoutParams.width * 810 / 435.0);
				templateLayoutParams.height = (int) (layoutParams.height * 856 / 437.0);
				mIVQRCodeTemplate.setLayoutParams(templateLayoutParams);
				
				// Set user avatar's size by qr code size.
				RelativeLayout.LayoutParams avatarLayoutParams = (RelativeLayout.LayoutParams) mIVUserAvatar.getLayoutParams();
				avatarLayoutParams.width = layoutParams.width * 2 / 9;
				avatarLayoutParams.height = layoutParams.height * 2 / 9;
				mIVUserAvatar.setLayoutParams(avatarLayoutParams);
				
				// Generation waits for layout, by which time msgObject, built below the
				// registration, is filled in; removing the listener makes sizing and generation
				// run once.
				generateQRCode();
				removeOnGlobalLayoutListener(mIVQRCode, this);
			}
		});
		
		msgObject = new JSONObject();
		try {
			// Without an earlier setCardId the payload carries an empty card_id instead of leaving
			// the key out.
			if (mCardId != null) {
				msgObject.put("card_id", mCardId);
			} else {
				msgObject.put("card_id", "");
			}
			msgObject.put("friend_id", currentUserItem.userId);
			msgObject.put("friend_acc_id", account.accCode);
			msgObject.put("friend_member_code", currentUserItem.mlmMemberCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	@SuppressLint("NewApi")
	public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
		// API 16 renamed the removal method and older releases only have
		// removeGlobalOnLayoutListener; the SuppressLint covers the newer call behind this check.
		if (Build.VERSION.SDK_INT < 16) {
			v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
		} else {
			v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
		}
	}
	
	public void setCardId(String id) {
		mCardId = id;
	}
	
	private View.OnClickListener	mBTScanClickListener = new View.OnClickListener() {
															 
															 @Override
															 public void onClick(View v) {
																 Intent newIntent = new Intent(getActivity(), CaptureActivity.class);
																 // Asks the ZXing capture screen to scan QR codes
																 // only.
																 newIntent.putExtra("SCAN_MODE", "QR_CODE_MODE");
																 getActivity().startActivityForResult(newIntent, REQUEST_CODE_QRCODE);
															 }
														 };
	
	public void setViewType(int _viewType) {
		mViewType = _viewType;
	}
}
