/*
 * Fetches a member's wallets of one type and fills the public walletList with BBMLMWallet items.
 * The request always carries the member code and wallet type, and carries the account code only
 * when one is given. The language option is added at construction. With an account code, the
 * response data is a single object, which handleResponse wraps into a one-element array so that
 * one loop parses both shapes.
 */
package com.peldaro.android.social.fenvato.webapi.mlm;

import android.content.Context;

import com.peldaro.android.social.fenvato.model.mlm.BBMLMWallet;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBMLMGetWalletListByTypeAPI extends BBMLMBaseWebAPI {

    public ArrayList<BBMLMWallet> walletList = new ArrayList<BBMLMWallet>();

    private String mMembCode;
    private String mAccCode;
    private String mWalletType;

    public BBMLMGetWalletListByTypeAPI(Context context, String membCode, String accCode, String walletType) {
        super(context, "mb_get_wallet_by_type.php");

        mMembCode = membCode;
        mAccCode = accCode;
        mWalletType = walletType;

        addLanguageOption();
    }

    @Override
    public RequestParams createReqParams(RequestParams params) {
        super.createReqParams(params);

        params.put("uMembCode", mMembCode);

        // With a null account code, uAccCode is left out and handleResponse reads the wallets
        // straight from mResponseDataArray.
        if (mAccCode != null) {
            params.put("uAccCode", mAccCode);
        }

        params.put("uWalletType", mWalletType);

        return params;
    }

    @Override
    public boolean handleResponse(JSONObject response) throws JSONException {
        super.handleResponse(response);

        boolean result = false;

        if (getReturnStatus() == 1) {

            result = true;

            walletList.clear();

            if (mAccCode != null) {
                // This assertion requires that no array came back when an account code was sent.
                // If one did, junit's Assert throws before the array could be overwritten.
                Assert.assertTrue(mResponseDataArray == null);

                mResponseDataArray = new JSONArray();
                mResponseDataArray.put(mResponseDataObj);
            }

            for (int i = 0; i < mResponseDataArray.length(); i++) {
                try {

                    JSONObject walletObj = mResponseDataArray.getJSONObject(i);

                    BBMLMWallet walletItem = new BBMLMWallet();

                    walletItem.type = walletObj.getString("wt_type");
                    walletItem.name = walletObj.getString("wt_name");
                    walletItem.code = walletObj.getString("wt_code");
                    // Amounts arrive as strings and are parsed as floats, e.g. "12.50" becomes
                    // 12.5f. A non-numeric value drops only this wallet, and the result stays
                    // true.
                    walletItem.amt = Float.parseFloat(walletObj.getString("wt_amt"));
                    walletItem.balance = Float.parseFloat(walletObj.getString("wt_balance"));
                    walletItem.floatAmt = Float.parseFloat(walletObj.getString("wt_float_amt"));

                    walletList.add(walletItem);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            handleError();
        }

        return result;
    }

}
