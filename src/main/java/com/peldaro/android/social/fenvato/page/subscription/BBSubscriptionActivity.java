/*
 * Runs a three-page subscription flow (license selection, payment method, payment completed) in a
 * pager that the user cannot swipe, so pages change only through goNext and goBack. On startup
 * initUI wires the buttons and pager, then loadAccount fetches the current user's main account,
 * stores its status, and only on success calls loadPackages to fetch the package list. The page
 * fragments read shared state back from this activity: packages, the selected index, quantity,
 * wallet and status. They can also ask it to refresh the other pages.
 */
package com.peldaro.android.social.fenvato.page.subscription;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.mlm.BBMLMAccount;
import com.peldaro.android.social.fenvato.model.mlm.BBMLMPackage;
import com.peldaro.android.social.fenvato.model.mlm.BBMLMWallet;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMGetAccountByAccountIDAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMGetPackageListAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.OnMLMAPICompletedListener;
import com.peldaro.android.ui.common.NonSwipeableViewPager;

import java.util.ArrayList;

import junit.framework.Assert;

public class BBSubscriptionActivity extends BBCommonActivity {

    /**
     * Fixed page count; the adapter, the offscreen limit and goNext all rely on it.
     */
    private static final int NUM_PAGES = 3;
    private ProgressBar mProgressBar;
    private NonSwipeableViewPager mVPFragment;
    private FragmentPagerAdapter mFragmentPagerAdapter;
    private BBSelectLicenseFragment mFSelectLicense;
    private BBPaymentMethodFragment mFPaymentMethod;
    private BBPaymentCompletedFragment mFPaymentCompleted;
    private ImageButton mBTBack;
    private Button mBTSelectLicense;
    private Button mBTPaymentMethod;
    private Button mBTPaymentComplete;
    /**
     * Cache of per-package fragments, filled on demand by getPackageFragment, where position i
     * holds the fragment for mPackages position i.
     */
    private ArrayList<BBPackageFragment> mPackageFragments = new ArrayList<>();
    /**
     * Replaced wholesale by the list returned from the package API, which may be null.
     */
    private ArrayList<BBMLMPackage> mPackages = new ArrayList<>();
    /**
     * Set by the fragments; getSelectedPackage uses it as an index into mPackages without a bounds
     * check.
     */
    private int mPackageSelectedIndex;
    /**
     * Purchase quantity; starts at 1 until a fragment sets it.
     */
    private int mQuantity = 1;
    /**
     * Account status parsed from the account API; it stays 0 until that call succeeds, and
     * loadPackages sends whether it equals 3.
     */
    private int mStatus = 0;
    private BBMLMWallet mWallet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
    }

    @Override
    public boolean supportOffline() {
        return false;
    }


    /**
     * The guard compares against NUM_PAGES rather than NUM_PAGES - 1, so from page 2 it still asks
     * for page 3.
     */
    public void goNext() {
        if(mVPFragment.getCurrentItem() < NUM_PAGES)
            mVPFragment.setCurrentItem(mVPFragment.getCurrentItem() + 1);
    }

    public void goBack() {
        if(mVPFragment.getCurrentItem() > 0)
            mVPFragment.setCurrentItem(mVPFragment.getCurrentItem() - 1);
    }

    public int getPackageCount(){
        return mPackages.size();
    }

    public void setPackageSelectedIndex(int index) {
        mPackageSelectedIndex = index;
    }

    public int getPackageSelectedIndex() {
        return mPackageSelectedIndex;
    }

    /**
     * Returns null when there are no packages; otherwise mPackageSelectedIndex must lie within
     * mPackages.
     */
    public BBMLMPackage getSelectedPackage() {
        return getPackageCount() == 0 ? null : mPackages.get(mPackageSelectedIndex);
    }

    public int getStatus(){
        return mStatus;
    }

    public BBMLMWallet getWallet() {
        return mWallet;
    }

    public void setWallet(BBMLMWallet wallet) {
        mWallet = wallet;
    }

    public void setQuantity(int quantity) {
        mQuantity = quantity;
    }

    public int getQuantity() {
        return mQuantity;
    }

    /**
     * Either refresh is skipped if the adapter has not yet created that page's fragment.
     */
    public void refreshPaymentMethodPage() {
        if (mFPaymentMethod != null) {
            mFPaymentMethod.initPackageFragment();
            mFPaymentMethod.loadWalletTypes();
        }
    }

    public void refreshPaymentCompletePage() {
        if (mFPaymentCompleted != null) {
            mFPaymentCompleted.refreshUI();
        }
    }

    /**
     * Creates fragments lazily by appending one at the end, so callers must request indexes in
     * order from 0. For example, with 2 cached and index 2 requested, a third fragment is bound to
     * mPackages.get(2) and returned. Requesting index 3 in that state appends at position 2 and
     * then get(3) throws.
     */
    public BBPackageFragment getPackageFragment(int index) {
        if (index >= mPackageFragments.size()) {
            BBPackageFragment fragment = new BBPackageFragment();
            mPackageFragments.add(fragment);
            fragment.setPackage(mPackages.get(index));
        }

        return mPackageFragments.get(index);
    }


    @Override
    protected void initUI() {
        //back button
        mBTBack = (ImageButton)findViewById(R.id.ibBack);
        mBTBack.setOnClickListener(mBTBackClickListener);

        mBTSelectLicense = (Button)findViewById(R.id.btSelectLicense);
        mBTSelectLicense.setOnClickListener(mBTSelectLicenseClickListener);

        mBTPaymentMethod = (Button)findViewById(R.id.btPaymentMethod);
        mBTPaymentMethod.setOnClickListener(mBTPaymentMethodClickListener);

        mBTPaymentComplete = (Button) findViewById(R.id.btPaymentComplete);
        mBTPaymentComplete.setOnClickListener(mBTPaymentMethodClickListener);

        //view pager for fragments
        mVPFragment = (NonSwipeableViewPager)findViewById(R.id.vpFragment);
        // Swiping is off, so only goNext and goBack move between pages.
        mVPFragment.setPagingEnabled(false);
        mFragmentPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager());
        mVPFragment.setAdapter(mFragmentPagerAdapter);
        mVPFragment.setOnPageChangeListener(mVPFramgentPageChangeListener);
        // With a limit equal to the page count, no page is destroyed while the activity lives, so
        // the cached fragment fields stay the ones the pager shows.
        mVPFragment.setOffscreenPageLimit(NUM_PAGES);

        mProgressBar = (ProgressBar) findViewById(R.id.progress);

        // Must run after the pager and progress bar are assigned above, because loadAccount uses
        // both at once.
        loadAccount();
    }

    private void loadAccount(){
        mProgressBar.setVisibility(View.VISIBLE);
        // The pager stays hidden until the package list arrives; on any failure it remains hidden
        // and only the spinner is removed.
        mVPFragment.setVisibility(View.INVISIBLE);

        BBUserItem userItem = BBUserItem.getCurrUserItem();
        // The main account's accId is read from this user, so a missing user stops here.
        Assert.assertTrue(userItem != null);

        BBMLMGetAccountByAccountIDAPI api = new BBMLMGetAccountByAccountIDAPI(BBSubscriptionActivity.this,
                userItem.mlmMemberCode, userItem.getMLMMainAccount().accId);
        api.showProgress(false);
        api.exec(new OnMLMAPICompletedListener() {
            @Override
            public void onCompleted(BBMLMBaseWebAPI webapi) {
                if (webapi instanceof BBMLMGetAccountByAccountIDAPI) {
                    BBMLMAccount account = ((BBMLMGetAccountByAccountIDAPI) webapi).mlmAccount;
                    if (account != null) {
                        // Integer.parseInt throws NumberFormatException if accStatus is not a
                        // decimal integer.
                        mStatus = Integer.parseInt(account.accStatus);
                        // mFSelectLicense is only assigned in the adapter's getItem, so this
                        // relies on page 0 having been built before the response arrives.
                        mFSelectLicense.refreshUI();
                        loadPackages();
                    }
                }
            }

            @Override
            public void onFailed(BBMLMBaseWebAPI webapi) {
                if(webapi.getReturnMessage() != null)
                    RemoteLogger.e("BBMLMGetAccountListAPI", webapi.getReturnMessage());

                // loadPackages is never reached on failure, so the screen stays empty behind no
                // spinner.
                mProgressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onCanceled(BBMLMBaseWebAPI webapi) {

            }
        });
    }

    private void loadPackages(){
        BBUserItem userItem = BBUserItem.getCurrUserItem();
        Assert.assertTrue(userItem != null);

        // The last argument passes true only when the account status is exactly 3.
        BBMLMGetPackageListAPI api = new BBMLMGetPackageListAPI(BBSubscriptionActivity.this,
                userItem.mlmMemberCode, mStatus == 3);
        api.showProgress(false);
        api.exec(new OnMLMAPICompletedListener() {
            @Override
            public void onCompleted(BBMLMBaseWebAPI webapi) {
                if (webapi instanceof BBMLMGetPackageListAPI) {
                    // If the result is null, the pager stays hidden but the spinner is still
                    // removed below.
                    mPackages = ((BBMLMGetPackageListAPI) webapi).packageList;
                    if (mPackages != null) {
                        mVPFragment.setVisibility(View.VISIBLE);
                        mFSelectLicense.refreshPager();
                    }
                    // Hidden whether or not a list came back, ending the loading state begun in
                    // loadAccount.
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onFailed(BBMLMBaseWebAPI webapi) {
                if(webapi.getReturnMessage() != null)
                    RemoteLogger.e("BBMLMGetAccountListAPI", webapi.getReturnMessage());

                mProgressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onCanceled(BBMLMBaseWebAPI webapi) {

            }
        });
    }

    private void showArrowPointerByPageIndex(int index) {
        // Reads the pager's current item instead of the passed index; exactly one of the three
        // buttons gets the pointer drawable and the other two are cleared.
        int pageIndex = mVPFragment.getCurrentItem();
        if(pageIndex == 0) {
            mBTSelectLicense.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.drawable.ic_pointer));
            mBTPaymentMethod.setCompoundDrawables(null, null, null, null);
            mBTPaymentComplete.setCompoundDrawables(null, null, null, null);
        } else if(pageIndex == 1) {
            mBTPaymentMethod.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.drawable.ic_pointer));
            mBTSelectLicense.setCompoundDrawables(null, null, null, null);
            mBTPaymentComplete.setCompoundDrawables(null, null, null, null);
        } else if(pageIndex == 2) {
            mBTPaymentComplete.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.drawable.ic_pointer));
            mBTPaymentMethod.setCompoundDrawables(null, null, null, null);
            mBTSelectLicense.setCompoundDrawables(null, null, null, null);
        }
    }


    //Implement callback of back button
    private View.OnClickListener mBTBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            finish();
        }
    };

    //Implement callback of select license button
    private View.OnClickListener mBTSelectLicenseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
        }
    };

    //Implement callback of payment method and payment complete buttons
    private View.OnClickListener mBTPaymentMethodClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
        }
    };

    private ViewPager.OnPageChangeListener mVPFramgentPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int pageIndex) {
            showArrowPointerByPageIndex(pageIndex);
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    /**
     * Returns the same cached fragment instance per position, which lets the activity's fields
     * reach the live pages. Any position other than 0 or 1 maps to the payment-completed page.
     */
    private class FragmentPagerAdapter extends FragmentStatePagerAdapter {
        public FragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            if (position == 0) {
                if (mFSelectLicense == null) {
                    mFSelectLicense = new BBSelectLicenseFragment();
                }
                fragment = mFSelectLicense;
            } else if (position == 1) {
                if (mFPaymentMethod == null) {
                    mFPaymentMethod = new BBPaymentMethodFragment();
                }
                fragment = mFPaymentMethod;
            } else {
                if (mFPaymentCompleted == null) {
                    mFPaymentCompleted = new BBPaymentCompletedFragment();
                }
                fragment = mFPaymentCompleted;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }
}
