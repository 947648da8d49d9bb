/*
 * Binds the user's cards to list rows, choosing the front or back card layout by each card's
 * template and filling a BBMyCardHolder with the card's text and images. The bump and edit buttons
 * report the row position to a listener set by the owning activity. The row at position 0 gets the
 * default-card mark, which relies on the caller having put the default card first.
 */
package com.peldaro.android.social.fenvato.page.card;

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

import java.util.ArrayList;

public class BBMyCardsAdapter extends ArrayAdapter<BBCardItem>
{		
	public interface BBMyCardsAdapterListener
	{
		void onBumpClicked(int position);
		void onEditClicked(int position);
	}
		
	private Context mContext;
	/**
	 * The same list the caller passes to the superclass, so changes the caller makes to it show
	 * after notifyDataSetChanged.
	 */
	private ArrayList<BBCardItem> mData = null;
	private BBMyCardsAdapterListener mListener;
	
	public BBMyCardsAdapter(Context context, int layoutResourceId, ArrayList<BBCardItem> data)
	{
		super(context, layoutResourceId, data);
		mContext = context;
		mData = data;
	}
	
	public void setBBMyCardsAdapterListener(BBMyCardsAdapterListener listener)
	{
		mListener = listener;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		BBMyCardHolder holder;
		BBCardItem card = mData.get(position);
		
		if (row == null)
		{
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            // Template 0 uses the front layout; every other value uses the back layout.
            if (card.templateId == 0) {
            	row = inflater.inflate(R.layout.listitem_frontcard, parent, false);
            }
            else {
            	row = inflater.inflate(R.layout.listitem_backcard, parent, false);
            }
            
			holder = new BBMyCardHolder(row);
			row.setTag(holder);
		}
		else
		{
			holder = (BBMyCardHolder) row.getTag();
			// Recycled row was inflated for another template; inflate a matching one
			if (holder.templateId != card.templateId) {
				LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
	            if (card.templateId == 0) {
	            	row = inflater.inflate(R.layout.listitem_frontcard, parent, false);
	            }
	            else {
	            	row = inflater.inflate(R.layout.listitem_backcard, parent, false);
	            }
				holder = new BBMyCardHolder(row);
				row.setTag(holder);
			}
		}
		
		// Listeners are set again on every bind because a recycled row's buttons would otherwise
		// still report the position of the card it showed before.
		addOnClickListenerInHolder(holder, position);
		
		holder.tvCompanyName.setText(card.companyName);
		holder.tvFullName.setText(card.firstName + " " + card.lastName);
		holder.tvJobTitle.setText(card.jobTitle);
		// A null or empty number clears the field, so a reused row does not keep the previous
		// card's number.
		if (card.mobileNumber == null || card.mobileNumber.length() == 0) {
			holder.tvMobileNum.setText("");	
		}
		else {
			holder.tvMobileNum.setText(BBLocales.getPhoneNumberWithCountryCallingCode(card.mobileNumberCountryCode, card.mobileNumber));
		}
		holder.tvEmail.setText(card.email);
		holder.tvCompanyWebAddress.setText(card.webAddress);
		
		// Recorded so the template check above can tell, when this row is reused, which layout it
		// holds.
		holder.templateId = card.templateId;
		BBUtils.getInstance(mContext).loadImage(holder.ivCardBackground, card.backgroundImageUrl);
		BBUtils.getInstance(mContext).loadImage(holder.ivCardLogo, card.logoImageUrl);
		
		if (position == 0) {
			holder.ivDefaultCardMark.setVisibility(View.VISIBLE);
		} else {
			holder.ivDefaultCardMark.setVisibility(View.GONE);
		}
		
		return row;
	}
	
	
	/**
	 * A single view type means any recycled row can arrive for any card, which is why getView
	 * compares templates itself.
	 */
	public int getViewTypeCount() {
        return 1;
    }
	
	private void addOnClickListenerInHolder(final BBMyCardHolder holder, final int position)
	{
		holder.ibBump.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clicks that arrive before a listener is set are ignored.
				if (mListener != null)
					mListener.onBumpClicked(position);				
			}
		});
		
		holder.ibEdit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mListener != null)
					mListener.onEditClicked(position);
			}
		});
	}
}
