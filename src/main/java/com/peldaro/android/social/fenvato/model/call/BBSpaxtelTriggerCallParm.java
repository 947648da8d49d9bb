/*
 * Public fields carrying the DID, password, numbers, origin and service level for one call
 * trigger.
 */
package com.peldaro.android.social.fenvato.model.call;

public class BBSpaxtelTriggerCallParm {
	public int version;
	public String did;
	public String password;
	public String callbackNumber;
	public String destinationNumber;
	public String origin;
	public int serviceLevel;
}
