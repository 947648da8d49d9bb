/*
 * Shows a popup menu of four call options and either opens the matching call screen or starts a
 * chained balance check. The balance check runs as a countdown loop over up to three accounts.
 * Each pass first fetches credentials and the current account, then queries its balance. Every
 * pass ends by decrementing the counter and repeating, or by showing the total. The counter and
 * running total are fields shared by all the callbacks, so only one check should run at a time.
 */
package com.peldaro.android.social.fenvato.page.call;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.call.BBCallOptionItem;
import com.peldaro.android.social.fenvato.model.call.BBSpaxtelAccountItem;
import com.peldaro.android.social.fenvato.webapi.spaxtel.BBSpaxtelBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.spaxtel.BBSpaxtelGetBalanceAPI;
import com.peldaro.android.social.fenvato.webapi.spaxtel.BBSpaxtelGetUserCredentialsAPI;
import com.peldaro.android.social.fenvato.webapi.spaxtel.OnSpaxtelAPICompletedListener;
import com.peldaro.android.social.fenvato.webapi.spaxtel.OnSpaxtelCommonAPICompleteListener;

import java.util.ArrayList;

import junit.framework.Assert;

public class BBCallOptionsDialog extends PopupWindow {
    private Context mContext;

    private ListView mLVOptions;
    private BBCallOptionsAdapter mCallOptionsAdapter;
    private ArrayList<BBCallOptionItem> mOptions = new ArrayList<>();

    /**
     * Index of the account slot being checked; it is copied into BBCallSetting.mWhichDP before
     * each lookup and counts down to 1.
     */
    private int spaxtelAccLoopCount = 1;
    /**
     * Sum of the balances found so far, each multiplied by 100; it is reset to zero when a balance
     * check starts.
     */
    private double DPBalance = 0.0;

    public BBCallOptionsDialog(Context context) {
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = mInflater.inflate(R.layout.dialog_call_options, null, false);

        setContentView(v);

        setWidth(context.getResources().getDimensionPixelSize(
                R.dimen.call_option_popup_width));
        setHeight(context.getResources().getDimensionPixelSize(
                R.dimen.call_option_popup_height));

        // Outside touches and focus let the popup close by tapping outside it or by pressing back;
        // the transparent drawable gives the window a background without changing the layout's
        // look.
        setOutsideTouchable(true);
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mContext = context;
        initUI();
    }

    private void initUI() {
        mLVOptions = (ListView) getContentView().findViewById(R.id.lvOptions);

        initOptions();
        // The adapter is given the same list that initOptions filled, so the list order is the
        // display order.
        mCallOptionsAdapter = new BBCallOptionsAdapter(mContext, 0, mOptions);
        mLVOptions.setAdapter(mCallOptionsAdapter);
        mLVOptions.setOnItemClickListener(mLVOptionsItemClickListener);
    }

    /**
     * Each option is identified later by its icon id, not by its position, so icons must stay
     * distinct but the options can be reordered freely.
     */
    private void initOptions() {
        BBCallOptionItem item = new BBCallOptionItem();
        item.name = mContext.getString(R.string.international_call_callback_numbers);
        item.iconResId = R.drawable.ic_callback;
        mOptions.add(item);

        item = new BBCallOptionItem();
        item.name = mContext.getString(R.string.international_call_check_pp_balance);
        item.iconResId = R.drawable.ic_balance;
        mOptions.add(item);

        item = new BBCallOptionItem();
        item.name = mContext.getString(R.string.international_call_check_rates);
        item.iconResId = R.drawable.ic_check_rates;
        mOptions.add(item);

        item = new BBCallOptionItem();
        item.name = mContext.getString(R.string.international_call_settings);
        item.iconResId = R.drawable.ic_popover_settings;
        mOptions.add(item);
    }

    private AdapterView.OnItemClickListener mLVOptionsItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Intent intent;
            BBCallOptionItem item = mOptions.get(i);
            // Dispatch on the icon resource id rather than on the row index i.
            switch (item.iconResId) {
                case R.drawable.ic_balance:
                    // Start the countdown at 3 and clear the total, so that repeated taps do not
                    // add to an old sum.
                    spaxtelAccLoopCount = 3;
                    DPBalance = 0.0;
                    checkSpaxtelAccount();
                    break;

                case R.drawable.ic_callback:
                    intent = new Intent(mContext, BBCallbackActivity.class);
                    mContext.startActivity(intent);
                    break;

                case R.drawable.ic_check_rates:
                    intent = new Intent(mContext, BBCheckRatesActivity.class);
                    mContext.startActivity(intent);
                    break;

                case R.drawable.ic_popover_settings:
                    intent = new Intent(mContext, BBCallSettingsActivity.class);
                    mContext.startActivity(intent);
                    break;
            }

