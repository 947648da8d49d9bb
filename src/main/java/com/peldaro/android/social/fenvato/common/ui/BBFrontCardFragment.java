/*
 * Shows the front of a card (company, name, job title, phone, email, web address, logo and
 * background) and lets the user replace the logo or background picture. Tapping the logo or the
 * background overlay checks the network and asks for confirmation. It then records which image is
 * targeted in mSelectedType and opens a camera/gallery context menu. The picked file goes through
 * PickPicture to BBCropImageActivity, and the cropped file returns through handleActivityResult,
 * which sets the image and reports it to the host's listener. In preview mode the card may be
 * absent, images load from URL fields and both image taps are disabled.
 */
package com.peldaro.android.social.fenvato.common.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.BBLocales;
import com.peldaro.android.social.fenvato.common.BBUtils;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.ui.common.AspectRatioImageView;
import com.peldaro.android.ui.common.CircleImageView;
import com.peldaro.android.util.NetworkUtils;
import com.peldaro.android.util.OnPickPictureCompleteListener;
import com.peldaro.android.util.PickPicture;
import com.peldaro.android.util.Utils;

public class BBFrontCardFragment extends BBCardFragment {

	/**
	 * Request code for the crop screen; Java rejects duplicate case labels, so it must differ from
	 * the PickPicture codes in handleActivityResult's switch.
	 */
	private static final int REQUEST_CODE_PICK_PROFILE_IMAGE = 1000;

	/* UI Components */
	private AspectRatioImageView mIVCardOverBackground;
	private TextView mTVCompanyName;
	private TextView mTVFullName;
	private TextView mTVJobTitle;
	private TextView mTVMobileNum;
	private TextView mTVEmail;
	private TextView mTVCompanyWebAddress;

	/**
	 * View registered for the camera/gallery context menu, opened from code once the user confirms
	 * a dialog.
	 */
	private View mVParentContextMenu;

	/**
	 * Target of a pick: 0 for the logo, 1 for the background. Set in the confirmation dialogs and
	 * read in mPickCompletedListener and handleActivityResult, so it must hold its value from the
	 * menu through the crop result.
	 */
	private int mSelectedType;

	/**
	 * Host activity cast in onAttach; null when the activity does not implement
	 * CardFragmentListener, and every use checks for that.
	 */
	private CardFragmentListener mListener;

