/*
 * Sends a member's chosen prize pay type to the server. It reports success only when the return
 * status is 1 and calls handleError otherwise.
 */
package com.peldaro.android.social.fenvato.webapi.mlm;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class BBMLMSetPrizeSettingAPI extends BBMLMBaseWebAPI {

    private String mMembCode;
    private int mPrizePayType;

    public BBMLMSetPrizeSettingAPI(Context context, String membCode, int prizePayType) {
        super(context, "mb_ps_prize_setting.php");

        mMembCode = membCode;
        mPrizePayType = prizePayType;
    }

    @Override
    public RequestParams createReqParams(RequestParams params) {
        super.createReqParams(params);

        params.put("uMembCode", mMembCode);
        // The type is sent as decimal text, e.g. 2 becomes "2". This is the same integer form that
        // BBMLMGetPrizeSettingAPI parses back from memb_prize_pay_type.
        params.put("uPrizePayType", String.valueOf(mPrizePayType));

        return params;
    }

    @Override
    public boolean handleResponse(JSONObject response) throws JSONException {
        super.handleResponse(response);

        boolean result = false;

        if (getReturnStatus() == 1) {
            result = true;

        } else {
            handleError();
        }

        return result;
    }

}
