/*
 * Keeps call settings in a private SharedPreferences file: a per-user force-SMS-callback flag, one
 * JSON account record per account code, and a per-user list of recent contacts capped at 30.
 * getInstance hands out one shared instance. pullCurrentSpaxtelAccount fetches the account record
 * from the web API and caches it through addSpaxtelAccount, so getSpaxtelAccount returns only what
 * an earlier pull or add saved. Recents are read whole, changed in memory and written whole on
 * each add or delete, keyed by the current user's id.
 */
package com.peldaro.android.social.fenvato.page.call;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.peldaro.android.social.fenvato.BBApp;
import com.peldaro.android.social.fenvato.BBCommonSetting;
import com.peldaro.android.social.fenvato.common.BBUriDeserializer;
import com.peldaro.android.social.fenvato.common.BBUriSerializer;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.call.BBRecentItem;
import com.peldaro.android.social.fenvato.model.call.BBSpaxtelAccountItem;
import com.peldaro.android.social.fenvato.webapi.spaxtel.BBSpaxtelBaseWebAPI;
import com.peldaro.android.social.fenvato.webapi.spaxtel.BBSpaxtelGetUserCredentialsAPI;
import com.peldaro.android.social.fenvato.webapi.spaxtel.OnSpaxtelCommonAPICompleteListener;
import com.peldaro.android.util.Utils;
import com.splunk.mint.Mint;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import junit.framework.Assert;

public class BBCallSetting extends BBCommonSetting{
    public static BBCallSetting instance;
    
    public static int mWhichDP = 3;
    private static final String SPAXTEL_PREFERENCE = "spaxtel_preference";
    private static final String FORCE_SMS_CALLBACK = "force_sms_callback";
    private static final String PREF_CONTACT_RECENTS = "contact_recents";
    public static final String SMS_NUMBER = "+447700900000";
    private static final int RECENTS_LIMIT = 30;
    
    /**
     * Creates the shared instance on the first call and passes each caller's context to setContext
     * on every call. The null check is not synchronized.
     */
    public static BBCallSetting getInstance(Context context) {
    	if(instance == null) {
    		instance = new BBCallSetting(context);
    	}
    	
    	instance.setContext(context);
    	return instance;
    }
        
    private BBCallSetting(Context context) {
    	super(context);
    	init();
    }
    
    @Override
    protected SharedPreferences loadPreferences() {
    	return mContext.getSharedPreferences(SPAXTEL_PREFERENCE, Context.MODE_PRIVATE);
    }
            
    private void init() {
    }    
    
    /**
     * The key ends with the current user id, so each user on the device keeps a separate flag.
     * Reading a user who never set it gives false. commit writes synchronously.
     */
    public void setForceSMSCallback(boolean force) {    
   		mPrefsEditor.putBoolean(FORCE_SMS_CALLBACK + "_" + BBApp.getCurrentUserId(mContext), force);
        mPrefsEditor.commit();   		    	    		   		    	
    }
    
    public boolean getForceSMSCallback() {
    	return mPrefs.getBoolean(FORCE_SMS_CALLBACK + "_" + BBApp.getCurrentUserId(mContext), false);
    }
    
    private static final String SPAXTEL_ACCOUNT_ID = "spaxtel_account_";
    
    /**
     * For example, code "A1" gives the key "spaxtel_account_A1". An empty or null code fails the
     * assertion with an Error, which the callers' catch (Exception) blocks do not catch.
     */
    private String getSpaxtelAccountPrefKey(String accCode) {
    	Assert.assertFalse(Utils.isNullOrEmpty(accCode));
    	String prefKey = SPAXTEL_ACCOUNT_ID + accCode;
    	return prefKey;
    }
    
