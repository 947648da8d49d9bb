/*
 * Registers a new member from a BBUserItem by mapping its fields onto the server's form parameter
 * names. On a return status of 1 it stores the returned member code and sub-account list in public
 * fields. Any other status goes to handleError.
 */
package com.peldaro.android.social.fenvato.webapi.mlm;

import android.content.Context;

import com.peldaro.android.social.fenvato.model.BBCountry;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class BBMLMSignupAPI extends BBMLMBaseWebAPI {

    public String membCode;
    public String subAccounts;

    private BBUserItem mUserItem;

    public BBMLMSignupAPI(Context context, BBUserItem userItem) {
        super(context, "registration.php");

        mUserItem = userItem;
    }

    @Override
    public RequestParams createReqParams(RequestParams params) {
        super.createReqParams(params);

        params.put("txtFname", mUserItem.firstName);
        params.put("txtLname", mUserItem.lastName);

        // Gender true is sent as "1" and false as "2", the coding that BBMLMLoginAPI reads back.
        if (mUserItem.gender) {
            params.put("optGender", String.valueOf("1"));
        } else {
            params.put("optGender", String.valueOf("2"));
        }

        params.put("txtId", mUserItem.userId);
        params.put("txtPassword", mUserItem.password);

        // The user's ISO country code is first turned into the internal code that BBCountry holds,
        // then sent as text.
        params.put("optCountry", String.valueOf(BBCountry.getInstance(mContext).getInternalCountryCode(mUserItem.countryIsoCode)));

        params.put("txtPhoneMobileCode", mUserItem.mobileNumberCountryCode);
        params.put("txtPhoneMobile", mUserItem.mobileNumber);
        params.put("txtEmail", mUserItem.email);

        return params;
    }

    @Override
    public boolean handleResponse(JSONObject response) throws JSONException {
        super.handleResponse(response);

        boolean result = false;

        if (getReturnStatus() == 1) {
            result = true;

            // If the status is 1 but there is no data object, the call still returns true and
            // leaves membCode and subAccounts null. A missing memb_code key throws JSONException
            // out of this method.
            if (mResponseDataObj != null) {
                membCode = mResponseDataObj.getString("memb_code");
                subAccounts = mResponseSubAccountList.toString();
            }

        } else {
            handleError();
        }

        return result;
    }

}
