/*
 * Registers a new user by running addProfile on a profile API built with the same sync flag,
 * inside its own handler passed to call; on success with doLogin true, the item is updated locally
 * and handed to the app as the logged-in account.
 */
package com.peldaro.android.social.fenvato.webapi.azure;

import android.content.Context;

import com.peldaro.android.social.fenvato.BBApp;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;

public class BBAzureSignupAPI extends BBAzureBaseWebAPI
{
	/**
	 * Set false before signup to create the profile without logging in.
	 */
	public boolean doLogin = true;
	
	public BBAzureSignupAPI(Context context, boolean sync)
	{
		super(context, sync);
	}
	
	public boolean signup(final BBUserItem userItem, final OnAzureAPICompleteListener listener) 
	{
		boolean ret = call(new BBAzureWebAPIHandler() {
					public boolean process()
					{
						BBAzureProfileAPI profileApi = new BBAzureProfileAPI(mContext, mSync);
				        boolean bRet = profileApi.addProfile(userItem, null);
				        if (bRet && doLogin == true)
				        {
				        	BBUserItem.updateUserItem(mContext, userItem, true);
				        	BBApp.getInstance().onLoggedInAccount(userItem);
				        }
				        	
				        return bRet;
					}
				}, listener);
		
		return ret;
	}
}
