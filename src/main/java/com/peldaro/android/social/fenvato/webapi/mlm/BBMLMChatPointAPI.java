/*
 * Posts account and member codes to the chat points script with the language field turned on. On
 * status 1 it parses the data object into chatResponse, using integer and float fields. The base
 * handler runs first to set the status and data, the data object is logged before the status
 * check, and other statuses go to handleError.
 */
package com.peldaro.android.social.fenvato.webapi.mlm;

import android.content.Context;

import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.mlm.BBMLMChatResponse;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class BBMLMChatPointAPI extends BBMLMBaseWebAPI {

    private String mAccCode;
    private String mMembCode;

    /**
     * Null until a status-1 response arrives, and it may be partly filled when the return value is
     * false.
     */
    public BBMLMChatResponse chatResponse;

    public BBMLMChatPointAPI(Context context, String accCode, String membCode) {
        super(context, "mb_ps_chat.php");
        this.mAccCode = accCode;
        this.mMembCode = membCode;

        // Set in the constructor so the flag is on before createReqParams runs.
        addLanguageOption();
    }

    @Override
    public RequestParams createReqParams(RequestParams params) {
        super.createReqParams(params);
        params.put("acc_code", this.mAccCode);
        params.put("memb_code", this.mMembCode);

        return params;
    }

    @Override
    public boolean handleResponse(JSONObject response) throws JSONException {

        super.handleResponse(response);

        RemoteLogger.d(BBMLMChatPointAPI.class.getName(), "Chat API Response: statusCode = " + getReturnStatus() + "message = " + ((mResponseDataObj != null) ? mResponseDataObj.toString() : ""));

        boolean isSuccess;

        if (getReturnStatus() == 1) {
            isSuccess = true;

            // A parse failure leaves chatResponse partly filled, and the call returns false.
            try {
                chatResponse = new BBMLMChatResponse();
                // Numbers arrive as strings. "result" and "subcount" must be integer text: "4"
                // gives 4, but "2.0" throws and ends the parse. "cp" and "sub_cp" accept decimals
                // such as "3.5".
                chatResponse.result = Integer.parseInt(mResponseDataObj.getString("result"));
                chatResponse.cp = Float.parseFloat(mResponseDataObj.getString("cp"));
                chatResponse.subcount = Integer.parseInt(mResponseDataObj.getString("subcount"));
                chatResponse.subcp = Float.parseFloat(mResponseDataObj.getString("sub_cp"));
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
