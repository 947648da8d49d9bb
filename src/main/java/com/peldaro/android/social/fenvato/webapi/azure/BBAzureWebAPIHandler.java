/*
 * Unit of work an API method hands to call; process returns success.
 */
package com.peldaro.android.social.fenvato.webapi.azure;

public interface BBAzureWebAPIHandler 
{
	public abstract boolean process();
}
