package com.brisaria.blackberry.app;

import com.brisaria.blackberry.db.Database;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a database operation given as {methodName, tableName, condition, data}: INSERT_OR_UPDATE
 * at once, the operations of SqliteAsyncExecutor on a thread of their own.
 */
public class SQLiteOperations {

	public static Object executeSqliteOperations(Object args) throws JSONException {
		JSONObject argsObj = (JSONObject) args;
		String method = argsObj.getString("methodName");
		if ("INSERT_OR_UPDATE".equals(method)) {
			Object data = argsObj.get("data");
			JSONArray dataArr = data instanceof JSONArray ? (JSONArray) data : new JSONArray().put(data);
			return Database.insertOrUpdate(argsObj.getString("tableName"), dataArr);
		}
		new Thread(new SqliteAsyncExecutor(args)).start();
		return null;
	}
}
