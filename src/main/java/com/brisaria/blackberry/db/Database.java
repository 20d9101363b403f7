package com.brisaria.blackberry.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static access to the app's SQLite database. Rows are JSONObjects whose values are strings; a NULL
 * column is left out of its row. Clauses are appended as given ("WHERE ...", " ORDER BY ..." or
 * ""), with optional arguments for their '?' placeholders.
 */
public class Database {

	static Logger log = LoggerFactory.getLogger(Database.class);

	public static SQLiteHelper dbHelper = null;

	public Database(Context context) {
		synchronized (Database.class) {
			if (dbHelper == null) {
				dbHelper = new SQLiteHelper(context);
			}
		}
	}

	private static SQLiteDatabase db() {
		return dbHelper.getWritableDatabase();
	}

	/**
	 * Closes the connection, and so its cache of prepared statements: a cached "SELECT *" keeps
	 * the columns its table had when it was prepared, and tables are dropped and re-created with
	 * other columns (readAppJobsTable, the data sync).
	 */
	private static void schemaChanged() {
		dbHelper.close();
	}

	/**
	 * Runs the CREATE query, then, when indexReq, creates the index: indexName and indexCols are
	 * either one name and its columns, or two JSONArrays of them taken pairwise.
	 */
	public static synchronized void createNewTables(String query, boolean indexReq, Object indexName,
			String tableName, Object indexCols) {
		try {
			db().execSQL(query);
			schemaChanged();
			if (indexReq) {
				if (indexName instanceof JSONArray) {
					JSONArray names = (JSONArray) indexName;
					JSONArray cols = (JSONArray) indexCols;
					for (int i = 0; i < names.length(); i++) {
						createIndex(names.getString(i), tableName, cols.getString(i));
					}
				} else {
					createIndex(indexName.toString(), tableName, indexCols.toString());
				}
			}
		} catch (Exception e) {
			log.error("Error while creating table " + tableName, e);
		}
	}

	private static void createIndex(String name, String tableName, String cols) {
		db().execSQL("CREATE INDEX IF NOT EXISTS " + name + " ON " + tableName + "(" + cols + ")");
	}

	/**
	 * A JSONArray of rows for SELECT and PRAGMA; an empty one for any other statement and on an
	 * SQL error.
	 */
	public static synchronized Object executeRawQuery(String query) {
		try {
			String verb = query.trim().toUpperCase();
			if (verb.startsWith("SELECT") || verb.startsWith("PRAGMA")) {
				return query(query);
			}
			db().execSQL(query);
			if (verb.startsWith("DROP") || verb.startsWith("CREATE") || verb.startsWith("ALTER")) {
				schemaChanged();
			}
		} catch (Exception e) {
			log.error("Error while executing " + query, e);
		}
		return new JSONArray();
	}

	public static synchronized JSONArray readRecords(String tableName, String clause) {
		return readRecords(tableName, clause, new String[0]);
	}

	public static synchronized JSONArray readRecords(String tableName, String clause, String... args) {
		try {
			return query("SELECT * FROM " + tableName + " " + clause, args);
		} catch (Exception e) {
			log.error("Error while reading " + tableName, e);
			return new JSONArray();
		}
	}

	private static JSONArray query(String sql, String... args) throws JSONException {
		JSONArray rows = new JSONArray();
		Cursor cursor = db().rawQuery(sql, args);
		try {
			while (cursor.moveToNext()) {
				JSONObject row = new JSONObject();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					if (!cursor.isNull(i)) {
						row.put(cursor.getColumnName(i), cursor.getString(i));
					}
				}
				rows.put(row);
			}
		} finally {
			cursor.close();
		}
		return rows;
	}

	private static ContentValues toValues(JSONObject row) throws JSONException {
		ContentValues values = new ContentValues();
		Iterator<String> keys = row.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = row.get(key);
			if (value == JSONObject.NULL) {
				values.putNull(key);
			} else {
				values.put(key, value.toString());
			}
		}
		return values;
	}

	/** All rows or none; -1 when a row fails, else the last row id. */
	public static synchronized long insert(String tableName, JSONArray rows) {
		return write(tableName, rows, SQLiteDatabase.CONFLICT_ABORT);
	}

	/** Like insert, replacing rows whose key already stands. */
	public static synchronized long insertOrUpdate(String tableName, JSONArray rows) {
		return write(tableName, rows, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private static long write(String tableName, JSONArray rows, int conflict) {
		SQLiteDatabase db = db();
		long id = -1;
		db.beginTransaction();
		try {
			for (int i = 0; i < rows.length(); i++) {
				id = db.insertWithOnConflict(tableName, null, toValues(rows.getJSONObject(i)), conflict);
				if (id == -1) {
					return -1;
				}
			}
			db.setTransactionSuccessful();
			return id;
		} catch (Exception e) {
			log.error("Error while writing to " + tableName, e);
			return -1;
		} finally {
			db.endTransaction();
		}
	}

	/** UPDATE table SET col=? ... followed by the clause; the values are parameters. */
	public static synchronized void update(String tableName, JSONObject data, String clause, String... args) {
		try {
			StringBuilder sql = new StringBuilder("UPDATE " + tableName + " SET ");
			Object[] bind = new Object[data.length() + args.length];
			Iterator<String> keys = data.keys();
			int i = 0;
			while (keys.hasNext()) {
				String key = keys.next();
				sql.append(i == 0 ? "" : ", ").append(key).append(" = ?");
				bind[i++] = data.get(key).toString();
			}
			System.arraycopy(args, 0, bind, i, args.length);
			db().execSQL(sql + " " + clause, bind);
		} catch (Exception e) {
			log.error("Error while updating " + tableName, e);
		}
	}

	public static synchronized void updateWithCondition(String tableName, Object data, String clause) {
		update(tableName, (JSONObject) data, clause);
	}

	public static synchronized void delete(String tableName, String clause, String... args) {
		try {
			db().execSQL("DELETE FROM " + tableName + " " + clause, args);
		} catch (Exception e) {
			log.error("Error while deleting from " + tableName, e);
		}
	}

	public static synchronized int getCount(String tableName, String clause, String... args) {
		try {
			JSONArray rows = query("SELECT COUNT(*) AS CNT FROM " + tableName + " " + clause, args);
			return rows.getJSONObject(0).getInt("CNT");
		} catch (Exception e) {
			log.error("Error while counting " + tableName, e);
			return 0;
		}
	}

	public static synchronized boolean checkExistingTables(String tableName) {
		try {
			return query("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", tableName).length() > 0;
		} catch (Exception e) {
			log.error("Error while looking for " + tableName, e);
			return false;
		}
	}

	public static synchronized void dropTable(String tableName) {
		executeRawQuery("DROP TABLE IF EXISTS " + tableName);
	}

	public static synchronized void dropAllTable() {
		try {
			JSONArray tables = query("SELECT name FROM sqlite_master WHERE type = 'table'"
					+ " AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'");
			for (int i = 0; i < tables.length(); i++) {
				dropTable(tables.getJSONObject(i).getString("name"));
			}
		} catch (Exception e) {
			log.error("Error while dropping the tables", e);
		}
	}
}
