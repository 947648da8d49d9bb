/*
 * Shows one friend's business card. The card arrives as a serialized BBCardItem in the launching
 * intent and is drawn as a front or back card fragment in a preview area. Its fields fill labelled
 * text views, and each view is hidden when its value is empty. initUI must find every view before
 * loadBundleInfo and loadFriendCardInfo run, because the latter write into them. The three buttons
 * close the screen, open the card owner's profile, or ask the friend API to remove the owner as a
 * friend and close once that call completes.
 */
package com.peldaro.android.social.fenvato.page.friends;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.BBLocales;
import com.peldaro.android.social.fenvato.common.ui.BBBackCardFragment;
import com.peldaro.android.social.fenvato.common.ui.BBCardFragment;
import com.peldaro.android.social.fenvato.common.ui.BBCommonActivity;
import com.peldaro.android.social.fenvato.common.ui.BBFrontCardFragment;
import com.peldaro.android.social.fenvato.common.ui.BBTextView;
import com.peldaro.android.social.fenvato.model.azure.BBCardItem;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureFriendAPI;
import com.peldaro.android.social.fenvato.webapi.azure.OnAzureCommonAPICompleteListener;
import com.peldaro.android.util.Utils;

public class BBFriendCardActivity extends BBCommonActivity {

    /**
     * Card being shown. Only loadBundleInfo sets it, and both the display code and the button
     * handlers read it, so it stays null until loadBundleInfo has run.
     */
    private BBCardItem mFriendCard;
    /**
     * Intent extra key under which the caller must put a Serializable BBCardItem;
     * BBFriendCardsActivity uses it when it opens this screen.
     */
    public static final String KEY_CARD = "card";
    /**
     * View id given to the generated preview container, so the fragment transaction can name that
     * container as the fragment's parent.
     */
    private static final int FRAGMENT_PREVIEW_ID = 2001;

    private BBTextView mTVFirstName;
    private BBTextView mTVLastName;
    private BBTextView mTVJobTitle;
    private BBTextView mTVEmail;
    private BBTextView mTVCompanyName;
    private BBTextView mTVCompanyWebAddress;
    private BBTextView mTVCompanyAddress1;
    private BBTextView mTVCompanyAddress2;
    private BBTextView mTVCompanyAddress3;
    private BBTextView mTVCountry;
    private BBTextView mTVPostalCode;
    private BBTextView mTVMobileNum;
    private BBTextView mTVOfficeNum;
    private BBTextView mTVFaxNum;

    private ImageButton mBTBack;
    private Button mBTViewProfile;
    private Button mBTUnFriend;

    private RelativeLayout mRLPreview;

    /**
     * Only inflates the layout; finding views and binding data happen in initUI instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friendcard);
    }

    /**
     * Returns true to the BBCommonActivity hook; the fields shown come from the card carried in
     * the intent rather than from a request.
     */
    @Override
    public boolean supportOffline() {
        return true;
    }

    @Override
    protected void initUI() {
        mBTBack = (ImageButton)findViewById(R.id.ibBack);
        mBTBack.setOnClickListener(mBTBackClickListener);

        mBTViewProfile = (Button)findViewById(R.id.btViewProfile);
        mBTViewProfile.setOnClickListener(mBTViewProfileClickListener);

        mBTUnFriend = (Button)findViewById(R.id.btUnFriend);
        mBTUnFriend.setOnClickListener(mBTUnFriendClickListener);

        mTVFirstName = (BBTextView) findViewById(R.id.tvFirstName);
        mTVLastName = (BBTextView) findViewById(R.id.tvLastName);
        mTVJobTitle = (BBTextView) findViewById(R.id.tvJobName);
        mTVEmail = (BBTextView) findViewById(R.id.tvEmail);
        mTVCompanyName = (BBTextView) findViewById(R.id.tvCompanyName);
        mTVCompanyWebAddress = (BBTextView) findViewById(R.id.tvCompanyWebAddress);
        mTVCompanyAddress1 = (BBTextView) findViewById(R.id.tvCompanyAddress1);
        mTVCompanyAddress2 = (BBTextView) findViewById(R.id.tvCompanyAddress2);
        mTVCompanyAddress3 = (BBTextView) findViewById(R.id.tvCompanyAddress3);
        mTVCountry = (BBTextView) findViewById(R.id.tvCountry);
        mTVPostalCode = (BBTextView) findViewById(R.id.tvPostalCode);
        mTVMobileNum = (BBTextView) findViewById(R.id.tvMobileNum);
        mTVOfficeNum = (BBTextView) findViewById(R.id.tvOfficeNum);
        mTVFaxNum = (BBTextView) findViewById(R.id.tvFaxNum);

        mRLPreview = (RelativeLayout)findViewById(R.id.rlPreview);

        // Order matters: the card must be read from the intent first, because loadFriendCardInfo
        // does nothing while mFriendCard is null.
        loadBundleInfo();
        loadFriendCardInfo();
    }

