/*
 * Runs one database operation off the caller's thread, described by a JSONObject with methodName,
 * tableName, condition and data keys. methodName must match an SQLiteAsyncOperation constant, and
 * run dispatches it to the matching Database call.
 */
package com.brisaria.blackberry.app;

import com.brisaria.blackberry.db.Database;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SqliteAsyncExecutor implements Runnable {

    enum SQLiteAsyncOperation{
        INSERT_DATA_ASYNC,
        UPDATE_WITH_CONDITION_ASYNC,
        DROP_ALL_TABLE_ASYNC,
    }
    private Object args;
    public SqliteAsyncExecutor(Object args){
        System.out.println("SqliteAsyncInsert");
        this.args=args;
    }

    @Override
    public void run() {
        try {
            JSONObject argsObj= (JSONObject) args;
            // All four keys must exist, even for DROP_ALL_TABLE_ASYNC; a missing one throws
            // JSONException, which is printed, and nothing runs.
            String method=argsObj.getString("methodName");
            String tableName=argsObj.getString("tableName");
            Object condition=argsObj.get("condition");
            Object data=argsObj.get("data");
            System.out.println("#########################################################");
            System.out.println("tableName === "+tableName);
            System.out.println("#########################################################");

            // An unknown method name makes valueOf throw IllegalArgumentException, which is not
            // caught here.
            switch (SQLiteAsyncOperation.valueOf(method)){
                case INSERT_DATA_ASYNC:
                    JSONArray dataArr = new JSONArray();
                    // A single object is wrapped in an array; any other data type leaves the array
                    // empty.
                    if(data instanceof JSONArray){
                        dataArr = (JSONArray) data;
                    }else if(data instanceof JSONObject){
                        dataArr.put(data);
                    }
                    Database.insertOrUpdate(tableName, dataArr);
                    break;
                case UPDATE_WITH_CONDITION_ASYNC:
                    // condition must be a String here.
                    Database.updateWithCondition(tableName,data,(String)condition);
                    break;
                case DROP_ALL_TABLE_ASYNC:
                    Database.dropAllTable();
                    break;

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
