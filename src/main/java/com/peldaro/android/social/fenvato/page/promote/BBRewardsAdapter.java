/*
 * Binds each bonus to the single reward row layout, showing its type and today's amount. With one
 * view type, every recycled row comes from the same layout, and each row's tag carries a
 * BBRewardHolder so a reused row is refilled without new view lookups.
 */
package com.peldaro.android.social.fenvato.page.promote;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.model.mlm.BBMLMBonus;

import java.util.ArrayList;

public class BBRewardsAdapter extends ArrayAdapter<BBMLMBonus>
{
    private Context mContext;
    private ArrayList<BBMLMBonus> mData = null;

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }

    public BBRewardsAdapter(Context context, int layoutResourceId, ArrayList<BBMLMBonus> data)
    {
        super(context, layoutResourceId, data);

        mContext = context;
        mData = data;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent)
    {
        View resultRow = row;
        BBRewardHolder holder = null;

        BBMLMBonus bonus = mData.get(position);
        if(bonus != null)
        {
            if(resultRow == null)
            {
                // Requires the context to be an Activity, since the cast fails otherwise.
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                resultRow = inflater.inflate(R.layout.listitem_reward, parent, false);

                holder = new BBRewardHolder(resultRow);
                resultRow.setTag(holder);
            }
            else
                holder = (BBRewardHolder) resultRow.getTag();

            holder.tvBonusType.setText(bonus.bonusType);
            // Shows two decimals, so 12.5 becomes 12.50, written in the default locale's number
            // format.
            holder.tvBonusAmount.setText(String.format("%.2f", bonus.todayBonusAmount));
        }

        return resultRow;
    }
}
