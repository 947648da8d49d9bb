/*
 * Shared base for requests to the MLM gateway. It joins each script path to the gateway URL, can
 * add a language code parameter, and parses the common response envelope. Subclasses call
 * super.createReqParams before adding their fields, and super.handleResponse before reading data.
 * That second call fills the data object or array, the sub-account list, the return status and the
 * message. Success means a return status of 1, and getErrorMsg returns the server's message.
 */
package com.peldaro.android.social.fenvato.webapi.mlm;

import android.content.Context;

import com.peldaro.android.social.fenvato.BBAppSetting;
import com.peldaro.android.social.fenvato.common.BBConst;
import com.peldaro.android.social.fenvato.webapi.BBBaseWebAPI;
import com.loopj.android.http.RequestParams;
import com.splunk.mint.Mint;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BBMLMBaseWebAPI extends BBBaseWebAPI<BBMLMBaseWebAPI> {

    /**
     * Set only when "data" is an object, so subclasses should read it only after seeing status 1.
     */
    protected JSONObject mResponseDataObj;
    protected JSONArray mResponseSubAccountList;
    /**
     * Set only when "data" is an array; a response whose data is an object leaves this field
     * unchanged.
     */
    protected JSONArray mResponseDataArray;

    /**
     * Defaults to 0, so a first response without "return_status" counts as failure.
     */
    private int mReturnStatus;

    /**
     * Off by default. addLanguageOption must be called before the request params are built, which
     * the chat APIs do in their constructors.
     */
    private boolean mAddLangReqParm = false;
    private String mLangParamName = "lang_code";

    private String mReturnMessage = "";

    public BBMLMBaseWebAPI(Context context, String apiPath) {
        super(context, apiPath);
    }

    @Override
    protected String getAbsoluteUrl(String path) {
        return BBConst.MLM_GATEWAY_URL + path;
    }

    public void addLanguageOption() {
        addLanguageOption(mLangParamName);
    }

    /**
     * Turns on the language field under the given name. The no-argument overload keeps the current
     * name, which is "lang_code" unless it has been changed.
     */
    public void addLanguageOption(String langParamName) {
        mAddLangReqParm = true;
        mLangParamName = langParamName;
    }

    public int getReturnStatus() {
        return mReturnStatus;
    }

    public String getReturnMessage() {
        return mReturnMessage;
    }

    @Override
    public boolean isSuccess() {
        return (getReturnStatus() == 1);
    }

    @Override
    public String getErrorMsg() {
        return getReturnMessage();
    }

    @Override
    protected RequestParams createReqParams(RequestParams params) {

        if (mAddLangReqParm) {
            params.put(mLangParamName, getLanguageCode());
        }

        return params;
    }

    /**
     * Maps the app locale to the gateway's language code. Chinese outside TW, such as zh-CN or
     * zh-HK, gives "2"; zh-TW gives "3"; Japanese gives "5". Any other language, and any
     * exception, gives "1".
     */
    public String getLanguageCode() {

        String langCode = "1";

        try {
            Locale locale = BBAppSetting.getInstance(mContext).getLocale();

            // Chinese is Simplified unless the country is Taiwan.
            if (locale.getLanguage().equals(Locale.CHINA.getLanguage()) && !locale.getCountry().equals(Locale.TAIWAN.getCountry())) {
                langCode = "2";

            } else if (locale.getLanguage().equals(Locale.TAIWAN.getLanguage())) {
                langCode = "3";

            } else if (locale.getLanguage().equals(Locale.JAPAN.getLanguage())) {
                langCode = "5";

            } else {
                langCode = "1";
            }

        } catch (Exception e) {
            // The failure is logged and the default "1" is returned.
            Mint.logException(e);
        }

        return langCode;
    }

    @Override
    protected boolean handleResponse(JSONObject response) throws JSONException {

        try {
            // Each lookup has its own try, so a missing or wrongly typed field doesn't stop the
            // others. "data" may be an object or an array, and only the matching field is set.
            mResponseDataObj = response.getJSONObject("data");

            // Set ResponseSubAccountList
            mResponseSubAccountList = mResponseDataObj.getJSONArray("bid");
        } catch (JSONException e) {
            // Do nothing
        }

        try {
            mResponseDataArray = response.getJSONArray("data");
        } catch (JSONException e) {
            // Do nothing
        }

        try {
            // If "return_status" is missing, the message is not read either, and both keep their
            // earlier values.
            mReturnStatus = response.getInt("return_status");
            mReturnMessage = response.getString("return_message");
        } catch (JSONException e) {
            // Do nothing
        }

        return isSuccess();
    }
}
