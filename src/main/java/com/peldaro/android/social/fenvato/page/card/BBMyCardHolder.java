/*
 * Holds the views of one card row, looked up once when the row is built so the adapter can refill
 * them on reuse without searching again. The same lookups run for rows inflated from either card
 * layout the adapter uses.
 */
package com.peldaro.android.social.fenvato.page.card;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.ui.common.AspectRatioImageView;
import com.peldaro.android.ui.common.CircleImageView;

public class BBMyCardHolder
{
	public TextView tvCompanyName;
	public TextView tvFullName;
	public TextView tvJobTitle;
	public TextView tvMobileNum;
	public TextView tvEmail;
	public TextView tvCompanyWebAddress;
	public CircleImageView ivCardLogo;
	public AspectRatioImageView ivCardBackground;
	public ImageButton ibBump;
	public ImageButton ibEdit;
	public LinearLayout llOperations;
	public ImageView ivDefaultCardMark;
	/**
	 * Not set by the constructor, so it starts at 0; the adapter stores the bound card's template
	 * here and compares it with the next card to decide whether a recycled row's layout still
	 * fits.
	 */
	public int templateId;
	
	public BBMyCardHolder(View view)
	{
		tvCompanyName = (TextView) view.findViewById(R.id.tvCompanyName);
		tvFullName = (TextView) view.findViewById(R.id.tvFullName);
		tvJobTitle = (TextView) view.findViewById(R.id.tvJobTitle);
		tvMobileNum = (TextView) view.findViewById(R.id.tvMobileNum);
		tvEmail = (TextView) view.findViewById(R.id.tvEmail);
		tvCompanyWebAddress = (TextView) view.findViewById(R.id.tvCompanyWebAddress);
		ivCardLogo = (CircleImageView) view.findViewById(R.id.ivCardLogo);
		ivCardBackground = (AspectRatioImageView) view.findViewById(R.id.ivCardBackground);
		ibBump = (ImageButton) view.findViewById(R.id.ibBump);
		ibEdit = (ImageButton) view.findViewById(R.id.ibEdit);		
		llOperations = (LinearLayout) view.findViewById(R.id.llOperations);
		ivDefaultCardMark = (ImageView) view.findViewById(R.id.ivDefaultCardMark);
    }
}
