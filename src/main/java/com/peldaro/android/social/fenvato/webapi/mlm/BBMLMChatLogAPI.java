/*
 * Fetches the chat log for one account with the language field turned on. On status 1 it copies
 * the account code, date and win flag from the data object into chatLogResponse. Base parsing runs
 * first, the data object is logged before the status check, and any other status goes to
 * handleError.
 */
package com.peldaro.android.social.fenvato.webapi.mlm;

import android.content.Context;

import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.mlm.BBMLMChatLogResponse;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class BBMLMChatLogAPI extends BBMLMBaseWebAPI {

    private String mAccCode;

    public BBMLMChatLogResponse chatLogResponse;

    public BBMLMChatLogAPI(Context context, String accCode) {
        super(context, "mb_get_chat_log.php");
        this.mAccCode = accCode;

        // Turning this on here, before any request is built, makes the base add "lang_code" with
        // the locale's code.
        addLanguageOption();
    }

    @Override
    public RequestParams createReqParams(RequestParams params) {
        super.createReqParams(params);
        params.put("uAccCode", this.mAccCode);
        return params;
    }

    @Override
    public boolean handleResponse(JSONObject response) throws JSONException {

        super.handleResponse(response);

        // Logs the data object even when the status is not 1. If no data object was parsed, an
        // empty string is logged in its place.
        RemoteLogger.d(BBMLMChatLogAPI.class.getName(), "Chat API Response: statusCode = " + getReturnStatus() + "message = " + ((mResponseDataObj != null) ? mResponseDataObj.toString() : ""));

        boolean isSuccess;

        if (getReturnStatus() == 1) {
            isSuccess = true;

            // A missing key stops filling and leaves chatLogResponse partly set, and the call
            // returns false.
            try {
                chatLogResponse = new BBMLMChatLogResponse();
                chatLogResponse.accCode = mResponseDataObj.getString("chat_acc_code");
                chatLogResponse.latestRewardedDate = mResponseDataObj.getString("chat_date");
                // Only the exact string "1" counts as a win; "0", "true" or any other value gives
                // false.
                chatLogResponse.isWin = mResponseDataObj.getString("chat_status").equals("1");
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
