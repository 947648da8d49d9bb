/*
 * Loads a profile for a fixed user ID and its friends, then repeatedly requests MLM point pairs
 * for that user and those friend IDs to load the database server behind these APIs. run logs the
 * start through the base class, calls loadFriendProfile, then heatByMLMPointApi, and returns true
 * whatever happens. The profile from loadFriendProfile is kept in mUserItem and shared with
 * heatByMLMPointApi. Every API call uses a fresh API object with its progress dialog turned off.
 */
package com.peldaro.android.social.fenvato.test;

import android.content.Context;
import android.util.Log;

import com.peldaro.android.social.fenvato.model.azure.BBMLMPointItem;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureFriendAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureMLMPointAPI;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureProfileAPI;

import java.util.ArrayList;

/**
 * This test tries to make heat on the azure server database.
 */
public class BBAzureDatabaseTest extends BBCommonTest {

	/*
	 * user info obtained by get_profile
	 */
	private BBUserItem mUserItem;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public BBAzureDatabaseTest(Context context) {
		super(context, "Test heating case for Azure database server");
	}

	@Override
	public boolean run() {
		// Only logs the start of the case under mName; its result is ignored.
		super.run();

		/*
		 * Load profile
		 */
		loadFriendProfile();

		/*
		 * Heat by MLM point api call
		 */
		heatByMLMPointApi();

		return true;
	}

	public boolean loadFriendProfile() {
		/*
		 * Find profile with fixed user ID
		 */
		String userId = "ht41";
		BBAzureProfileAPI profileAPI = new BBAzureProfileAPI(mContext, true);
		profileAPI.showProgress(false);
		// The result is read right after getProfile returns true, so the call is expected to have
		// filled resultUserItem by then.
		if (profileAPI.getProfile(userId, null)) {
			// loaded user information
			mUserItem = profileAPI.resultUserItem;

			// load friend
			BBAzureFriendAPI friendAPI = new BBAzureFriendAPI(mContext, true);
			friendAPI.showProgress(false);
			// The method's result is the friend load's result, so a loaded profile with a failed
			// friend call returns false while mUserItem stays set.
			return friendAPI.getFriends(profileAPI.resultUserItem, null);

		} else {
			Log.d(BBAzureDatabaseTest.class.getName(),
					"Failed to get profile: userId = " + userId);
		}

		return false;
	}

	/**
	 * Heat database server by looping nearby users api call.
	 */
	public void heatByNearByUsers() {
		double latitude = 41.89133834838867d;
		double longitude = 123.41402435302734d;
		int distance = 10000;
		String userId = "";

		/*
		 * Repeat the api call
		 */
		int tryingCount = 1000;
		// Each of the 1000 calls builds a new API object; the call's result is not checked, only
		// its start and end are logged.
		for (int count = 0; count < tryingCount; count++) {
			Log.d(BBAzureDatabaseTest.class.getName(),
					"Start nearby api call: count = " + count);

			BBAzureProfileAPI profileAPI = new BBAzureProfileAPI(mContext, true);
			profileAPI.showProgress(false);
			profileAPI.getNearByUsers(latitude, longitude, distance, userId, null, null);
			
			Log.d(BBAzureDatabaseTest.class.getName(),
					"Completed nearby api call: count = " + count);
		}

	}

	/**
	 * Heat database by looping MLM point api call.
	 */
	public void heatByMLMPointApi() {

		// run has already called loadFriendProfile, so this retries only when that first profile
		// load left mUserItem null.
		if (mUserItem == null) {
			loadFriendProfile();
		}
		
		if (mUserItem != null) {
			/*
			 * Load friend user IDs
			 */
			BBAzureFriendAPI friendAPI = new BBAzureFriendAPI(mContext, false);
			friendAPI.showProgress(false);
			// Friends are fetched again here rather than reused from loadFriendProfile; if this
			// fails, no point-pair calls are made.
			if (friendAPI.getFriends(mUserItem, null)) {
				ArrayList<String> friendUserIds = new ArrayList<String>();
				for (BBUserItem userItem : friendAPI.resultUserItems) {
					friendUserIds.add(userItem.userId);
					
				}
				
				/*
				 * Repeat the api call
				 */
				int tryingCount = 1000;
				// 1000 sequential calls, each with its own API object; a failed call only logs a
				// warning and the loop goes on.
				for (int count=0 ; count<tryingCount ; count++) {
					BBAzureMLMPointAPI mlmPointAPI = new BBAzureMLMPointAPI(mContext, true);
					mlmPointAPI.showProgress(false);
					if (mlmPointAPI.getPointPairs(mUserItem.userId, friendUserIds, null)) {
						// Builds a nested log string: for pairs (a, b) then (c, d) it becomes "{
						// (a, b) }" and then "{ { (a, b) }, (c, d) }"; with no pairs it stays null
						// and the log shows pairs = null.
						String strLogIds = null;
						for (BBMLMPointItem pointItem : mlmPointAPI.resultPointItems) {
							if (strLogIds == null) {
								strLogIds = String.format("{ (%s, %s) }", pointItem.user1Id, pointItem.user2Id);
							} else {
								strLogIds = String.format("{ %s, (%s, %s) }", strLogIds, pointItem.user1Id, pointItem.user2Id);
							}
						}
						Log.i(BBAzureDatabaseTest.class.getName(), "Get point pairs: trying count = " + count + 
								                                   ", pairs = " + strLogIds);
					} else {
						Log.w(BBAzureDatabaseTest.class.getName(), "Failed to get point pairs: trying count = " + count);
					}
				}
			}
		}
	}
}
