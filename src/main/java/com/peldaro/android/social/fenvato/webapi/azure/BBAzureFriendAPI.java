/*
 * Manages friendships as rows in the user-friend table, each holding two user ids and one
 * confirmation flag per side, read and written through mDatabase.userFriendTable. Each public
 * method wraps its work in a BBAzureWebAPIHandler, passes it with a listener to the inherited call
 * method, and reports failure through errorMsg. Confirmation is judged by merging all matching
 * rows into a map of directed keys, so a pair counts as friends once each side has confirmed in
 * any row. existFriend leaves its first matching row in the shared resultUserFriendItem field, and
 * addFriend reads that field right after calling existFriend on the same instance.
 */
package com.peldaro.android.social.fenvato.webapi.azure;

import android.content.Context;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.azure.BBUserFriendItem;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.util.Utils;
import com.microsoft.windowsazure.mobileservices.MobileServiceList;
import com.microsoft.windowsazure.mobileservices.table.query.Query;
import com.microsoft.windowsazure.mobileservices.table.query.QueryOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import junit.framework.Assert;

public class BBAzureFriendAPI extends BBAzureBaseWebAPI {
	
	private static final String TAG = "BBFriendAPI" ;
	
	/**
	 * addFriend sets this as errorMsg when the row it saved is not accepted by isConfirmed, so the
	 * call returns false even though the row was written.
	 */
	public static final String JUST_CONFIRMED_FROM_ONE_SIDE = "Just confirmed from one side" ;

	public BBUserItem resultUserItem ;
	/**
	 * Set to null by existFriend and then to its first matching row, and set by addFriend to the
	 * row it created.
	 */
	public BBUserFriendItem resultUserFriendItem ;
	public ArrayList<BBUserItem> resultUserItems = new ArrayList<BBUserItem>() ;
	public ArrayList<BBUserFriendItem> resultUserFriendItems = new ArrayList<BBUserFriendItem>() ;
	
	public BBAzureFriendAPI(Context context, boolean sync) {
		super(context, sync);
	}

