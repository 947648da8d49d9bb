/*
 * Stores chat messages, per-conversation settings and per-channel fetch times in a per-user SQLite
 * file reached through one lazily created instance. getInstance names the file after the current
 * user id and refreshes the Context used for broadcasts and message parsing. closeDatabase drops
 * the instance so the next call opens the file of whoever is signed in. Messages are kept as JSON
 * in the content column and rebuilt through BBChatSignalMessage.newInstance. saveMessage picks
 * insert or update by looking up creator, conversation id and creation time, and the conversation
 * settings are written insert-first, updating on a primary-key clash.
 */
package com.peldaro.android.social.fenvato.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.peldaro.android.social.fenvato.BBApp;
import com.peldaro.android.social.fenvato.common.BBConst;
import com.peldaro.android.social.fenvato.logger.RemoteLogger;
import com.peldaro.android.social.fenvato.model.chat.BBConversation;
import com.peldaro.android.social.fenvato.model.signal.chat.BBChatMessageStatus;
import com.peldaro.android.social.fenvato.model.signal.chat.BBChatSignalMessage;
import com.peldaro.android.social.fenvato.page.chat.BBChattingUtilities;
import com.peldaro.android.util.Utils;

import java.util.ArrayList;
import java.util.Locale;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public class BBDatabase extends SQLiteOpenHelper {

	private static final String TAG = "BBDatabase";
	private Context mContext;

	public static final int RESULT_NOTHING_CHANGED = 0;
	public static final int RESULT_NEW_RECORD_CREATED = 1;
	public static final int RESULT_EXISTING_RECORD_UPDATED = 2;

	public static final String TBL_NAME_MESSAGES = "messages";
	private static final String TBL_NAME_CONVERSATIONS = "conversations";
	private static final String TBL_CHANNEL_FETCHS = "channel_fetchs";

	/**
	 * Bound to the user id current when it was built; only closeDatabase replaces it.
	 */
	private static BBDatabase instance = null;

	/**
	 * Get current instance of the database helper
	 * 
	 * @return instance
	 */
	public static BBDatabase getInstance(Context context) {
		// The file name is APP_LOCAL_DATABASE_NAME formatted with the user id, so each user gets a
		// separate database. The Context is reset on every call, even for an existing instance.
		if (instance == null) {
			String user_id = BBApp.getCurrentUserId(context);
			Assert.assertTrue(user_id != null);
			String dbName = String.format(Locale.getDefault(), BBConst.APP_LOCAL_DATABASE_NAME, user_id);
			instance = new BBDatabase(context, dbName);
		}
		instance.setContext(context);
		return instance;
	}

	public static void closeDatabase() {
		if (instance != null) {
			instance.close();
			instance = null;
		}
	}

	private BBDatabase(Context context, String databaseName) {
		// Schema version 5: SQLiteOpenHelper runs onCreate for a new file and onUpgrade when it
		// opens an older one.
		super(context, databaseName, null, 5);
		mContext = context;
	}
	
	public void setContext(Context context) {
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
		createConversationTable(db);
		createChannelFetchsTable(db);
	}

	private boolean upgradeDatabaseTo5(SQLiteDatabase db, int oldVersion) {
		boolean upgraded = false;

		// Only a version-4 file is migrated in place: messages and channel_fetchs are dropped, but
		// the conversations table keeps its mute, sticky and background rows, and onCreate
		// rebuilds the dropped tables.
		if (oldVersion == 4) {
			db.execSQL("DROP TABLE IF EXISTS messages");
			db.execSQL("DROP TABLE IF EXISTS " + BBDatabase.TBL_CHANNEL_FETCHS);
			upgraded = true;
		}

		return upgraded;
	}

	private void dropAllTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS messages");
		db.execSQL("DROP TABLE IF EXISTS " + BBDatabase.TBL_CHANNEL_FETCHS);
		db.execSQL("DROP TABLE IF EXISTS " + BBDatabase.TBL_NAME_CONVERSATIONS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		boolean result = false;

		switch (newVersion) {
		case 5:
			result = upgradeDatabaseTo5(db, oldVersion);
			break;
		default:
			break;
		}

		// Any other starting version drops all three tables, so every stored row is lost before
		// onCreate recreates the schema.
		if (result == false) {
			dropAllTables(db);
		}

		onCreate(db);
	}

	private void createTables(SQLiteDatabase db) {
		String sql = "";
		sql += "CREATE TABLE IF NOT EXISTS messages (";
		sql += "rid INTEGER PRIMARY KEY AUTOINCREMENT, ";
		sql += "created_timestamp LONG, ";
		sql += "deliver_timestamp LONG, ";
		sql += "type INTEGER, ";
		sql += "content TEXT, ";
		sql += "creator TEXT, ";
		sql += "conv_id TEXT, ";
		sql += "status INTEGER, ";
		// The unique pair of creator and creation time makes a repeated insert of the same message
		// fail, which insert reports as -1.
		sql += "UNIQUE (creator, created_timestamp)) ";
		db.execSQL(sql);
	}

	public int createMessage(BBChatSignalMessage record, boolean notifyToUI) throws JSONException {
		int result = RESULT_NOTHING_CHANGED;
		int rid = 0;

		// A record that already has a row id is not inserted and yields RESULT_NOTHING_CHANGED.
		if (record.rid <= 0) {
			ContentValues values = new ContentValues();
			values.put("type", record.chatType.getValue());
			values.put("created_timestamp", record.createdTime);
			values.put("content", record.buildMessage().toString());

			if (record.fromUserId != null) {
				values.put("creator", record.fromUserId);
			}

			if (record.conversationId != null) {
				values.put("conv_id", record.conversationId);
			}

			values.put("deliver_timestamp", record.deliveredTime);
			values.put("status", record.status.getValue());

			// A failed insert gives -1, which the record keeps as its rid; no broadcast is sent
			// and the result stays RESULT_NOTHING_CHANGED.
			rid = (int) getWritableDatabase().insert(TBL_NAME_MESSAGES, null, values);
			record.rid = rid;
			
			if (rid > 0 && notifyToUI) {
				BBChattingUtilities.broadcastNewMessageCreation(mContext, record);
			}
		}
		
		if (rid > 0) {
			result = RESULT_NEW_RECORD_CREATED;
		}
		
		return result;
	}
	
	public void resetDeliveringStatus() {
		// Moves every message still marked as delivering to not-delivered in one statement.
		String sql = String.format(Locale.US, "UPDATE %s SET status = %d WHERE status = %d",
				TBL_NAME_MESSAGES, BBChatMessageStatus.BBStatusNotDelivered.getValue(),
				BBChatMessageStatus.BBStatusDelievering.getValue());
		getWritableDatabase().execSQL(sql);
	}

	public int updateMessage(BBChatSignalMessage record, boolean notifyToUI) throws JSONException {
		int result = RESULT_NOTHING_CHANGED;
		
		// Needs isUpdated and a stored rid. The stored copy is loaded so that an older incoming
		// version is dropped. Example: stored version 3 with incoming 2 returns
		// RESULT_NOTHING_CHANGED, while incoming 3 or higher is written.
		if (record != null && record.isUpdated && record.rid > 0) {
			BBChatSignalMessage msg = getMessageByRid(record.rid);
			if (record.version < msg.version) {
				return result;
			}
			
			ContentValues values = new ContentValues();
			values.put("type", record.chatType.getValue());
			values.put("created_timestamp", record.createdTime);
			values.put("content", record.buildMessage().toString());

			if (record.fromUserId != null) {
				values.put("creator", record.fromUserId);
			}

			if (record.conversationId != null) {
				values.put("conv_id", record.conversationId);
			}

			// A zero delivery time is left out, so an update never wipes a delivery time already
			// stored.
			if (record.deliveredTime != 0) {
				values.put("deliver_timestamp", record.deliveredTime);
			}

			values.put("status", record.status.getValue());

			SQLiteDatabase db = getWritableDatabase();
			int iResult = db.update(TBL_NAME_MESSAGES, values, String.format(Locale.US, "rid=%d", record.rid), null);

			if (iResult > 0 && notifyToUI) {
				BBChattingUtilities.broadcaseMessageUpdate(mContext, record.rid);
			}
			
			if (iResult > 0) {
				result = RESULT_EXISTING_RECORD_UPDATED;
			}
		}
		
		return result;
	}

	public int checkIfMessageExist(BBChatSignalMessage msg) {
		Assert.assertTrue(msg != null);

		int rid = 0;

		// creator and conv_id are bound as LIKE patterns and the timestamp is formatted in. A null
		// id is bound as the text "null". The found rid, or 0, is also written to msg.rid, which
		// updateMessage later relies on.
		String sql = String.format(Locale.US,
				"SELECT rid FROM %s WHERE creator like ? AND conv_id like ? AND created_timestamp=%d", TBL_NAME_MESSAGES,
				msg.createdTime);

		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery(sql,
				new String[] { String.valueOf(msg.fromUserId), String.valueOf(msg.conversationId) });

		c.moveToFirst();
		if (!c.isAfterLast() && c.isNull(c.getColumnIndex("rid")) == false) {
			rid = c.getInt(c.getColumnIndex("rid"));
		}

		c.close();

		msg.rid = rid;

		return rid;
	}

	public BBChatSignalMessage getMessageByRid(int rid) {
		BBChatSignalMessage msg = null;

		String sql = String.format(Locale.US, "SELECT * FROM %s WHERE rid=%d", TBL_NAME_MESSAGES, rid);

		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery(sql, null);

		int count = c.getCount();

		if (count > 0) {
			c.moveToFirst();

			msg = buildChatSignalMessageFromCursor(c);
			Assert.assertTrue(msg != null);

			c.close();
		} else {
			c.close();
		}

		return msg;
	}

	private BBChatSignalMessage buildChatSignalMessageFromCursor(Cursor c) {
		BBChatSignalMessage msg = null;
		// On bad JSON the error is logged and null is returned; otherwise the rid column overrides
		// the rid parsed from the JSON.
		String content = c.getString(c.getColumnIndex("content"));
		try {
			msg = (BBChatSignalMessage) BBChatSignalMessage
					.newInstance(mContext, new JSONObject(content));
			msg.rid = c.getInt(c.getColumnIndex("rid"));

		} catch (JSONException e) {
			RemoteLogger.e(TAG, "Error parsing message JSON from database - " + content);
			e.printStackTrace();
		}

		return msg;
	}

	/**
	 * Collects one conversation's messages whose creator appears as a '#'-separated part of its
	 * id. A positive lastMessage keeps only older messages, paging backwards. Rows come newest
	 * first and each goes to index 0, so the list ends oldest first. Entries already in the list
	 * count toward limit. The returned offset is the row count less limit, floored at 0.
	 */
	public int getChatMessages(String conv_id, long lastMessage, int limit, ArrayList<BBChatSignalMessage> messages) {

		// process the last message filter
		String where = "(conv_id like ?) "
				+ "AND (conv_id LIKE creator||'#%' OR conv_id LIKE '%#'||creator OR conv_id LIKE '%#'||creator||'#%')";
		if (lastMessage > 0) {
			where += String.format(Locale.US, " AND (created_timestamp < %d)", lastMessage);
		}

		String sql = String.format(Locale.getDefault(), "SELECT * FROM %s WHERE %s ORDER BY created_timestamp DESC",
				TBL_NAME_MESSAGES, where);

		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(conv_id) });
		if (c != null && c.moveToFirst()) {
			do {
				if (messages.size() >= limit) {
					break;
				}

				BBChatSignalMessage msg = buildChatSignalMessageFromCursor(c);
				Assert.assertTrue(msg != null);

				messages.add(0, msg);
			} while (c.moveToNext());
		}

		c.close();

		/*
		 * calculate next offset
		 */
		int next_offset = Math.max(0, c.getCount() - limit);
		return next_offset;
	}

	public boolean deleteUserMessages(String conversationId) {

		// A null or empty id deletes nothing and returns false; otherwise the result is true even
		// when no row matched.
		if (Utils.isNullOrEmpty(conversationId)) {
			return false;
		}
		String where = "(conv_id like ?)";
		int iResult = getWritableDatabase().delete(TBL_NAME_MESSAGES, where, new String[] { conversationId });

		return iResult >= 0 ? true : false;
	}

	public boolean clearUserMessages() {
		// Empties only the messages table; conversation settings and channel fetch times stay.
		int iResult = getWritableDatabase().delete(TBL_NAME_MESSAGES, null, null);
		
		return iResult >= 0 ? true : false;
	}

	/**
	 * Orders conversation ids by their newest message and keeps ids that start with the user's id
	 * plus '#' or end with '#' plus it. Example: for user u1, "u1#u2" and "u2#u1" are kept and
	 * "u2#u3" is skipped.
	 */
	private ArrayList<String> getConversationIds() {
		ArrayList<String> result = new ArrayList<String>();

		String query = String
				.format("SELECT conv_id, MAX(created_timestamp) as last_timestamp FROM %s GROUP BY conv_id ORDER BY last_timestamp DESC",
						TBL_NAME_MESSAGES);
		Cursor c = getReadableDatabase().rawQuery(query, null);

		/*
		 * result = [conv_id1, conv_id2, convr_id3....]
		 */
		
		String myId = BBApp.getCurrentUserId(mContext);
		if (c != null && c.moveToFirst()) {
			do {
				String conversationId = c.getString(c.getColumnIndex("conv_id"));
				if (conversationId != null
						&& (conversationId.startsWith(myId + "#") || conversationId.endsWith("#" + myId))) {
					result.add(conversationId);
				}
			} while (c.moveToNext());
		}
		c.close();
		return result;
	}

	/**
	 * For each id from getConversationIds, the newest message passing the creator filter of
	 * getChatMessages becomes that conversation's last message, and ids without one are skipped.
	 * Sticky conversations come first; both groups keep newest-first order.
	 */
	public ArrayList<BBConversation> getRecentConversation() {

		ArrayList<BBConversation> list = new ArrayList<BBConversation>();
		ArrayList<BBConversation> stickyList = new ArrayList<BBConversation>();
		ArrayList<BBConversation> normalList = new ArrayList<BBConversation>();

		ArrayList<String> conversationIds = getConversationIds();
		SQLiteDatabase db = getReadableDatabase();

		for (String convId : conversationIds) {

			BBChatSignalMessage lastMsg = null;

			String where = ""
					+ " (conv_id like ?) "
					+ "AND (conv_id LIKE creator||'#%' OR conv_id LIKE '%#'||creator OR conv_id LIKE '%#'||creator||'#%') ";

			String query = String.format("SELECT * FROM %s WHERE %s ORDER BY created_timestamp DESC", TBL_NAME_MESSAGES,
					where);

			Cursor c = db.rawQuery(query, new String[] { convId });

			if (c.getCount() < 1) {
				c.close();
				continue;
			}

			c.moveToFirst();

			/*
			 * assign the last message
			 */
			lastMsg = buildChatSignalMessageFromCursor(c);

			c.close();

			Assert.assertTrue(lastMsg != null);

			BBConversation record = new BBConversation(null, lastMsg.conversationId, lastMsg);

			if (isStickyMessage(record.getConversationId())) {
				record.setStickyonTop(true);
				stickyList.add(record);
			} else {
				record.setStickyonTop(false);
				normalList.add(record);
			}
		}

		list.addAll(stickyList);
		list.addAll(normalList);

		return list;
	}

	/**
	 * One row per conversation id holds the sticky flag, the mute flag and the background.
	 */
	private void createConversationTable(SQLiteDatabase db) {
		String query = String
				.format("CREATE TABLE IF NOT EXISTS %s ("
						+ "conversationId TEXT primary key, stickyValue int, notification int, background TEXT)",
						TBL_NAME_CONVERSATIONS);
		db.execSQL(query);
	}

	// Mute notification
	public void muteNotification(String conversationId, boolean isMute) {
		String sql;
		try {
			// The insert runs first. If the id already has a row, the primary key raises
			// SQLiteConstraintException and only notification is updated. A fresh row stores
			// stickyValue 0 and a null background.
			sql = String.format(Locale.US, "INSERT INTO %s VALUES (?, 0, %d, NULL)",
					TBL_NAME_CONVERSATIONS, isMute ? 1 : 0);

			getWritableDatabase().execSQL(sql, new Object[] { String.valueOf(conversationId) });
		} catch (SQLiteConstraintException e) {
			sql = String.format(Locale.US, "UPDATE %s SET notification = %d WHERE conversationId = ?",
					TBL_NAME_CONVERSATIONS, isMute ? 1 : 0);

			getWritableDatabase().execSQL(sql, new Object[] { String.valueOf(conversationId) });
		}
	}

	// Checking mute notification
	public boolean isMutedConversation(String conversationId) {
		// No row, or a stored 0, counts as not muted.
		boolean isNotificationMutedValue = false;
		String query = String.format("SELECT notification FROM %s WHERE conversationId = ?", TBL_NAME_CONVERSATIONS);
		Cursor c = getReadableDatabase().rawQuery(query, new String[] { String.valueOf(conversationId) });
		if (c.moveToFirst()) {
			int notificationValue = c.getInt(0);
			c.close();
			if (notificationValue > 0) {
				isNotificationMutedValue = true;
			}
		} else {
			c.close();
		}

		return isNotificationMutedValue;
	}

	public boolean setConversationBackground(String conversationId, String background) {
		String sql;

		try {
			// Same insert-then-update scheme; a fresh row gets sticky and mute set to 0.
			sql = String.format("INSERT INTO %s VALUES (?, 0, 0, ?)", TBL_NAME_CONVERSATIONS);
			getWritableDatabase().execSQL(sql, new Object[] { String.valueOf(conversationId), background });
		} catch (SQLiteConstraintException e) {
			sql = String.format("UPDATE %s SET background = ? WHERE conversationId = ?", TBL_NAME_CONVERSATIONS);
			getWritableDatabase().execSQL(sql, new Object[] { background, String.valueOf(conversationId) });
		}

		return true;
	}

	public String getConversationBackground(String conversationId) {
		String value = null;
		String query = String.format("SELECT background FROM %s WHERE conversationId = ?", TBL_NAME_CONVERSATIONS);
		Cursor c = getReadableDatabase().rawQuery(query, new String[] { String.valueOf(conversationId) });
		// Null comes back both when no row exists and when the stored background is NULL.
		if (c.moveToFirst()) {
			value = c.getString(0);
			c.close();
		} else
			c.close();

		return value;
	}

	// Sticky Message
	public boolean setStickyValueFor(String conversationId, boolean isStickyValue) {
		String sql;
		try {
			// Same scheme; a fresh row stores notification 0 and a null background. True is
			// returned on both paths.
			sql = String.format(Locale.US, "INSERT INTO %s VALUES (?, %d, 0, NULL)",
					TBL_NAME_CONVERSATIONS, isStickyValue ? 1 : 0);
			getWritableDatabase().execSQL(sql, new Object[] { String.valueOf(conversationId) });
		} catch (SQLiteConstraintException e) {
			sql = String.format(Locale.US, "UPDATE %s SET stickyValue = %d WHERE conversationId = ?",
					TBL_NAME_CONVERSATIONS, isStickyValue ? 1 : 0);
			getWritableDatabase().execSQL(sql, new Object[] { String.valueOf(conversationId) });
		}

		return true;
	}

	public boolean isStickyMessage(String conversationId) {
		boolean isStickyMessageValue = false;
		String query = String.format("SELECT stickyValue FROM %s WHERE conversationId = ?", TBL_NAME_CONVERSATIONS);
		Cursor c = getReadableDatabase().rawQuery(query, new String[] { String.valueOf(conversationId) });
		if (c.moveToFirst()) {
			int stickyValue = c.getInt(0);
			c.close();
			if (stickyValue > 0) {
				isStickyMessageValue = true;
			}
		} else {
			c.close();
		}

		return isStickyMessageValue;
	}

	/**
	 * Synchronized so that the lookup and the following insert or update of one message are not
	 * interleaved with another saveMessage on this instance. A found rid leads to updateMessage,
	 * otherwise createMessage runs. A JSONException is printed and leaves RESULT_NOTHING_CHANGED.
	 */
	public synchronized int saveMessage(BBChatSignalMessage msg, boolean notifyToUI) {
		int result = RESULT_NOTHING_CHANGED;

		if (msg == null) {
			return result;
		}

		int rid = checkIfMessageExist(msg);
		try {
			if (rid > 0) {
				result = updateMessage(msg, notifyToUI);
			} else {
				result = createMessage(msg, notifyToUI);
			}
		} catch (JSONException je) {
			je.printStackTrace();
		}

		return result;
	}

	// Channel updator
	private void createChannelFetchsTable(SQLiteDatabase db) {
		// tt holds the fetch time as text, kept to one row per channel by
		// updateLastFetchTimeForChannel.
		String query = String.format("CREATE TABLE IF NOT EXISTS %s (channel TEXT, tt TEXT)", TBL_CHANNEL_FETCHS);
		db.execSQL(query);
	}

	public long getLastFetchTimeForChannel(String channel) {
		long tt = 0;
		// The channel is matched with LIKE and the first row's text is parsed as a long; no row
		// gives 0.
		String query = String.format("SELECT channel, tt FROM %s WHERE channel LIKE ?", TBL_CHANNEL_FETCHS);
		Cursor c = getReadableDatabase().rawQuery(query, new String[] { String.valueOf(channel) });
		if (c.moveToFirst()) {
			tt = Long.valueOf(c.getString(1));
			c.close();
		} else
			c.close();

		return tt;
	}

	public void updateLastFetchTimeForChannel(String channel, long tt) {
		// A zero time is ignored, so a stored time is never replaced by 0. Otherwise the channel's
		// old row is deleted before the new time is inserted, leaving one row per channel.
		if (tt == 0) {
			return;
		}

		String sql = String.format("DELETE FROM %s WHERE channel = ?", TBL_CHANNEL_FETCHS);
		getWritableDatabase().execSQL(sql, new Object[] { String.valueOf(channel) });

		sql = String.format(Locale.US, "INSERT INTO %s (channel, tt) VALUES (?, '%d')", TBL_CHANNEL_FETCHS,
				tt);
		getWritableDatabase().execSQL(sql, new Object[] { String.valueOf(channel) });

		getLastFetchTimeForChannel(channel);
	}
}