    /**
     * Precondition: the intent must carry extras. If there is no KEY_CARD entry, getSerializable
     * gives null, mFriendCard stays null and no card data is shown.
     */
    private void loadBundleInfo() {
        Intent intent = getIntent();
        mFriendCard = (BBCardItem)intent.getExtras().getSerializable(KEY_CARD);
    }

    /**
     * Builds the preview, then applies one rule per field: the row is VISIBLE when its value is
     * non-empty and GONE otherwise, and its text is set in both cases.
     */
    private void loadFriendCardInfo() {
        if (mFriendCard != null) {
            showCardPreview();
            
            if(!Utils.isNullOrEmpty(mFriendCard.firstName)) {
            	mTVFirstName.setVisibility(View.VISIBLE);
            } else {
            	mTVFirstName.setVisibility(View.GONE);
            }
            mTVFirstName.setValueText(mFriendCard.firstName);
			
            if(!Utils.isNullOrEmpty(mFriendCard.lastName)) {
            	mTVLastName.setVisibility(View.VISIBLE);
            } else {
            	mTVLastName.setVisibility(View.GONE);
            }
            mTVLastName.setValueText(mFriendCard.lastName);
            
            if(!Utils.isNullOrEmpty(mFriendCard.jobTitle)) {
            	mTVJobTitle.setVisibility(View.VISIBLE);
            } else {
            	mTVJobTitle.setVisibility(View.GONE);
            }
            mTVJobTitle.setValueText(mFriendCard.jobTitle);
            
            if(!Utils.isNullOrEmpty(mFriendCard.email)) {
            	mTVEmail.setVisibility(View.VISIBLE);
            } else {
            	mTVEmail.setVisibility(View.GONE);
            }
            mTVEmail.setValueText(mFriendCard.email);
            
            if(!Utils.isNullOrEmpty(mFriendCard.companyName)) {
            	mTVCompanyName.setVisibility(View.VISIBLE);
            } else {
            	mTVCompanyName.setVisibility(View.GONE);
            }
            mTVCompanyName.setValueText(mFriendCard.companyName);
            
            if(!Utils.isNullOrEmpty(mFriendCard.webAddress)) {
            	mTVCompanyWebAddress.setVisibility(View.VISIBLE);
            } else {
            	mTVCompanyWebAddress.setVisibility(View.GONE);
            }
            mTVCompanyWebAddress.setValueText(mFriendCard.webAddress);
           
            if(!Utils.isNullOrEmpty(mFriendCard.companyAddress1)) {
            	mTVCompanyAddress1.setVisibility(View.VISIBLE);
            } else {
            	mTVCompanyAddress1.setVisibility(View.GONE);
            }
            mTVCompanyAddress1.setValueText(mFriendCard.companyAddress1);
            
            if(!Utils.isNullOrEmpty(mFriendCard.companyAddress2)) {
            	mTVCompanyAddress2.setVisibility(View.VISIBLE);
            } else {
            	mTVCompanyAddress2.setVisibility(View.GONE);
            }
            mTVCompanyAddress2.setValueText(mFriendCard.companyAddress2);
            
            if(!Utils.isNullOrEmpty(mFriendCard.companyAddress3)) {
            	mTVCompanyAddress3.setVisibility(View.VISIBLE);
            } else {
            	mTVCompanyAddress3.setVisibility(View.GONE);
            }
            mTVCompanyAddress3.setValueText(mFriendCard.companyAddress3);
            
            // The country row is judged by the resolved name, not the ISO code, so the row is
            // hidden whenever BBLocales yields an empty or null name, even if a code is present.
            if(!Utils.isNullOrEmpty(BBLocales.getInstance(this).getCountryName(mFriendCard.countryIsoCode))) {
            	mTVCountry.setVisibility(View.VISIBLE);
            } else {
            	mTVCountry.setVisibility(View.GONE);
            }            
            mTVCountry.setValueText(BBLocales.getInstance(this).getCountryName(mFriendCard.countryIsoCode));
            
            if(!Utils.isNullOrEmpty(mFriendCard.postalCode)){
            	mTVPostalCode.setVisibility(View.VISIBLE);
            } else {
            	mTVPostalCode.setVisibility(View.GONE);
            }
            mTVPostalCode.setValueText(mFriendCard.postalCode);     
            
            // Phone rows are shown or hidden by the local number alone; the country code only
            // feeds the displayed text, so an empty mobileNumber hides the row even when
            // mobileNumberCountryCode is set.
            if(!Utils.isNullOrEmpty(mFriendCard.mobileNumber)) {
            	mTVMobileNum.setVisibility(View.VISIBLE);
            } else {
            	mTVMobileNum.setVisibility(View.GONE);
            }            
            // The country code goes through Utils.getPhoneNoWithPlus before BBLocales joins it
            // with the number for display.
            mTVMobileNum.setValueText(BBLocales.getPhoneNumberWithCountryCallingCode(Utils.getPhoneNoWithPlus(mFriendCard.mobileNumberCountryCode), mFriendCard.mobileNumber));
            
            if(!Utils.isNullOrEmpty(mFriendCard.officeNumber)) {
            	mTVOfficeNum.setVisibility(View.VISIBLE);
            } else {
            	mTVOfficeNum.setVisibility(View.GONE);
            }            
            mTVOfficeNum.setValueText(BBLocales.getPhoneNumberWithCountryCallingCode(Utils.getPhoneNoWithPlus(mFriendCard.officeNumberCountryCode), mFriendCard.officeNumber));
            
            if(!Utils.isNullOrEmpty(mFriendCard.faxNumber)) {
            	mTVFaxNum.setVisibility(View.VISIBLE);
            } else {
            	mTVFaxNum.setVisibility(View.GONE);
            }           
            mTVFaxNum.setValueText(BBLocales.getPhoneNumberWithCountryCallingCode(Utils.getPhoneNoWithPlus(mFriendCard.faxNumberCountryCode), mFriendCard.faxNumber));
        }
    }

