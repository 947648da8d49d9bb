/*
 * Lists the current user's bonuses between a header and a footer that shows the sum of today's
 * amounts, and opens the history screen for a tapped row. initUI wires up the list, then
 * loadBonusList requests the bonus list. The completion callback refills mRewards, which the
 * adapter shares, recomputes the total and shows either the list or the no-bonus text. A failed or
 * canceled request only hides the progress bar.
 */
package com.peldaro.android.social.fenvato.page.promote;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.mlm.BBMLMBonus;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMGetBonusListAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.OnMLMAPICompletedListener;

import java.util.ArrayList;

import junit.framework.Assert;

public class BBRewardsActivity extends BBCommonActivity
{
    /**
     * Shared with mRewardsAdapter, so it is cleared and refilled in place rather than replaced.
     */
    private ArrayList<BBMLMBonus> mRewards = new ArrayList<BBMLMBonus>();

    private ImageButton           mBTBack;
    private ListView              mLVRewards;
    /**
     * Lives inside the footer view, so the total scrolls with the list.
     */
    private TextView              mTVTotal;
    private TextView              mTVNoBonus;

    private BBRewardsAdapter      mRewardsAdapter;

    private ProgressBar           mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rewards);
    }

    @Override
    public boolean supportOffline()
    {
        // Unlike the invite and history screens, this screen reports no offline support.
        return false;
    }

    @Override
    protected void initUI()
    {
        mBTBack = (ImageButton) findViewById(R.id.ibBack);
        mBTBack.setOnClickListener(mBTBackClickListener);

        mLVRewards = (ListView) findViewById(R.id.lvRewards);
        mLVRewards.setOnItemClickListener(mLVRewardsItemClickListener);

        LinearLayout header = (LinearLayout) View.inflate(this, R.layout.listheader_rewards, null);
        // The header is added as a selectable row at position 0, which shifts every bonus row's
        // click position up by one.
        mLVRewards.addHeaderView(header);

        LinearLayout footer = (LinearLayout) View.inflate(this, R.layout.listfooter_rewards, null);
        mTVTotal = (TextView) footer.findViewById(R.id.tvTotal);
        // The false flag makes the total footer unselectable, so taps on it trigger no item click.
        mLVRewards.addFooterView(footer, null, false);

        mRewardsAdapter = new BBRewardsAdapter(this, 0, mRewards);
        mLVRewards.setAdapter(mRewardsAdapter);

        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        mTVNoBonus = (TextView) findViewById(R.id.tvNoBonus);

        loadBonusList();
    }

    private void loadBonusList()
    {
        mProgressBar.setVisibility(View.VISIBLE);
        mLVRewards.setVisibility(View.INVISIBLE);

        // Get current azure user
        BBUserItem currUserItem = BBUserItem.getCurrUserItem();
        // Throws junit's AssertionFailedError when there is no current user, before its codes are
        // read.
        Assert.assertTrue(currUserItem != null);

        BBMLMGetBonusListAPI getBonusListAPI = new BBMLMGetBonusListAPI(this, currUserItem.mlmMemberCode, currUserItem.getAccCode());
        getBonusListAPI.showProgress(false);
        getBonusListAPI.addLanguageOption("uLang");
        getBonusListAPI.exec(new OnMLMAPICompletedListener() {
            @Override
            public void onFailed(BBMLMBaseWebAPI webapi)
            {
                mProgressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onCompleted(BBMLMBaseWebAPI webapi)
            {
                if(webapi instanceof BBMLMGetBonusListAPI)
                {
                    mRewards.clear();
                    // Refilling the shared list in place lets notifyDataSetChanged redraw the
                    // adapter's rows from the new bonuses.
                    mRewards.addAll(((BBMLMGetBonusListAPI) webapi).bonusList);

                    if (mRewards.size() > 0)
                    {
                        mRewardsAdapter.notifyDataSetChanged();

                        // The total is recomputed only when bonuses exist. With an empty result,
                        // the footer keeps its previous text.
                        calculateBonusTotal();

                        mLVRewards.setVisibility(View.VISIBLE);
                        mTVNoBonus.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        mLVRewards.setVisibility(View.INVISIBLE);
                        mTVNoBonus.setVisibility(View.VISIBLE);
                    }
                }

                mProgressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onCanceled(BBMLMBaseWebAPI webapi)
            {
                onFailed(webapi);
            }
        });
    }

    private void calculateBonusTotal()
    {
        // Sums todayBonusAmount over all bonuses as a float. For example, 1.5 and 2.25 give 3.75,
        // shown as "3.75". String.format uses the default locale, so the decimal separator may be
        // a comma.
        float sum = 0;
        for (int i = 0; i < mRewards.size(); i ++)
            sum += mRewards.get(i).todayBonusAmount;

        mTVTotal.setText(String.format("%.2f", sum));
    }

    private View.OnClickListener mBTBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            finish();
        }
    };

    private AdapterView.OnItemClickListener mLVRewardsItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            Intent i = new Intent(BBRewardsActivity.this, BBRewardHistoryActivity.class);
            // The list position, not anything from the bonus, becomes bonusType. With the header
            // at position 0, the first bonus row sends 1, and a tap on the header sends 0, for
            // which the history screen makes no request.
            i.putExtra("bonusType", position);
            startActivity(i);
        }
    };
}
