/*
 * Shows and edits reward settings: a spinner of prize pay types, an on/off ringtone toggle, the
 * app version and two prize figures read from the host BBSettingsActivity. The host loads the
 * pay-type list and the current prize setting asynchronously and calls refreshUI as each one
 * arrives. refreshUI and loadPayTitles together fill the spinner and select the saved pay type,
 * whichever of the two arrives first. On Save the selected pay type goes to the server through
 * BBMLMSetPrizeSettingAPI, and only after it completes is the ringtone choice stored locally and a
 * success dialog shown.
 */
package com.peldaro.android.social.fenvato.page.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.BBAppSetting;
import com.peldaro.android.social.fenvato.common.ui.BBSpinner;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.mlm.BBMLMPrizePay;
import com.peldaro.android.social.fenvato.model.mlm.BBMLMPrizeSetting;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.BBMLMSetPrizeSettingAPI;
import com.peldaro.android.social.fenvato.webapi.mlm.OnMLMCommonAPICompleteListener;
import com.peldaro.android.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import junit.framework.Assert;

public class BBRewardSettingFragment extends Fragment {

    /**
     * Raw titles as they arrive in BBMLMPrizePay.payTitle; they serve as keys of mPayTypeMap,
     * which swaps them for localized labels.
     */
    private static final String    PAY_TYPE_BBPOINT    = "BBPoint";
    private static final String    PAY_TYPE_VALUEPOINT = "ValuePoint (VP)";

    /**
     * Filled in initUI before the first refreshUI, so the lookups in loadPayTitles find the
     * localized labels.
     */
    private HashMap<String, String> mPayTypeMap   = new HashMap<String, String>();

    private BBSpinner              mSPRewardType;
    private TextView               mTVOn;
    private TextView               mTVOff;
    private TextView               mTVVersionNumber;
    private TextView               mTVFacePoint;
    private TextView               mTVBumpRewardRemain;
    private Button                 mBTSave;