	/**
	 * accountItem must be non-null with a non-empty deviceUserName. It is serialized whole and
	 * overwrites any record stored for the same code. A failure to serialize or save is only
	 * reported to Mint.
	 */
	public void addSpaxtelAccount(String accCode ,BBSpaxtelAccountItem accountItem) {    
		
		Assert.assertFalse(Utils.isNullOrEmpty(accCode));    		
		Assert.assertFalse(Utils.isNullOrEmpty(accountItem.deviceUserName));    		
		
		RemoteLogger.d(getClass().getSimpleName(), "Add Spaxtel Account: accCode = " + accCode + ", did = " + accountItem.deviceUserName);
		
		try {
			String accountKey = getSpaxtelAccountPrefKey(accCode);
			
			Gson gson = new Gson();
			String json = gson.toJson(accountItem);
	   		mPrefsEditor.putString(accountKey, json);
	        mPrefsEditor.commit();   		    	    		   		    			
		}
		catch(Exception e) {
			Mint.logException(e);
		}
	}    
    
	/**
	 * The cached record for the current user (null if none was saved) is read before the refresh
	 * starts, so the return value is the old copy. The refreshed record reaches callers only
	 * through the listener.
	 */
	public BBSpaxtelAccountItem getCurrentSpaxtelAccount(final OnSpaxtelCommonAPICompleteListener listener) {
		BBUserItem userItem = BBUserItem.getCurrUserItem();
		Assert.assertTrue(userItem != null);
		BBSpaxtelAccountItem accountItem = getSpaxtelAccount(userItem.getAccCode());		
		
		pullCurrentSpaxtelAccount(listener);		
		return accountItem;
	}	
	
	/**
	 * On success the returned accountItem is saved under the account code captured here, and only
	 * then is the listener told, so a listener can read the fresh record. On failure the logs are
	 * shown before the listener is told. The listener may be null.
	 */
	public void pullCurrentSpaxtelAccount(final OnSpaxtelCommonAPICompleteListener listener) {
		final BBUserItem userItem = BBUserItem.getCurrUserItem();
		Assert.assertTrue(userItem != null);
		
		BBSpaxtelGetUserCredentialsAPI api = new BBSpaxtelGetUserCredentialsAPI(mContext, userItem.getAccCode(), mWhichDP);
		
		api.showProgress(true);
		api.exec(true, new OnSpaxtelCommonAPICompleteListener(mContext) {
			@Override
			public void onCompleted(BBSpaxtelBaseWebAPI webapi) {
				
				final BBSpaxtelAccountItem item = ((BBSpaxtelGetUserCredentialsAPI)webapi).accountItem;
				
				addSpaxtelAccount(userItem.getAccCode(), item);						
				
				if(listener != null) {
					listener.onCompleted(webapi);
				}																																						
			}
			
			@Override
			public void onFailed(BBSpaxtelBaseWebAPI webapi) {
				showLogs(webapi);
				if(listener != null) {
					listener.onFailed(webapi);
				}								
			}
		});		
		
	}
	
	/**
	 * Returns null both when nothing is stored for the code and when the stored JSON fails to
	 * parse. Parse failures go to Mint.
	 */
	public BBSpaxtelAccountItem getSpaxtelAccount(String accCode) {
		RemoteLogger.d(getClass().getSimpleName(), "Get Spaxtel Account: accCode = " + accCode);
				
		BBSpaxtelAccountItem accountItem = null;
		
		try {
	
			String accountKey = getSpaxtelAccountPrefKey(accCode);
			String json = mPrefs.getString(accountKey, null);
				
			if(json != null) {
				Gson gson = new Gson();
				accountItem = gson.fromJson(json, BBSpaxtelAccountItem.class);
			}

		}		
		catch(Exception e) {
			Mint.logException(e);
		}
    	
    	return accountItem;
	}

	/**
	 * recentId is the display name followed by the main phone number, so "Ann" and "555" give
	 * "Ann555". Entries are never merged, so adding the same contact twice stores two entries with
	 * the same recentId.
	 */
	public void addContactRecent(BBRecentItem recentItem) {
	    ArrayList<BBRecentItem> recentList = getContactRecentList();
	    recentItem.recentId = recentItem.contactItem.displayName + recentItem.contactItem.getMainPhoneNo();
	    // The loaded list is sorted newest first
	    recentList.add(0, recentItem);
	    
	    // OBTAIN ONLY THE LATEST RECENTS_LIMIT NUMBER
	    if(recentList.size() > RECENTS_LIMIT) {
	        // With 30 stored, adding one gives 31; keeping indices 0 to 29 drops the last entry.
	        // The copy detaches the result from the subList view.
	        List<BBRecentItem> l = recentList.subList(0, RECENTS_LIMIT);
	        recentList = new ArrayList<BBRecentItem>(l);
	    }
	    
	    saveContactRecentList(recentList);
	}
	
