/*
 * Draws BBCardItem entries as card rows, using the front-card layout when templateId is 0 and the
 * back-card layout otherwise. A recycled row is reused only when its holder's templateId matches
 * the item; otherwise a new row of the right layout is built. Each row hides its operations area
 * and default-card mark and fills its text and images from the item. Bump and edit clicks go to an
 * optional listener along with the row's position.
 */
package com.peldaro.android.social.fenvato.page.friends;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.BBLocales;
import com.peldaro.android.social.fenvato.common.BBUtils;
import com.peldaro.android.social.fenvato.model.azure.BBCardItem;
import com.peldaro.android.social.fenvato.page.card.BBMyCardHolder;

import java.util.ArrayList;

public class BBFriendsCardAdapter extends ArrayAdapter<BBCardItem> {

	private Context mContext;
	private ArrayList<BBCardItem> mData = null;
	private BBMyCardsAdapterListener mListener;

	/**
	 * The context must be an Activity, since getView casts it to get a layout inflater.
	 */
	public BBFriendsCardAdapter(Context mContext, int layoutResourceId, ArrayList<BBCardItem> data) {

		super(mContext, layoutResourceId, data);
		this.mContext = mContext;
		this.mData = data;
	}

	public void setBBMyCardsAdapterListener(BBMyCardsAdapterListener listener){
		this.mListener = listener;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		BBMyCardHolder holder = null;
		BBCardItem cardItem = mData.get(position);
		if (row == null) {
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

			if (cardItem.templateId == 0) {
				row = inflater.inflate(R.layout.listitem_frontcard, parent, false);
			} else {
				row = inflater.inflate(R.layout.listitem_backcard, parent, false);
			}

			holder = new BBMyCardHolder(row);
			holder.llOperations.setVisibility(View.GONE);
			holder.ivDefaultCardMark.setVisibility(View.GONE);

			addOnClickListenerInHolder(holder,position);

			row.setTag(holder);
		} else {
			holder = (BBMyCardHolder) row.getTag();
			// getViewTypeCount reports a single type, so a recycled row may carry the other
			// layout; a mismatch forces a fresh inflate.
			if (holder.templateId != cardItem.templateId) {
				LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

				if (cardItem.templateId == 0) {
					row = inflater.inflate(R.layout.listitem_frontcard, parent, false);
				} else {
					row = inflater.inflate(R.layout.listitem_backcard, parent, false);
				}

				holder = new BBMyCardHolder(row);
				holder.llOperations.setVisibility(View.GONE);
				holder.ivDefaultCardMark.setVisibility(View.GONE);

				addOnClickListenerInHolder(holder,position);

				row.setTag(holder);
			}
		}
		holder.tvCompanyName.setText(cardItem.companyName);
		holder.tvFullName.setText(cardItem.firstName + " " + cardItem.lastName);
		holder.tvJobTitle.setText(cardItem.jobTitle);

		// A null or empty mobile number shows blank text instead of being formatted.
		if(cardItem.mobileNumber == null || cardItem.mobileNumber.length() == 0) {
			holder.tvMobileNum.setText("");
		} else {
			holder.tvMobileNum.setText(BBLocales.getPhoneNumberWithCountryCallingCode(cardItem.mobileNumberCountryCode ,cardItem.mobileNumber));
		}

		holder.tvEmail.setText(cardItem.email);
		holder.tvCompanyWebAddress.setText(cardItem.webAddress);
		// Recorded so that a later reuse of this row can compare templates.
		holder.templateId = cardItem.templateId;

		BBUtils.getInstance(mContext).loadImage(holder.ivCardBackground, cardItem.backgroundImageUrl);
		BBUtils.getInstance(mContext).loadImage(holder.ivCardLogo, cardItem.logoImageUrl);

		return row;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * Both buttons call mListener only when one has been set, and they pass the position given
	 * when the row was built.
	 */
	private void addOnClickListenerInHolder(BBMyCardHolder holder, final int position) {
		holder.ibBump.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener != null){
					mListener.onBumpClicked(position);
				}
			}
		});
		holder.ibEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener != null){
					mListener.onEditClicked(position);
				}
			}
		});
	}

	public interface BBMyCardsAdapterListener{
		void onBumpClicked(int position);
		void onEditClicked(int position);
	}
}
