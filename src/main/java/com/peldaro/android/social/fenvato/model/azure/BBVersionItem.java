/*
 * Gson-mapped version record carrying latest and minimum-required versions for Android and iOS,
 * plus three deprecated fields that are still mapped. getLocalAzureVersion builds a single cached
 * record of the same type from the installed app's version code and name, obtained through Utils.
 * setAzureFields refreshes any instance in place, including the cached one, from another record.
 */
package com.peldaro.android.social.fenvato.model.azure;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.peldaro.android.util.Utils;

public class BBVersionItem extends BBBaseAzureItem {
    private static final long serialVersionUID = 2348754510566377277L;

    /**
     * Cache for getLocalAzureVersion; null until the first call, then kept for as long as the
     * class stays loaded.
     */
    private static BBVersionItem currentVersionItem = null;

    @Expose
    @SerializedName("id")
    public String id;
    /**
     * Deprecated, yet still mapped by Gson and copied by setAzureFields, as are versionName and
     * description.
     */
    @Deprecated
    @Expose
    @SerializedName("version_no")
    public int versionNo;
    @Deprecated
    @Expose
    @SerializedName("version_name")
    public String versionName;
    @Deprecated
    @Expose
    @SerializedName("description")
    public String description;
    @Expose
    @SerializedName("android_latest_version_code")
    public int androidLatestVersionCode;
    @Expose
    @SerializedName("android_latest_version_name")
    public String androidLatestVersionName;
    @Expose
    @SerializedName("android_min_required_version_code")
    public int androidMinRequiredVersionCode;
    @Expose
    @SerializedName("android_latest_description")
    public String androidLatestDescription;
    @Expose
    @SerializedName("ios_latest_version")
    public String iosLatestVersion;
    @Expose
    @SerializedName("ios_min_required_version")
    public String iosMinRequiredVersion;
    @Expose
    @SerializedName("ios_latest_description")
    public String iosLatestDescription;
    @Expose
    @SerializedName("created_date")
    public long createdDate;
    @Expose
    @SerializedName("updated_date")
    public long updatedDate;
    @Expose
    @SerializedName("deleted")
    public boolean deleted;

    // Lazily builds a version item describing the installed app
    public static BBVersionItem getLocalAzureVersion(Context context) {
        // Only the first call reads the context; later calls return the same object whatever
        // context is passed, so changes to the returned item are seen by every caller. Only the
        // three Android latest fields are filled; id, minimum-required code, iOS fields and dates
        // keep their defaults of null, 0 or false.
        if (currentVersionItem == null) {
            currentVersionItem = new BBVersionItem();
            currentVersionItem.androidLatestVersionCode = Utils.getAppVersionCode(context);
            currentVersionItem.androidLatestVersionName = Utils.getAppVersionName(context);
            // Set to an empty string so readers of the local item get "" rather than null.
            currentVersionItem.androidLatestDescription = "";
        }
        return currentVersionItem;
    }

    /**
     * Copies all fourteen fields, deprecated ones included; applied to the cached local item, it
     * changes what every later getLocalAzureVersion caller sees. A different subclass throws
     * ClassCastException.
     */
    @Override
    public void setAzureFields(BBBaseAzureItem azureItem) {
        BBVersionItem item = (BBVersionItem) azureItem;
        id = item.id;
        versionNo = item.versionNo;
        versionName = item.versionName;
        description = item.description;
        androidLatestVersionCode = item.androidLatestVersionCode;
        androidLatestVersionName = item.androidLatestVersionName;
        androidMinRequiredVersionCode = item.androidMinRequiredVersionCode;
        androidLatestDescription = item.androidLatestDescription;
        iosLatestVersion = item.iosLatestVersion;
        iosMinRequiredVersion = item.iosMinRequiredVersion;
        iosLatestDescription = item.iosLatestDescription;
        createdDate = item.createdDate;
        updatedDate = item.updatedDate;
        deleted = item.deleted;
    }
}
