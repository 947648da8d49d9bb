/*
 * Holds the one shared Azure Mobile Services client, the SQLite local store and the offline sync
 * context, together with the sync tables built on them. init() builds the client and store,
 * constructs the tables, initializes the sync context and tells create listeners to bind their
 * tables. It then asks BBAzureDatabaseSyncService to push. Local writes mark the database as
 * changed, and push(boolean) sends the queued operations under mSyncContextLock, which the tables
 * also hold while they read, write and pull. Push conflicts are settled by
 * ConflictResolvingSyncHandler.
 */
package com.peldaro.android.social.fenvato.azure.database;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.peldaro.android.social.fenvato.common.BBConst;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.azure.BBCallFavoriteItem;
import com.peldaro.android.social.fenvato.model.azure.BBCallbackNumberItem;
import com.peldaro.android.social.fenvato.model.azure.BBCardItem;
import com.peldaro.android.social.fenvato.model.azure.BBChatGroupMember;
import com.peldaro.android.social.fenvato.model.azure.BBChatPersonalizedGroupInfo;
import com.peldaro.android.social.fenvato.model.azure.BBChatSharedGroupInfo;
import com.peldaro.android.social.fenvato.model.azure.BBMLMPointItem;
import com.peldaro.android.social.fenvato.model.azure.BBUserCardItem;
import com.peldaro.android.social.fenvato.model.azure.BBUserFriendItem;
import com.peldaro.android.social.fenvato.model.azure.BBUserItem;
import com.peldaro.android.social.fenvato.model.azure.BBVersionItem;
import com.peldaro.android.social.fenvato.service.BBAzureDatabaseSyncService;
import com.peldaro.android.social.fenvato.webapi.azure.BBAzureVersionAPI;
import com.microsoft.windowsazure.mobileservices.MobileServiceClient;
import com.microsoft.windowsazure.mobileservices.table.MobileServicePreconditionFailedExceptionBase;
import com.microsoft.windowsazure.mobileservices.table.sync.MobileServiceSyncContext;
import com.microsoft.windowsazure.mobileservices.table.sync.localstore.SQLiteLocalStore;
import com.microsoft.windowsazure.mobileservices.table.sync.operations.RemoteTableOperationProcessor;
import com.microsoft.windowsazure.mobileservices.table.sync.operations.TableOperation;
import com.microsoft.windowsazure.mobileservices.table.sync.push.MobileServicePushCompletionResult;
import com.microsoft.windowsazure.mobileservices.table.sync.synchandler.MobileServiceSyncHandler;
import com.microsoft.windowsazure.mobileservices.table.sync.synchandler.MobileServiceSyncHandlerException;
import com.splunk.mint.Mint;

import java.net.MalformedURLException;
import java.util.ArrayList;

public class BBAzureDatabase {
	private static final String TAG = "AzureDatabase";
	
	private static BBAzureDatabase instance = null;
	
	public static boolean hasInstance() {
		return instance != null;
	}
	
