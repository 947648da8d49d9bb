/*
 * Fetches a member's prize pay options and turns each entry into a BBMLMPrizePay in the public
 * prizePayList. createReqParams adds the member code to the inherited parameters. handleResponse
 * reads the list only when the return status is 1, and otherwise hands control to handleError and
 * returns false.
 */
package com.peldaro.android.social.fenvato.webapi.mlm;

import android.content.Context;

import com.peldaro.android.social.fenvato.model.mlm.BBMLMPrizePay;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBMLMGetPrizePayListAPI extends BBMLMBaseWebAPI {

    /**
     * Callers read this after a successful response. It is emptied at the start of each parse, so
     * reusing the object does not pile up old entries.
     */
    public ArrayList<BBMLMPrizePay> prizePayList = new ArrayList<BBMLMPrizePay>();

    private String mMembCode;

    public BBMLMGetPrizePayListAPI(Context context, String membCode) {
        super(context, "mb_get_prize_setting_list.php");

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

            // Parse the Prize Pay List
            JSONArray prizePayListObj = mResponseDataObj.getJSONArray("prize_pay_list");

            prizePayList.clear();
            for (int i = 0; i < prizePayListObj.length(); i++) {

                // A malformed entry, e.g. a prize_pay_type of "abc", is logged and dropped. The
                // others are still added and the result stays true.
                try {
                    JSONObject prizeObj = prizePayListObj.getJSONObject(i);

                    BBMLMPrizePay prizePayItem = new BBMLMPrizePay();

                    prizePayItem.payType = Integer.parseInt(prizeObj.getString("prize_pay_type"));
                    prizePayItem.payTitle = prizeObj.getString("prize_pay_title");

                    prizePayList.add(prizePayItem);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {

            handleError();
        }

        return result;
    }

}
