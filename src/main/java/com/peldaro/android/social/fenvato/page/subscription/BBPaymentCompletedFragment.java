/*
 * Final confirmation step of the subscription flow: it shows the chosen wallet and the package
 * costs, collects a security PIN and submits the order. Everything it displays is read from the
 * hosting BBSubscriptionActivity (wallet, selected package, quantity, status). That means
 * refreshUI must be run again whenever those change, and initUI runs it only once at creation. The
 * Next button checks that a PIN was entered, then sends either a purchase or an activation request
 * depending on the activity's status. Any message the server returns is shown in a dialog, and
 * Back hands navigation to the activity.
 */
package com.peldaro.android.social.fenvato.page.subscription;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.mlm.BBMLMPackage;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMActivateAccountAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMPurchaseAccountAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.OnMLMCommonAPICompleteListener;
import com.peldaro.android.ui.common.CustomTextViewNoDependOnBackgroundSize;

import junit.framework.Assert;

public class BBPaymentCompletedFragment extends Fragment {
    private Button mBTBack;
    private Button mBTNext;
    private TextView mTVPaymentMethod;
    private TextView mTVBalance;
    private CustomTextViewNoDependOnBackgroundSize mTVPackageCost;
    private TextView mTVQuantity;
    private TextView mTVTotalCost;
    private TextView mTVBalanceLeft;
    private EditText mETSecurityPin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup)inflater.inflate(
                R.layout.fragment_payment_complete, container, false);
        initUI(rootView);
        return rootView;
    }

    /**
     * Nothing is updated while no wallet is chosen, and with a wallet but no package only the
     * method and balance are filled. For example, a price of 10.50 and a quantity of 3 give a
     * total of 31.50, and a balance of 100.00 then leaves 68.50. The remainder is not checked here
     * and can go negative. Values are rounded to two decimals only for display; the arithmetic
     * itself is in float.
     */
    public void refreshUI() {
        if (((BBSubscriptionActivity)getActivity()).getWallet() != null) {
            String paymentMethod = ((BBSubscriptionActivity)getActivity()).getWallet().name;
            float balance = ((BBSubscriptionActivity)getActivity()).getWallet().balance;

            mTVPaymentMethod.setText(paymentMethod);
            mTVBalance.setText(String.format("%.2f", balance));

            BBMLMPackage pack = ((BBSubscriptionActivity)getActivity()).getSelectedPackage();
            if (pack != null) {
                mTVPackageCost.setText(String.format("%.2f", pack.priceAmt));
                int quantity = ((BBSubscriptionActivity)getActivity()).getQuantity();
                mTVQuantity.setText(String.valueOf(quantity));
                float totalCost = pack.priceAmt * quantity;
                mTVTotalCost.setText(String.format("%.2f", totalCost));
                mTVBalanceLeft.setText(String.format("%.2f", balance - totalCost));

                // This is the same code-to-artwork mapping as in BBPackageFragment, applied here
                // as the background of the cost label.
                if (pack.code.equals("99999998")) {
                    mTVPackageCost.setBackgroundResource(R.drawable.bg_personal_package);
                }
                else if (pack.code.equals("99999997")) {
                    mTVPackageCost.setBackgroundResource(R.drawable.bg_va_package);
                }
                else {
                    mTVPackageCost.setBackgroundResource(R.drawable.bg_custom_package);
                }
            }
        }
    }

    private void initUI(View view) {
        mBTBack = (Button)view.findViewById(R.id.btBack);
        mBTBack.setOnClickListener(mBTBackClickListener);
        mBTNext = (Button)view.findViewById(R.id.btNext);
        mBTNext.setOnClickListener(mBTNextClickListener);
        mTVPaymentMethod = (TextView)view.findViewById(R.id.tvPaymentMethod);
        mTVBalance = (TextView)view.findViewById(R.id.tvBalance);
        mTVPackageCost = (CustomTextViewNoDependOnBackgroundSize)view.findViewById(R.id.tvPackageCost);
        mTVQuantity = (TextView)view.findViewById(R.id.tvQuantity);
        mTVTotalCost = (TextView)view.findViewById(R.id.tvTotalCost);
        mTVBalanceLeft = (TextView)view.findViewById(R.id.tvBalanceLeft);
        mETSecurityPin = (EditText)view.findViewById(R.id.etSecurityPin);
        refreshUI();
    }

    private View.OnClickListener mBTBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((BBSubscriptionActivity)getActivity()).goBack();
        }
    };

    private View.OnClickListener mBTNextClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Only emptiness is checked here; any non-empty PIN is passed as typed into the
            // request.
            if (mETSecurityPin.getText().toString().length() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.mycards_alert_title));
                builder.setMessage(getResources().getString(R.string.account_subscription_pin_required));
                // The OK button only closes the dialog, and no request is sent.
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });
                builder.show();
            }
            else {
                final BBSubscriptionActivity activity = ((BBSubscriptionActivity) getActivity());

                // The assertion throws when there is no current user, so a signed-in user is a
                // precondition for submitting.
                BBUserItem userItem = BBUserItem.getCurrUserItem();
                Assert.assertTrue(userItem != null);

                // Status 3 goes through the purchase API, any other status through the activation API
                if (activity.getStatus() == 3) {
                    // Both branches dereference the selected package's code, so a package must
                    // already be selected when Next is pressed.
                    BBMLMPurchaseAccountAPI api = new BBMLMPurchaseAccountAPI(getActivity(),
                            userItem.mlmMemberCode, userItem.getAccCode(), activity.getSelectedPackage().code,
                            activity.getQuantity(), mETSecurityPin.getText().toString());
                    api.exec(new OnMLMCommonAPICompleteListener(getActivity()) {
                        @Override
                        public void onCompleted(BBMLMBaseWebAPI webapi) {
                            // A dialog appears only when the server returned a message; with a
                            // null message nothing is shown and the page stays where it is.
                            if (webapi.getReturnMessage() != null) {
                                // The fragment is named explicitly because inside the anonymous
                                // listener "this" refers to the listener, not the fragment.
                                AlertDialog.Builder builder = new AlertDialog.Builder(BBPaymentCompletedFragment.this.getActivity());
                                builder.setTitle(BBPaymentCompletedFragment.this.getResources().getString(R.string.mycards_alert_title));
                                builder.setMessage(webapi.getReturnMessage());
                                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0, int arg1) {
                                    }
                                });
                                builder.show();
                            }
                        }
                    });
                }
                else {
                    // The activation request takes one more argument than the purchase request,
                    // and it is passed here as an empty string between the quantity and the PIN.
                    BBMLMActivateAccountAPI api = new BBMLMActivateAccountAPI(getActivity(),
                            userItem.mlmMemberCode, userItem.getAccCode(), activity.getSelectedPackage().code,
                            activity.getQuantity(), "", mETSecurityPin.getText().toString());
                    api.exec(new OnMLMCommonAPICompleteListener(getActivity()) {
                        @Override
                        public void onCompleted(BBMLMBaseWebAPI webapi) {
                            // The return message is handled the same way as in the purchase branch
                            // above.
                            if (webapi.getReturnMessage() != null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(BBPaymentCompletedFragment.this.getActivity());
                                builder.setTitle(BBPaymentCompletedFragment.this.getResources().getString(R.string.mycards_alert_title));
                                builder.setMessage(webapi.getReturnMessage());
                                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface arg0, int arg1) {
                                    }
                                });
                                builder.show();
                            }
                        }
                    });
                }
            }
        }
    };
}
