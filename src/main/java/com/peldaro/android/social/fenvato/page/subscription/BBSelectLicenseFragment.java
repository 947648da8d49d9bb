/*
 * Shows the current user's member code and subscription status above a swipeable pager of package
 * pages, with everything taken from the hosting BBSubscriptionActivity, which getActivity() is
 * cast to throughout. initUI binds the views, then refreshUI and refreshPager fill them; a row of
 * indicator dots follows the selected page through the page-change listener. Next records the
 * current page as the selected package, sets the quantity, refreshes the payment page and moves
 * the host forward.
 */
package com.peldaro.android.social.fenvato.page.subscription;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;

import java.util.ArrayList;

import junit.framework.Assert;

public class BBSelectLicenseFragment extends Fragment
{
  private TextView mTVCode;
  private TextView mTVStatus;
  private ViewPager mVPPackage;
  private PagerAdapter mPackagePagerAdapter;
  private Button mBTNext;
  
  private LinearLayout mLLPager;
  private ArrayList<ImageView> mIVIndicators = new ArrayList<ImageView>();
  
  //-------------------------------------------------------------------------
  // Life-Cycle
  //-------------------------------------------------------------------------
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_select_license, container, false);
    initUI(rootView);
    return rootView;
  }
  
  /**
   * The status comes from the host activity: 0 or less shows no text, 1 shows "Inactive" in the
   * inactive color, and any higher value shows "Active" in the red text color.
   */
  public void refreshUI()
  {
    BBUserItem userItem = BBUserItem.getCurrUserItem();
    // A logged-in user is required; without one, the JUnit assertion throws before any view is
    // touched.
    Assert.assertTrue(userItem != null);
    
    mTVCode.setText(userItem.mlmMemberCode);
    if (((BBSubscriptionActivity)getActivity()).getStatus() > 0)
    {
      mTVStatus.setText(((BBSubscriptionActivity)getActivity()).getStatus() == 1 ? "Inactive" : "Active");
      mTVStatus.setTextColor(((BBSubscriptionActivity)getActivity()).
          getStatus() == 1 ? getResources().getColor(R.color.inactive_color) : getResources().getColor(R.color.text_red_color));
    }
    else
    {
      mTVStatus.setText("");
    }
  }
  
  /**
   * Builds the dots, selects the first page, and makes the adapter rebuild its pages from the
   * host's current package list.
   */
  public void refreshPager()
  {
    int count = ((BBSubscriptionActivity)getActivity()).getPackageCount();
    // With a single package, or none, no dots are created, and setCurrentPageIndex then leaves the
    // row alone.
    if (count > 1)
    {
      // Each call appends count new dots to mIVIndicators and mLLPager; a dot is a square of
      // medium padding size with a small margin on every side.
      for (int i = 0 ; i < count ; ++i)
      {
        ImageView ivIndicator = new ImageView(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            getResources().getDimensionPixelSize(R.dimen.common_padding_medium), 
            getResources().getDimensionPixelSize(R.dimen.common_padding_medium));
        layoutParams.setMargins(
            getResources().getDimensionPixelSize(R.dimen.common_padding_small1), 
            getResources().getDimensionPixelSize(R.dimen.common_padding_small1),
            getResources().getDimensionPixelSize(R.dimen.common_padding_small1),
            getResources().getDimensionPixelSize(R.dimen.common_padding_small1));
        ivIndicator.setLayoutParams(layoutParams);
        ivIndicator.setBackgroundResource(R.drawable.widget_circleindicator_normal);
        mIVIndicators.add(ivIndicator);
        mLLPager.addView(ivIndicator);
      }
    }
    
    setCurrentPageIndex(0);
    // Because getItemPosition returns POSITION_NONE, this notify makes the pager drop and recreate
    // every page.
    mPackagePagerAdapter.notifyDataSetChanged();
    mVPPackage.setCurrentItem(0);
  }
  
  private void initUI(View view)
  {
    mTVCode = (TextView)view.findViewById(R.id.tvCode);
    mTVStatus = (TextView)view.findViewById(R.id.tvStatus);
    
    mVPPackage = (ViewPager)view.findViewById(R.id.vpPackages);
    mPackagePagerAdapter = new PackagePagerAdapter(getChildFragmentManager());
    mVPPackage.setAdapter(mPackagePagerAdapter);
    mVPPackage.setOnPageChangeListener(mVPPackagePageChangeListener);
    
    mBTNext = (Button)view.findViewById(R.id.btNext);
    mBTNext.setOnClickListener(mBTNextClickListener);
    
    mLLPager = (LinearLayout)view.findViewById(R.id.llPager);
    
    refreshUI();
    refreshPager();
  }
  
  /**
   * Marks only the dot at the given index as selected; with three dots and page 2, dots 0 and 1
   * get the normal drawable and dot 2 the selected one.
   */
  private void setCurrentPageIndex(int page)
  {
    if (mIVIndicators.size() > 1)
    {
      for (int i = 0 ; i < mIVIndicators.size() ; ++i)
      {
        if (i == page)
          mIVIndicators.get(i).setBackgroundResource(R.drawable.widget_circleindicator_selected);
        else
          mIVIndicators.get(i).setBackgroundResource(R.drawable.widget_circleindicator_normal);
      }
    }
  }
  
  //-------------------------------------------------------------------------
  // Models
  //-------------------------------------------------------------------------
  
  private class PackagePagerAdapter extends FragmentStatePagerAdapter
  {
    public PackagePagerAdapter(FragmentManager fm)
    {
      super(fm);
    }

    @Override
    public Fragment getItem(int position)
    {
      // Pages are the host's own fragment instances, looked up by position, not fragments created
      // here.
      BBPackageFragment fragment = ((BBSubscriptionActivity)getActivity()).getPackageFragment(position);
      return fragment;
    }

    @Override
    public int getCount()
    {
      return ((BBSubscriptionActivity)getActivity()).getPackageCount();
    }
    
    @Override
    public int getItemPosition(Object object)
    {
      // POSITION_NONE tells the ViewPager that every page may have changed, so
      // notifyDataSetChanged replaces all pages.
      return POSITION_NONE;
    }
  }
  
  //-------------------------------------------------------------------------
  // Listeners
  //-------------------------------------------------------------------------
  
  private ViewPager.OnPageChangeListener mVPPackagePageChangeListener = 
      new ViewPager.OnPageChangeListener()
      {
        @Override
        public void onPageScrollStateChanged(int state)
        {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels)
        {
        }

        @Override
        public void onPageSelected(int page)
        {
          // Keeps the dot row in step with swipes.
          setCurrentPageIndex(page);
        }
      };
      
  private View.OnClickListener mBTNextClickListener =
      new View.OnClickListener()
      {
        // The selected index is stored first so that getSelectedPackage, the quantity rule and the
        // refreshed payment page all see the package on the current page before goNext.
        @Override
        public void onClick(View v)
        {
          // Quantity is reset to 1 unless the package code of the current page is "99999999".
          ((BBSubscriptionActivity)getActivity()).setPackageSelectedIndex(mVPPackage.getCurrentItem());
          if (!((BBSubscriptionActivity)getActivity()).getSelectedPackage().code.equals("99999999"))
            ((BBSubscriptionActivity)getActivity()).setQuantity(1);
          ((BBSubscriptionActivity)getActivity()).getPackageFragment(mVPPackage.getCurrentItem()).disableQuantity(false);
          ((BBSubscriptionActivity)getActivity()).refreshPaymentMethodPage();
          ((BBSubscriptionActivity)getActivity()).goNext();
        }
      };
}
