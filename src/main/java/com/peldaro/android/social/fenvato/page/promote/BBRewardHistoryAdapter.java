/*
 * Adapts bonus detail records to reward history rows in two layouts. Records without a level use
 * the first row layout, and records with a level use the second, which adds a formatted level. Two
 * view types keep the ListView's recycled rows of each layout in separate pools. Each row's tag
 * carries its holder, so a reused row is refilled without new view lookups.
 */
package com.peldaro.android.social.fenvato.page.promote;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.model.mlm.BBMLMBonusDetail;

import java.util.ArrayList;

public class BBRewardHistoryAdapter extends ArrayAdapter<BBMLMBonusDetail>
{
    private Context mContext;
    private ArrayList<BBMLMBonusDetail> mData = null;

    @Override
    public int getViewTypeCount()
    {
        // Matches the two values getItemViewType returns, 0 and 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        BBMLMBonusDetail bonusDetail = mData.get(position);
        // A null record counts as type 0, the same as a record without a level.
        return (bonusDetail != null && bonusDetail.lbLvl != null) ? 1 : 0;
    }

    public BBRewardHistoryAdapter(Context context, int layoutResourceId, ArrayList<BBMLMBonusDetail> data)
    {
        super(context, layoutResourceId, data);

        mContext = context;
        // Kept by reference, so changes the activity makes to its list appear after
        // notifyDataSetChanged.
        mData = data;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent)
    {
        View resultRow = row;
        BBRewardHistory1Holder holder1 = null;
        BBRewardHistory2Holder holder2 = null;

        BBMLMBonusDetail bonusDetail = mData.get(position);
        if(bonusDetail != null)
        {
            if(resultRow == null)
            {
                // Requires the context to be an Activity; any other context fails this cast.
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                if (bonusDetail.lbLvl == null)
                {
                    resultRow = inflater.inflate(R.layout.listitem_reward_history1, parent, false);
                    holder1 = new BBRewardHistory1Holder(resultRow);
                    resultRow.setTag(holder1);
                }
                else
                {
                    resultRow = inflater.inflate(R.layout.listitem_reward_history2, parent, false);
                    holder2 = new BBRewardHistory2Holder(resultRow);
                    resultRow.setTag(holder2);
                }
            }
            else
            {
                // The tag cast assumes the recycled row was built for the same kind of item. The
                // view type of each item keeps recycled rows of the two kinds apart.
                if (bonusDetail.lbLvl == null)
                    holder1 = (BBRewardHistory1Holder) resultRow.getTag();
                else
                    holder2 = (BBRewardHistory2Holder) resultRow.getTag();
            }

            if (bonusDetail.lbLvl == null)
            {
                // Rows without a level show the sbNetAmt amount, while levelled rows below show
                // lbNetAmt.
                holder1.tvDate.setText(bonusDetail.bonusDate);
                holder1.tvAmount.setText(bonusDetail.sbNetAmt);
            }
            else
            {
                holder2.tvDate.setText(bonusDetail.bonusDate);
                holder2.tvAmount.setText(bonusDetail.lbNetAmt);
                // The level value is passed as the argument to the promote_rewards_level_value
                // format string.
                holder2.tvLevel.setText(String.format(mContext.getString(R.string.promote_rewards_level_value), bonusDetail.lbLvl));
            }
        }

        return resultRow;
    }
}
