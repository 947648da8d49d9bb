/*
 * Asks for the balance of the account with the given nsn. createReqParams adds nsn to the base
 * parameters. handleResponse reads data.balance only after the base class has accepted the status,
 * so mResponseDataObj is not null there. getDouble throws JSONException if the balance is missing
 * or not numeric.
 */
package com.peldaro.android.social.fenvato.webapi.spaxtel;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets the balance of the account whose DID (nsn) is given. On success resultBalance holds it.
 */
public class BBSpaxtelGetBalanceAPI extends BBSpaxtelBaseWebAPI {

	public double resultBalance;

	private String mNsn;

	public BBSpaxtelGetBalanceAPI(Context context, String nsn) {
		super(context, "balance");

		mNsn = nsn;
	}

	@Override
	protected RequestParams createReqParams(RequestParams params) {
		super.createReqParams(params);

		params.put("nsn", mNsn);

		return params;
	}

	@Override
	protected boolean handleResponse(JSONObject response) throws JSONException {
		if (!super.handleResponse(response)) {
			return false;
		}

		resultBalance = mResponseDataObj.getDouble("balance");
		return true;
	}
}
