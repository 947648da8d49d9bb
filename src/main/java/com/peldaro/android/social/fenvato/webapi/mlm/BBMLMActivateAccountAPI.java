/*
 * Sends an account activation request to the MLM gateway script and reports whether the server
 * returned status 1. The constructor captures the member, account, product, quantity, sponsor
 * account and pin. createReqParams adds these as form fields after the base class adds its
 * optional language field. handleResponse lets the base parse the status and message first.
 */
package com.peldaro.android.social.fenvato.webapi.mlm;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class BBMLMActivateAccountAPI extends BBMLMBaseWebAPI {

    private String mMembCode;
    private String mAccCode;
    private String mProdCode;
    private int mQuantity;
    private String mSponsorAccCode;
    private String mPin;

    public BBMLMActivateAccountAPI(Context context, String membCode, String accCode, String prodCode, int quantity, String sponsoreAccCode, String pin) {
        super(context, "mb_ps_memb_activate_acc.php");
        this.mMembCode = membCode;
        this.mAccCode = accCode;
        this.mProdCode = prodCode;
        this.mQuantity = quantity;
        this.mSponsorAccCode = sponsoreAccCode;
        mPin = pin;
    }

    @Override
    public RequestParams createReqParams(RequestParams params) {
        super.createReqParams(params);
        params.put("uMembCode", this.mMembCode);
        params.put("uAccCode", this.mAccCode);
        params.put("radProd", this.mProdCode);
        // The quantity is sent as its decimal text, so 3 becomes "3".
        params.put("txtProdQty", String.valueOf(this.mQuantity));
        params.put("optSponsorAcc", this.mSponsorAccCode);
        params.put("txtPin", mPin);
        return params;
    }

    @Override
    public boolean handleResponse(JSONObject response) throws JSONException {

        super.handleResponse(response);

        boolean isSuccess = true;

        // Any status other than 1 calls handleError and the call reports failure. On success no
        // data fields are read.
        if (getReturnStatus() != 1) {
            handleError();
            isSuccess = false;
        }

        return isSuccess;
    }
}
