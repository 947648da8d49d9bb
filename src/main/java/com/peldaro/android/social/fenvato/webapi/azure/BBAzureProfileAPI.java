/*
 * Reads and writes user profiles through the user table in mDatabase, each public operation
 * wrapping its work in a BBAzureWebAPIHandler that is passed to call together with the caller's
 * listener. Results land in the shared fields resultUserItem and resultUserItems, which later
 * lookups overwrite, so one instance's results should be read before it is reused. The mSync flag
 * given to the constructor is handed to the table reads and writes and decides which operations
 * are allowed: loadAllProfile asserts it is false, while refreshLocalProfiles demands it is true
 * and combines one instance of each kind. The nearby search pairs a latitude/longitude
 * bounding-box query with an exact great-circle check done by the static geometry helpers.
 */
package com.peldaro.android.social.fenvato.webapi.azure;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;

import com.fenvato.R;
import com.peldaro.android.social.fenvato.azure.storage.BBAzureStorageManager;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.util.Utils;
import com.microsoft.windowsazure.mobileservices.MobileServiceList;
import com.microsoft.windowsazure.mobileservices.table.query.Query;
import com.microsoft.windowsazure.mobileservices.table.query.QueryOperations;
import com.microsoft.windowsazure.mobileservices.table.query.QueryOrder;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import junit.framework.Assert;

public class BBAzureProfileAPI extends BBAzureBaseWebAPI
{
	/**
	 * Largest number of user ids joined into one OR query by getProfileByUserIds; 45 ids become
	 * batches of 20, 20 and 5.
	 */
	private static int MAX_QUERY_USER_COUNT = 20;  
	/**
	 * 1000*60*60 = 3,600,000 ms; getNearByUsers skips users whose updated_date is older than now
	 * minus this value.
	 */
	private static final long GPS_EXPIRE_DURATION = (1000 * 60 * 60); /* 1 hours */
	/**
	 * searchUsers rejects keys shorter than this, so "ab" fails and "abc" is sent.
	 */
	private static int MIN_SEARCH_KEY_LENGTH = 3;
	/**
	 * Set true by getProfile just before its table read and back to false only once the read
	 * returns, so it stays true when the read throws; addProfile checks it to tell a failed lookup
	 * apart from a user that does not exist.
	 */
	private boolean mProfileLookupFailed = false;
	
    /**
     * First profile of the latest successful lookup.
     */
    public BBUserItem resultUserItem;
    /**
     * Result list shared by the list-returning operations; most clear it before filling, while
     * loadAllProfile replaces it with the list returned by the read.
     */
    public ArrayList<BBUserItem> resultUserItems = new ArrayList<BBUserItem>();

    /**
     * Orders profiles by userId ignoring case, ascending or descending; only userId takes part in
     * the comparison.
     */
    private class UserProfileComparator implements Comparator<BBUserItem>
    {
    	private Context mContext;
    	private boolean mOrderByAsc;

    	public UserProfileComparator(Context context, boolean orderByAsc)
    	{
            mContext = context;
            mOrderByAsc = orderByAsc;
    	}
        public int compare(BBUserItem user1, BBUserItem user2) 
        {
        	// Descending order comes from swapping the arguments, so "Alice" and "bob" sort as
        	// Alice, bob ascending and bob, Alice descending.
        	return mOrderByAsc ? user1.userId.compareToIgnoreCase(user2.userId) : user2.userId.compareToIgnoreCase(user1.userId);
        }
    }
    
    public BBAzureProfileAPI(Context context, boolean sync)
	{
		super(context, sync);
	}
    
    /**
     * Reads the whole user table with a null query and must run on an instance built with sync
     * false, or the assertion fails. On success resultUserItems holds every row and resultUserItem
     * the first; an empty table gives false with the profile_none_exist message and an empty list.
     */
    public boolean loadAllProfile(final OnAzureAPICompleteListener listener)
    {
    	Assert.assertTrue(mSync == false);
    	boolean ret = call(new BBAzureWebAPIHandler() {
    				public boolean process()
    				{
    					boolean bRet = true;
    					try 
    					{
    				    	MobileServiceList<BBUserItem> result = mDatabase.userTable.read(null, mSync);
							if (result.size() == 0)
							{		
								errorMsg = mContext.getString(R.string.profile_none_exist);
								resultUserItems.clear();
								return false;
							}
	    					
							// MobileServiceList can be assigned here because it is an ArrayList
							// subtype, so the field now refers to the list the read returned.
							resultUserItems = result;

	    					resultUserItem = resultUserItems.get(0);
	    					for (BBUserItem resultItem : resultUserItems)
	    						BBUserItem.updateUserItem(mContext, resultItem, false);
    							
						} 
    					catch (Exception e) 
    					{
	                        e.printStackTrace();
	                        errorMsg = e.getMessage();
							Mint.logException(e);
	                        bRet = false;
						}
    					
    					return bRet;
    				}
    			}, listener);
    	
    	return ret;
    }