            // The popup closes for every option; the balance chain keeps running through its
            // callbacks and reports through mContext.
            dismiss();
        }
    };

    /**
     * Selects the account slot in the shared setting before the lookups, because the setting's
     * calls read mWhichDP to choose the account.
     */
    private void checkSpaxtelAccount() {
        //check if user has dp account
        BBCallSetting.getInstance(mContext);
        BBCallSetting.mWhichDP = spaxtelAccLoopCount;
        spaxtelAuth();
    }

    private void spaxtelAuth() {

        BBUserItem currentUserItem = BBUserItem.getCurrUserItem();
        //get user credentials from WebService
        BBSpaxtelGetUserCredentialsAPI userCredentialsWebAPI = new BBSpaxtelGetUserCredentialsAPI(mContext, currentUserItem.getAccCode(), spaxtelAccLoopCount);
        userCredentialsWebAPI.showProgress(false);

        // On success the fetched account is stored under the current account code for the slot
        // held in spaxtelAccLoopCount; failure is ignored here.
        userCredentialsWebAPI.exec(false, new OnSpaxtelCommonAPICompleteListener(mContext) {
            @Override
            public void onCompleted(BBSpaxtelBaseWebAPI webapi) {
                BBSpaxtelGetUserCredentialsAPI userCredentialsWebAPI = (BBSpaxtelGetUserCredentialsAPI) webapi;
                BBSpaxtelAccountItem item = userCredentialsWebAPI.accountItem;
                BBCallSetting.getInstance(mContext);
                BBCallSetting.mWhichDP = spaxtelAccLoopCount;
                BBCallSetting.getInstance(mContext).addSpaxtelAccount(currentUserItem.getAccCode(), item);

            }

            @Override
            public void onFailed(BBSpaxtelBaseWebAPI webapi) {
            }
        });

        // This listener is what drives the loop: success leads to a balance query, and failure
        // either moves to the next lower slot or ends with the total.
        BBCallSetting.getInstance(mContext).getCurrentSpaxtelAccount(new OnSpaxtelCommonAPICompleteListener(mContext) {
            @Override
            public void onCompleted(BBSpaxtelBaseWebAPI webapi) {
                BBCallSetting.getInstance(mContext);
                BBCallSetting.mWhichDP = spaxtelAccLoopCount;
                // The account is read again with a null listener, after mWhichDP has been set back
                // to the current slot.
                BBSpaxtelAccountItem accountItem = BBCallSetting.getInstance(mContext).getCurrentSpaxtelAccount(null);

                Assert.assertTrue(accountItem != null);
                checkBalance(accountItem);

            }

            @Override
            public void onFailed(BBSpaxtelBaseWebAPI webapi) {
                super.onFailed(webapi);
                if (spaxtelAccLoopCount > 1) {
                    spaxtelAccLoopCount--;
                    checkSpaxtelAccount();
                } else {
                    showTotalBalance();
                }
            }
        });
    }

    /**
     * Queries the balance of the account's DID. Each outcome except cancel either steps to the
     * next slot or shows the total.
     */
    private void checkBalance(BBSpaxtelAccountItem accountItem) {
        String nsn = accountItem.getDid();

        BBSpaxtelGetBalanceAPI balanceApi = new BBSpaxtelGetBalanceAPI(mContext, nsn);
        balanceApi.showProgress(true);
        balanceApi.exec(new OnSpaxtelAPICompletedListener() {
            @Override
            public void onFailed(BBSpaxtelBaseWebAPI webapi) {
                if (spaxtelAccLoopCount > 1) {
                    spaxtelAccLoopCount--;
                    checkSpaxtelAccount();
                } else {
                    showTotalBalance();
                }
            }

            @Override
            public void onCompleted(BBSpaxtelBaseWebAPI webapi) {
                BBSpaxtelGetBalanceAPI api = (BBSpaxtelGetBalanceAPI) webapi;

                double balance = api.resultBalance;
                // Balances are scaled by 100 before summing. For example, balances of 0.5, 0 and
                // 1.2 for slots 3, 2 and 1 give 50 + 0 + 120 = 170.
                DPBalance += 100 * balance;
                if (spaxtelAccLoopCount > 1) {
                    spaxtelAccLoopCount--;
                    checkSpaxtelAccount();
                } else {
                    showTotalBalance();
                }
            }

            @Override
            public void onCanceled(BBSpaxtelBaseWebAPI webapi) {
                RemoteLogger.i("Got DP Balance", "Canceled to get DP balance");
            }
        });
    }

    /**
     * A positive total opens the check-point dialog with that value. A zero total, whether from
     * zero balances or because every lookup failed, shows a toast instead.
     */
    private void showTotalBalance() {
        if (DPBalance > 0) {
            BBCallCheckPointDialog checkPointDialog = new BBCallCheckPointDialog(mContext);
            checkPointDialog.show(DPBalance);
        } else {
            RemoteLogger.i("Got DP Balance", "Failed to get DP balance");
            Toast.makeText(mContext, mContext.getString(R.string.spaxtel_convert_dial_points), Toast.LENGTH_LONG).show();
        }
    }
}
