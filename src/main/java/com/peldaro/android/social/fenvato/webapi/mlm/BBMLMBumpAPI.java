/*
 * Posts two account codes and a member code to the bump script. On status 1 it converts the data
 * object into a BBMLMBumpResponse, exposed through the public bumpResponse field. Base parsing
 * runs first so that the status and mResponseDataObj are ready, and a status other than 1 goes to
 * handleError.
 */
package com.peldaro.android.social.fenvato.webapi.mlm;

import android.content.Context;

import com.peldaro.android.social.fenvato.model.mlm.BBMLMBumpResponse;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class BBMLMBumpAPI extends BBMLMBaseWebAPI {

    private String mAccCodeA;
    private String mAccCodeB;
    private String mMembCode;

    /**
     * Stays null until a status-1 response is handled. After a parse failure it holds a partly
     * filled object, so check the return value before reading it.
     */
    public BBMLMBumpResponse bumpResponse;


    public BBMLMBumpAPI(Context context, String accCodeA, String accCodeB,
                        String membCode) {
        super(context, "mb_ps_bump.php");
        this.mAccCodeA = accCodeA;
        this.mAccCodeB = accCodeB;
        this.mMembCode = membCode;
    }

    @Override
    public RequestParams createReqParams(RequestParams params) {

        super.createReqParams(params);
        params.put("acc_code_a", this.mAccCodeA);
        params.put("acc_code_b", this.mAccCodeB);
        params.put("memb_code", this.mMembCode);

        return params;
    }

    @Override
    public boolean handleResponse(JSONObject response) throws JSONException {

        super.handleResponse(response);
        boolean isSuccess = true;

        // If "data" was never an object, mResponseDataObj is still null here. The read then fails
        // inside the try below, and the call returns false.
        if (getReturnStatus() == 1) {

            // Create Bump Response
            try {

                bumpResponse = new BBMLMBumpResponse();
                // Values arrive as strings and are parsed one by one. A missing key or bad number
                // stops filling there, leaving later fields at defaults, and the call
                // returns false.
                bumpResponse.resultA = Integer.parseInt(mResponseDataObj.getString("result_a"));
                // For example, "bbc_a": "12.5" becomes 12.5f. A non-numeric string throws
                // NumberFormatException, which is caught below.
                bumpResponse.bbcA = Float.parseFloat(mResponseDataObj.getString("bbc_a"));
                bumpResponse.vpA = Float.parseFloat(mResponseDataObj.getString("vp_a"));
                bumpResponse.subCountA = Float.parseFloat(mResponseDataObj.getString("subcount_a"));
                bumpResponse.subVPA = Float.parseFloat(mResponseDataObj.getString("sub_vp_a"));
                bumpResponse.hpA = Float.parseFloat(mResponseDataObj.getString("hp_a"));
                bumpResponse.fpA = Float.parseFloat(mResponseDataObj.getString("fp_a"));
                bumpResponse.status = mResponseDataObj.getString("status");
                bumpResponse.msg = mResponseDataObj.getString("msg");
            } catch (Exception e) {
                e.printStackTrace();
                isSuccess = false;
            }

        } else {
            handleError();
            isSuccess = false;
        }

        return isSuccess;
    }
}