	/**
	 * Needs a sync instance and otherwise returns false with an error message without reaching
	 * call. Inside the handler it loads every profile through a new non-sync instance, gathers
	 * their user ids and asks a new sync instance for those ids; false when either step reports
	 * failure.
	 */
	public boolean refreshLocalProfiles(final OnAzureAPICompleteListener listener) {
		if (mSync == false)
		{
			errorMsg = "refreshLocalProfiles api should be called with sync option";
			return false;
		}
		RemoteLogger.d(TAG, "refresh local profiles");
		boolean ret = call(new BBAzureWebAPIHandler() {
					public boolean process()
					{
						try 
						{
							// A separate non-sync instance is needed because loadAllProfile
							// asserts sync is false, and this instance is sync.
							BBAzureProfileAPI localProfilesAPI = new BBAzureProfileAPI(mContext, false);
							boolean bRet = localProfilesAPI.loadAllProfile(null);
	    					
							if (bRet)
							{
								ArrayList<String> userIds = new ArrayList<String>();
								for (BBUserItem localUserItem : localProfilesAPI.resultUserItems)
									userIds.add(localUserItem.userId);
									
								BBAzureProfileAPI backendProfilesAPI = new BBAzureProfileAPI(mContext, true);
								if (backendProfilesAPI.getProfileByUserIds(userIds, true, null))
									return true;
							}
	    					
						} 
						catch (Exception e) 
						{
	                        e.printStackTrace();
							errorMsg = e.getMessage();
							Mint.logException(e);
	                        return false;
						}
						return false;
					}
				}, listener);
		
		return ret;
	}

	/**
	 * Runs directly rather than through call: zeroes gps_latitude and gps_longitude on every local
	 * user row whose user_id differs from exceptionUserId, using the writable local SQLite
	 * database. Returns false if anything throws.
	 */
	public boolean resetLocalProfilesGPSLocation(String exceptionUserId)
	{
		boolean bRet = true;
		RemoteLogger.d(TAG, "resetLocalProfilesGPSLocation");
		try
        {
			SQLiteDatabase db = mDatabase.localStore.getWritableDatabase();
			// Table and column names are formatted into the SQL text, while the user id is bound
			// as the ? argument.
			String sqlQuery = String.format("update %s set %s=%s, %s=%s where user_id!=?", 
					mDatabase.userTable.getTableName(), 
					"gps_latitude", "0",
					"gps_longitude", "0");
					
			db.execSQL (sqlQuery, new Object[] { exceptionUserId });
			db.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Mint.logException(e);
			bRet = false;
		}

        return bRet;
	}	
	
	/**
	 * Creates a user only when getProfile finds no case-insensitive match for userItem.userId: it
	 * uploads the bitmap if present, stores an MD5 of the password, inserts the row and copies the
	 * new id back. Fails with a message when the lookup errors, the user exists or the upload
	 * returns null.
	 */
	public boolean addProfile(final BBUserItem userItem, final OnAzureAPICompleteListener listener)
	{
		boolean ret = call(new BBAzureWebAPIHandler() {
    				public boolean process()
    				{
    					boolean bRet = false;
    					try 
    					{
    	    				// The returned value serves as the existence answer, and
    	    				// mProfileLookupFailed separates "not found" from "query threw".
    	    				boolean exist = getProfile(userItem.userId, null);
    	    				if (mProfileLookupFailed)
    	    				{
    	    					errorMsg = "Failed to check existing profile";
    	    					return false;
    	    				}
    	    				// check if already exist or not
    	    				if (exist == true)
    	    				{
        	    				errorMsg = mContext.getString(R.string.already_exist);
    							return false;
    	    				}
    	    				
							if (userItem.imageBitmap != null)
							{
								BBAzureStorageManager storageManager = BBAzureStorageManager.getInstance(mContext);
								userItem.imageUrl = storageManager.uploadImage(userItem.imageBitmap, "profile");
								if (userItem.imageUrl == null)
								{
									errorMsg = mContext.getString(R.string.failed_to_upload_profile_image);
	    							return false;
								}
							}
							
							userItem.md5Password = Utils.md5(userItem.password);
    						// The insert is bracketed by backupNoneAzureFields and
    						// restoreNoneAzureFields; if insert throws, the restore call is
    						// skipped and the catch returns false.
    						userItem.backupNoneAzureFields();
	                        BBUserItem item = mDatabase.userTable.insert(userItem, mSync);
	                        // Only the id is taken from the inserted row; the other fields of
	                        // userItem stay as the caller set them.
	                        userItem.id = item.id;
    						userItem.restoreNoneAzureFields();
	                        BBUserItem.updateUserItem(mContext, userItem, true);
    						
	                        bRet = true;
						} 
    					
    					catch (Exception e) 
    					{
	                        e.printStackTrace();
	                        errorMsg = e.getMessage();
						}
    					
    					return bRet;
    				}
    			}, listener);
    	
    	return ret;
	}
    
