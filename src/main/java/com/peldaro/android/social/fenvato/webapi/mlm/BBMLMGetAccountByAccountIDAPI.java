/*
 * Looks up one account by member code and account ID. On status 1 it copies the account's fields
 * from the data object into the public mlmAccount. Base parsing runs first, and any other status
 * goes to handleError.
 */
package com.peldaro.android.social.fenvato.webapi.mlm;

import android.content.Context;

import com.peldaro.android.social.fenvato.model.mlm.BBMLMAccount;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class BBMLMGetAccountByAccountIDAPI extends BBMLMBaseWebAPI {
    private String mMembCode;
    private String mAccId;

    /**
     * Created once and overwritten field by field, so reusing this instance updates the same
     * object.
     */
    public BBMLMAccount mlmAccount = new BBMLMAccount();

    public BBMLMGetAccountByAccountIDAPI(Context context, String membCode, String accId) {
        super(context, "mb_get_acc_by_acc_id.php");
        this.mMembCode = membCode;
        this.mAccId = accId;
    }

    @Override
    public RequestParams createReqParams(RequestParams params) {
        super.createReqParams(params);
        params.put("uMembCode", this.mMembCode);
        params.put("txtAccId", this.mAccId);

        return params;
    }

    @Override
    public boolean handleResponse(JSONObject response) throws JSONException {
        super.handleResponse(response);

        boolean isSuccess = true;
        if (getReturnStatus() == 1) {

            // These reads are not in a try. A missing key or a non-numeric "acc_no" throws
            // JSONException out of this method, and mlmAccount keeps the fields set before the
            // failure.
            mlmAccount.accCode = mResponseDataObj.getString("acc_code");
            mlmAccount.accId = mResponseDataObj.getString("acc_id");
            mlmAccount.accAlias = mResponseDataObj.getString("acc_alias");
            mlmAccount.accStatus = mResponseDataObj.getString("acc_status");
            mlmAccount.accNo = mResponseDataObj.getLong("acc_no");
            // Only "Y" counts as true; "y", "N" or anything else gives false.
            mlmAccount.accIsPalmity = mResponseDataObj.getString("acc_is_palmity").equals("Y");
        } else {
            handleError();
            isSuccess = false;
        }
        return isSuccess;
    }
}
