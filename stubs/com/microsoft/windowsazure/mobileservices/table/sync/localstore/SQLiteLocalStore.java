// Stand-in replacement for the Azure Mobile Services Android SDK (the service is not available here),
// with its own in-process backend: only the members the app calls, written from its callers.
package com.microsoft.windowsazure.mobileservices.table.sync.localstore;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.microsoft.windowsazure.mobileservices.table.sync.operations.TableOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The device's copy of the synced tables, in an SQLite database. Table and column names are kept
 * lower-case; only defined columns are written and read. Pending operations are kept in the
 * table "__operations", at most one per item, in the order they were first queued.
 */
public class SQLiteLocalStore extends SQLiteOpenHelper {
	private static final String OPERATIONS_TABLE = "__operations";
	
	private final Map<String, Map<String, ColumnDataType>> mTables = new HashMap<String, Map<String, ColumnDataType>>();
	
	public SQLiteLocalStore(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Tables are made by initialize, once every table has been defined.
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// initialize adds any newly defined column to the existing tables.
	}
	
	/**
	 * Adds columns to a table. A name defined more than once gets the union of the columns. The
	 * table must have an "id" column.
	 */
	public void defineTable(String tableName, Map<String, ColumnDataType> columns) throws MobileServiceLocalStoreException {
		if (tableName == null || tableName.length() == 0 || tableName.startsWith("__")) {
			throw new MobileServiceLocalStoreException("Invalid table name: " + tableName);
		}
		
		Map<String, ColumnDataType> table = mTables.get(lower(tableName));
		if (table == null) {
			table = new LinkedHashMap<String, ColumnDataType>();
		}
		for (Map.Entry<String, ColumnDataType> column : columns.entrySet()) {
			table.put(lower(column.getKey()), column.getValue());
		}
		
		if (!table.containsKey("id")) {
			throw new MobileServiceLocalStoreException("Table " + tableName + " has no id column");
		}
		mTables.put(lower(tableName), table);
	}
	
	/** Creates the defined tables and adds the columns they lack. */
	public void initialize() throws MobileServiceLocalStoreException {
		try {
			SQLiteDatabase db = getWritableDatabase();
			db.execSQL("CREATE TABLE IF NOT EXISTS \"" + OPERATIONS_TABLE + "\" (\"seq\" INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "\"kind\" TEXT, \"table_name\" TEXT, \"item_id\" TEXT)");
			
			for (Map.Entry<String, Map<String, ColumnDataType>> table : mTables.entrySet()) {
				String name = table.getKey();
				db.execSQL("CREATE TABLE IF NOT EXISTS \"" + name + "\" (\"id\" TEXT PRIMARY KEY)");
				
				ArrayList<String> existing = new ArrayList<String>();
				Cursor c = db.rawQuery("PRAGMA table_info(\"" + name + "\")", null);
				try {
					while (c.moveToNext()) {
						existing.add(lower(c.getString(c.getColumnIndex("name"))));
					}
				} finally {
					c.close();
				}
				
				for (Map.Entry<String, ColumnDataType> column : table.getValue().entrySet()) {
					if (!existing.contains(column.getKey())) {
						db.execSQL("ALTER TABLE \"" + name + "\" ADD COLUMN \"" + column.getKey() + "\" " + sqlType(column.getValue()));
					}
				}
			}
		} catch (RuntimeException e) {
			throw new MobileServiceLocalStoreException(e);
		}
	}
	
	// ==================== items
	
	/** The item with this id, or null. */
	public JsonObject lookup(String tableName, String id) throws MobileServiceLocalStoreException {
		List<JsonObject> rows = select(tableName, "\"id\" = ?", new String[] { id });
		return rows.isEmpty() ? null : rows.get(0);
	}
	
	public List<JsonObject> read(String tableName) throws MobileServiceLocalStoreException {
		return select(tableName, null, null);
	}
	
