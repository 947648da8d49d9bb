/*
 * Submits a purchase of a product, in a given quantity, for a member's account, sent together with
 * a PIN. The language option is added at construction. No data from the response is read: success
 * means a return status of 1, and anything else goes to handleError and returns false.
 */
package com.peldaro.android.social.fenvato.webapi.mlm;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class BBMLMPurchaseAccountAPI extends BBMLMBaseWebAPI {

    private String mMembCode;
    private String mAccCode;
    private String mProdCode;
    private int mQuantity;
    private String mPin;

    public BBMLMPurchaseAccountAPI(Context context, String membCode, String accCode, String prodCode, int quantity, String pin) {
        super(context, "mb_ps_memb_purchase_acc.php");

        mMembCode = membCode;
        mAccCode = accCode;
        mProdCode = prodCode;
        mQuantity = quantity;
        mPin = pin;

        addLanguageOption();
    }

    @Override
    public RequestParams createReqParams(RequestParams params) {
        super.createReqParams(params);

        params.put("uMembCode", mMembCode);
        params.put("uAccCode", mAccCode);
        params.put("radProd", mProdCode);
        // The quantity is sent as decimal text, e.g. 3 becomes "3".
        params.put("txtProdQty", String.valueOf(mQuantity));
        params.put("txtPin", mPin);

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