	/**
	 * Returns false at once, without a server call, for a null userItem or when friendUserId
	 * equals userItem.userId, so userItem.userId must not be null.
	 */
	public boolean addFriend(final BBUserItem userItem, final String friendUserId, final boolean bothConfirmed, OnAzureAPICompleteListener listener) {
		if(userItem == null) {
			RemoteLogger.e(TAG, "Null userItem can't be added as friend") ;
			return false ;
		}
		if(userItem.userId.equals(friendUserId)) {
			RemoteLogger.e(TAG, String.format("Same person can't be friend. userId = %s", friendUserId));
			return false ;
		}
		
		return call(new BBAzureWebAPIHandler() {
			@Override
			public boolean process() {
				try {
					// check if friend already existed in userItem's friend list
					BBUserItem oldUserItem = userItem.existFriend(friendUserId) ;
					// A friend already in the local list is not added again: its profile is
					// refreshed through a synchronous profile API, and the handler fails with
					// already_exist.
					if(oldUserItem != null) {
						BBAzureProfileAPI profileApi = new BBAzureProfileAPI(mContext, true) ;
						if(profileApi.getProfile(friendUserId, null)) {
							oldUserItem.set(profileApi.resultUserItem) ;  // update friend information to latest
						}
						errorMsg = mContext.getString(R.string.already_exist) ;
						return false ;
					}
					// create new relationship with friend
					BBUserFriendItem userFriendItem = new BBUserFriendItem();
					userFriendItem.user1Id = userItem.userId;
					userFriendItem.user2Id = friendUserId;
					// existFriend returns true only for a row that isConfirmed accepts. errorMsg
					// is then set, but control still reaches the check below, so the friend is
					// added locally and true is returned.
					if(existFriend(userFriendItem, null)) {  // reload userFriendItem from server
						errorMsg = mContext.getString(R.string.already_exist) ;
						RemoteLogger.w(TAG, errorMsg) ;
					} else {
						// existFriend returned false but left a row, so the pair exists without
						// full confirmation. The side matching userItem is marked confirmed.
						// Example: for row user1=B, user2=A, when A adds, user2Confirmed is set.
						if(resultUserFriendItem != null) { // reload from database
							// update memory's information
							if(Utils.equalsStringExceptNull(resultUserFriendItem.user1Id, userItem.userId)) {
								resultUserFriendItem.user1Confirmed = true ;
							} else if(Utils.equalsStringExceptNull(resultUserFriendItem.user2Id, userItem.userId)) {
								resultUserFriendItem.user2Confirmed = true ;
							}
							// update confirm status
							mDatabase.userFriendTable.update(resultUserFriendItem, mSync);
						} else {
							// create new user friend relationship
							userFriendItem.backupNoneAzureFields();
							// Without bothConfirmed only the caller's side (user1) is confirmed,
							// so the call ends with JUST_CONFIRMED_FROM_ONE_SIDE until the friend
							// adds back.
							if(bothConfirmed) {
								userFriendItem.user1Confirmed = true ;
								userFriendItem.user2Confirmed = true ;
							} else {
								userFriendItem.user1Confirmed = true ;
								userFriendItem.user2Confirmed = false ;
							}
							// Only the server-assigned id is taken from the returned entity.
							BBUserFriendItem entity = mDatabase.userFriendTable.insert(userFriendItem, mSync);
							userFriendItem.id = entity.id ;
							userFriendItem.restoreNoneAzureFields();
							resultUserFriendItem = userFriendItem ;
						}
					}
					// Every branch above leaves resultUserFriendItem non-null.
					if(resultUserFriendItem.isConfirmed()) {
						// A new friend's profile is not in the local store yet: it is pulled.
						BBAzureProfileAPI profileApi = new BBAzureProfileAPI(mContext, true) ;
						if(profileApi.getProfile(friendUserId, null)) {
							BBUserItem friendUserItem = profileApi.resultUserItem;
							userItem.addFriend(friendUserItem);
							return true ;
						} else {
							errorMsg = "Not exist friend: friend_id = " + friendUserId ;
						}
					} else {
						errorMsg = JUST_CONFIRMED_FROM_ONE_SIDE ;
					}
				}  catch (Exception e) {
					e.printStackTrace();
					errorMsg = e.getMessage();
				}
				return false ;
			}
		}, listener);
	}
	
