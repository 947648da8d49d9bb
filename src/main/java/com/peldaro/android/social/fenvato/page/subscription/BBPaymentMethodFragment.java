/*
 * Lets the user pick which wallet pays for the selected package, with a locked preview of that
 * package shown above the wallet list. loadWalletTypes requests the wallets that match the package
 * code and fills the spinner. Next stores the chosen wallet in the hosting BBSubscriptionActivity,
 * asks it to refresh the completion page and advances. mWallets and the spinner rows are built in
 * the same order, so a spinner position indexes the wallet directly.
 */
package com.peldaro.android.social.fenvato.page.subscription;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.common.ui.BBSpinner;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.mlm.BBMLMWallet;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMGetWalletListByTypeAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.OnMLMCommonAPICompleteListener;

import java.util.ArrayList;

import junit.framework.Assert;

public class BBPaymentMethodFragment extends Fragment {
    private Button mBTBack;
    private Button mBTNext;
    private BBSpinner mBBSPaymentMethod;

    /**
     * Replaced by each wallet response and can become null if the response carries no list; index
     * i matches spinner row i.
     */
    private ArrayList<BBMLMWallet> mWallets = new ArrayList<BBMLMWallet>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup)inflater.inflate(
                R.layout.fragment_payment_method, container, false);
        initUI(rootView);
        return rootView;
    }

    private void initUI(View view) {
        mBTBack = (Button)view.findViewById(R.id.btBack);
        mBTBack.setOnClickListener(mBTBackClickListener);
        mBBSPaymentMethod = (BBSpinner)view.findViewById(R.id.bbsPaymentMethod);
        mBTNext = (Button)view.findViewById(R.id.btNext);
        mBTNext.setOnClickListener(mBTNextClickListener);
        // The preview is added only when the activity reports at least one package; otherwise the
        // container stays empty.
        if (((BBSubscriptionActivity)getActivity()).getPackageCount() > 0) {
            initPackageFragment();
        }
    }

    /**
     * Builds a fresh BBPackageFragment on each call and replaces whatever is in flPackage;
     * quantity editing is locked in this preview.
     */
    public void initPackageFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        BBPackageFragment packageFragment = new BBPackageFragment();
        packageFragment.setPackage(((BBSubscriptionActivity)getActivity()).getSelectedPackage());
        packageFragment.disableQuantity(true);
        fragmentTransaction.replace(R.id.flPackage, packageFragment);
        // commitAllowingStateLoss does not throw if the host's state was already saved, though the
        // change may then be lost on restore.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private View.OnClickListener mBTBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((BBSubscriptionActivity)getActivity()).goBack();
        }
    };

    private View.OnClickListener mBTNextClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int position = mBBSPaymentMethod.getSelectedItemPosition();
            // Returns early before any response has arrived, when the list is null, or when
            // nothing is selected (position -1).
            if (mWallets == null || position < 0 || position >= mWallets.size()) {
                return;
            }
            ((BBSubscriptionActivity)getActivity()).setWallet(mWallets.get(position));
            ((BBSubscriptionActivity)getActivity()).refreshPaymentCompletePage();
            ((BBSubscriptionActivity)getActivity()).goNext();
        }
    };

    /**
     * Requires a signed-in user and a selected package; the spinner is filled later, when the
     * asynchronous response arrives.
     */
    public void loadWalletTypes() {
        BBUserItem userItem = BBUserItem.getCurrUserItem();
        Assert.assertTrue(userItem != null);

        BBMLMGetWalletListByTypeAPI api = new BBMLMGetWalletListByTypeAPI(getActivity(),
                userItem.mlmMemberCode, userItem.getAccCode(), ((BBSubscriptionActivity)getActivity()).getSelectedPackage().code);

        api.showProgress(false);
        api.exec(new OnMLMCommonAPICompleteListener(getActivity()) {
            public void onCompleted(BBMLMBaseWebAPI webapi) {
                // The fragment may have been detached while the request was running
                if (BBPaymentMethodFragment.this.getActivity() != null) {
                    if (webapi instanceof BBMLMGetWalletListByTypeAPI) {
                        mWallets = ((BBMLMGetWalletListByTypeAPI) webapi).walletList;
                        if (mWallets != null) {
                            ArrayList<String> wallets = new ArrayList<String >();
                            for (int i=0; i<mWallets.size(); i++) {
                                // Each row reads as the name followed by the balance to two
                                // decimals, so a wallet named Main with 12.5 shows "Main (12.50)".
                                wallets.add(String.format("%s (%.2f)", mWallets.get(i).name, mWallets.get(i).balance));
                            }
                            mBBSPaymentMethod.setContents(wallets);
                            // Preselects the first row; with an empty list there is no row, and
                            // Next's range check then returns early.
                            mBBSPaymentMethod.setSelection(0);
                        }
                    }
                }
            }
        });
    }
}