    /**
     * Looks up one user by user_id with case-insensitive matching; false when nothing matches or
     * the read throws, and resultUserItem is then left as it was. On a match the first row becomes
     * resultUserItem.
     */
    public boolean getProfile(final String userId, final OnAzureAPICompleteListener listener)
    {
    	boolean ret = call(new BBAzureWebAPIHandler() {
    				public boolean process()
    				{
    					boolean bRet = true;
    					try 
    					{
					    	mProfileLookupFailed = true;
					    	// Both sides are lowered, the field inside the query and the key with
					    	// Locale.ROOT, so "Alice" finds a stored "ALICE" whatever the device
					    	// locale.
					    	Query query = QueryOperations.toLower(QueryOperations.field("user_id")).eq(userId.toLowerCase(Locale.ROOT));
					    	MobileServiceList<BBUserItem> result = mDatabase.userTable.read(query, mSync);
					    	mProfileLookupFailed = false;
							if (result.size() == 0)
							{		
								bRet = false;
							}
							else
							{
								// Duplicates are logged but not rejected; the first row returned
								// wins.
								if (result.size() > 1)
									RemoteLogger.e("BBApp", "Duplicated Users! ");
		    					
								resultUserItem = result.get(0);
	
								BBUserItem.updateUserItem(mContext, resultUserItem, false);
								bRet = true;
							}
						} 
    					
    					catch (Exception e) 
    					{
	                        e.printStackTrace();
	                        bRet = false;
						}
    					
    					return bRet;
    				}
    			}, listener);
    	
    	return ret;
    }
    
    /**
     * Same flow as getProfile, but matches mlm_member_code exactly with no case folding and never
     * touches mProfileLookupFailed.
     */
    public boolean getProfileByMemberCode(final String mlmMembId, final OnAzureAPICompleteListener listener)
    {
    	boolean ret = call(new BBAzureWebAPIHandler() {
    				public boolean process()
    				{
    					boolean bRet = true;
    					try 
    					{
					    	Query query = QueryOperations.field("mlm_member_code").eq(mlmMembId);
					    	MobileServiceList<BBUserItem> result = mDatabase.userTable.read(query, mSync);
							if (result.size() == 0)
							{		
								bRet = false;
							}
							else
							{
								if (result.size() > 1)
									RemoteLogger.e("BBApp", "Duplicated Users! ");
		    					
								resultUserItem = result.get(0);
	
								BBUserItem.updateUserItem(mContext, resultUserItem, false);
								bRet = true;
							}
						} 
    					
    					catch (Exception e) 
    					{
	                        e.printStackTrace();
	                        bRet = false;
						}
    					
    					return bRet;
    				}
    			}, listener);
    	
    	return ret;
    }	