	/**
	 * Writes the whole row: defined columns missing from item become NULL. Keys starting with
	 * "__" (service system properties) are dropped; any other key must be a defined column.
	 */
	public void upsert(String tableName, JsonObject item) throws MobileServiceLocalStoreException {
		Map<String, ColumnDataType> columns = columns(tableName);
		
		Map<String, JsonElement> fields = new HashMap<String, JsonElement>();
		for (Map.Entry<String, JsonElement> e : item.entrySet()) {
			String key = lower(e.getKey());
			if (key.startsWith("__")) {
				continue;
			}
			if (!columns.containsKey(key)) {
				throw new MobileServiceLocalStoreException("Column " + key + " is not defined in table " + tableName);
			}
			fields.put(key, e.getValue());
		}
		
		JsonElement id = fields.get("id");
		if (id == null || !id.isJsonPrimitive()) {
			throw new MobileServiceLocalStoreException("The item has no id");
		}
		
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		Object[] args = new Object[columns.size()];
		int i = 0;
		for (Map.Entry<String, ColumnDataType> column : columns.entrySet()) {
			JsonElement v = fields.get(column.getKey());
			if (v != null && !v.isJsonNull() && !v.isJsonPrimitive()) {
				throw new MobileServiceLocalStoreException("Column " + column.getKey() + " cannot hold " + v);
			}
			
			args[i] = v == null || v.isJsonNull() ? null : sqlValue(column.getValue(), v.getAsJsonPrimitive());
			names.append(i == 0 ? "" : ", ").append('"').append(column.getKey()).append('"');
			marks.append(i == 0 ? "?" : ", ?");
			i++;
		}
		
		try {
			getWritableDatabase().execSQL("INSERT OR REPLACE INTO \"" + lower(tableName) + "\" (" + names + ") VALUES (" + marks + ")", args);
		} catch (RuntimeException e) {
			throw new MobileServiceLocalStoreException(e);
		}
	}
	
	public void delete(String tableName, String id) throws MobileServiceLocalStoreException {
		columns(tableName);
		try {
			getWritableDatabase().execSQL("DELETE FROM \"" + lower(tableName) + "\" WHERE \"id\" = ?", new Object[] { id });
		} catch (RuntimeException e) {
			throw new MobileServiceLocalStoreException(e);
		}
	}
	
	private List<JsonObject> select(String tableName, String where, String[] args) throws MobileServiceLocalStoreException {
		Map<String, ColumnDataType> columns = columns(tableName);
		ArrayList<JsonObject> rows = new ArrayList<JsonObject>();
		try {
			Cursor c = getWritableDatabase().rawQuery("SELECT * FROM \"" + lower(tableName) + "\"" + (where == null ? "" : " WHERE " + where), args);
			try {
				while (c.moveToNext()) {
					rows.add(toJson(c, columns));
				}
			} finally {
				c.close();
			}
		} catch (RuntimeException e) {
			throw new MobileServiceLocalStoreException(e);
		}
		return rows;
	}
	
	/** Defined columns only; NULL becomes a JSON null, Number a double, Boolean true/false. */
	private static JsonObject toJson(Cursor c, Map<String, ColumnDataType> columns) {
		JsonObject item = new JsonObject();
		for (int i = 0; i < c.getColumnCount(); i++) {
			String name = lower(c.getColumnName(i));
			ColumnDataType type = columns.get(name);
			if (type == null) {
				continue;
			}
			
			if (c.isNull(i)) {
				item.add(name, JsonNull.INSTANCE);
			} else if (type == ColumnDataType.Boolean) {
				item.addProperty(name, c.getInt(i) != 0);
			} else if (type == ColumnDataType.Number) {
				item.addProperty(name, c.getDouble(i));
			} else {
				item.addProperty(name, c.getString(i));
			}
		}
		return item;
	}
	
