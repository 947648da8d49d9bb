package com.peldaro.android.social.fenvato.webapi.spaxtel;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets the per-minute rate to an E.164 number for the account with the given email. On success
 * resultRate holds it.
 */
public class BBSpaxtelCheckRateAPI extends BBSpaxtelBaseWebAPI {

	public double resultRate;

	private String mEmail;
	private String mNumber;

	public BBSpaxtelCheckRateAPI(Context context, String email, String number) {
		super(context, "rate");

		mEmail = email;
		mNumber = number;
	}

	@Override
	protected RequestParams createReqParams(RequestParams params) {
		super.createReqParams(params);

		params.put("email", mEmail);
		params.put("number", mNumber);

		return params;
	}

	@Override
	protected boolean handleResponse(JSONObject response) throws JSONException {
		if (!super.handleResponse(response)) {
			return false;
		}

		resultRate = mResponseDataObj.getDouble("rate");
		return true;
	}
}
