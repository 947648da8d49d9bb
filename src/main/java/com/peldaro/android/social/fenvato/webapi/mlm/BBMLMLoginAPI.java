/*
 * Logs a member in with an id and password. On a return status of 1 it copies the member's profile
 * fields from the response into a new BBMLMLoginDetails. Any exception while reading those fields
 * sends control to handleError and makes the result false, so the caller sees success only when
 * every key it reads was found.
 */
package com.peldaro.android.social.fenvato.webapi.mlm;

import android.content.Context;

import com.peldaro.android.social.fenvato.model.mlm.BBMLMLoginDetails;
import com.peldaro.android.util.Utils;
import com.loopj.android.http.RequestParams;
import com.splunk.mint.Mint;

import org.json.JSONException;
import org.json.JSONObject;

public class BBMLMLoginAPI extends BBMLMBaseWebAPI {

    /**
     * This is created anew on each status-1 response. If parsing fails part way, it keeps the
     * fields set so far.
     */
    public BBMLMLoginDetails loginDetails;

    private String mUserID;
    private String mUserPassword;

    public BBMLMLoginAPI(Context context, String userID, String password) {
        super(context, "login.php");

        mUserID = userID;
        mUserPassword = password;
    }

    @Override
    public RequestParams createReqParams(RequestParams params) {
        super.createReqParams(params);

        params.put("txtId", mUserID);
        params.put("txtPassword", mUserPassword);

        return params;
    }

    @Override
    public boolean handleResponse(JSONObject response) throws JSONException {
        super.handleResponse(response);

        boolean result = false;

        if (getReturnStatus() == 1) {

            result = true;

            // Create an instance of the Login Details
            loginDetails = new BBMLMLoginDetails();

            try {
                loginDetails.membCode = mResponseDataObj.getString("memb_code");

                loginDetails.membId = mResponseDataObj.getString("memb_id");

                loginDetails.lastName = mResponseDataObj.getString("memb_last_name");
                loginDetails.firstName = mResponseDataObj.getString("memb_first_name");

                // Only the string "1" maps to true, and any other value reads as false. This
                // matches BBMLMSignupAPI, which sends "1" for true and "2" for false.
                loginDetails.genderType = mResponseDataObj.getString("memb_gender_type").equals("1");

                loginDetails.birthDate = mResponseDataObj.getString("memb_birth_date");
                loginDetails.email = mResponseDataObj.getString("memb_email");

                // A non-numeric country id is caught here, so it falls back to a default instead
                // of failing the login. A missing key still throws JSONException to the outer
                // catch.
                try {
                    loginDetails.countryType = Integer.parseInt(mResponseDataObj.getString("memb_country_id"));
                } catch (NumberFormatException nfe) {
                    // Fall back to a default country id
                    loginDetails.countryType = Integer.parseInt("188");
                }

                loginDetails.mobilePhoneCode = mResponseDataObj.getString("memb_mobile_phone_code");
                loginDetails.mobilePhoneNumber = mResponseDataObj.getString("memb_mobile_phone_number");

                // Set the BID to the login details
                loginDetails.subAccounts = mResponseDataObj.getString("bid");

                // An empty or null bid still counts as a successful login. It is only reported as
                // an event carrying the user id.
                if(Utils.isNullOrEmpty(loginDetails.subAccounts)) {
                    Mint.logEvent("MLM API returned null accounts: user_id = " + mUserID);
                }

            } catch (Exception e) {
                handleError();
                result = false;
            }

        } else {

            handleError();
            result = false;
        }

        return result;
    }
}
