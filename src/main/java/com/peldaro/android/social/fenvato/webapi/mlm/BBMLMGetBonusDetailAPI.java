/*
 * Fetches per-day bonus details for one account and bonus type, and rebuilds bonusDetailList from
 * the "bonus_list" array in the data object. The bonus type given at construction is sent as a
 * request field. It also decides which amount fields each entry is read with. A bad entry is
 * skipped on its own, a missing "bonus_list" throws, and a status other than 1 goes to handleError
 * and returns false.
 */
package com.peldaro.android.social.fenvato.webapi.mlm;

import android.content.Context;

import com.peldaro.android.social.fenvato.model.mlm.BBMLMBonus;
import com.peldaro.android.social.fenvato.model.mlm.BBMLMBonusDetail;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBMLMGetBonusDetailAPI extends BBMLMBaseWebAPI {

    private String mMembCode;
    private String mAccCode;
    /**
     * Compared with BBMLMBonus.BONUS_TYPE_SPONSORING_ID and sent as decimal text, so a type of 2
     * goes out as "2".
     */
    private int mBonusType;
    public ArrayList<BBMLMBonusDetail> bonusDetailList = new ArrayList<>();

    public BBMLMGetBonusDetailAPI(Context context, String membCode, String accCode, int bonusType) {
        super(context, "mb_get_bonus_detail.php");
        this.mMembCode = membCode;
        this.mAccCode = accCode;
        this.mBonusType = bonusType;
    }

    @Override
    public RequestParams createReqParams(RequestParams params) {

        super.createReqParams(params);
        params.put("uMembCode", this.mMembCode);
        params.put("uAccCode", this.mAccCode);
        params.put("uBonusType", String.valueOf(this.mBonusType));

        return params;
    }

    @Override
    public boolean handleResponse(JSONObject response) throws JSONException {

        super.handleResponse(response);
        boolean isSuccess = true;

        if (getReturnStatus() == 1) {

            // Read before clearing, so if this key is missing the exception propagates and the old
            // list stays.
            JSONArray bonusDetailListObj = mResponseDataObj.getJSONArray("bonus_list");

            bonusDetailList.clear();

            for (int i = 0; i < bonusDetailListObj.length(); i++) {

                // The per-entry try drops one malformed entry while the others still load, and the
                // method still returns true.
                try {

                    JSONObject bonusDetailObj = bonusDetailListObj.getJSONObject(i);
                    BBMLMBonusDetail bonusDetail = new BBMLMBonusDetail();

                    bonusDetail.bonusDate = bonusDetailObj.getString("bonus_date");
                    bonusDetail.a1AccId = bonusDetailObj.getString("a1_acc_id");
                    bonusDetail.a2AccId = bonusDetailObj.getString("a2_acc_id");

                    // Sponsoring entries fill only the sb fields. Every other type fills the lb
                    // fields, including a level, and leaves the sb fields unset.
                    if (mBonusType == BBMLMBonus.BONUS_TYPE_SPONSORING_ID) {
                        bonusDetail.sbAmt = bonusDetailObj.getString("sb_amt");
                        bonusDetail.sbFee = bonusDetailObj.getString("sb_fee");
                        bonusDetail.sbNetAmt = bonusDetailObj.getString("sb_net_amt");
                    } else {
                        bonusDetail.lbLvl = bonusDetailObj.getString("lb_lvl");
                        bonusDetail.lbAmt = bonusDetailObj.getString("lb_amt");
                        bonusDetail.lbFee = bonusDetailObj.getString("lb_fee");
                        bonusDetail.lbNetAmt = bonusDetailObj.getString("lb_net_amt");
                    }

                    bonusDetailList.add(bonusDetail);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            handleError();
            isSuccess = false;
        }

        return isSuccess;
    }
}
