package com.brisaria.blackberry.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brisaria.blackberry.db.Database;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {

	private static void createProgressTable() {
		Database.createNewTables("CREATE TABLE IF NOT EXISTS DATAPROGRESSREPORT(dataFeature TEXT,dataTableName TEXT PRIMARY KEY,totalDataCount TEXT,"
				+ "savedDataCount TEXT,pendingDataCount TEXT,dataProgressStatus TEXT,dataProgressDescription TEXT)", false, null, "DATAPROGRESSREPORT", null);
	}

	private static Map<String, Object> row(String code, String name) {
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("productCode", code);
		row.put("productName", name);
		row.put("fileName", code + ".png");
		row.put("blobKey", "http://127.0.0.1:8089/files/kettle.png");
		row.put("filePath", "");
		return row;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> userConfig() {
		return (Map<String, Object>) ((Map<String, Object>) AppHarness.server.data.get("users")).get("demo");
	}

	private static boolean synced(int tables) {
		return Database.checkExistingTables("TABLE_TIMESTAMP") && Database.getCount("TABLE_TIMESTAMP", "") == tables;
	}

	@Test
	public void syncFillsTablesAndLaterFetchesOnlyChangedRows() throws Exception {
		ApplicateProject activity = AppHarness.startApp(true);
		createProgressTable();
		assertEquals("SUCCESS", AppHarness.exec(activity, "GCMPlugin", "START_BACKGROUND_DATASYNC", "[\"demo\"]").lastMessage());
		assertTrue(AppHarness.waitFor(() -> synced(2)));
		assertEquals(2, Database.getCount("OUTLET", ""));
		assertEquals(3, Database.getCount("PRODUCT", ""));
		assertEquals("COMPLETED", Database.readRecords("DATAPROGRESSREPORT", "WHERE dataTableName = 'PRODUCT'").getJSONObject(0).getString("dataProgressStatus"));
		assertTrue(Database.executeRawQuery("PRAGMA index_list(OUTLET)").toString().contains("OUTLET_NAME"));

		Database.update("OUTLET", new JSONObject().put("outletName", "Edited here"), "WHERE outletCode = 'O1'");
		Thread.sleep(5);
		AppHarness.server.putRow("PRODUCT", row("P9", "Blender"));
		String before = Database.readRecords("TABLE_TIMESTAMP", "WHERE tableName = 'PRODUCT'").getJSONObject(0).getString("timestamp");
		AppHarness.exec(activity, "GCMPlugin", "START_BACKGROUND_DATASYNC", "[\"demo\"]");
		assertTrue(AppHarness.waitFor(() -> !before.equals(Database.readRecords("TABLE_TIMESTAMP", "WHERE tableName = 'PRODUCT'").getJSONObject(0).getString("timestamp"))));
		assertEquals(4, Database.getCount("PRODUCT", ""));
		assertEquals("Edited here", Database.readRecords("OUTLET", "WHERE outletCode = 'O1'").getJSONObject(0).getString("outletName"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void serviceJobsTakeTheServersSettingsAndSyncInPagesWithImages() throws Exception {
		AppHarness.startApp(true);
		Map<String, Object> jobParams = (Map<String, Object>) ((List<Object>) ((Map<String, Object>) AppHarness.server.data.get("collections")).get("OptionData")).get(0);
		jobParams.put("DATA_FETCH_LIMIT", 2);
		jobParams.put("STREAM_ITEM_PERSIST_LIMIT", 2);
		AppHarness.server.putRow("PRODUCT", row("P4", "Grill"));
		AppHarness.server.putRow("PRODUCT", row("P5", "Fan"));
		AppHarness.runStartedServices();
		createProgressTable();
		Database.createNewTables("CREATE TABLE application_data(property TEXT PRIMARY KEY, value TEXT)", false, null, "application_data", null);
		Database.insert("application_data", new JSONArray().put(new JSONObject().put("property", "user").put("value", "demo")));
		new File(DownloadService.IMAGE_CONATINER_PATH).mkdirs();

		AppHarness.advance(1000);
		assertEquals(2, DownloadService.DATA_FETCH_LIMIT);
		assertTrue(DownloadService.DOWNLOAD_IMAGES_IN_BACKEND);
		AppHarness.advance(1000);
		assertTrue(AppHarness.waitFor(() -> synced(2)));
		assertEquals(2, Database.getCount("OUTLET", ""));
		assertEquals(5, Database.getCount("PRODUCT", ""));
		assertTrue(AppHarness.waitFor(() -> Database.getCount("PRODUCT", "WHERE filePath != ''") == 5));
		assertTrue(new File(DownloadService.IMAGE_CONATINER_PATH, "P4.png").length() > 0);
	}

	@Test
	public void dropAndInsertRebuildsTheTablesAndIsCleared() throws Exception {
		ApplicateProject activity = AppHarness.startApp(true);
		AppHarness.exec(activity, "GCMPlugin", "START_BACKGROUND_DATASYNC", "[\"demo\"]");
		assertTrue(AppHarness.waitFor(() -> synced(2)));
		Database.insert("OUTLET", new JSONArray().put(new JSONObject().put("outletCode", "LOCAL")));
		userConfig().put("dropAndInsert", true);
		AppHarness.exec(activity, "GCMPlugin", "START_BACKGROUND_DATASYNC", "[\"demo\"]");
		assertTrue(AppHarness.waitFor(() -> Boolean.FALSE.equals(userConfig().get("dropAndInsert"))));
		assertTrue(AppHarness.waitFor(() -> Database.getCount("OUTLET", "") == 2));
		assertEquals(0, Database.getCount("OUTLET", "WHERE outletCode = 'LOCAL'"));
	}

	@Test
	public void loginRestartsTheSyncJobAndAFailedSyncIsTold() throws Exception {
		ApplicateProject activity = AppHarness.startApp(true);
		Database.createNewTables("CREATE TABLE application_data(property TEXT PRIMARY KEY, value TEXT)", false, null, "application_data", null);
		Database.insert("application_data", new JSONArray().put(new JSONObject().put("property", "user").put("value", "demo"))
				.put(new JSONObject().put("property", "isLoggedOut").put("value", "false")));
		assertEquals("SUCCESS", AppHarness.exec(activity, "GCMPlugin", "START_BACKGROUND_DATASYNC_ON_LOGIN", "[]").lastMessage());
		AppHarness.advance(1000);
		assertTrue(AppHarness.waitFor(() -> synced(2)));

		Thread.sleep(5);
		AppHarness.server.putRow("PRODUCT", row("P8", "Iron"));
		DownloadService.dataSyncFlag = true;
		AppHarness.Results failed = AppHarness.exec(activity, "GCMPlugin", "START_BACKGROUND_DATASYNC", "[\"demo\"]");
		assertTrue(AppHarness.waitFor(() -> "Stock Updation Failed...!".equals(failed.lastMessage())));
		assertEquals(PluginResult.Status.ERROR.ordinal(), failed.last().getStatus());
		assertFalse(DownloadService.dataSyncFlag);
	}

	@Test
	public void appVersionRowsAreStoredByTheTablesColumns() throws Exception {
		AppHarness.begin();
		long before = System.currentTimeMillis();
		Database.createNewTables("CREATE TABLE App_version(appPkgName TEXT PRIMARY KEY, version TEXT, isMandatory TEXT, LAST_UPDATED_TIME TEXT)", false, null, "App_version", null);
		new FetchAndUpdateAppVersion().executeService();
		JSONObject stored = Database.readRecords("App_version", "").getJSONObject(0);
		assertEquals("1.1", stored.getString("version"));
		assertEquals("false", stored.getString("isMandatory"));
		long updated = Long.parseLong(stored.getString("LAST_UPDATED_TIME"));
		assertTrue(updated >= before && updated <= System.currentTimeMillis());
	}
}