	/**
	 * Removes only the first entry with a matching recentId. The list is saved even when nothing
	 * matched. Every stored entry needs a non-null recentId.
	 */
	public void deleteContactRecent(String recentId) {
	    ArrayList<BBRecentItem> recentList = getContactRecentList();
        
        for(int i = 0; i < recentList.size(); i++) {
            
            if(recentList.get(i).recentId.equals(recentId)) {
                recentList.remove(i);
                break;
            }
                
        }                    
	    
	    saveContactRecentList(recentList);	
	}
	   
	/**
	 * Replaces the current user's whole stored list. Uri fields go through BBUriSerializer so
	 * getContactRecentList can read them back with BBUriDeserializer.
	 */
	public void saveContactRecentList(ArrayList<BBRecentItem> recentList) {
        
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Uri.class, new BBUriSerializer())
                .create();
        String json = gson.toJson(recentList);
        BBUserItem userItem = BBUserItem.getCurrUserItem();
        Assert.assertTrue(userItem != null);
        mPrefsEditor.putString(userItem.userId + "_" + PREF_CONTACT_RECENTS, json);
        mPrefsEditor.commit();                                                          	    
	}	
	
	/**
	 * The comparator negates dateTime.compareTo, which sorts newest first, so each entry needs a
	 * non-null dateTime. When nothing is stored, a new empty list is returned instead of null.
	 */
	public ArrayList<BBRecentItem> getContactRecentList() {
	    
	    ArrayList<BBRecentItem> recentsList = null;

	    BBUserItem userItem = BBUserItem.getCurrUserItem();
        Assert.assertTrue(userItem != null);
        String json = mPrefs.getString(userItem.userId + "_" + PREF_CONTACT_RECENTS, null);
        
        if(json != null) {
            
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Uri.class, new BBUriDeserializer())
                    .create();
            
            // The TypeToken keeps the generic element type, so Gson builds BBRecentItem objects
            // rather than plain maps.
            Type type = new TypeToken<List<BBRecentItem>>(){}.getType();
            recentsList = gson.fromJson(json, type);
            
            // SORT
            Collections.sort(recentsList, new Comparator<BBRecentItem>() {
                @Override
                public int compare(BBRecentItem recentItem1, BBRecentItem recentItem2) {
                    return recentItem1.dateTime.compareTo(recentItem2.dateTime)*-1;
                }
            });
            
        }
        
        if(recentsList == null) {
            recentsList = new ArrayList<BBRecentItem>();
        }
        
	    return recentsList;
	}
	
	   
    /**
     * Matches on contactItem.contactId, not on recentId, so a contact counts as present even if
     * its name or main number has changed.
     */
    public boolean isExistingInRecentList(BBRecentItem recentItem) {
        
        ArrayList<BBRecentItem> recentsList = getContactRecentList();
        boolean bFound = false;
        
        for(int i = 0; i < recentsList.size(); i++) {
            
            if(recentsList.get(i).contactItem.contactId.equals(recentItem.contactItem.contactId)) {
                bFound = true;
                break;
            }
        }
        
        return bFound;
    }
	
	/**
	 * The loaded list is sorted newest first, so this returns the newest entry, or null when the
	 * list is empty.
	 */
	public BBRecentItem getLastRecentItem() {
	    
	    BBRecentItem recentItem = null;
	    ArrayList<BBRecentItem> recentsList = getContactRecentList();
	    
	    if(recentsList.size() > 0) {
	        recentItem = recentsList.get(0);
	    }
	    
	    return recentItem;
	}
}