	private static Object sqlValue(ColumnDataType type, JsonPrimitive v) throws MobileServiceLocalStoreException {
		try {
			if (type == ColumnDataType.Boolean) {
				boolean b = v.isBoolean() ? v.getAsBoolean() : v.getAsDouble() != 0;
				return b ? 1L : 0L;
			} else if (type == ColumnDataType.Number) {
				return v.getAsDouble();
			}
			return v.getAsString();
		} catch (NumberFormatException e) {
			throw new MobileServiceLocalStoreException("Not a number: " + v);
		}
	}
	
	private static String sqlType(ColumnDataType type) {
		if (type == ColumnDataType.Boolean) {
			return "INTEGER";
		} else if (type == ColumnDataType.Number) {
			return "REAL";
		}
		return "TEXT";
	}
	
	private Map<String, ColumnDataType> columns(String tableName) throws MobileServiceLocalStoreException {
		Map<String, ColumnDataType> columns = mTables.get(lower(tableName));
		if (columns == null) {
			throw new MobileServiceLocalStoreException("Table " + tableName + " is not defined");
		}
		return columns;
	}
	
	private static String lower(String name) {
		return name.toLowerCase(Locale.ROOT);
	}
	
	// ==================== operation queue
	
	/** The pending operation on this item, or null. */
	public TableOperation getOperation(String tableName, String itemId) throws MobileServiceLocalStoreException {
		List<TableOperation> ops = selectOperations("\"table_name\" = ? COLLATE NOCASE AND \"item_id\" = ?", new String[] { tableName, itemId });
		return ops.isEmpty() ? null : ops.get(0);
	}
	
	/** Pending operations in queue order; tableName null means every table. */
	public List<TableOperation> getOperations(String tableName) throws MobileServiceLocalStoreException {
		if (tableName == null) {
			return selectOperations(null, null);
		}
		return selectOperations("\"table_name\" = ? COLLATE NOCASE", new String[] { tableName });
	}
	
	/** Queues op, or changes the kind of the item's pending operation and keeps its place. */
	public void putOperation(TableOperation op) throws MobileServiceLocalStoreException {
		try {
			SQLiteDatabase db = getWritableDatabase();
			if (getOperation(op.getTableName(), op.getItemId()) != null) {
				db.execSQL("UPDATE \"" + OPERATIONS_TABLE + "\" SET \"kind\" = ? WHERE \"table_name\" = ? COLLATE NOCASE AND \"item_id\" = ?",
						new Object[] { op.getKind().name(), op.getTableName(), op.getItemId() });
			} else {
				db.execSQL("INSERT INTO \"" + OPERATIONS_TABLE + "\" (\"kind\", \"table_name\", \"item_id\") VALUES (?, ?, ?)",
						new Object[] { op.getKind().name(), op.getTableName(), op.getItemId() });
			}
		} catch (RuntimeException e) {
			throw new MobileServiceLocalStoreException(e);
		}
	}
	
	public void removeOperation(String tableName, String itemId) throws MobileServiceLocalStoreException {
		try {
			getWritableDatabase().execSQL("DELETE FROM \"" + OPERATIONS_TABLE + "\" WHERE \"table_name\" = ? COLLATE NOCASE AND \"item_id\" = ?",
					new Object[] { tableName, itemId });
		} catch (RuntimeException e) {
			throw new MobileServiceLocalStoreException(e);
		}
	}
	
	private List<TableOperation> selectOperations(String where, String[] args) throws MobileServiceLocalStoreException {
		ArrayList<TableOperation> ops = new ArrayList<TableOperation>();
		try {
			Cursor c = getWritableDatabase().rawQuery("SELECT \"kind\", \"table_name\", \"item_id\" FROM \"" + OPERATIONS_TABLE + "\""
					+ (where == null ? "" : " WHERE " + where) + " ORDER BY \"seq\"", args);
			try {
				while (c.moveToNext()) {
					ops.add(new TableOperation(TableOperation.Kind.valueOf(c.getString(0)), c.getString(1), c.getString(2)));
				}
			} finally {
				c.close();
			}
		} catch (RuntimeException e) {
			throw new MobileServiceLocalStoreException(e);
		}
		return ops;
	}
}
