/*
 * Fetches a member's current prize setting and stores it as one BBMLMPrizeSetting in the public
 * prizeSetting field. The member code is added to the request. The response is parsed only when
 * the return status is 1, and any other status goes to handleError and returns false.
 */
package com.peldaro.android.social.fenvato.webapi.mlm;

import android.content.Context;

import com.peldaro.android.social.fenvato.model.mlm.BBMLMPrizeSetting;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class BBMLMGetPrizeSettingAPI extends BBMLMBaseWebAPI {

    /**
     * This stays null until a status-1 response arrives, and each such response replaces it with a
     * new object.
     */
    public BBMLMPrizeSetting prizeSetting;

    private String mMembCode;

    public BBMLMGetPrizeSettingAPI(Context context, String membCode) {
        super(context, "mb_get_prize_setting.php");

        mMembCode = membCode;
    }

    @Override
    public RequestParams createReqParams(RequestParams params) {
        super.createReqParams(params);

        params.put("uMembCode", mMembCode);

        return params;
    }

    @Override
    public boolean handleResponse(JSONObject response) throws JSONException {
        super.handleResponse(response);

        boolean result = false;

        if (getReturnStatus() == 1) {

            result = true;

            // A parse failure leaves prizeSetting partly filled, e.g. with the pay type set but the
            // counts left at their defaults, and the call returns false.
            try {

                prizeSetting = new BBMLMPrizeSetting();

                prizeSetting.prizePayType = Integer.valueOf(mResponseDataObj.getString("memb_prize_pay_type"));
                // The count is parsed as a float but the balance as an integer, so a balance such
                // as "2.5" throws NumberFormatException and the method returns false.
                prizeSetting.prizeCount = Float.valueOf(mResponseDataObj.getString("acc_prize_count"));
                prizeSetting.prizeCountBalance = Integer.valueOf(mResponseDataObj.getString("acc_prize_count_balance"));

            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }

        } else {

            handleError();
        }

        return result;
    }

}
