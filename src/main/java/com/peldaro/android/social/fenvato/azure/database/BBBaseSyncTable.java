/*
 * Base for each synced table. The constructor registers the table with BBAzureDatabase and defines
 * its local columns. Once the database calls onDatabaseCreated, the table binds its local sync
 * table and remote table. Reads can pull from the server first and then query the local store.
 * Inserts, updates and deletes write locally, mark the database as changed and then push, either
 * at once or through BBAzureDatabaseSyncService. Every local or server access holds the database's
 * sync-context lock.
 */
package com.peldaro.android.social.fenvato.azure.database;

import android.content.Context;
import android.content.Intent;

import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.service.BBAzureDatabaseSyncService;
import com.peldaro.android.util.PrivateAccessor;
import com.peldaro.android.util.Utils;
import com.microsoft.windowsazure.mobileservices.MobileServiceList;
import com.microsoft.windowsazure.mobileservices.table.MobileServiceTable;
import com.microsoft.windowsazure.mobileservices.table.query.Query;
import com.microsoft.windowsazure.mobileservices.table.query.QueryOperations;
import com.microsoft.windowsazure.mobileservices.table.sync.MobileServiceSyncTable;
import com.microsoft.windowsazure.mobileservices.table.sync.localstore.ColumnDataType;
import com.microsoft.windowsazure.mobileservices.table.sync.localstore.MobileServiceLocalStoreException;

import java.util.HashMap;
import java.util.Map;

public abstract class BBBaseSyncTable<T> implements OnDatabaseCreateListener {
	private static final String TAG = "BBBaseSyncTable";
	
	public static final String FIELD_ID = "id";
	public static final String FIELD_CREATED_DATE_ID = "created_date";
	public static final String FIELD_UPDATED_DATE_ID = "updated_date";
	
	public static final String FIELD_VERSION_ID = "__version";
	public static final String FIELD_DELETED = "deleted";
	
	public static final String FIELD_OWNER_USER_ID = "owner_user_id";
	public static final String FIELD_USER_ID = "user_id";
	public static final String FIELD_USER1_ID = "user1_id";
	public static final String FIELD_USER2_ID = "user2_id";
	
	/**
	 * mDatabase must be set before createTable, which defines the table on mDatabase.localStore.
	 * mSyncTable and mTable stay null until onDatabaseCreated runs.
	 */
	public BBBaseSyncTable(Context context, BBAzureDatabase database, Class<T> clazz) {
		mContext = context;
		mClazz = clazz;
		
		setDatabase(database);
		mDatabase.addTable(this);
		mDatabase.registerOnDatabaseCreateListener(this);
		
		createTable();
	}
	
	public void setDatabase(BBAzureDatabase database) {
		mDatabase = database;
	}
	
	public void setContext(Context context) {
		mContext = context;
	}
	
	/**
	 * The base columns every table has. Subclasses may override this method to add their own
	 * columns to the map.
	 */
	protected Map<String, ColumnDataType> defineTable() {
		Map<String, ColumnDataType> tableDefinition = new HashMap<String, ColumnDataType>();
		tableDefinition.put(FIELD_ID, ColumnDataType.String);
		tableDefinition.put(FIELD_CREATED_DATE_ID, ColumnDataType.Number);
		tableDefinition.put(FIELD_UPDATED_DATE_ID, ColumnDataType.Number);
		tableDefinition.put(FIELD_DELETED, ColumnDataType.Boolean);
		
		return tableDefinition;
	}
	
	public MobileServiceTable<T> getTable() {
		return mTable;
	}
	
	public MobileServiceSyncTable<T> getSyncTable() {
		return mSyncTable;
	}
	
	public MobileServiceList<T> read(Query qry, boolean pull) throws Exception {
		// getInstance also resets the shared database's context to this table's context. After
		// close(), it builds a new database.
		synchronized (BBAzureDatabase.getInstance(mContext).getSyncContextLock()) {
			if (pull) {
				Query readQuery;
				// A null query pulls the whole table, and a warning is logged.
				if (qry == null) {
					readQuery = mTable.where();
					RemoteLogger.w(TAG, "Alert! " + mTable.getTableName() + " is entire pulled.");
				} else {
					readQuery = mTable.where(qry);
				}
				
				pull(readQuery);
			}
			
			// Deleted rows are filtered out of the local read. Example: the query user_id eq X
			// becomes (user_id eq X) and deleted eq false.
			Query newQuery = getNoneDeletedQuery();
			if (qry != null) {
				newQuery = mTable.where(qry).and(newQuery);
			} else {
				newQuery = mTable.where(newQuery);
			}
			
			MobileServiceList<T> result = mSyncTable.read(newQuery).get();
			
			return result;
		}
	}
	
