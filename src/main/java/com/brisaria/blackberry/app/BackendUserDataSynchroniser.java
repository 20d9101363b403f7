/*
 * Downloads a user's background-sync data as one streamed JSON response and writes it into local
 * SQLite tables, one table at a time. synchroniseUserData drives the work: it reads per-table
 * timestamps from TABLE_TIMESTAMP, requests the first page, and walks the response tokens. For
 * each table listed in BACKEND_SYNC_TABLES it hands the parser to tokenWiseDataPersister, which
 * batches rows into insertRefreshAllData, and then fetches further pages until the reported row
 * count is reached. When a table is finished, its timestamp is stored, images may be fetched on a
 * new thread and a progress row is written. The static DownloadService.dataSyncFlag lets another
 * thread stop the streaming between rows.
 */
package com.brisaria.blackberry.app;

import android.net.Uri;

import com.brisaria.blackberry.db.Database;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendUserDataSynchroniser {

    static int count = 1;
    /**
     * Stays empty when the property is absent, empty or not valid JSON.
     */
    static JSONObject CHANGELESS_TABLES_JSO = new JSONObject();

    static {
        // Runs once when the class loads; the keys of the parsed object name tables whose
        // streaming ignores the stop flag in tokenWiseDataPersister.
        String CHANGELESS_TABLES = ReadPropertyFile.getProperty("CHANGELESS_TABLES");
        if (CHANGELESS_TABLES != null && !CHANGELESS_TABLES.isEmpty()) {
            try {
                CHANGELESS_TABLES_JSO = new JSONObject(CHANGELESS_TABLES);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void synchroniseUserData(String user,
                                           int STREAM_ITEM_PERSIST_LIMIT, boolean DOWNLOAD_IMAGES_IN_BACKEND,
                                           String IMAGE_CONATINER_PATH, int LIMIT
            , boolean DATA_PROGRESS_BAR_FEATURE_ENABLE) throws Exception {
        int SKIP = 0;
        ObjectMapper mapper = new ObjectMapper();
        count = 1;
        // AWS_LAMBDA_URL wins when it is set; otherwise SERVER_URL plus "/index" is used. The user
        // name is passed through Uri.encode so characters such as spaces or '&' cannot break the
        // query string.
        String SERVER_URL = ReadPropertyFile.getProperty("AWS_LAMBDA_URL");
        String url;
        if (SERVER_URL == null) {
            url = ReadPropertyFile.getProperty("SERVER_URL")
                    + "/index?origin=mobile&action=dataFetchFromServerConfig&lob="
                    + ReadPropertyFile.getProperty("CLIENT_LOB") + "&userName=" + Uri.encode(user) + "&SCHEMACONF=BACKGROUND_SYNC";
        } else {
            url = SERVER_URL
                    + "?origin=mobile&action=dataFetchFromServerConfig&lob="
                    + ReadPropertyFile.getProperty("CLIENT_LOB") + "&userName=" + Uri.encode(user) + "&SCHEMACONF=BACKGROUND_SYNC";
        }
        // The table must exist before the SELECT below reads it; tableName is the primary key, so
        // INSERT_OR_UPDATE in updateLastAccessTime keeps one row per table.
        String query = "CREATE TABLE IF NOT EXISTS TABLE_TIMESTAMP(tableName TEXT PRIMARY KEY,timestamp INTEGER);";
        Database.createNewTables(query, false, null, "TABLE_TIMESTAMP", null);
        JSONArray resultSet = (JSONArray) Database.executeRawQuery("SELECT * FROM TABLE_TIMESTAMP");
        JSONObject lastModJSO = new JSONObject();
        for (int i = 0; i < resultSet.length(); i++) {
            // Builds a map from table name to its last sync time, for example {"ORDERS":"12345"};
            // timestamps are read as strings whatever their stored type.
            lastModJSO.put(resultSet.getJSONObject(i).getString("tableName"), resultSet.getJSONObject(i).getString("timestamp"));
        }
        // The first request carries every table's timestamp as one URL-encoded JSON object; on a
        // device that has never synced, the parameter is left out.
        if (lastModJSO.length() > 0)
            url += "&lastModifiedDate=" + Uri.encode(lastModJSO.toString()) + "&SKIP=" + SKIP + "&LIMIT=" + LIMIT;
        else
            url += "&SKIP=" + SKIP + "&LIMIT=" + LIMIT;
        InputStream responseStrm = null;
        try {
            // Taken before the first request and later stored as the timestamp of each table that
            // completes.
            long currentTimeInMilli = System.currentTimeMillis();
            responseStrm = ServerUtilities.commonGET(url);
            if (responseStrm == null) {
                throw new IOException("No answer from " + url);
            }

            // A streaming parser lets rows be written in batches as they arrive instead of
            // building the whole response as one tree.
            JsonParser parser = new JsonFactory().createParser(responseStrm);
            String fieldName, currentTable;
            JsonToken token;

            //Schema
            JSONObject schema = new JSONObject();

            JSONObject rowCountTableWise = new JSONObject();
            TreeNode node;
            //Manual table insertion flag
            boolean firstInsertionFlag = true;
            // Set only when the server sends dropAndInsert: true; it makes the first batch of each
            // table rebuild that table, and it triggers updateUserDropAndInsertValue.
            boolean dropAndInsertFlag = false;
            //Background sync tables
            JSONObject BackgroundDownloadTables = new JSONObject();

            // Field names are matched case-insensitively at whatever depth the parser is.
            // BACKEND_SYNC_TABLES and schema must come before data in the stream, because table
            // entries are checked against them as they are met. The loop ends when the parser
            // closes itself at the end of input.
            while (!parser.isClosed()) {
                parser.nextToken();
                fieldName = parser.getCurrentName();
                //Check for background synch
                if ("BACKEND_SYNC_TABLES".equalsIgnoreCase(fieldName)) {
                    token = parser.nextToken();
                    if (token == JsonToken.START_OBJECT) {
                        // readTree consumes the whole object, so the next nextToken continues
                        // after it.
                        node = mapper.readTree(parser);
                        BackgroundDownloadTables = new JSONObject(node.toString());
                    }
                } else if ("dropAndInsert".equalsIgnoreCase(fieldName)) {
                    token = parser.nextToken();
                    if (token == JsonToken.VALUE_TRUE) {
                        dropAndInsertFlag = true;
                    }
                } else if ("schema".equalsIgnoreCase(fieldName)) {
                    token = parser.nextToken();
                    if (token == JsonToken.START_OBJECT) {
                        node = mapper.readTree(parser);
                        schema = new JSONObject(node.toString());
                    }
                } else if ("data".equalsIgnoreCase(fieldName)) {
                    parser.nextToken();
                    // Each field of the data object is a table name whose value is that table's
                    // rows; the loop stops at the data object's END_OBJECT.
                    while (parser.nextToken() == JsonToken.FIELD_NAME) {
                        currentTable = parser.getCurrentName();
                        //Update row count
                        if ("ROW_COUNT_TABLE_WISE".equalsIgnoreCase(currentTable)) {
                            token = parser.nextToken();
                            if (token == JsonToken.START_OBJECT) {
                                node = mapper.readTree(parser);
                                rowCountTableWise = new JSONObject(node.toString());
                            }
                        } else {
                            //Check for background sync table name
                            if (BackgroundDownloadTables.has(currentTable)) {
                                // Each table pages from its own first row.
                                SKIP = 0;
                                //Saving progress status
                                int dbTableTotDataCount = rowCountTableWise.optInt(currentTable);
                                // Before any row is saved, the progress row shows everything
                                // pending, for example total 1200, saved 0, pending 1200.
                                if (dbTableTotDataCount > 0) {
                                    updateDataProgressReport("BACKEND_SYNC", currentTable, dbTableTotDataCount,
                                            SKIP, dbTableTotDataCount - SKIP, "IN PROGRESS", "DATA LOADING.. PLEASE WAIT!", DATA_PROGRESS_BAR_FEATURE_ENABLE);
                                }
                                JSONObject currentSchema = new JSONObject();
                                // The schema must have an entry for every synced table, or
                                // getJSONObject throws and the whole sync fails. Only this one
                                // table's schema is passed on, so insertRefreshAllData touches
                                // just this table.
                                currentSchema.put(currentTable, schema.getJSONObject(currentTable));
                                // Stores the rows that came in the first response.
                                // firstInsertionFlag is never changed in this method, so it is
                                // true for every table, and each table's first batch may drop and
                                // rebuild it.
                                tokenWiseDataPersister(parser, schema, BackgroundDownloadTables,
                                        STREAM_ITEM_PERSIST_LIMIT, firstInsertionFlag, dropAndInsertFlag,
                                        currentTable, currentSchema, DOWNLOAD_IMAGES_IN_BACKEND, mapper);
                                // Pages through the rest of the table. With LIMIT 500 and a row
                                // count of 1200: SKIP becomes 500 (fetch), then 1000 (fetch), then
                                // 1500, which is no longer below 1200, so the table is completed.
                                while (true) {
                                    SKIP += LIMIT;
                                    int dbTableTotCount = rowCountTableWise.optInt(currentTable);
                                    if (dbTableTotDataCount > 0) {
                                        updateDataProgressReport("BACKEND_SYNC", currentTable, dbTableTotDataCount,
                                                SKIP, dbTableTotDataCount - SKIP, "IN PROGRESS", "DATA LOADING.. PLEASE WAIT!", DATA_PROGRESS_BAR_FEATURE_ENABLE);
                                    }
                                    // A LIMIT of -1 means the first response held everything, so
                                    // no further pages are requested.
                                    if (SKIP < dbTableTotCount && LIMIT != -1) {
                                        String SERVER_URL2 = ReadPropertyFile.getProperty("AWS_LAMBDA_URL");
                                        String url2;
                                        if (SERVER_URL2 == null) {
                                            url2 = ReadPropertyFile.getProperty("SERVER_URL")
                                                    + "/index?action=stageWiseFetchDataWithNativeQuery&lob="
                                                    + ReadPropertyFile.getProperty("CLIENT_LOB")
                                                    + "&queryName="
                                                    + currentTable
                                                    + "_LIMIT_WISE&isCompress=true";
                                        } else {
                                            url2 = SERVER_URL2
                                                    + "?action=stageWiseFetchDataWithNativeQuery&lob="
                                                    + ReadPropertyFile.getProperty("CLIENT_LOB")
                                                    + "&queryName="
                                                    + currentTable
                                                    + "_LIMIT_WISE&isCompress=true";
                                        }
                                        // Paged requests send only this table's timestamp,
                                        // unencoded, or "0" when this table has none but others
                                        // do; with no stored timestamps at all, the parameter is
                                        // omitted.
                                        if (lastModJSO.length() > 0)
                                            url2 += "&lastModifiedDate=" + (lastModJSO.has(currentTable) ? lastModJSO.getString(currentTable) : "0") + "&SKIP=" + SKIP + "&LIMIT=" + LIMIT;
                                        else
                                            url2 += "&SKIP=" + SKIP + "&LIMIT=" + LIMIT;
                                        InputStream localResponseStrm = null;
                                        try {
                                            localResponseStrm = ServerUtilities.commonGET(url2);
                                            if (localResponseStrm == null) {
                                                throw new IOException("No answer from " + url2);
                                            }

                                            // Page responses are persisted with both flags false,
                                            // so later pages never drop the table.
                                            JsonParser localParser = new JsonFactory().createParser(localResponseStrm);
                                            //Saving started
                                            while (localParser.isClosed() == false) {
                                                tokenWiseDataPersister(localParser, schema, BackgroundDownloadTables,
                                                        STREAM_ITEM_PERSIST_LIMIT,
                                                        false, false,
                                                        currentTable, currentSchema,
                                                        DOWNLOAD_IMAGES_IN_BACKEND, mapper);
                                            }
                                        } finally {
                                            // A failed page fails the sync: the table keeps its
                                            // timestamp, so the next sync fetches it again.
                                            if (localResponseStrm != null) {
                                                localResponseStrm.close();
                                            }
                                        }
                                    } else {
                                        // Only a table with a reported row count gets its
                                        // timestamp, the drop-and-insert reset and image download;
                                        // a table counted as 0 is marked completed and keeps its
                                        // old timestamp.
                                        if (dbTableTotCount != 0) {
                                            //Saving progress status
                                            if (dbTableTotDataCount > 0) {
                                                updateDataProgressReport("BACKEND_SYNC", currentTable, 0,
                                                        0, 0, "COMPLETED", "DATA LOADING COMPLETED!", DATA_PROGRESS_BAR_FEATURE_ENABLE);
                                            }
                                            updateLastAccessTime(currentTable, currentTimeInMilli);
                                            if (dropAndInsertFlag) {
                                                // Called once for each completed table while the
                                                // flag is set.
                                                updateUserDropAndInsertValue(user);
                                            }
                                            downloadImages(IMAGE_CONATINER_PATH, currentTable, DOWNLOAD_IMAGES_IN_BACKEND);
                                        } else {
                                            updateDataProgressReport("BACKEND_SYNC", currentTable, 0,
                                                    0, 0, "COMPLETED", "DATA LOADING COMPLETED!", DATA_PROGRESS_BAR_FEATURE_ENABLE);
                                        }
                                        break;
                                    }
                                }
                            } else {
                                // The rows of a table not synced here are stepped over whole.
                                parser.nextToken();
                                // nextToken moves onto the table's value and skipChildren jumps
                                // past its matching end token, leaving the parser ready for the
                                // next table name.
                                parser.skipChildren();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Closes the first response whether the sync completed or threw.
            if (responseStrm != null) {
                responseStrm.close();
            }
        }
    }

    /**
     * Writes each table in serverData after shaping every row to the schema's column list,
     * creating the table, and any indexes, when needed. dropAndInsert drops each table first, so
     * its existing rows are lost and it is rebuilt from the current schema.
     */
    public static void insertRefreshAllData(JSONObject schema, JSONObject serverData, boolean dropAndInsert) throws Exception {
        if (serverData.length() > 0) {
            Iterator<String> keys = serverData.keys();
            while (keys.hasNext()) {
                JSONArray newArray = new JSONArray();
                String key = keys.next();
                // The rows are read back from their string form into a new JSONArray before they
                // are reshaped.
                JSONArray rows = new JSONArray(serverData.getString(key));
                // The comma-separated column list is not trimmed, so "id, name" yields a column
                // called " name".
                String[] paramArr = schema.getJSONObject(key).getString("fields").split(",");
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject jsoObj = new JSONObject();
                    JSONObject dataObj = rows.getJSONObject(i);
                    // Keeps only schema columns and fills missing ones with "". For example, with
                    // fields "id,name", the row {"id":1,"x":2} becomes {"id":1,"name":""}.
                    for (int j = 0; j < paramArr.length; j++) {
                        if (dataObj.has(paramArr[j]) && dataObj.get(paramArr[j]) != null) {
                            jsoObj.put(paramArr[j], dataObj.get(paramArr[j]));
                        } else {
                            jsoObj.put(paramArr[j], "");
                        }
                    }
                    newArray.put(jsoObj);
                }

                boolean indexRequired = false;
                JSONArray indexName = null, indexCols = null;
                // indexConf must hold both indexName and indexCols arrays, or getJSONArray throws.
                if (schema.getJSONObject(key).has("indexConf")) {
                    indexRequired = true;
                    indexName = schema.getJSONObject(key).getJSONObject("indexConf").getJSONArray("indexName");
                    indexCols = schema.getJSONObject(key).getJSONObject("indexConf").getJSONArray("indexCols");
                }

                //Drop table
                if (dropAndInsert) {
                    // Dropping before CREATE TABLE IF NOT EXISTS makes the table come back with
                    // the schema's current column definitions.
                    Database.dropTable(key);
                }
                String query = "CREATE TABLE IF NOT EXISTS " + key + "("
                        + schema.getJSONObject(key).getString("parameter") + ");";

                Database.createNewTables(query, indexRequired, indexName, key, indexCols);
                JSONObject tempData = new JSONObject();
                tempData.put("methodName", "INSERT_OR_UPDATE");
                tempData.put("tableName", key);
                tempData.put("condition", "");
                tempData.put("data", newArray);
                // Rows are written through INSERT_OR_UPDATE.
                SQLiteOperations.executeSqliteOperations(tempData);
            }
        }
    }

    /**
     * Reads one token. If it opens an array, every object in that array is stored as a row of
     * currentTable in batches of STREAM_ITEM_PERSIST_LIMIT rows. Only the first batch, and only
     * when firstInsertionFlag is set, passes dropAndInsertFlag on; later batches never drop. If
     * the array is shorter than one batch, the final write uses dropAndInsertFlag instead. With a
     * limit of 100 and 250 rows: 100 rows (may drop), 100 rows, then the last 50.
     */
    public static void tokenWiseDataPersister(JsonParser parser, JSONObject schema, JSONObject BackgroundDownloadTables,
                                              int STREAM_ITEM_PERSIST_LIMIT, boolean firstInsertionFlag,
                                              boolean dropAndInsertFlag, String currentTable, JSONObject currentSchema,
                                              boolean DOWNLOAD_IMAGES_IN_BACKEND,
                                              ObjectMapper mapper) throws Exception {
        //Check for empty or not
        JsonToken token = parser.nextToken();
        // Any other token is consumed and nothing is stored, which lets the page loop call this
        // repeatedly while it steps through a response.
        if (token == JsonToken.START_ARRAY) {
            JSONObject dataObjJSON = new JSONObject(), nodeJSO;
            JSONArray dataObjJSONArr = new JSONArray();
            // A countdown to the next flush. A limit of 0 or less never reaches 0 after the
            // decrement, so all rows are held until the final insertion.
            int localCount = STREAM_ITEM_PERSIST_LIMIT;
            boolean finalPersistFlag = true;
            boolean dropNInsert = true;
            parser.getCurrentToken();

            parser.getValueAsString();
            parser.getCurrentToken();
            // Stops at END_ARRAY, or at the first element that is not an object.
            while (parser.nextToken() == JsonToken.START_OBJECT) {

                finalPersistFlag = true;

                ObjectNode rowNode = (ObjectNode) mapper.readTree(parser);
                // Checked after each row is read and before it is buffered. Another thread stops
                // the sync by setting the flag; it is reset here so the next sync can run, and
                // rows already flushed stay in the database.
                if (DownloadService.dataSyncFlag && !CHANGELESS_TABLES_JSO.has(currentTable)) {
                    DownloadService.dataSyncFlag = false;
                    throw new Exception("Thread has been interrupted");
                }

                nodeJSO = new JSONObject(rowNode.toString());

                dataObjJSONArr.put(nodeJSO);
                // The first full batch may drop the table; clearing dropNInsert keeps the leftover
                // write from dropping it again.
                if (--localCount == 0 && firstInsertionFlag) {
                    dataObjJSON.put(currentTable, dataObjJSONArr);
                    //Actual insertion
                    insertRefreshAllData(currentSchema, dataObjJSON, dropAndInsertFlag);

                    dataObjJSON = new JSONObject();
                    dataObjJSONArr = new JSONArray();
                    localCount = STREAM_ITEM_PERSIST_LIMIT;
                    firstInsertionFlag = false;
                    finalPersistFlag = false;
                    dropNInsert = false;
                } else if (localCount == 0) {
                    dataObjJSON.put(currentTable, dataObjJSONArr);
                    //Actual insertion
                    insertRefreshAllData(currentSchema, dataObjJSON, false);
                    dataObjJSON = new JSONObject();
                    dataObjJSONArr = new JSONArray();
                    localCount = STREAM_ITEM_PERSIST_LIMIT;
                    finalPersistFlag = false;
                }
            }
            //Final Insertion
            if (finalPersistFlag && dataObjJSONArr.length() > 0) {
                dataObjJSON.put(currentTable, dataObjJSONArr);
                if (dropNInsert) {
                    insertRefreshAllData(currentSchema, dataObjJSON, dropAndInsertFlag);
                } else {
                    insertRefreshAllData(currentSchema, dataObjJSON, false);
                }
            }
        }
    }

    /**
     * Records tableName as synced at the given time. Because tableName is TABLE_TIMESTAMP's key,
     * this replaces the table's previous row.
     */
    public static void updateLastAccessTime(String tableName, long currentTimeInMilli) throws JSONException {
        JSONObject tempData = new JSONObject();
        tempData.put("methodName", "INSERT_OR_UPDATE");
        tempData.put("tableName", "TABLE_TIMESTAMP");
        tempData.put("condition", "");
        JSONObject jsonData = new JSONObject();
        jsonData.put("tableName", tableName);
        jsonData.put("timestamp", currentTimeInMilli);
        tempData.put("data", new JSONArray().put(jsonData));
        SQLiteOperations.executeSqliteOperations(tempData);

    }

    /**
     * Starts an image download on a new thread only when the backend flag is set and
     * BackgroundImgDownloadConfig has an entry for this table; it returns without waiting for the
     * download. Invalid JSON in the property throws JSONException to the caller.
     */
    public static void downloadImages(String IMAGE_CONATINER_PATH, String tableName, boolean DOWNLOAD_IMAGES_IN_BACKEND) throws JSONException {
        if (DOWNLOAD_IMAGES_IN_BACKEND) {
            //Check for background image download
            String BackgroundImgDownloadConfig = ReadPropertyFile.getProperty("BackgroundImgDownloadConfig");
            if (BackgroundImgDownloadConfig != null && !BackgroundImgDownloadConfig.isEmpty()) {
                JSONObject configParsed = new JSONObject(BackgroundImgDownloadConfig);
                if (configParsed.has(tableName)) {
                    JSONObject downloadConfigParam = new JSONObject();
                    downloadConfigParam.put("dirName", IMAGE_CONATINER_PATH);
                    downloadConfigParam.put("downloadImgConfig", Utils.removeOtherKeys(configParsed, tableName));
                    DownloadImageInBackground downlodImgInBackground = new DownloadImageInBackground(downloadConfigParam);
                    new Thread(downlodImgInBackground).start();
                }
            }
        }
    }

    public static void updateUserDropAndInsertValue(String user) throws JSONException {
        try {

            // Always built from SERVER_URL, even when AWS_LAMBDA_URL is set. Failures are printed
            // and swallowed, so they never stop the sync.
            String url = ReadPropertyFile.getProperty("SERVER_URL")
                    + "/index?action=dataFetch&method=updateUserDropAndInsertValue&lob="
                    + ReadPropertyFile.getProperty("CLIENT_LOB") + "&userName=" + Uri.encode(user);
            Utils.closeTheResorceStream(ServerUtilities.commonGET(url));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores one progress row in DATAPROGRESSREPORT only when both the argument and the
     * DATA_PROGRESS_BAR_FEATURE_ENABLE property are true. For example, total 1200 with SKIP 500
     * gives saved 500 and pending 700. Any exception is printed and swallowed, so progress
     * reporting cannot fail the sync.
     */
    public static void updateDataProgressReport(String dataFeature, String dataTableName,
                                                int totalDataCount, int savedDataCount, int pendingDataCount,
                                                String dataProgressStatus, String dataProgressDescription, boolean DATA_PROGRESS_BAR_FEATURE_ENABLE) throws JSONException {
        try {
            //Starts Saving the Statuses in DataProgressReport table
            if (DATA_PROGRESS_BAR_FEATURE_ENABLE && ReadPropertyFile.getProperty("DATA_PROGRESS_BAR_FEATURE_ENABLE").equalsIgnoreCase("true")) {
                JSONArray dataArray = new JSONArray();
                JSONObject dataObject = new JSONObject();
                dataObject.put("dataFeature", dataFeature);
                dataObject.put("dataTableName", dataTableName);
                dataObject.put("totalDataCount", totalDataCount);
                dataObject.put("savedDataCount", savedDataCount);
                dataObject.put("pendingDataCount", pendingDataCount);
                dataObject.put("dataProgressStatus", dataProgressStatus);
                dataObject.put("dataProgressDescription", dataProgressDescription);
                dataArray.put(dataObject);
                Database.insertOrUpdate("DATAPROGRESSREPORT", dataArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
