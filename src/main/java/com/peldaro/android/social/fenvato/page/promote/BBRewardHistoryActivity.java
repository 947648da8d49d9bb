/*
 * Shows the detail history for one bonus type, received in the bonusType extra, in a list whose
 * header layout depends on that type. initUI builds the header and binds BBRewardHistoryAdapter to
 * mBonusDetailList. loadBonusDetail then asks the bonus detail web call for the current user's
 * records. The completion callback refills that shared list in place and shows either the list or
 * the no-history text, and every outcome of the call hides the progress bar.
 */
package com.peldaro.android.social.fenvato.page.promote;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.mlm.BBMLMBonus;
import com.peldaro.android.social.fenvato.model.mlm.BBMLMBonusDetail;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMGetBonusDetailAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.OnMLMAPICompletedListener;

import java.util.ArrayList;

import junit.framework.Assert;

public class BBRewardHistoryActivity extends BBCommonActivity
{
    /**
     * The adapter holds this same list by reference, so it is only refilled in place and never
     * reassigned.
     */
    private ArrayList<BBMLMBonusDetail> mBonusDetailList = new ArrayList<BBMLMBonusDetail>();
    /**
     * Zero, the default when the extra is absent, makes loadBonusDetail skip the request.
     */
    private int                         mBonusType;

    private ImageButton                 mBTBack;
    private ListView                    mLVHistory;
    private TextView                    mTVNoHistory;

    private BBRewardHistoryAdapter      mBBRewardHistoryAdapter;

    private ProgressBar                 mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        mBonusType = i.getIntExtra("bonusType", 0);

        setContentView(R.layout.activity_reward_history);
    }

    @Override
    public boolean supportOffline()
    {
        return true;
    }

    @Override
    protected void initUI()
    {
        mBTBack = (ImageButton) findViewById(R.id.ibBack);
        mBTBack.setOnClickListener(mBTBackClickListener);

        mTVNoHistory = (TextView) findViewById(R.id.tvNoHistory);
        mLVHistory = (ListView) findViewById(R.id.lvHistory);

        LinearLayout header;
        LayoutInflater inflater = getLayoutInflater();
        // The sponsoring bonus type gets the first header layout; any other type, including 0,
        // gets the second.
        if(mBonusType == BBMLMBonus.BONUS_TYPE_SPONSORING_ID)
            header = (LinearLayout) inflater.inflate(R.layout.listheader_reward_history1, null);
        else
            header = (LinearLayout) inflater.inflate(R.layout.listheader_reward_history2, null);
        mLVHistory.addHeaderView(header);

        // The layout id 0 is not used for rows, since the adapter's getView inflates its own
        // layouts.
        mBBRewardHistoryAdapter = new BBRewardHistoryAdapter(this, 0, mBonusDetailList);
        mLVHistory.setAdapter(mBBRewardHistoryAdapter);

        mProgressBar = (ProgressBar) findViewById(R.id.progress);

        loadBonusDetail();
    }

    private void loadBonusDetail()
    {
        // With type 0 no request is made, and the progress bar, list and no-history text keep
        // their layout visibility.
        if(mBonusType != 0)
        {
            mProgressBar.setVisibility(View.VISIBLE);
            // The list stays hidden until the callback chooses between the list and the no-history
            // text.
            mLVHistory.setVisibility(View.INVISIBLE);

            // Get current azure user
            BBUserItem currUserItem = BBUserItem.getCurrUserItem();
            // junit's assertTrue throws AssertionFailedError when there is no current user. This
            // stops the method before the member and account codes are read.
            Assert.assertTrue(currUserItem != null);

            BBMLMGetBonusDetailAPI getBonusDetailAPI = new BBMLMGetBonusDetailAPI(this, currUserItem.mlmMemberCode, currUserItem.getAccCode(), mBonusType);
            // With the call's own progress display turned off, loading is shown only by toggling
            // mProgressBar in these callbacks.
            getBonusDetailAPI.showProgress(false);
            getBonusDetailAPI.addLanguageOption("uLang");
            getBonusDetailAPI.exec(new OnMLMAPICompletedListener() {
                @Override
                public void onFailed(BBMLMBaseWebAPI webapi)
                {
                    mProgressBar.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onCompleted(BBMLMBaseWebAPI webapi)
                {
                    // Only a bonus detail call carries bonusDetailList. For any other call type
                    // the data and visibilities stay as they were, and only the progress bar is
                    // hidden.
                    if(webapi instanceof BBMLMGetBonusDetailAPI)
                    {
                        mBonusDetailList.clear();
                        // Clearing and refilling in place keeps the adapter, which holds this same
                        // list, in step with the new records.
                        mBonusDetailList.addAll(((BBMLMGetBonusDetailAPI) webapi).bonusDetailList);

                        if (mBonusDetailList.size() > 0)
                        {
                            mBBRewardHistoryAdapter.notifyDataSetChanged();

                            mLVHistory.setVisibility(View.VISIBLE);
                            mTVNoHistory.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            mLVHistory.setVisibility(View.INVISIBLE);
                            mTVNoHistory.setVisibility(View.VISIBLE);
                        }
                    }

                    mProgressBar.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onCanceled(BBMLMBaseWebAPI webapi)
                {
                    // A cancel is handled as a failure: only the progress bar is hidden, and the
                    // list stays hidden as it was set before the request.
                    onFailed(webapi);
                }
            });
        }
    }

    private View.OnClickListener mBTBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view)
        {
            finish();
        }
    };
}