	/**
	 * Builds the instance on first use, and after close() builds a new one. Every call replaces
	 * the stored context with the caller's.
	 */
	public static BBAzureDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new BBAzureDatabase(context);
		}
		
		instance.setContext(context);
		
		return instance;
	}
	
	private BBAzureDatabase(Context context) {
		mContext = context;
		init();
	}
	
	public void setContext(Context context) {
		mContext = context;
	}
	
	public Object getSyncContextLock() {
		return mSyncContextLock;
	}
	
	/**
	 * Blocks until the sync context has pushed every queued operation. It returns false on any
	 * exception, which leaves mChanged set.
	 */
	public boolean push() {
		synchronized (mSyncContextLock) {
			RemoteLogger.i(TAG, "***** Start pushing *****");
			try {
				syncContext.push().get();
				RemoteLogger.i(TAG, "***** End pushing *****");
				
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				
				return false;
			}
		}
	}
	
	/**
	 * Does nothing when there is no current user item. mRefreshProfileLock keeps profile refreshes
	 * from overlapping.
	 */
	private synchronized void pullProfile() {
		synchronized (mRefreshProfileLock) {
			BBUserItem currItem = BBUserItem.getCurrUserItem();
			if (currItem != null) {
				RemoteLogger.i(TAG, "***** Start pulling profile *****");
				currItem.refresh(mContext, true, false, null);
				RemoteLogger.i(TAG, "***** End pulling profile *****");
			}
		}
	}
	
	/**
	 * Calls getVersion with no listener and returns the fetched item only when the call reports
	 * true, and null otherwise.
	 */
	public synchronized BBVersionItem pullVersion() {
		BBAzureVersionAPI api = new BBAzureVersionAPI(mContext, true);
		boolean result = api.getVersion(null);
		
		return result == true ? api.resultVersionItem : null;
	}
	
	/**
	 * Pushes only when a local change has been marked since the last successful push.
	 */
	public void sync() {
		push(false);
	}
	
	/**
	 * mChanged is cleared only after a successful push, so a failed push is retried on the next
	 * sync. The registered sync listeners are then told.
	 */
	public void push(boolean force) {
		if (mChanged || force) {
			boolean res = push();
			if (res) {
				mChanged = false;
				notifySynced();
			}
		}
	}
	
	/**
	 * Listeners run on a thread of their own: a push may run under the sync lock, which their
	 * refreshes take.
	 */
	private void notifySynced() {
		final ArrayList<OnDatabaseSyncListener> listeners;
		synchronized (mSyncListeners) {
			listeners = new ArrayList<OnDatabaseSyncListener>(mSyncListeners);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (OnDatabaseSyncListener l : listeners) {
					l.onSynced();
				}
			}
		}).start();
	}
	
	public void setMarkAsLocalChanged() {
		mChanged = true;
	}
	
	public void registerOnDatabaseCreateListener(OnDatabaseCreateListener l) {
		mListeners.add(l);
	}
	
	public void registerOnDatabaseSyncListener(OnDatabaseSyncListener l) {
		synchronized (mSyncListeners) {
			mSyncListeners.add(l);
		}
	}
	
	/**
	 * Logs out and closes the local store. Clearing the instance makes the next getInstance build
	 * and initialize a new database.
	 */
	public synchronized void close() {
		if (serviceClient != null) {
			serviceClient.logout();
			serviceClient = null;
		}
		
		if (localStore != null) {
			localStore.close();
			localStore = null;
		}
		
		syncContext = null;
		syncHandler = null;
		
		instance = null;
	}
	
	void addTable(BBBaseSyncTable<?> table) {
		mTables.add(table);
	}
	
	/**
	 * localStore must exist before initTables, because each table's constructor defines its local
	 * table on it. A MalformedURLException is only printed, and the fields stay null.
	 */
	private synchronized void init() {
		if (serviceClient == null) {
			try {
				serviceClient
						= new MobileServiceClient(BBConst.AZURE_SERVICE_URL, BBConst.AZURE_SERVICE_KEY, mContext)
							.withFilter(new BBBackgroundFilter(mContext));
				
				// Only fields marked with @Expose are serialized to and from the service.
				GsonBuilder builder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
				serviceClient.setGsonBuilder(builder);
				
				localStore = new SQLiteLocalStore(mContext, BBConst.AZURE_LOCAL_DATABASE_NAME, null, 4);
				syncHandler = new ConflictResolvingSyncHandler();
				syncContext = serviceClient.getSyncContext();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		
		// Constructing a table runs the BBBaseSyncTable constructor. That constructor adds the
		// table to mTables, registers it as a create listener and defines its local columns.
		initTables();
		
		// Each registered table now fetches its sync and remote tables from serviceClient, which
		// stay null until this point.
		for (OnDatabaseCreateListener l : mListeners) {
			l.onDatabaseCreated(this);
		}
		
		Intent i = new Intent(mContext, BBAzureDatabaseSyncService.class);
		i.setAction("command_push");
		mContext.startService(i);
	}
	
	private void initTables() {
		try {
			versionTable = BBVersionTable.getInstance(mContext, this, BBVersionItem.class);
			userTable = BBUserTable.getInstance(mContext, this, BBUserItem.class);
			cardTable = BBCardTable.getInstance(mContext, this, BBCardItem.class);
			userCardTable = BBUserCardTable.getInstance(mContext, this, BBUserCardItem.class);
			userFriendTable = BBUserFriendTable.getInstance(mContext, this, BBUserFriendItem.class);
			mlmPointTable = BBMLMPointTable.getInstance(mContext, this, BBMLMPointItem.class);
			callFavoriteTable = BBCallFavoriteTable.getInstance(mContext, this, BBCallFavoriteItem.class);
			callbackNumberTable = BBCallbackNumberTable.getInstance(mContext, this, BBCallbackNumberItem.class);
			
			sharedGroupInfoTable = BBChatSharedGroupInfoTable.getInstance(mContext, this, BBChatSharedGroupInfo.class);
			personalizedGroupInfoTable = BBChatPersonalizedGroupInfoTable.getInstance(mContext, this, BBChatPersonalizedGroupInfo.class);
			groupMemberTable = BBChatGroupMemberTable.getInstance(mContext, this, BBChatGroupMember.class);
			
			// Runs after every table is defined, so the sync context is initialized against the
			// full local schema. It blocks until initialization ends.
			syncContext.initialize(localStore, syncHandler).get();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Removes all rows from each table in mTables while holding the sync lock. The writable
	 * database is closed afterwards, and failures are printed and reported to Mint.
	 */
	public synchronized void clearDatabases() {
		synchronized (mSyncContextLock) {
			try {
				SQLiteDatabase database = localStore.getWritableDatabase();
				for (BBBaseSyncTable<?> table : mTables) {
					database.execSQL("delete from " + table.getTableName());
				}
				
				database.close();
			} catch (Exception e) {
				e.printStackTrace();
				Mint.logException(e);
			}
		}
	}
	
	/**
	 * Set by init() and set to null again by close().
	 */
	public SQLiteLocalStore localStore;
	public MobileServiceSyncContext syncContext;
	public MobileServiceSyncHandler syncHandler;
	public MobileServiceClient serviceClient;
	
	public BBVersionTable versionTable;
	public BBUserTable userTable;
	public BBCardTable cardTable;
	public BBUserCardTable userCardTable;
	public BBUserFriendTable userFriendTable;
	public BBMLMPointTable mlmPointTable;
	public BBCallFavoriteTable callFavoriteTable;
	public BBCallbackNumberTable callbackNumberTable;
	
	public BBChatSharedGroupInfoTable sharedGroupInfoTable;
	public BBChatPersonalizedGroupInfoTable personalizedGroupInfoTable;
	public BBChatGroupMemberTable groupMemberTable;
	
	private Context mContext;
	private ArrayList<BBBaseSyncTable<?>> mTables = new ArrayList<BBBaseSyncTable<?>>();
	
	/**
	 * Shared with BBBaseSyncTable reads, writes and pulls, so that local changes and pushes never
	 * interleave.
	 */
	private Object mSyncContextLock = new Object();
	private Object mRefreshProfileLock = new Object();
	/**
	 * Set by every local insert, update and delete, and cleared only by a successful push.
	 */
	private boolean mChanged = false;
	
	private ArrayList<OnDatabaseCreateListener> mListeners = new ArrayList<OnDatabaseCreateListener>();
	private ArrayList<OnDatabaseSyncListener> mSyncListeners = new ArrayList<OnDatabaseSyncListener>();
	
	/**
	 * Runs each queued operation against the server. A precondition failure, thrown directly or as
	 * the cause of another throwable, counts as a conflict. Any other throwable is wrapped in
	 * MobileServiceSyncHandlerException and ends the push.
	 */
	private class ConflictResolvingSyncHandler implements MobileServiceSyncHandler {
		@Override
		public JsonObject executeTableOperation(RemoteTableOperationProcessor processor, TableOperation operation)
				throws MobileServiceSyncHandlerException {
			MobileServicePreconditionFailedExceptionBase ex = null;
			JsonObject result = null;
			try {
				result = operation.accept(processor);
			} catch (MobileServicePreconditionFailedExceptionBase e) {
				ex = e;
			} catch (Throwable t) {
				// The precondition failure is taken from the wrapped cause
				if (!(t.getCause() instanceof MobileServicePreconditionFailedExceptionBase)) {
					throw new MobileServiceSyncHandlerException(t);
				}
				ex = (MobileServicePreconditionFailedExceptionBase) t.getCause();
			}
			
			if (ex != null) {
				// Conflict detected, retrieve the server item
				JsonObject serverItem = ex.getValue();
				if (serverItem == null) {
					// No server item in the exception, look it up by id
					try {
						serverItem =
								serviceClient.getTable(operation.getTableName())
									.lookUp(operation.getItemId())
									.get();
					} catch (Exception e) {
						throw new MobileServiceSyncHandlerException(e);
					}
				}
				
				// The server item always wins the conflict
				result = serverItem;
			}
			
			return result;
		}
		
		@Override
		public void onPushComplete(MobileServicePushCompletionResult result)
				throws MobileServiceSyncHandlerException {
		}
	}
}