	/**
	 * Unlike read(Query, boolean), this read does not add the deleted filter to readQuery.
	 */
	public MobileServiceList<T> read(Query pullQuery, Query readQuery, boolean pull) throws Exception {
		synchronized (BBAzureDatabase.getInstance(mContext).getSyncContextLock()) {
			if (pull) {
				pull(pullQuery);
			}
			
			MobileServiceList<T> result = mSyncTable.read(readQuery).get();
			
			return result;
		}
	}
	
	private void updateSystemValues(T item, boolean isInsert) {
		// createdDate is set on inserts only; updatedDate on every write, before the lock is taken.
		if (isInsert) {
			PrivateAccessor.setPrivateField(item, item.getClass(), "createdDate", Utils.getTimeMilis());
		}
		PrivateAccessor.setPrivateField(item, item.getClass(), "updatedDate", Utils.getTimeMilis());
	}
	
	public void update(T item, boolean foregroundSync) throws Exception {
		updateSystemValues(item, false);
		
		synchronized (BBAzureDatabase.getInstance(mContext).getSyncContextLock()) {
			// The update goes only to the local store, and the change waits in the sync queue
			// until a push.
			mSyncTable.update(item).get();
			
			mDatabase.setMarkAsLocalChanged();
			
			if (foregroundSync) {
				// The push takes the same lock again. Java monitors are reentrant, so this runs on
				// the same thread without deadlock.
				mDatabase.sync();
			} else {
				// Without a foreground sync, the push is left to the background service.
				Intent i = new Intent(mContext, BBAzureDatabaseSyncService.class);
				i.setAction("command_push");
				mContext.startService(i);
			}
		}
	}
	
	public T insert(T item, boolean foregroundSync) throws Exception {
		updateSystemValues(item, true);
		
		synchronized (BBAzureDatabase.getInstance(mContext).getSyncContextLock()) {
			// Returns the item as stored by the local sync table.
			T newItem = mSyncTable.insert(item).get();
			
			mDatabase.setMarkAsLocalChanged();
			
			if (foregroundSync) {
				mDatabase.sync();
			} else {
				Intent i = new Intent(mContext, BBAzureDatabaseSyncService.class);
				i.setAction("command_push");
				mContext.startService(i);
			}
			
			return newItem;
		}
	}
	
	public void delete(T item, boolean foregroundSync) throws Exception {
		updateSystemValues(item, false);
		
		synchronized (BBAzureDatabase.getInstance(mContext).getSyncContextLock()) {
			mSyncTable.delete(item).get();
			
			mDatabase.setMarkAsLocalChanged();
			
			if (foregroundSync) {
				mDatabase.sync();
			} else {
				Intent i = new Intent(mContext, BBAzureDatabaseSyncService.class);
				i.setAction("command_push");
				mContext.startService(i);
			}
		}
	}
	
	/**
	 * Failures are only printed, so a read that pulls first still returns whatever data is local.
	 */
	void pull(Query query) {
		RemoteLogger.v(TAG, "Start pulling...");
		
		synchronized (BBAzureDatabase.getInstance(mContext).getSyncContextLock()) {
			try {
				mSyncTable.pull(query).get();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		RemoteLogger.v(TAG, "End pulling");
	}
	
	protected void createTable() {
		try {
			mDatabase.localStore.defineTable(getTableName(), defineTable());
		} catch (MobileServiceLocalStoreException e) {
			e.printStackTrace();
		}
	}
	
	public Query getNoneDeletedQuery() {
		// Matches rows whose deleted column is false.
		Query q = QueryOperations.field(FIELD_DELETED).eq().val(false);
		
		return q;
	}
	
	public abstract String getTableName();
	
	protected Class<T> mClazz;
	
	protected Context mContext;
	protected BBAzureDatabase mDatabase;
	protected MobileServiceSyncTable<T> mSyncTable;
	protected MobileServiceTable<T> mTable;
	
	@Override
	public void onDatabaseCreated(BBAzureDatabase database) {
		// Both tables use the name and item class given by getTableName() and mClazz.
		mSyncTable = mDatabase.serviceClient.getSyncTable(getTableName(), mClazz);
		mTable = mDatabase.serviceClient.getTable(getTableName(), mClazz);
	}
}
