package com.peldaro.android.social.fenvato.common.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

import com.peldaro.android.social.fenvato.common.BBUtils;
import com.peldaro.android.social.fenvato.model.azure.BBCardItem;
import com.peldaro.android.ui.common.AspectRatioImageView;
import com.peldaro.android.ui.common.CircleImageView;

/**
 * Base of the card sides (BBFrontCardFragment, BBBackCardFragment): holds the card, the preview
 * flag, the image URLs given for a preview and the two image views the sides look up.
 */
public class BBCardFragment extends Fragment {

	/**
	 * The hosting activity keeps the images picked while editing, so both sides show them.
	 */
	public interface CardFragmentListener {
		public void onCardLogoUpdated(Bitmap cardLogo);
		public void onCardBackgroundUpdated(Bitmap cardBackground);
		public Bitmap getCardLogo();
		public Bitmap getCardBackground();
	}

	protected BBCardItem mCard;
	protected boolean mPreviewCard;
	protected String mCardBackUrl;
	protected String mCardLogoUrl;

	protected CircleImageView mCICardLogo;
	protected AspectRatioImageView mIVCardBackground;

	public void setPreivewCard(boolean preview) {
		mPreviewCard = preview;
	}

	public void setCardItem(BBCardItem card) {
		mCard = card;
	}

	public void setCardBackUrl(String url) {
		mCardBackUrl = url;
	}

	public void setCardLogoUrl(String url) {
		mCardLogoUrl = url;
	}

	/**
	 * Returns true when the result was this card's. The base handles none.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * Results of activities started by the fragment itself (the crop screen) arrive here, not
	 * through the activity's own switch.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	protected void loadCardBackgroundImage() {
		BBUtils.getInstance(getActivity()).loadImage(mIVCardBackground, mCardBackUrl);
	}

	protected void loadCardLogoImage() {
		BBUtils.getInstance(getActivity()).loadImage(mCICardLogo, mCardLogoUrl);
	}
}