    /**
     * Rebuilds the preview area: a new LinearLayout with id FRAGMENT_PREVIEW_ID is centred
     * vertically in mRLPreview, and a card fragment is added into it.
     */
    private void showCardPreview() {
        // Clearing first keeps repeated calls from stacking several containers that share the same
        // id.
        mRLPreview.removeAllViews();
        LinearLayout llContainer = new LinearLayout(this);
        llContainer.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        llContainer.setLayoutParams(layoutParams);
        llContainer.setId(FRAGMENT_PREVIEW_ID);

        BBCardFragment cardFragment = new BBCardFragment();
        // A templateId of 0 selects the front-card fragment; any other value, such as 1, selects
        // the back-card fragment.
        if (mFriendCard.templateId == 0) {
            cardFragment = new BBFrontCardFragment();            
        } else {
        	cardFragment = new BBBackCardFragment();
        }
        
        // The fragment is marked as a preview and given the card and its background and logo URLs
        // before the transaction is committed.
        cardFragment.setPreivewCard(true); 
        cardFragment.setCardItem(mFriendCard);
        cardFragment.setCardBackUrl(mFriendCard.backgroundImageUrl);
        cardFragment.setCardLogoUrl(mFriendCard.logoImageUrl);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
        // A fragment transaction commit runs asynchronously, so llContainer is already inside
        // mRLPreview by the time the manager looks up its id. commitAllowingStateLoss avoids the
        // exception that a plain commit throws once the activity state has been saved.
        fragTransaction.add(llContainer.getId(), cardFragment, "fragment").commitAllowingStateLoss();

        mRLPreview.addView(llContainer);

        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams1.setMargins(0, 0, 0, (int)getResources().getDimension(R.dimen.common_padding_medium));
        layoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
        layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mRLPreview.setVisibility(View.VISIBLE);
    }

    ///////////////////////////////
    ////////Button onClick////////
    /////////////////////////////
    private View.OnClickListener mBTBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes this screen and returns to whatever launched it.
            finish();
        }
    };

    private View.OnClickListener mBTViewProfileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the profile of the card owner, whose ownerUserId is passed under the extra
            // name "friend".
            Intent intent = new Intent(BBFriendCardActivity.this, BBFriendProfileActivity.class);
            intent.putExtra("friend", mFriendCard.ownerUserId);
            startActivity(intent);
        }
    };

    private View.OnClickListener mBTUnFriendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Asks the friend API to remove the card owner from the friends of the user returned
            // by BBUserItem.getCurrUserItem.
            BBUserItem userItem = BBUserItem.getCurrUserItem();
            BBAzureFriendAPI azFriendAPI = new BBAzureFriendAPI(BBFriendCardActivity.this, false);
            azFriendAPI.removeFriend(userItem, mFriendCard.ownerUserId, new OnAzureCommonAPICompleteListener(BBFriendCardActivity.this) {
                @Override
                public void onCompleted(BBAzureBaseWebAPI azureBaseWebAPI) {
                    // Closing here, rather than right after removeFriend, keeps the card on screen
                    // until the API reports completion.
                    finish();
                }
            });
        }
    };
}
