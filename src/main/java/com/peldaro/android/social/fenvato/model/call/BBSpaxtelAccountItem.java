/*
 * Holds a user's call account fields as public values. getDid returns deviceUserName, and
 * getSIPAccount formats userId and BBConst.SIP_SERVER_DOMAIN as "user@domain", returning null when
 * userId is null or empty.
 */
package com.peldaro.android.social.fenvato.model.call;

import com.peldaro.android.social.fenvato.common.BBConst;
import com.peldaro.android.util.Utils;

import java.util.Locale;

public class BBSpaxtelAccountItem {
	public String userId;
	public String timezone;
	public String deviceUserName;
	public String deviceExtension;
	public int serviceLevel;
	public String pin;
	public String serviceLevelName;
	public String autoRechargeToken;
	public String company;
	public boolean blocked;
	public String devicePassword;
	public String deviceId;
	
	public String getDid() {
		return deviceUserName;
	}
	
	public String getSIPAccount() {
		return Utils.isNullOrEmpty(userId) ? null : String.format(Locale.getDefault(), "%s@%s", userId, BBConst.SIP_SERVER_DOMAIN);
	}
}