    private BBMLMPrizeSetting      mPrizeSetting;
    private ArrayList<BBMLMPrizePay> mPrizePayList;
    /**
     * Toggle state kept until Save; it is written to BBAppSetting only after the server call
     * completes, so leaving without saving discards it.
     */
    private boolean                mRewardRingtone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_reward_setting, container, false);

        initUI(rootView);

        return rootView;
    }

    /**
     * Called from initUI and by the host after each load. Whichever of the pay list and the prize
     * setting arrives second triggers the selection, either inside loadPayTitles or through the
     * setPrizePay call below.
     */
    public void refreshUI() {
        if(getActivity() != null) {
            loadPayTitles();

            mPrizeSetting = ((BBSettingsActivity) getActivity()).getPrizeSetting();
            if (mPrizeSetting != null) {
                // For example a prizeCount of 12.5 shows as 12.50; the format follows the default
                // locale.
                mTVFacePoint.setText(String.format("%.2f", mPrizeSetting.prizeCount));
                mTVBumpRewardRemain.setText(String.valueOf(mPrizeSetting.prizeCountBalance));

                if (mPrizePayList != null) {
                    setPrizePay();
                }
            }
        }
    }

    /**
     * Selects the first spinner row whose pay type equals the saved one. Row i matches list entry
     * i because loadPayTitles adds one label per entry, in order. If nothing matches, the spinner
     * keeps its current row.
     */
    private void setPrizePay() {
        for (int i=0; i<mPrizePayList.size(); ++i) {
            if(mPrizePayList.get(i).payType == mPrizeSetting.prizePayType) {
                mSPRewardType.setSelection(i);
                break;
            }
        }
    }

    private void loadPayTitleResourceStrings() {
        mPayTypeMap.put(PAY_TYPE_VALUEPOINT, getString(R.string.settings_basic_value_point));
        mPayTypeMap.put(PAY_TYPE_BBPOINT, getString(R.string.settings_chat_point));
    }

    /**
     * Builds exactly one spinner label per pay entry so that spinner positions and list indexes
     * line up.
     */
    private void loadPayTitles() {
        mPrizePayList = ((BBSettingsActivity) getActivity()).getPrizePayList();

        // pay title should be initialized once the activity's UI & payList prepared.
        if(mPrizePayList != null && mSPRewardType != null) {
            ArrayList<String> prizePayTypes = new ArrayList<String>();
            for (int i = 0; i < mPrizePayList.size(); ++i) {
                BBMLMPrizePay prizePay = mPrizePayList.get(i);

                String payTitle = prizePay.payTitle;
                // A pay type other than 1 or 2 with an unknown title is shown by its raw title.
                if (mPayTypeMap.containsKey(payTitle)) {
                    prizePayTypes.add(mPayTypeMap.get(payTitle));
                } else {
                    // Unknown title: fall back on the pay type (1: value point, 2: BB point)
                    switch (prizePay.payType) {
                        case BBMLMPrizePay.PRIZE_PAY_TYPE_VALUEPOINT:
                            prizePayTypes.add(mPayTypeMap.get(PAY_TYPE_VALUEPOINT));
                            break;
                        case BBMLMPrizePay.PRIZE_PAY_TYPE_BBPOINT:
                            prizePayTypes.add(mPayTypeMap.get(PAY_TYPE_BBPOINT));
                            break;
                        default:
                            prizePayTypes.add(String.valueOf(payTitle));
                            break;
                    }
                }
            }
            // Replacing the contents can drop the current selection, so it is restored right after
            // when the setting is already known.
            mSPRewardType.setContents(prizePayTypes);

            if (mPrizeSetting != null) {
                setPrizePay();
            }
        }
    }

    private void initUI(View view) {
        mSPRewardType = (BBSpinner) view.findViewById(R.id.bbsRewardType);

        mTVOn = (TextView) view.findViewById(R.id.tvOn);
        mTVOn.setOnClickListener(mTVOnClickListener);
        mTVOff = (TextView) view.findViewById(R.id.tvOff);
        mTVOff.setOnClickListener(mTVOffClickListener);
        mTVVersionNumber = (TextView)view.findViewById(R.id.tvVersionNumber);
        mTVVersionNumber.setText(Utils.getVersion(getActivity()));

        // Settings - Ringtone
        mRewardRingtone = BBAppSetting.getInstance(getActivity()).getRewardRingtone();
        // performClick runs the matching toggle listener, which highlights that side and also
        // resets mRewardRingtone to the stored value.
        if(mRewardRingtone) {
            mTVOn.performClick();
        } else {
            mTVOff.performClick();
        }

        mTVFacePoint = (TextView) view.findViewById(R.id.tvFacePoint);
        mTVBumpRewardRemain = (TextView) view.findViewById(R.id.tvBumpRewardRemain);

        mBTSave = (Button) view.findViewById(R.id.btSave);
        mBTSave.setOnClickListener(mBTSaveClickListener);

        // Must run before refreshUI because loadPayTitles reads labels from mPayTypeMap.
        loadPayTitleResourceStrings();
        refreshUI();
    }

    private View.OnClickListener mTVOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The active side carries the slider background; a resource id of 0 clears the
            // background of the other side.
            mTVOn.setBackgroundResource(R.drawable.ic_slider);
            mTVOff.setBackgroundResource(0);
            mRewardRingtone = true;
        }
    };

    private View.OnClickListener mTVOffClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mTVOff.setBackgroundResource(R.drawable.ic_slider);
            mTVOn.setBackgroundResource(0);
            mRewardRingtone = false;
        }
    };

    private View.OnClickListener mBTSaveClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            BBUserItem userItem = BBUserItem.getCurrUserItem();
            // Saving requires a signed-in user; Assert throws AssertionFailedError otherwise.
            Assert.assertTrue(userItem != null);

            // With an empty pay list the click does nothing, and the ringtone choice is not stored
            // either.
            if(((BBSettingsActivity)getActivity()).getPrizePayList().size() > 0) {
                // The spinner position indexes the host's list directly, relying on the
                // one-label-per-entry order built in loadPayTitles.
                BBMLMPrizePay prizePay = ((BBSettingsActivity) getActivity()).getPrizePayList().get(mSPRewardType.getSelectedItemPosition());
                BBMLMSetPrizeSettingAPI api = new BBMLMSetPrizeSettingAPI(getActivity(), userItem.mlmMemberCode, prizePay.payType);
                api.exec(new OnMLMCommonAPICompleteListener(getActivity()) {

                    @Override
                    public void onCompleted(BBMLMBaseWebAPI webapi) {
                        // The fragment may be detached by the time the server answers; in that
                        // case nothing is stored or shown.
                        if (getActivity() != null) {
                            BBAppSetting.getInstance(getActivity()).setRewardRingtone(mRewardRingtone);

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getResources().getString(R.string.mycards_alert_title));
                            builder.setMessage(getResources().getString(R.string.settings_save_success));
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            builder.show();
                        }
                    }
                });
            }
        }
    };
}
