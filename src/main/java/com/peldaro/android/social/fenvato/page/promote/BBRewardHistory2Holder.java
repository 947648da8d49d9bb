/*
 * Holds the date, level and amount text views of one levelled reward history row, looked up once
 * so the adapter can refill a recycled row without searching its views again.
 */
package com.peldaro.android.social.fenvato.page.promote;

import android.view.View;
import android.widget.TextView;

import com.fenvato.R;

public class BBRewardHistory2Holder
{
    public TextView tvDate;
    public TextView tvLevel;
    public TextView tvAmount;

    public BBRewardHistory2Holder(View view)
    {
        tvDate = (TextView) view.findViewById(R.id.tvDate);
        tvLevel = (TextView) view.findViewById(R.id.tvLevel);
        tvAmount = (TextView) view.findViewById(R.id.tvAmount);
    }
}
