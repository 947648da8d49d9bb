/*
 * Lists a member's accounts. On status 1, each element of the top-level "data" array becomes a
 * BBMLMAccount with code, ID and alias, collected into mMLMAccounts. It reads mResponseDataArray,
 * so "data" must be an array for this call.
 */
package com.peldaro.android.social.fenvato.webapi.mlm;

import android.content.Context;

import com.peldaro.android.social.fenvato.model.mlm.BBMLMAccount;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BBMLMGetAccountByMemberIDAPI extends BBMLMBaseWebAPI {
    private String mMembCode;

    public ArrayList<BBMLMAccount> mMLMAccounts = new ArrayList<>();

    public BBMLMGetAccountByMemberIDAPI(Context context, String membCode) {
        super(context, "mb_get_acc_by_id.php");
        this.mMembCode = membCode;
    }

    @Override
    public RequestParams createReqParams(RequestParams params) {
        super.createReqParams(params);
        params.put("uMembCode", this.mMembCode);

        return params;
    }

    @Override
    public boolean handleResponse(JSONObject response) throws JSONException {

        super.handleResponse(response);

        boolean isSuccess = true;

        if (getReturnStatus() == 1) {

            // Cleared first so repeated calls don't add duplicates. When the status is not 1, the
            // earlier list is kept.
            mMLMAccounts.clear();

            // If "data" was never an array, mResponseDataArray is null and this throws
            // NullPointerException. An empty array gives an empty list. A missing key in any
            // element throws JSONException, and the accounts before it stay in the list.
            for(int i=0; i<mResponseDataArray.length(); i++) {

                JSONObject accObj = mResponseDataArray.getJSONObject(i);
                BBMLMAccount newAccount = new BBMLMAccount();
                newAccount.accCode = accObj.getString("acc_code");
                newAccount.accId = accObj.getString("acc_id");
                newAccount.accAlias = accObj.getString("acc_alias");

                mMLMAccounts.add(newAccount);
            }

        } else {
            handleError();
            isSuccess = false;
        }

        return isSuccess;
    }
}
