package com.peldaro.android.social.fenvato.page.promote;

import android.view.View;
import android.widget.TextView;

import com.fenvato.R;

/**
 * Caches the date and amount views of a history row without a level, so a recycled row needs no
 * new lookups.
 */
public class BBRewardHistory1Holder
{
    public TextView tvDate;
    public TextView tvAmount;

    public BBRewardHistory1Holder(View view)
    {
        tvDate = (TextView) view.findViewById(R.id.tvDate);
        tvAmount = (TextView) view.findViewById(R.id.tvAmount);
    }
}
