/*
 * Triggers a callback call that links two numbers. createReqParams copies every field of the
 * parameter object into the request. handleResponse reads data.balance only when the base class
 * reports success, which guarantees a data object.
 */
package com.peldaro.android.social.fenvato.webapi.spaxtel;

import android.content.Context;

import com.peldaro.android.social.fenvato.model.call.BBSpaxtelTriggerCallParm;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks Spaxtel to call the callback number and connect it to the destination number (POST). On
 * success resultBalance holds the account's balance.
 */
public class BBSpaxtelTriggerCallAPI extends BBSpaxtelBaseWebAPI {

	public double resultBalance;

	private BBSpaxtelTriggerCallParm mParm;

	public BBSpaxtelTriggerCallAPI(Context context, BBSpaxtelTriggerCallParm parm) {
		super(context, "call/trigger");

		mParm = parm;
		setRequestMethod(false);
	}

	@Override
	protected RequestParams createReqParams(RequestParams params) {
		super.createReqParams(params);

		// RequestParams receives the numeric fields version and serviceLevel as decimal strings.
		// The string fields are passed unchanged.
		params.put("version", String.valueOf(mParm.version));
		params.put("did", mParm.did);
		params.put("password", mParm.password);
		params.put("callback_number", mParm.callbackNumber);
		params.put("destination_number", mParm.destinationNumber);
		params.put("origin", mParm.origin);
		params.put("service_level", String.valueOf(mParm.serviceLevel));

		return params;
	}

	@Override
	protected boolean handleResponse(JSONObject response) throws JSONException {
		if (!super.handleResponse(response)) {
			return false;
		}

		// getDouble throws JSONException when balance is absent or not numeric, so a successful
		// status alone does not guarantee a result.
		resultBalance = mResponseDataObj.getDouble("balance");
		return true;
	}
}