	/**
	 * Offline, a tap only shows an error; otherwise a yes/no dialog comes first, and only "yes"
	 * records the logo as target and opens the menu.
	 */
	private View.OnClickListener mIVCardClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if (!NetworkUtils.isNetworkAvailable(getActivity())) {
				showOfflineErrorDialog();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.mycards_change_cardlogo_title);
				builder.setMessage(R.string.mycards_change_cardlogo_message);
				builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Picking the card logo
						mSelectedType = 0;
						getActivity().openContextMenu(mVParentContextMenu);
					}

				});
				builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
				builder.show();
			}
		}
	};

	/**
	 * Same flow as the logo listener, with target 1 for the background.
	 */
	private View.OnClickListener mIVCardBackgroundClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if (!NetworkUtils.isNetworkAvailable(getActivity())) {
				showOfflineErrorDialog();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.mycards_change_background_picture_title);
				builder.setMessage(R.string.mycards_change_background_picture_message);
				builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Picking the card background
						mSelectedType = 1;
						getActivity().openContextMenu(mVParentContextMenu);
					}

				});
				builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
				builder.show();
			}
		}
	};

	/**
	 * Passes the picked file path on to the crop screen; failures are ignored, so a failed pick
	 * leaves both images unchanged.
	 */
	private OnPickPictureCompleteListener mPickCompletedListener = new OnPickPictureCompleteListener() {

		@Override
		public void onFailed(Exception exception) {}

		@Override
		public void onCompleted(String path) {
			Intent intent = new Intent(getActivity(), BBCropImageActivity.class);
			intent.putExtra("image_file_path", path);

			// crop type 2: card logo, 3: card background
			if (mSelectedType == 0) {
				intent.putExtra("crop_type", BBCropImageActivity.CROP_TYPE_CARDLOGO);
			} else {
				intent.putExtra("crop_type", BBCropImageActivity.CROP_TYPE_CARDFRONT);
			}

			// The crop result comes back with REQUEST_CODE_PICK_PROFILE_IMAGE, the code
			// handleActivityResult matches.
			startActivityForResult(intent, REQUEST_CODE_PICK_PROFILE_IMAGE);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.view_cardfront, container, false);

		// initUI must run first because it looks up the views the two loaders fill; loadBundleInfo
		// also relies on mListener, set earlier in onAttach.
		initUI(rootView);
		loadBundleInfo();
		loadCardInfo();

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// A failed cast only logs; mListener stays null, so no callbacks fire and no stored
			// bitmaps are used.
			mListener = (CardFragmentListener) activity;
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns true only for request codes this fragment owns. Any result other than RESULT_OK,
		// such as a cancelled pick or crop, returns false and changes nothing.
		boolean handled = false;

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// Forwarded to PickPicture, the object that started the pick with
			// mPickCompletedListener.
			case PickPicture.REQUEST_CODE_CAMERA:
				// Camera result
				PickPicture.getInstance(getActivity()).onActivityResult(requestCode, resultCode, data);
				handled = true;
				break;
			case PickPicture.REQUEST_CODE_GALLERY:
				// Gallery result
				PickPicture.getInstance(getActivity()).onActivityResult(requestCode, resultCode, data);
				handled = true;
				break;
			case REQUEST_CODE_PICK_PROFILE_IMAGE:
				// The crop screen's path arrives in the "filepath" extra; with the empty default,
				// a missing path skips the update but still counts as handled.
				String filepath = data.getExtras().getString("filepath", "");
				if (!Utils.isNullOrEmpty(filepath)) {
					Bitmap croppedBitmap = BitmapFactory.decodeFile(filepath);

					// mSelectedType, set before the pick, chooses which view and which listener
					// callback receive the bitmap.
					if (mSelectedType == 0) {
						mCICardLogo.setImageBitmap(croppedBitmap);
						if (mListener != null) {
							mListener.onCardLogoUpdated(croppedBitmap);
						}
					} else {
						mIVCardBackground.setImageBitmap(croppedBitmap);
						if (mListener != null) {
							mListener.onCardBackgroundUpdated(croppedBitmap);
						}
					}
				}

				handled = true;
				break;
			}
		}

		return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.profile_pickpicture_title);
		getActivity().getMenuInflater().inflate(R.menu.menu_pickpicture, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;

		// Context item selections are offered to each fragment of the activity, so only the one
		// visible to the user acts and the others return false. Once visible, any item counts as
		// handled, even an id other than camera or gallery.
		if (getUserVisibleHint()) {
			int resId = item.getItemId();

			if (resId == R.id.item_camera) {
				// Camera
				PickPicture.getInstance(getActivity()).pickPictureFromCamera(mPickCompletedListener);
			} else if (resId == R.id.item_gallery) {
				// Album
				PickPicture.getInstance(getActivity()).pickPictureFromGallery(mPickCompletedListener);
			}

			handled = true;
		}

		return handled;
	}

	// UI

	private void initUI(ViewGroup view) {
		mTVCompanyName = (TextView) view.findViewById(R.id.tvCompanyName);
		mTVFullName = (TextView) view.findViewById(R.id.tvFullName);
		mTVJobTitle = (TextView) view.findViewById(R.id.tvJobTitle);
		mTVMobileNum = (TextView) view.findViewById(R.id.tvMobileNum);
		mTVEmail = (TextView) view.findViewById(R.id.tvEmail);
		mTVCompanyWebAddress = (TextView) view.findViewById(R.id.tvCompanyWebAddress);

		mCICardLogo = (CircleImageView) view.findViewById(R.id.ivCardLogo);
		mCICardLogo.setOnClickListener(mIVCardClickListener);
		mIVCardBackground = (AspectRatioImageView) view.findViewById(R.id.ivCardBackground);
		mIVCardOverBackground = (AspectRatioImageView) view.findViewById(R.id.ivCardOverBackground);
		mIVCardOverBackground.setOnClickListener(mIVCardBackgroundClickListener);

		mVParentContextMenu = view.findViewById(R.id.vParentContextMenu);

		initContextMenu();
	}

	private void initContextMenu() {
		registerForContextMenu(mVParentContextMenu);
	}

	/**
	 * Without mListener nothing is set here, not even from the card URLs.
	 */
	private void loadBundleInfo() {
		// Bitmaps held by the listener take precedence over the card URLs. A URL is loaded only
		// when no bitmap exists. mCard may be null in preview, and then no URL is loaded.
		if (mListener != null) {
			Bitmap cardLogoBitmap = mListener.getCardLogo();
			if (cardLogoBitmap != null) {
				mCICardLogo.setImageBitmap(cardLogoBitmap);
			} else {
				if (mCard != null && !Utils.isNullOrEmpty(mCard.logoImageUrl)) {
					BBUtils.getInstance(getActivity()).loadImage(mCICardLogo, mCard.logoImageUrl);
				}
			}

			Bitmap cardBackgrondBitmap = mListener.getCardBackground();
			if (cardBackgrondBitmap != null) {
				mIVCardBackground.setImageBitmap(cardBackgrondBitmap);
			} else {
				if (mCard != null && !Utils.isNullOrEmpty(mCard.backgroundImageUrl)) {
					BBUtils.getInstance(getActivity()).loadImage(mIVCardBackground, mCard.backgroundImageUrl);
				}
			}
		}
	}

	private void loadCardInfo() {
		// Preview mode accepts a missing card; the other branch dereferences mCard directly, so
		// outside preview the card must be set before the view is created.
		if (mPreviewCard) {
			if (mCard != null) {
				if (Utils.isNullOrEmpty(mCard.companyName)) {
					mTVCompanyName.setText("");
				} else {
					mTVCompanyName.setText(mCard.companyName);
				}

				mTVFullName.setText(BBUserItem.getFullName(mCard.firstName, mCard.lastName));

				if (Utils.isNullOrEmpty(mCard.jobTitle)) {
					mTVJobTitle.setText("");
				} else {
					mTVJobTitle.setText(mCard.jobTitle);
				}

				if (Utils.isNullOrEmpty(mCard.mobileNumber)) {
					mTVMobileNum.setText("");
				} else {
					mTVMobileNum.setText(BBLocales.getPhoneNumberWithCountryCallingCode(mCard.mobileNumberCountryCode, mCard.mobileNumber));
				}

				if (Utils.isNullOrEmpty(mCard.email)) {
					mTVEmail.setText("");
				} else {
					mTVEmail.setText(mCard.email);
				}

				if (Utils.isNullOrEmpty(mCard.webAddress)) {
					mTVCompanyWebAddress.setText("");
				} else {
					mTVCompanyWebAddress.setText(mCard.webAddress);
				}
			}

			// Preview images come from these URL fields rather than from mCard, and load only when
			// the field is non-empty.
			if (!Utils.isNullOrEmpty(mCardBackUrl)) {
				loadCardBackgroundImage();
			}
			if (!Utils.isNullOrEmpty(mCardLogoUrl)) {
				loadCardLogoImage();
			}

			// Disabling both image views blocks the change-logo and change-background flows in
			// preview.
			mIVCardOverBackground.setEnabled(false);

			mCICardLogo.setEnabled(false);

		} else {
			if (Utils.isNullOrEmpty(mCard.companyName)) {
				mTVCompanyName.setText("");
			} else {
				mTVCompanyName.setText(mCard.companyName);
			}

			mTVFullName.setText(BBUserItem.getFullName(mCard.firstName, mCard.lastName));

			if (Utils.isNullOrEmpty(mCard.jobTitle)) {
				mTVJobTitle.setText("");
			} else {
				mTVJobTitle.setText(mCard.jobTitle);
			}

			if (Utils.isNullOrEmpty(mCard.mobileNumber)) {
				mTVMobileNum.setText("");
			} else {
				mTVMobileNum.setText(BBLocales.getPhoneNumberWithCountryCallingCode(mCard.mobileNumberCountryCode, mCard.mobileNumber));
			}

			if (Utils.isNullOrEmpty(mCard.email)) {
				mTVEmail.setText("");
			} else {
				mTVEmail.setText(mCard.email);
			}

			if (Utils.isNullOrEmpty(mCard.webAddress)) {
				mTVCompanyWebAddress.setText("");
			} else {
				mTVCompanyWebAddress.setText(mCard.webAddress);
			}
		}
	}

	/**
	 * Passes the value on as it is, without the empty-value check that the other update methods
	 * apply.
	 */
	public void updateCompanyName(String companyName) {
		mTVCompanyName.setText(companyName);
	}

	public void updateFullName(String firstName, String lastName) {
		mTVFullName.setText(BBUserItem.getFullName(firstName, lastName));

	}

	public void updateJobTitle(String jobTitle) {
		if (Utils.isNullOrEmpty(jobTitle)) {
			mTVJobTitle.setText("");
		} else {
			mTVJobTitle.setText(jobTitle);
		}
	}

	/**
	 * Formats the number with its country calling code through BBLocales; an empty number clears
	 * the field whatever the code.
	 */
	public void updateMobileNum(String countryCallingCode, String mobile) {
		if (Utils.isNullOrEmpty(mobile)) {
			mTVMobileNum.setText("");
		} else {
			mTVMobileNum.setText(BBLocales.getPhoneNumberWithCountryCallingCode(countryCallingCode, mobile));
		}

	}

	public void updateEmail(String email) {
		if (Utils.isNullOrEmpty(email)) {
			mTVEmail.setText("");
		} else {
			mTVEmail.setText(email);
		}
	}

	public void updateCompanyWebAddress(String companyWebAddress) {
		if (Utils.isNullOrEmpty(companyWebAddress)) {
			mTVCompanyWebAddress.setText("");
		} else {
			mTVCompanyWebAddress.setText(companyWebAddress);
		}
	}

	/**
	 * Sets only the view; unlike a cropped pick in handleActivityResult, it doesn't notify
	 * mListener.
	 */
	public void updateCardLogoImage(Bitmap cardLogo) {
		mCICardLogo.setImageBitmap(cardLogo);
	}

	public void updateCardBackImage(Bitmap cardBack) {
		mIVCardBackground.setImageBitmap(cardBack);
	}

	/**
	 * Checks the network again itself, so the dialog appears only if the device is still offline
	 * at the moment of the call.
	 */
	private void showOfflineErrorDialog() {
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getResources().getString(R.string.mycards_alert_title));
			builder.setMessage(getResources().getString(R.string.profile_network_error));
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing but close the dialog
				}
			});
			builder.show();
		}
	}
}