    /**
     * Fetches profiles for a list of user ids in batches of MAX_QUERY_USER_COUNT, appends each
     * batch to resultUserItems, then sorts by userId in the requested direction and sets
     * resultUserItem to the first. A null or empty list fails at once: onFailed is called directly
     * on the listener and call is never reached. Returns false when no profile at all is found.
     */
    public boolean getProfileByUserIds(final ArrayList<String> userIds, final boolean orderByAsc, final OnAzureAPICompleteListener listener)
    {
        if(userIds == null || userIds.size() == 0) {
            if(listener != null)
                listener.onFailed(this);

            errorMsg = "Nothing user id list";
            return false;
        }
        RemoteLogger.d(TAG, "Pulling profiles from user ids: " + userIds);
    	boolean ret = call(new BBAzureWebAPIHandler() {
    		public boolean process() {
    			try {
					resultUserItems.clear();
					// With 45 ids: start 0 ends at 20, start 20 at 40, start 40 at min(45, 60) =
					// 45.
					for(int startPullIndex = 0; startPullIndex < userIds.size(); startPullIndex += MAX_QUERY_USER_COUNT)
					{
						Query query = null;
						int endPullIndex = Math.min(userIds.size(), startPullIndex + MAX_QUERY_USER_COUNT);
						for(int userIndex = startPullIndex; userIndex < endPullIndex; userIndex++) {
							String userId = userIds.get(userIndex);
							// The first id starts the query and each later one is ORed on, giving
							// user_id = a OR user_id = b ... for the batch.
							if(query == null) {
								query = QueryOperations.field("user_id").eq(userId);
							} else {
								query.or().field("user_id").eq(userId);
							}
						}
						// Holds because the loop condition makes endPullIndex greater than
						// startPullIndex, so at least one id is added.
						Assert.assertTrue(query != null);
						
						Query sqlQuery = mDatabase.userFriendTable.getTable().where(query);
						// Two queries go to read: the plain id filter, and one that also adds
						// getNoneDeletedQuery and ascending user_id order.
						Query serverQuery = mDatabase.userFriendTable.getTable().where(query).and(mDatabase.userFriendTable.getNoneDeletedQuery()).orderBy("user_id", QueryOrder.Ascending);
						MobileServiceList<BBUserItem> result = mDatabase.userTable.read(sqlQuery, serverQuery, mSync);
						if(result != null && result.size() != 0) 
						{
							int requiredUserCount = endPullIndex - startPullIndex;
							// Fewer rows than ids (missing users) or more (duplicates) only
							// produce a warning; the batch is still kept.
							if(requiredUserCount != result.size()) {
								RemoteLogger.w(TAG, "mismatched user count: required = " + requiredUserCount + ", pulled = " + result.size());
							}
							resultUserItems.addAll(result);
							// Walks the whole accumulated list, so profiles from earlier batches
							// pass through updateUserItem again on each later batch.
							for (BBUserItem resultItem : resultUserItems)
		    					BBUserItem.updateUserItem(mContext, resultItem, false);
						}
					}
				} catch (Exception e) {
                    e.printStackTrace();
                    errorMsg = e.getMessage();
                    Mint.logException(e);
                    return false;
				}
				
		    	if (resultUserItems.size() > 0)
		    	{
		    		// The sort reorders across batches, since each batch was appended in arrival
		    		// order.
		    		Collections.sort(resultUserItems, new UserProfileComparator(mContext, orderByAsc));
		    		resultUserItem = resultUserItems.get(0);
		    		return true;
		    	}
				
		    	return false;
	    	}
    	}, listener);

    	return ret;
    }

    /**
     * Uploads the profile image when imageBitmap is set, failing if that upload returns null,
     * uploads the QR code bitmap when set, then updates the row; any exception gives false.
     */
    public boolean updateProfile(final BBUserItem userItem, final OnAzureAPICompleteListener listener)
    {
    	boolean ret = call(new BBAzureWebAPIHandler() {
    				public boolean process()
    				{
    					try 
     					{
    						if (userItem.imageBitmap != null)
    						{
    							BBAzureStorageManager storageManager = BBAzureStorageManager.getInstance(mContext);
    							String uploadedUrl = storageManager.uploadImage(userItem.imageBitmap, userItem.id);
    							if (uploadedUrl == null)
    							{
    								errorMsg = mContext.getString(R.string.failed_to_upload_profile_image);
    								return false;
    							}
    							userItem.imageUrl = uploadedUrl;
    						}
    						
    						if (userItem.qrcodeBitmap != null)
    						{
    							BBAzureStorageManager storageManager = BBAzureStorageManager.getInstance(mContext);
    							userItem.qrcodeUrl = storageManager.uploadImage(userItem.qrcodeBitmap, userItem.id);
    						}
    						
    	    				// Same backup/restore bracketing as in addProfile around the table
    	    				// write.
    	    				userItem.backupNoneAzureFields();
     						mDatabase.userTable.update(userItem, mSync);
     						userItem.restoreNoneAzureFields();
    						return true;
						} 
    					
    					catch (Exception e) 
    					{
	                        e.printStackTrace();
	                        return false;
						}
    				}
    			}, listener);
    	
    	return ret;
    }    

