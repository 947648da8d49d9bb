/*
 * Hosts two settings pages in a ViewPager, reward settings at position 0 and general settings at
 * 1, with header buttons that switch pages and a pointer under the current one. initUI starts two
 * server loads at once: the prize pay-type list and the member's current prize setting. Each load
 * stores its result and asks the reward fragment to refresh. The progress bar hides once both
 * loads succeed, or as soon as either fails. The reward fragment reads the results through
 * getPrizePayList and getPrizeSetting, so these fields are the state the two classes share.
 */
package com.peldaro.android.social.fenvato.page.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.mlm.BBMLMPrizePay;
import com.peldaro.android.social.fenvato.model.mlm.BBMLMPrizeSetting;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMGetPrizePayListAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMGetPrizeSettingAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.OnMLMCommonAPICompleteListener;

import java.util.ArrayList;

import junit.framework.Assert;

public class BBSettingsActivity extends BBCommonActivity {

    /**
     * Also used as the offscreen page limit, so with two pages both stay instantiated and neither
     * fragment is torn down when swiping.
     */
    private static final int NUM_PAGES = 2;

    // UI variables
    private ViewPager mVPFragment;
    private BBRewardSettingFragment mFRewardSetting;
    private BBGeneralSettingFragment mFGeneralSetting;
    private FragmentPagerAdapter mFragmentPagerAdapter;
    private ImageButton mBTBack;
    private Button mBTRewardSetting;
    private Button mBTGeneralSetting;
    private ProgressBar mProgress;

    /**
     * Starts empty rather than null, so the reward fragment can check its size before the load
     * finishes.
     */
    private ArrayList<BBMLMPrizePay>  mPrizePayList = new ArrayList<BBMLMPrizePay>();
    /**
     * Stays null until loadPrizeSetting completes.
     */
    private BBMLMPrizeSetting mPrizeSetting;

