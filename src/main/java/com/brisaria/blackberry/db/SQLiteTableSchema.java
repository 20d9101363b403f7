/*
 * Builds one JSON object describing the app's SQLite tables, keyed by table name. Each entry holds
 * a CREATE TABLE IF NOT EXISTS statement, index flags (indexReq, indexName, indexCols), a sample
 * row under "dummyData", and a "deleteQuery" WHERE clause that selects that sample row by two of
 * its columns. The constantTable and geofenceTable entries are added only when
 * Constants.CLIENT_NAME equals "Whirlpool". tableWithoutIndex fills the same seven keys for tables
 * that need no index.
 */
package com.brisaria.blackberry.db;

import com.brisaria.blackberry.app.Constants;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SQLiteTableSchema {

	/**
	 * Builds a new object on every call. Because the AppsJobs sample key is the current time, two
	 * calls give different sample reqIds and different delete clauses.
	 */
	public JSONObject tableSchema() {

		JSONObject mainObj = new JSONObject();

		try {

			// AppsJobs table object preparation start
			JSONObject dummyAppJobsObj = new JSONObject();
			// The same sysTime feeds both reqId and the deleteQuery below, so the clause names
			// this very row. For example, "123" gives "WHERE reqId ='123' AND userName
			// ='dummyUser'".
			String sysTime = System.currentTimeMillis() + "";
			dummyAppJobsObj.put("reqId", sysTime);
			dummyAppJobsObj.put("data", "");
			dummyAppJobsObj.put("imageURIAttribute", "");
			dummyAppJobsObj.put("date", "");
			dummyAppJobsObj.put("targetUrl", "");
			dummyAppJobsObj.put("dataParam", "");
			dummyAppJobsObj.put("dateToCheck", "");
			dummyAppJobsObj.put("categoryName", "");
			dummyAppJobsObj.put("uploadChoice", "");
			dummyAppJobsObj.put("status", "");
			dummyAppJobsObj.put("isMultiUpload", "yes");
			// The value is stored as the string "0" because the attempts column is declared TEXT.
			dummyAppJobsObj.put("attempts", "0");
			dummyAppJobsObj.put("userName", "dummyUser");
			dummyAppJobsObj.put("reason", "");
			// This is a second clock read, separate from sysTime, so it can differ from reqId by a
			// few milliseconds. The column is declared Number.
			dummyAppJobsObj.put("dateInMilli", new Date().getTime() + "");
			dummyAppJobsObj.put("blopUpload", "");
			dummyAppJobsObj.put("blopUploadUrls", "");
			dummyAppJobsObj.put("logCategory", "");
			dummyAppJobsObj.put("isEngaged", "");
			dummyAppJobsObj.put("engagedAt", "");
			dummyAppJobsObj.put("pKey", "");
			dummyAppJobsObj.put("fKey", "");

			JSONObject appJobsObj = new JSONObject();
			// The sample row has no lastUpdate key, so inserting it leaves that column at its
			// 'N/A' default. "Number" is not a standard SQLite type name, so SQLite gives those
			// columns NUMERIC affinity.
			appJobsObj.put(
					"query",
					"CREATE TABLE IF NOT EXISTS AppsJobs (reqId TEXT PRIMARY KEY,data TEXT,imageURIAttribute TEXT,date TEXT,targetUrl TEXT,dataParam TEXT,dateToCheck TEXT,categoryName TEXT,uploadChoice TEXT,status TEXT,isMultiUpload TEXT,attempts TEXT,userName TEXT,reason TEXT,dateInMilli Number,blopUpload TEXT,blopUploadUrls TEXT,logCategory TEXT,isEngaged TEXT,engagedAt Number,pKey TEXT,fKey TEXT,lastUpdate TEXT DEFAULT 'N/A')");
			appJobsObj.put("tableName", "AppsJobs");
			// indexReq true comes with a name and a column list. The entries without an index set
			// it to false and leave both strings empty.
			appJobsObj.put("indexReq", true);
			appJobsObj.put("indexName", "REQID");
			appJobsObj.put("indexCols", "reqId");
			appJobsObj.put("dummyData", dummyAppJobsObj);
			// Only the WHERE clause is stored, with string literals in single quotes. It matches
			// the sample row through its reqId and userName.
			appJobsObj.put(
					"deleteQuery",
					"WHERE reqId =" + "'" + sysTime + "'"
							+ " AND userName =" + "'" + "dummyUser" + "'");

			// AppsJobs table object preparation end

			// latestUpdate table object preparation start
			JSONObject dummyLatestObj = new JSONObject();
			dummyLatestObj.put("description", "");
			dummyLatestObj.put("userName", "dummyUser");
			dummyLatestObj.put("subcategory", "");
			dummyLatestObj.put("notificationNumber", "");
			dummyLatestObj.put("recipient", "");
			dummyLatestObj.put("blobKey", "");
			dummyLatestObj.put("category", "");
			dummyLatestObj.put("fileName", "");
			dummyLatestObj.put("thumbFileName", "");
			dummyLatestObj.put("thumbBlobKey", "");
			dummyLatestObj.put("sourceFileSize", "");
			// contactNo and userName are the only non-empty values because the deleteQuery below
			// matches on exactly those two columns. The primary key notificationNumber is left
			// empty in the sample.
			dummyLatestObj.put("contactNo", "1234567890");
			dummyLatestObj.put("email", "");
			dummyLatestObj.put("_id", "");
			dummyLatestObj.put("creationDateStr", "");

			JSONObject latestUpdateObj = new JSONObject();
			latestUpdateObj
					.put("query",
							"CREATE TABLE IF NOT EXISTS latestUpdate(description TEXT,userName TEXT,subcategory TEXT,notificationNumber Number PRIMARY KEY,recipient TEXT,blobKey TEXT,category TEXT,fileName TEXT,thumbFileName TEXT,thumbBlobKey TEXT,sourceFileSize TEXT,contactNo TEXT,email TEXT,_id TEXT,creationDateStr TEXT)");
			latestUpdateObj.put("tableName", "latestUpdate");
			latestUpdateObj.put("indexReq", false);
			latestUpdateObj.put("indexName", "");
			latestUpdateObj.put("indexCols", "");
			latestUpdateObj.put("dummyData", dummyLatestObj);
			latestUpdateObj.put("deleteQuery",
					"WHERE userName ='dummyUser' AND contactNo ='1234567890'");

			// application_data: the page's own settings, such as its user, which DownloadService's
			// sync jobs read.
			JSONObject dummyAppDataObj = new JSONObject();
			dummyAppDataObj.put("property", "dummyProperty");
			dummyAppDataObj.put("value", "dummyValue");

			// DATAPROGRESSREPORT: one progress row per synced table, replaced by each report.
			JSONObject dummyProgressObj = new JSONObject();
			dummyProgressObj.put("dataFeature", "dummyFeature");
			dummyProgressObj.put("dataTableName", "dummyTable");
			// The counts are put as ints, to match the Number columns in DATAPROGRESSREPORT. The
			// other sample rows use strings.
			dummyProgressObj.put("totalDataCount", 0);
			dummyProgressObj.put("savedDataCount", 0);
			dummyProgressObj.put("pendingDataCount", 0);
			dummyProgressObj.put("dataProgressStatus", "");
			dummyProgressObj.put("dataProgressDescription", "");

			// App_version: the server's App_Version row of this app, replaced by a newer one.
			JSONObject dummyVersionObj = new JSONObject();
			dummyVersionObj.put("lob", "dummyLob");
			dummyVersionObj.put("appPkgName", "dummyPackage");
			dummyVersionObj.put("version", "");
			dummyVersionObj.put("versionCode", "");
			dummyVersionObj.put("isMandatory", "");
			dummyVersionObj.put("LAST_UPDATED_TIME", "");

			// Client specific tables start

			if (Constants.CLIENT_NAME.equals("Whirlpool")) {
				JSONObject dummyConstantObj = new JSONObject();
				dummyConstantObj.put("Identifier", "dummyIdentifier");
				dummyConstantObj.put("value", "dummyValue");

				JSONObject whirlConstObj = new JSONObject();
				whirlConstObj
						.put("query",
								"CREATE TABLE IF NOT EXISTS constantTable(Identifier TEXT PRIMARY KEY, value TEXT)");
				whirlConstObj.put("tableName", "constantTable");
				whirlConstObj.put("indexReq", true);
				whirlConstObj.put("indexName", "ID");
				whirlConstObj.put("indexCols", "Identifier");
				whirlConstObj.put("dummyData", dummyConstantObj);
				whirlConstObj
						.put("deleteQuery",
								"WHERE Identifier ='dummyIdentifier' AND value ='dummyValue'");

				mainObj.put("constantTable", whirlConstObj);

				JSONObject dummyGeoFenceObj = new JSONObject();
				dummyGeoFenceObj.put("Id", "dummyId");
				dummyGeoFenceObj.put("userName", "dummyUser");
				dummyGeoFenceObj.put("outletCode", "");
				dummyGeoFenceObj.put("outletName", "");
				dummyGeoFenceObj.put("enteredTime", "");

				JSONObject whirlGeoFenceObj = new JSONObject();
				whirlGeoFenceObj
						.put("query",
								"CREATE TABLE IF NOT EXISTS geofenceTable(Id TEXT PRIMARY KEY, userName TEXT,outletCode TEXT,outletName Text,enteredTime TEXT)");
				whirlGeoFenceObj.put("tableName", "geofenceTable");
				whirlGeoFenceObj.put("indexReq", true);
				whirlGeoFenceObj.put("indexName", "ID");
				whirlGeoFenceObj.put("indexCols", "Id");
				whirlGeoFenceObj.put("dummyData", dummyGeoFenceObj);
				whirlGeoFenceObj.put("deleteQuery",
						"WHERE Id ='dummyId' AND userName ='dummyUser'");

				mainObj.put("geofenceTable", whirlGeoFenceObj);

			}
			// Client specific tables end

			mainObj.put("AppsJobs", appJobsObj);
			mainObj.put("latestUpdate", latestUpdateObj);
			// Each of these three entries has its primary key on a single column: property,
			// dataTableName and appPkgName respectively.
			mainObj.put("application_data", tableWithoutIndex(
					"CREATE TABLE IF NOT EXISTS application_data(property TEXT PRIMARY KEY,value TEXT)",
					"application_data", dummyAppDataObj, "WHERE property ='dummyProperty' AND value ='dummyValue'"));
			mainObj.put("DATAPROGRESSREPORT", tableWithoutIndex(
					"CREATE TABLE IF NOT EXISTS DATAPROGRESSREPORT(dataFeature TEXT,dataTableName TEXT PRIMARY KEY,totalDataCount Number,savedDataCount Number,pendingDataCount Number,dataProgressStatus TEXT,dataProgressDescription TEXT)",
					"DATAPROGRESSREPORT", dummyProgressObj, "WHERE dataFeature ='dummyFeature' AND dataTableName ='dummyTable'"));
			mainObj.put("App_version", tableWithoutIndex(
					"CREATE TABLE IF NOT EXISTS App_version(lob TEXT,appPkgName TEXT PRIMARY KEY,version TEXT,versionCode TEXT,isMandatory TEXT,LAST_UPDATED_TIME TEXT)",
					"App_version", dummyVersionObj, "WHERE lob ='dummyLob' AND appPkgName ='dummyPackage'"));
		} catch (JSONException e) {
			// Any JSONException stops the building at that point. The object is still returned,
			// holding only the entries put before the failure.
			e.printStackTrace();
		}

		return mainObj;

	}

	/** The entry of a table that has no index. */
	private static JSONObject tableWithoutIndex(String query, String tableName, JSONObject dummyData, String deleteQuery) throws JSONException {
		JSONObject tableObj = new JSONObject();
		tableObj.put("query", query);
		tableObj.put("tableName", tableName);
		// These are the same keys as the hand-built entries, with the index fields cleared as in
		// latestUpdate. A JSONException thrown here reaches the catch in tableSchema.
		tableObj.put("indexReq", false);
		tableObj.put("indexName", "");
		tableObj.put("indexCols", "");
		tableObj.put("dummyData", dummyData);
		tableObj.put("deleteQuery", deleteQuery);
		return tableObj;
	}
}