    /**
     * Haversine distance in metres, with x as latitude and y as longitude in degrees. Example:
     * (0,0) to (1,0) gives dLat 0.017453 rad, a ≈ 7.615e-5, c ≈ 0.017453 and d ≈ 111,195 m, one
     * degree of latitude.
     */
    static private double getDistanceBetweenTwoPoints(PointF p1, PointF p2)
	{
		double R = 6371000; // Radius of the earth in m
		double dLat = Math.toRadians(p2.x - p1.x);
		double dLon = Math.toRadians(p2.y - p1.y);
		double lat1 = Math.toRadians(p1.x);
		double lat2 = Math.toRadians(p2.x);
		    
		double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.sin(dLon/2) * Math.sin(dLon/2) * Math.cos(lat1) * Math.cos(lat2); 
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a)); 
		double d = R * c;
		    
		return d;
	}
	
	/**
	 * Inclusive: a point exactly radius metres away counts as inside.
	 */
	static private boolean pointIsInCircle(PointF pointForCheck, PointF center, double radius)
	{
		return (getDistanceBetweenTwoPoints(pointForCheck, center) <= radius);
	}

	/**
	 * Returns the point reached by travelling range metres from point on a bearing in degrees
	 * clockwise from north, by the spherical destination formula; x stays latitude and y
	 * longitude. Bearings 0, 90, 180 and 270 give the N, E, S and W edges of the search box.
	 */
	static private PointF calculateDerivedPosition(PointF point, double range, double bearing)
	{
		double EarthRadius = 6371000; 	// m

	    double latA = Math.toRadians(point.x);
	    double lonA = Math.toRadians(point.y);
	    // Range as an angle at the earth's centre: 1100 m / 6,371,000 m ≈ 0.000173 rad.
	    double angularDistance = range / EarthRadius;
	    double trueCourse = Math.toRadians(bearing);

	    double lat = Math.asin(Math.sin(latA) * Math.cos(angularDistance) +
	    		Math.cos(latA) *
	    		Math.sin(angularDistance) *
	    		Math.cos(trueCourse));
	    
	    double dlon = Math.atan2(
	    		Math.sin(trueCourse) *
	    		Math.sin(angularDistance) *
	    		Math.cos(latA),
	    		Math.cos(angularDistance) -
	    		Math.sin(latA) * Math.sin(lat));

	    // Example for the wrap below: a sum of 190° ends as −170°.
	    double lon = lonA + dlon;

	    // normalize lon to be in the range -PI to PI
	    lon = (lon + Math.PI) % (2 * Math.PI) - Math.PI;

	    lat = Math.toDegrees(lat);
	    lon = Math.toDegrees(lon);

	    PointF derivedPoint = new PointF((float) lat, (float) lon);
	    
	    return derivedPoint;
	}

    /**
     * Finds users whose user_id contains searchKey through subStringOf, after rejecting null,
     * empty or too short keys. On success resultUserItems holds the matches in read order, and
     * true is returned even when nothing matched.
     */
    public boolean searchUsers(final String searchKey, final OnAzureAPICompleteListener listener)
    {
        RemoteLogger.d(TAG, "Search users: key = " + searchKey);
    	boolean ret = call(new BBAzureWebAPIHandler() {
    		public boolean process() {
 					try {
 						if (Utils.isNullOrEmpty(searchKey) || searchKey.length() < MIN_SEARCH_KEY_LENGTH)
 						{
 	                        errorMsg = "Search Key is not valid";
 	                        RemoteLogger.w(TAG, errorMsg);
 	                        return false;
 						}
 						
						Query query = QueryOperations.subStringOf(searchKey, "user_id");

						MobileServiceList<BBUserItem> searchResult = mDatabase.userTable.read(query, mSync);
						
						// Cleared only after the read succeeds, so a throwing read leaves the
						// previous results in place.
						resultUserItems.clear();

						// Stays null when nothing matched, so the log then shows "null".
						String userList = null;
						for (BBUserItem user: searchResult)
		    			{
							BBUserItem.updateUserItem(mContext, user, true, false);
							if(userList == null) {
								userList = user.userId;
							} else {
								userList += ", " + user.userId;
							}
							
							resultUserItems.add(user);
						}
						RemoteLogger.d(TAG, "Search users: " + userList);
						
					} catch (Exception e) {
                        e.printStackTrace();
                        errorMsg = e.getMessage();
                        Mint.logException(e);
                        return false;
					}
			    	return true;
		    	}
    	}, listener);

    	return ret;
    }
    
	/**
	 * Finds users within radius metres of (latitude, longitude) whose updated_date is within the
	 * last hour, leaving out centralUserId and any id in exceptionUserIds. A coarse bounding-box
	 * query picks candidates, then each is checked against a circle; both use radius × 1.1.
	 * Results go to resultUserItems, and true is returned even when it is empty.
	 */
	public boolean getNearByUsers(final double latitude, final double longitude, final int radius, final String centralUserId, final ArrayList<String> exceptionUserIds, final OnAzureAPICompleteListener listener)
	{			
		boolean ret = call(new BBAzureWebAPIHandler() {
					public boolean process()
					{
						try
						{
							RemoteLogger.d(TAG, "Find nearby users: latitude = " + latitude + ", longitude = " + longitude);
							// In sync mode every local profile except the central user first has
							// its coordinates zeroed; if that fails the search stops with false.
							if (mSync == true)
							{
								BBAzureProfileAPI profileApi = new BBAzureProfileAPI(mContext, true);
            			        if (profileApi.resetLocalProfilesGPSLocation(centralUserId) == false)
            			        	return false;
							}
							
							PointF center = new PointF((float)latitude, (float) longitude);
							
							// For radius 1000 the box edges lie 1100 m away, about 0.00989 degrees
							// of latitude north and south of the center.
							PointF NorthPoint = calculateDerivedPosition(center, radius * 1.1, 0.0);
							PointF EastPoint = calculateDerivedPosition(center, radius * 1.1, 90.0);
							PointF SouthPoint = calculateDerivedPosition(center, radius * 1.1, 180.0);
							PointF WestPoint = calculateDerivedPosition(center, radius * 1.1, 270.0);
							
							// Compared against updated_date, so with now = T only rows updated
							// after T − 3,600,000 pass.
							long expireTime = Utils.getTimeMilis() - GPS_EXPIRE_DURATION;
							// Built by chaining onto one query object: latitude strictly between
							// the south and north edges, longitude strictly between west and east.
							Query query = QueryOperations.field("gps_latitude").gt().val(SouthPoint.x);
							query.and().field("gps_latitude").lt().val(NorthPoint.x);
							query.and().field("gps_longitude").lt().val(EastPoint.y);
							query.and().field("gps_longitude").gt().val(WestPoint.y);
							query.and().field("updated_date").gt().val(expireTime);
							
							MobileServiceList<BBUserItem> searchResult = mDatabase.userTable.read(query, mSync);
							resultUserItems.clear();
							
			    			for (BBUserItem user: searchResult)
			    			{
			    				BBUserItem.updateUserItem(mContext, user, true, false);
			    				// The central user is dropped even when inside the circle.
			    				if (centralUserId.equals(user.userId) == false) 
			    				{
			    					if (exceptionUserIds != null)
			    					{
			    						boolean bAllowAdd = true;
			    						for (String exceptionId : exceptionUserIds)
			    						{
			    							if (user.userId.equals(exceptionId) == true)
			    							{
			    								bAllowAdd = false;
			    								break;
			    							}
			    						}
			    						if (bAllowAdd == false)
			    							continue;
			    					}
			    					
			    					
			    					PointF pointForCheck = new PointF((float)user.latitude, (float) user.longitude);
			    					// The box corners lie beyond the circle, so this exact check
			    					// trims them: a user 1000 m north and 1000 m east is inside
			    					// the box but about 1414 m away, so it is left out.
			    					if (pointIsInCircle(pointForCheck, center, radius * 1.1) == true)
			    					{
			    						resultUserItems.add(user);
			    					}
			    				}
							}
			    			
			    			String userList = null;
			    			for (BBUserItem user: resultUserItems)
			    			{
			    				if(userList == null) {
			    					userList = user.userId;
								} else {
									userList += ", " + user.userId;
								}
			    			}
							RemoteLogger.d(TAG, "Found nearby users: " + userList);
			    			
							return true;
						}
						catch (Exception e) 
						{
	                        e.printStackTrace();
	                        errorMsg = e.getMessage();
							Mint.logException(e);
	                        return false;
						}
					}
				}, listener);
		
		return ret;
	}
}
