/*
 * Fetches a bonus summary for one account and rebuilds bonusList from the "bonus_list" array in
 * the data object, with one BBMLMBonus per entry. A bad entry is skipped on its own. A status
 * other than 1 goes to handleError(response), the overload that receives the raw response.
 */
package com.peldaro.android.social.fenvato.webapi.mlm;

import android.content.Context;

import com.peldaro.android.social.fenvato.model.mlm.BBMLMBonus;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBMLMGetBonusListAPI extends BBMLMBaseWebAPI {

    private String mMembCode;
    private String mAccCode;
    public ArrayList<BBMLMBonus> bonusList = new ArrayList<>();

    public BBMLMGetBonusListAPI(Context context, String membCode, String accCode) {
        super(context, "mb_get_bonus_summary.php");
        this.mMembCode = membCode;
        this.mAccCode = accCode;
    }

    @Override
    public RequestParams createReqParams(RequestParams params) {

        super.createReqParams(params);
        params.put("uMembCode", this.mMembCode);
        params.put("uAccCode", this.mAccCode);

        return params;
    }

    @Override
    public boolean handleResponse(JSONObject response) throws JSONException {

        super.handleResponse(response);
        boolean isSuccess = true;

        if (getReturnStatus() == 1) {

            // Read before clearing, so a missing array throws and the old list stays as it was.
            JSONArray bonusListObj = mResponseDataObj.getJSONArray("bonus_list");

            bonusList.clear();

            for (int i = 0; i < bonusListObj.length(); i++) {

                try {

                    JSONObject bonusObj = bonusListObj.getJSONObject(i);
                    BBMLMBonus bonusItem = new BBMLMBonus();

                    bonusItem.bonusType = bonusObj.getString("bonus_type");
                    // The accumulated amount comes first; "today_bonus_amount" is parsed only when
                    // "accu_bonus_amount" is null or absent. Either way the result goes into
                    // todayBonusAmount, so {"accu_bonus_amount":"150.5"} gives 150.5 even when a
                    // today amount is present.
                    if (bonusObj.isNull("accu_bonus_amount"))
                        bonusItem.todayBonusAmount = Float.parseFloat(bonusObj.getString("today_bonus_amount"));
                    else
                        bonusItem.todayBonusAmount = Float.parseFloat(bonusObj.getString("accu_bonus_amount"));

                    bonusList.add(bonusItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            handleError(response);
            isSuccess = false;
        }

        return isSuccess;
    }
}