	/**
	 * Removes friend cards first, then sets deleted on every relation row for the pair and drops
	 * the friend from userItem's local list. When no row is found, errorMsg is set but process
	 * still returns true; only an exception returns false.
	 */
	public boolean removeFriend(final BBUserItem userItem, final String friendUserId, OnAzureAPICompleteListener listener) {
		return call(new BBAzureWebAPIHandler() {
			@Override
			public boolean process() {
				try {
					// delete friend's card to me and all cards of mine to him
					BBAzureCardAPI cardApi = new BBAzureCardAPI(mContext, mSync) ;
					cardApi.removeFriendCard(userItem, friendUserId, null) ;
					
					// delete relationship with friend
					Query query1 = QueryOperations.field("user1_id").eq(userItem.userId) ;
					query1.and().field("user2_id").eq(friendUserId) ;
					Query query2 = QueryOperations.field("user1_id").eq(friendUserId) ;
					query2.and().field("user2_id").eq(userItem.userId) ;
					// Matches the pair in either orientation.
					Query query4 = query1.or(query2) ;
					MobileServiceList<BBUserFriendItem> userFriendItems = mDatabase.userFriendTable.read(query4, mSync) ;
					if(userFriendItems.size() == 0) {
						errorMsg = mContext.getString(R.string.card_none_exist) ;
					} else {
						if(userFriendItems.size() > 1) {
							RemoteLogger.e(TAG, "Duplicated User-Friend relation! user1 = " + userItem.userId + ", user2 = " + friendUserId) ;
						}
						for(BBUserFriendItem userFriendItem : userFriendItems) {
							userFriendItem.deleted = true ;
							mDatabase.userFriendTable.update(userFriendItem, mSync);
							userItem.removeFriend(friendUserId) ;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					errorMsg = e.getMessage();
					return false ;
				}
				return true ;
			}
		}, listener);		
	}

	/**
	 * Builds a directed key, where "A&&&B" records that A confirmed toward B, so each pair has two
	 * keys.
	 */
	private String getBothUserIdKey(String user1Id, String user2Id) {
		String userIdKey = user1Id + "&&&" + user2Id ;
		return userIdKey ;
	}
	
	/**
	 * Returns true only when both directed keys map to true, and a missing key counts as
	 * unconfirmed. Example: the map {"A&&&B": true} gives false for (A,B).
	 */
	private boolean isFriend(HashMap<String, Boolean> friendConfirmedMap, String user1Id, String user2Id) {
		Assert.assertTrue(friendConfirmedMap != null) ;
		
		String userIdKey1 = getBothUserIdKey(user1Id, user2Id) ;
		String userIdKey2 = getBothUserIdKey(user2Id, user1Id) ;
		boolean user1Confirmed = false ;
		boolean user2Confirmed = false ;
		if(friendConfirmedMap.containsKey(userIdKey1)) {
			user1Confirmed = friendConfirmedMap.get(userIdKey1) ;
		}
		if(friendConfirmedMap.containsKey(userIdKey2)) {
			user2Confirmed = friendConfirmedMap.get(userIdKey2) ;
		}
		if(!user1Confirmed || !user2Confirmed) {
			return false ;
		}
		return true ;
	}
	
	/**
	 * Only true values are stored. Rows are merged: (A,B) with user1Confirmed and (B,A) with
	 * user1Confirmed together store both keys, which makes the pair friends though neither row has
	 * both flags.
	 */
	private HashMap<String, Boolean> buildFriendConfirmedMap(ArrayList<BBUserFriendItem> userFriendItems) {
		HashMap<String, Boolean> friendConfirmedMap = new HashMap<String, Boolean>() ;
		for(BBUserFriendItem userFriendItem : userFriendItems) {
			String userIdKey1 = getBothUserIdKey(userFriendItem.user1Id, userFriendItem.user2Id) ;
			String userIdKey2 = getBothUserIdKey(userFriendItem.user2Id, userFriendItem.user1Id) ;

			if(userFriendItem.user1Confirmed) {
				friendConfirmedMap.put(userIdKey1, true) ;
			}

			if(userFriendItem.user2Confirmed) {
				friendConfirmedMap.put(userIdKey2, true) ;
			}
		}
		return friendConfirmedMap ;
	}
	
	/**
	 * Collects the other side's id from each row the merged map accepts, loads those profiles in
	 * one getProfileByUserIds call, rebuilds userItem's friend list and exposes it as
	 * resultUserItems.
	 */
	public boolean getFriends(final BBUserItem userItem, OnAzureAPICompleteListener listener) {
		return call(new BBAzureWebAPIHandler() {
			@Override
			public boolean process() {
				try {
					Query query1 = QueryOperations.field("user1_id").eq().val(userItem.userId);
					query1.or().field("user2_id").eq().val(userItem.userId);
					// Rows confirmed by only one side are still read, so the merged map can see
					// both directions across rows.
					Query query2 = QueryOperations.field("user1_confirmed").eq().val(true);
					query2.or().field("user2_confirmed").eq().val(true);
					
					// use pull query to get all confirmed friend relations 
					Query pullQuery = mDatabase.userFriendTable.getTable().where(query1).and(query2) ;
					// use noneDeleted query to return none-deleted relations
					Query redQuery = mDatabase.userFriendTable.getTable().where(query1).and(query2).and(mDatabase.userFriendTable.getNoneDeletedQuery());
					
					MobileServiceList<BBUserFriendItem> userFriendItems = mDatabase.userFriendTable.read(pullQuery, redQuery, mSync) ;
					HashMap<String, Boolean> friendConfirmedMap = buildFriendConfirmedMap(userFriendItems) ;
					
					ArrayList<String> friendUserIds = new ArrayList<String>() ;
					for (BBUserFriendItem userFriendItem: userFriendItems) {
						// check if both are friends
						if(!isFriend(friendConfirmedMap, userFriendItem.user1Id, userFriendItem.user2Id)) {
							continue ;
						}
						String friendUserId = null ;
						// get friend's userId
						if(userFriendItem.user1Id.equals(userItem.userId))
							friendUserId = userFriendItem.user2Id ;
						else
							friendUserId = userFriendItem.user1Id ;
						// add friend user id to friendUserIds for next step getting friends
						friendUserIds.add(friendUserId) ;
					}
					// get friendUserItems 
					BBAzureProfileAPI profileApi = new BBAzureProfileAPI(mContext, mSync) ;
					// A false result fails only when there were ids to look up and the profile API
					// set errorMsg. Otherwise, for example with an empty id list, userItem's
					// friends are cleared.
					if(!profileApi.getProfileByUserIds(friendUserIds, true, null)) {
						if(!friendUserIds.isEmpty() && profileApi.errorMsg != null) {
							errorMsg = "Failed to get friends' profiles" ;
							return false ;
						}
						//  friends information is broken, maybe all friends be deleted
						synchronized (userItem) {
							userItem.clearFriends();
						}
						resultUserItems = userItem.getFriends() ;
					} else {
						// Clearing and refilling under a lock on userItem means code that
						// synchronizes on the same object cannot see a half-rebuilt list.
						synchronized (userItem) {
							userItem.clearFriends();	
							// add friends to userItems.
							BBUserItem friendUserItem;
							for(Iterator<BBUserItem> iterator= profileApi.resultUserItems.iterator(); iterator.hasNext();) {
								friendUserItem = iterator.next();	
								userItem.addFriend(friendUserItem);
							}
						}
						// return friends list
						resultUserItems = userItem.getFriends() ;
					}
				}  catch (Exception e) {
					e.printStackTrace();
					errorMsg = e.getMessage();
					return false;
				}
				return true ;
			}
		}, listener);
	}

	/**
	 * Returns true only when a row exists and isConfirmed accepts it after its flags are rebuilt
	 * from all matching rows.
	 */
	public boolean existFriend(final BBUserFriendItem userFriendItem, OnAzureAPICompleteListener listener) {
		Assert.assertTrue(userFriendItem != null) ;
		return call(new BBAzureWebAPIHandler() {
			@Override
			public boolean process() {
				try {
					Query query1 = QueryOperations.field("user1_id").eq(userFriendItem.user1Id) ;
					query1.and().field("user2_id").eq(userFriendItem.user2Id) ;
					Query query2 = QueryOperations.field("user1_id").eq(userFriendItem.user2Id) ;
					query2.and().field("user2_id").eq(userFriendItem.user1Id) ;
					Query query4 = query1.or(query2) ;
					
					MobileServiceList<BBUserFriendItem> userFriendItems = mDatabase.userFriendTable.read(query4, mSync);
					// Reset after the read so that finding no row leaves null; addFriend relies on
					// this.
					resultUserFriendItem = null ;
					if(userFriendItems.size() == 0) {
						return false ;
					} else {
						if(userFriendItems.size() > 1) {
							RemoteLogger.e(TAG, "Duplicated User-Friend relations!") ;
						}

						HashMap<String, Boolean> friendConfirmedMap = buildFriendConfirmedMap(userFriendItems) ;
						// only care about user-friend associate, ignore many relations exist
						resultUserFriendItem = userFriendItems.get(0) ;
						
						// check if both are friends
						String userIdKey1 = getBothUserIdKey(resultUserFriendItem.user1Id, resultUserFriendItem.user2Id) ;
						String userIdKey2 = getBothUserIdKey(resultUserFriendItem.user2Id, resultUserFriendItem.user1Id) ;
						boolean user1Confirmed = false ;
						boolean user2Confirmed = false ;
						if(friendConfirmedMap.containsKey(userIdKey1)) {
							user1Confirmed = friendConfirmedMap.get(userIdKey1) ;
						}
						if(friendConfirmedMap.containsKey(userIdKey2)) {
							user2Confirmed = friendConfirmedMap.get(userIdKey2) ;
						}
						// The first row's own flags are replaced by the merged view. Example: rows
						// (A,B,true,false) and (B,A,true,false) make both flags true.
						resultUserFriendItem.user1Confirmed = user1Confirmed ;
						resultUserFriendItem.user2Confirmed = user2Confirmed ;
						if(!resultUserFriendItem.isConfirmed()) {
							return false ;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					errorMsg = e.getMessage();
					return false ;
				}
				return true ;
			}
		}, listener);
	}
}
