/*
 * Fetches a member's account list from the "acc_list" array inside the data object. It rebuilds
 * mMLMAccounts with the code, status, ID, palmity flag and number of each entry. Base parsing runs
 * first, and a status other than 1 goes to handleError and leaves the list untouched.
 */
package com.peldaro.android.social.fenvato.webapi.mlm;

import android.content.Context;

import com.peldaro.android.social.fenvato.model.mlm.BBMLMAccount;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBMLMGetAccountListAPI extends BBMLMBaseWebAPI {
    private String mMembCode;

    public ArrayList<BBMLMAccount> mMLMAccounts = new ArrayList<>();

    public BBMLMGetAccountListAPI(Context context, String membCode) {
        super(context, "mb_get_acc_list.php");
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
        // Declared outside the loop but reset to 0 before use, so after the loop it equals the
        // array length.
        int index=0;

        if (getReturnStatus() == 1) {

            // Because the list is cleared before parsing, a parse that fails partway leaves only
            // the entries read so far.
            mMLMAccounts.clear();

            JSONArray accListArray = mResponseDataObj.getJSONArray("acc_list");
            for(index=0; index<accListArray.length(); index++) {

                JSONObject accObj = accListArray.getJSONObject(index);
                BBMLMAccount newAccount = new BBMLMAccount();
                newAccount.accCode = accObj.getString("acc_code");
                newAccount.accStatus = accObj.getString("acc_status");
                newAccount.accId = accObj.getString("acc_id");
                // Only "Y" means true. "acc_no" may be a number or a numeric string such as "42",
                // and anything else throws JSONException. Entries have no per-item try here, so
                // one bad entry ends the whole parse.
                newAccount.accIsPalmity = accObj.getString("acc_is_palmity").equals("Y");
                newAccount.accNo = accObj.getLong("acc_no");

                mMLMAccounts.add(newAccount);
            }

        } else {
            handleError();
            isSuccess = false;
        }

        return isSuccess;
    }
}
