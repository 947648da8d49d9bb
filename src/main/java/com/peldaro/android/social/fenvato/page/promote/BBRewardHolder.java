/*
 * Holds the bonus type and amount text views of one reward row, so BBRewardsAdapter can refill a
 * recycled row without looking them up again.
 */
package com.peldaro.android.social.fenvato.page.promote;

import android.view.View;
import android.widget.TextView;

import com.fenvato.R;

public class BBRewardHolder
{
    public TextView tvBonusType;
    public TextView tvBonusAmount;

    public BBRewardHolder(View view)
    {
        tvBonusType = (TextView) view.findViewById(R.id.tvBonusType);
        tvBonusAmount = (TextView) view.findViewById(R.id.tvBonusAmount);
    }
}