    /**
     * Each flag is set by its own load on success; the progress bar hides only once both are true.
     */
    private boolean isTypeLoaded;
    private boolean isSettingLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
    }

    @Override
    public boolean supportOffline() {
        return false;
    }

    public ArrayList<BBMLMPrizePay> getPrizePayList() {
        return mPrizePayList;
    }

    public BBMLMPrizeSetting getPrizeSetting() {
        return mPrizeSetting;
    }

    @Override
    protected void initUI() {
        mBTBack = (ImageButton) findViewById(R.id.ibBack);
        mBTBack.setOnClickListener(mBTBackClickListener);
        mBTGeneralSetting = (Button) findViewById(R.id.btGeneralSetting);
        mBTGeneralSetting.setOnClickListener(mBTGeneralSettingClickListener);
        mBTRewardSetting = (Button) findViewById(R.id.btRewardSetting);
        mBTRewardSetting.setOnClickListener(mBTRewardSettingClickListener);

        mVPFragment = (ViewPager) findViewById(R.id.vpFragment);
        mFragmentPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager());
        mVPFragment.setAdapter(mFragmentPagerAdapter);
        mVPFragment.setOnPageChangeListener(mVPFramgentPageChangeListener);
        mVPFragment.setOffscreenPageLimit(NUM_PAGES);

        mProgress = (ProgressBar) findViewById(R.id.progress);

        // Both requests are issued back to back without waiting, so their completions can arrive
        // in either order.
        loadRewardTypes();

        loadPrizeSetting();
    }

    private void loadRewardTypes() {
        BBUserItem userItem = BBUserItem.getCurrUserItem();
        Assert.assertTrue(userItem != null);

        BBMLMGetPrizePayListAPI api = new BBMLMGetPrizePayListAPI(this, userItem.mlmMemberCode);
        // The API's own progress display is turned off; mProgress shows loading instead.
        api.showProgress(false /* don't show progress */);
        api.exec(new OnMLMCommonAPICompleteListener(this) {
            @Override
            public void onCanceled(BBMLMBaseWebAPI webapi) {
                // A cancel is handled like a failure, which hides the progress bar.
                onFailed(webapi);
            }

            @Override
            public void onFailed(BBMLMBaseWebAPI webapi) {
                super.onFailed(webapi);
                // On failure the flag stays false, and the progress bar is hidden.
                mProgress.setVisibility(View.INVISIBLE);
                if(webapi.getReturnMessage() != null) {
                    RemoteLogger.d("BBMLMGetPrizeSettingAPI", webapi.getReturnMessage());
                }
            }

            @Override
            public void onCompleted(BBMLMBaseWebAPI webapi) {
                // The instanceof check guards the cast below.
                if (webapi instanceof BBMLMGetPrizePayListAPI) {
                    // This replaces the initial empty list, so the fragment has to read it again
                    // through refreshUI.
                    mPrizePayList = ((BBMLMGetPrizePayListAPI) webapi).prizePayList;

                    // Null if the pager has not created the reward page yet; the fragment then
                    // reads the data in its own initUI.
                    if(mFRewardSetting != null) {
                        mFRewardSetting.refreshUI();
                    }

                    isTypeLoaded = true;
                    // Only the second load to finish hides the bar; for example, types done while
                    // the setting is still pending keeps it visible.
                    if(isTypeLoaded && isSettingLoaded) {
                        mProgress.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    private void loadPrizeSetting() {
        BBUserItem userItem = BBUserItem.getCurrUserItem();
        Assert.assertTrue(userItem != null);

        BBMLMGetPrizeSettingAPI api = new BBMLMGetPrizeSettingAPI(this, userItem.mlmMemberCode);
        api.showProgress(false /* don't show progress */);
        api.exec(new OnMLMCommonAPICompleteListener(this) {
            @Override
            public void onFailed(BBMLMBaseWebAPI webapi) {
                super.onFailed(webapi);
                // A failure hides the bar even if the other load is still running.
                mProgress.setVisibility(View.INVISIBLE);
                if(webapi.getReturnMessage() != null) {
                    RemoteLogger.d("BBMLMGetPrizeSettingAPI", webapi.getReturnMessage());
                }
            }

            @Override
            public void onCompleted(BBMLMBaseWebAPI webapi) {
                if (webapi instanceof BBMLMGetPrizeSettingAPI) {
                    mPrizeSetting = ((BBMLMGetPrizeSettingAPI) webapi).prizeSetting;
                    if(mFRewardSetting != null) {
                        mFRewardSetting.refreshUI();
                    }

                    isSettingLoaded = true;
                    if(isTypeLoaded && isSettingLoaded) {
                        mProgress.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Puts the pointer under the button of the pager's current item; the drawable goes in the
     * bottom slot, and the other button's compound drawables are cleared.
     */
    private void showArrowPointerByPageIndex(int index) {
        int pageIndex = mVPFragment.getCurrentItem();

        // Page 0: reward setting, page 1: general setting
        if (pageIndex == 0) {
            mBTRewardSetting.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.drawable.ic_pointer));
            mBTGeneralSetting.setCompoundDrawables(null, null, null, null);
        } else if (pageIndex == 1) {
            mBTGeneralSetting.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.drawable.ic_pointer));
            mBTRewardSetting.setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * Keeps mFRewardSetting and mFGeneralSetting pointing at the fragments actually shown, so the
     * load callbacks can refresh the live reward page.
     */
    private class FragmentPagerAdapter extends FragmentStatePagerAdapter {

        public FragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Reuses a cached fragment when one exists instead of creating another; a position
            // outside 0 and 1 would return null, but getCount limits positions to those two.
            Fragment fragment = null;

            // Settings pages
            if (position == 0) {
                if(mFRewardSetting == null) {
                    mFRewardSetting = new BBRewardSettingFragment();
                }
                fragment = mFRewardSetting;
            } else if (position == 1) {
                if(mFGeneralSetting == null) {
                    mFGeneralSetting = new BBGeneralSettingFragment();
                }
                fragment = mFGeneralSetting;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a state restore, the state adapter can return a fragment recreated by the
            // FragmentManager instead of one from getItem; capturing it here keeps the activity's
            // fields on the live instance.
            Object item = super.instantiateItem(container, position);
            if (position == 0 && item instanceof BBRewardSettingFragment) {
                mFRewardSetting = (BBRewardSettingFragment) item;
            } else if (position == 1 && item instanceof BBGeneralSettingFragment) {
                mFGeneralSetting = (BBGeneralSettingFragment) item;
            }
            return item;
        }
    }

    private View.OnClickListener mBTBackClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            finish();
        }
    };

    private View.OnClickListener mBTRewardSettingClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Changing the page fires onPageSelected, which moves the pointer.
            mVPFragment.setCurrentItem(0);
        }
    };

    private View.OnClickListener mBTGeneralSettingClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mVPFragment.setCurrentItem(1);
        }
    };

    private ViewPager.OnPageChangeListener mVPFramgentPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int page) {
            showArrowPointerByPageIndex(page);
        }
    };
}
