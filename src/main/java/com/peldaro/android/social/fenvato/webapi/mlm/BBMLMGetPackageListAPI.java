/*
 * Fetches the packages open to a member, filtered by whether the account is active, and rebuilds
 * packageList from the "package_list" array in the data object. Each entry is copied into a
 * BBMLMPackage with code, ID, both names, description, cm text and price, and an entry that fails
 * is skipped. Base parsing runs first, and a status other than 1 goes to handleError.
 */
package com.peldaro.android.social.fenvato.webapi.mlm;

import android.content.Context;

import com.peldaro.android.social.fenvato.model.mlm.BBMLMPackage;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBMLMGetPackageListAPI extends BBMLMBaseWebAPI {

    private String mMembCode;
    /**
     * Decides the "uType" value sent: true sends "1" and false sends "2".
     */
    private boolean mIsActiveAccount;
    public ArrayList<BBMLMPackage> packageList = new ArrayList<>();

    public BBMLMGetPackageListAPI(Context context, String membCode, boolean isActiveAccount) {
        super(context, "mb_get_package_list.php");
        this.mMembCode = membCode;
        mIsActiveAccount = isActiveAccount;
    }

    @Override
    public RequestParams createReqParams(RequestParams params) {

        super.createReqParams(params);
        params.put("uMembCode", this.mMembCode);
        params.put("uType", mIsActiveAccount ? "1" : "2"); // 1=active, 2=inactive

        return params;
    }

    @Override
    public boolean handleResponse(JSONObject response) throws JSONException {

        super.handleResponse(response);
        boolean isSuccess = true;

        if (getReturnStatus() == 1) {

            // Read before clearing, so a missing "package_list" throws and leaves the old list in
            // place.
            JSONArray packageListObj = mResponseDataObj.getJSONArray("package_list");

            packageList.clear();

            for (int i = 0; i < packageListObj.length(); i++) {

                // The per-entry try drops a bad entry, such as one with a non-numeric price, while
                // the rest load, and the call still returns true.
                try {

                    JSONObject packageObj = packageListObj.getJSONObject(i);
                    BBMLMPackage packageItem = new BBMLMPackage();

                    packageItem.code = packageObj.getString("prod_code");
                    packageItem.id = packageObj.getString("prod_id");
                    packageItem.name = packageObj.getString("ld_prod_name");
                    packageItem.nameOri = packageObj.getString("ld_prod_name_ori");
                    packageItem.description = packageObj.getString("ld_prod_desc");
                    packageItem.cm = packageObj.getString("ld_prod_cm");
                    // The price arrives as text, so "99.90" becomes 99.9f. Float.parseFloat also
                    // accepts forms such as "1e2".
                    packageItem.priceAmt = Float.parseFloat(packageObj.getString("prod_price_amt"));

                    packageList.add(packageItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            handleError();
            isSuccess = false;
        }

        return isSuccess;
    }
}
