package com.peldaro.android.social.fenvato.webapi.spaxtel;

import android.content.Context;

import com.google.gson.Gson;
import com.peldaro.android.social.fenvato.model.call.BBSpaxtelAccountItem;
import com.peldaro.android.social.fenvato.page.call.BBCallUtils;
import com.peldaro.android.util.Utils;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets the SIP device credentials of one DP account (1..3) of an account code. The account's
 * email and password are made from the code by BBCallUtils. On success accountItem holds the
 * credentials; an answer without a device user name counts as a failure.
 */
public class BBSpaxtelGetUserCredentialsAPI extends BBSpaxtelBaseWebAPI {

	public BBSpaxtelAccountItem accountItem;

	private String mEmail;
	private String mPassword;

	public BBSpaxtelGetUserCredentialsAPI(Context context, String accCode, int whichDP) {
		super(context, "user/credentials");

		mEmail = BBCallUtils.getInstance(context).getSpaxtelEmail(accCode, whichDP);
		mPassword = BBCallUtils.getInstance(context).getSpaxtelPassword(accCode);
	}

	@Override
	protected RequestParams createReqParams(RequestParams params) {
		super.createReqParams(params);

		params.put("email", mEmail);
		params.put("password", mPassword);

		return params;
	}

	@Override
	protected boolean handleResponse(JSONObject response) throws JSONException {
		if (!super.handleResponse(response)) {
			return false;
		}

		// The data object uses the item's own field names.
		accountItem = new Gson().fromJson(mResponseDataObj.toString(), BBSpaxtelAccountItem.class);

		return accountItem != null && !Utils.isNullOrEmpty(accountItem.deviceUserName);
	}
}
