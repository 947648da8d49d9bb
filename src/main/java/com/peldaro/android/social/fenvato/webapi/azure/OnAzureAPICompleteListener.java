/*
 * Callbacks for an API operation's outcome, each receiving the API instance that ran it.
 */
package com.peldaro.android.social.fenvato.webapi.azure;

public interface OnAzureAPICompleteListener 
{
	public void onCompleted(BBAzureBaseWebAPI task);
    public void onFailed(BBAzureBaseWebAPI task);
    public void onCanceled(BBAzureBaseWebAPI task);
}
