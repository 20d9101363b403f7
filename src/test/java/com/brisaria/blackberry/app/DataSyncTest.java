/*
 * Drives the app's background data sync end to end under Robolectric against the stub server. Each
 * test starts the app through AppHarness, starts a sync through the GCMPlugin actions the page
 * would call or through the started services and an advanced clock, then polls the local database
 * until the expected rows appear. Tests edit the server's live data maps (rows, job settings,
 * per-user flags) before a sync to steer what it fetches. TABLE_TIMESTAMP rows serve as the sign
 * that each table finished syncing.
 */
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

	/** The page keeps its settings, such as its user, in application_data through JAVADB. */
	private static void pageSets(ApplicateProject activity, String property, String value) throws Exception {
		// JAVADB takes an array holding one request object, and the test reads a last message of
		// "-1" as a failed write.
		JSONObject write = new JSONObject().put("methodName", "INSERT_OR_UPDATE").put("tableName", "application_data").put("condition", "")
				.put("data", new JSONObject().put("property", property).put("value", value));
		assertFalse("-1".equals(AppHarness.exec(activity, "GCMPlugin", "JAVADB", new JSONArray().put(write).toString()).lastMessage()));
	}

	private static String progress(String table) throws Exception {
		// Reads the first DATAPROGRESSREPORT row for the table, so it throws if the sync has not
		// reported that table yet.
		return Database.readRecords("DATAPROGRESSREPORT", "WHERE dataTableName = ?", table).getJSONObject(0).getString("dataProgressStatus");
	}

	private static Map<String, Object> row(String code, String name) {
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("productCode", code);
		row.put("productName", name);
		row.put("fileName", code + ".png");
		// Every row's blobKey points at the same image on the local stub server, so image
		// downloads always have a file to fetch.
		row.put("blobKey", "http://127.0.0.1:8089/files/kettle.png");
		row.put("filePath", "");
		return row;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> userConfig() {
		// Returns the server's live map for the user "demo", the user every test syncs as, so a
		// put here changes what the next sync sees.
		return (Map<String, Object>) ((Map<String, Object>) AppHarness.server.data.get("users")).get("demo");
	}

	private static boolean synced(int tables) {
		// True once TABLE_TIMESTAMP exists and holds exactly one row per synced table; synced(2),
		// for example, waits for OUTLET and PRODUCT.
		return Database.checkExistingTables("TABLE_TIMESTAMP") && Database.getCount("TABLE_TIMESTAMP", "") == tables;
	}

	@Test
	public void syncFillsTablesAndLaterFetchesOnlyChangedRows() throws Exception {
		ApplicateProject activity = AppHarness.startApp(true);
		assertEquals("SUCCESS", AppHarness.exec(activity, "GCMPlugin", "START_BACKGROUND_DATASYNC", "[\"demo\"]").lastMessage());
		assertTrue(AppHarness.waitFor(() -> synced(2)));
		assertEquals(2, Database.getCount("OUTLET", ""));
		assertEquals(3, Database.getCount("PRODUCT", ""));
		assertEquals("COMPLETED", progress("PRODUCT"));
		assertTrue(Database.executeRawQuery("PRAGMA index_list(OUTLET)").toString().contains("OUTLET_NAME"));

		// This local edit to O1 must survive the second sync, which should bring back only the
		// server rows that changed.
		Database.update("OUTLET", new JSONObject().put("outletName", "Edited here"), "WHERE outletCode = 'O1'");
		// Keeps the added row's time apart from the timestamp the first sync stored.
		Thread.sleep(5);
		AppHarness.server.putRow("PRODUCT", row("P9", "Blender"));
		String before = Database.readRecords("TABLE_TIMESTAMP", "WHERE tableName = 'PRODUCT'").getJSONObject(0).getString("timestamp");
		AppHarness.exec(activity, "GCMPlugin", "START_BACKGROUND_DATASYNC", "[\"demo\"]");
		// The second sync is done once PRODUCT's stored timestamp changes; by then there are 4
		// products, the 3 original rows plus P9.
		assertTrue(AppHarness.waitFor(() -> !before.equals(Database.readRecords("TABLE_TIMESTAMP", "WHERE tableName = 'PRODUCT'").getJSONObject(0).getString("timestamp"))));
		assertEquals(4, Database.getCount("PRODUCT", ""));
		assertEquals("Edited here", Database.readRecords("OUTLET", "WHERE outletCode = 'O1'").getJSONObject(0).getString("outletName"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void serviceJobsTakeTheServersSettingsAndSyncInPagesWithImages() throws Exception {
		ApplicateProject activity = AppHarness.startApp(true);
		Map<String, Object> jobParams = (Map<String, Object>) ((List<Object>) ((Map<String, Object>) AppHarness.server.data.get("collections")).get("OptionData")).get(0);
		// With 5 products on the server and a limit of 2, the fetch needs 3 pages (2 + 2 + 1).
		jobParams.put("DATA_FETCH_LIMIT", 2);
		jobParams.put("STREAM_ITEM_PERSIST_LIMIT", 2);
		AppHarness.server.putRow("PRODUCT", row("P4", "Grill"));
		AppHarness.server.putRow("PRODUCT", row("P5", "Fan"));
		AppHarness.runStartedServices();
		pageSets(activity, "user", "demo");

		// The first second of device time lets the scheduled job copy the server's settings into
		// DownloadService's statics. The second lets the sync itself run.
		AppHarness.advance(1000);
		assertEquals(2, DownloadService.DATA_FETCH_LIMIT);
		assertTrue(DownloadService.DOWNLOAD_IMAGES_IN_BACKEND);
		AppHarness.advance(1000);
		assertTrue(AppHarness.waitFor(() -> synced(2)));
		assertEquals(2, Database.getCount("OUTLET", ""));
		assertEquals(5, Database.getCount("PRODUCT", ""));
		// Images arrive after the rows, so the test waits until all 5 products have a filePath.
		assertTrue(AppHarness.waitFor(() -> Database.getCount("PRODUCT", "WHERE filePath != ''") == 5));
		assertTrue(new File(DownloadService.IMAGE_CONATINER_PATH, "P4.png").length() > 0);
		assertEquals("COMPLETED", progress("OUTLET"));
		// Paging still leaves a single progress row for PRODUCT.
		assertEquals(1, Database.getCount("DATAPROGRESSREPORT", "WHERE dataTableName = 'PRODUCT'"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aTableTheAppDoesNotSyncIsSteppedOver() throws Exception {
		ApplicateProject activity = AppHarness.startApp(true);
		((Map<String, Object>) ((Map<String, Object>) AppHarness.server.data.get("syncConfig")).get("BACKEND_SYNC_TABLES")).remove("OUTLET");
		AppHarness.exec(activity, "GCMPlugin", "START_BACKGROUND_DATASYNC", "[\"demo\"]");
		assertTrue(AppHarness.waitFor(() -> synced(1)));
		assertEquals(3, Database.getCount("PRODUCT", ""));
		assertFalse(Database.checkExistingTables("OUTLET"));
	}

	@Test
	public void dropAndInsertRebuildsTheTablesAndIsCleared() throws Exception {
		ApplicateProject activity = AppHarness.startApp(true);
		AppHarness.exec(activity, "GCMPlugin", "START_BACKGROUND_DATASYNC", "[\"demo\"]");
		assertTrue(AppHarness.waitFor(() -> synced(2)));
		// A local-only row that a rebuild through dropAndInsert is expected to remove.
		Database.insert("OUTLET", new JSONArray().put(new JSONObject().put("outletCode", "LOCAL")));
		userConfig().put("dropAndInsert", true);
		AppHarness.exec(activity, "GCMPlugin", "START_BACKGROUND_DATASYNC", "[\"demo\"]");
		// The sync clears the user's dropAndInsert flag on the server to false once it has acted
		// on it.
		assertTrue(AppHarness.waitFor(() -> Boolean.FALSE.equals(userConfig().get("dropAndInsert"))));
		assertTrue(AppHarness.waitFor(() -> Database.getCount("OUTLET", "") == 2));
		assertEquals(0, Database.getCount("OUTLET", "WHERE outletCode = 'LOCAL'"));
	}

	@Test
	public void loginRestartsTheSyncJobAndAFailedSyncIsTold() throws Exception {
		ApplicateProject activity = AppHarness.startApp(true);
		pageSets(activity, "user", "demo");
		pageSets(activity, "isLoggedOut", "false");
		// The login action takes no arguments; it relies on the user and isLoggedOut values that
		// pageSets just stored.
		assertEquals("SUCCESS", AppHarness.exec(activity, "GCMPlugin", "START_BACKGROUND_DATASYNC_ON_LOGIN", "[]").lastMessage());
		AppHarness.advance(1000);
		assertTrue(AppHarness.waitFor(() -> synced(2)));

		Thread.sleep(5);
		AppHarness.server.putRow("PRODUCT", row("P8", "Iron"));
		AppHarness.Results pageSync = AppHarness.exec(activity, "GCMPlugin", "START_BACKGROUND_DATASYNC", "[\"demo\"]");
		assertTrue(AppHarness.waitFor(() -> Database.getCount("PRODUCT", "") == 4));
		// The sync started from the page sends exactly one result to its callback.
		assertEquals(1, pageSync.results.size());

		Thread.sleep(5);
		AppHarness.server.putRow("PRODUCT", row("P7", "Kettle"));
		// With dataSyncFlag set, the sync ends with an ERROR result carrying "Stock Updation
		// Failed...!", and the flag is reset to false.
		DownloadService.dataSyncFlag = true;
		AppHarness.Results failed = AppHarness.exec(activity, "GCMPlugin", "START_BACKGROUND_DATASYNC", "[\"demo\"]");
		assertTrue(AppHarness.waitFor(() -> "Stock Updation Failed...!".equals(failed.lastMessage())));
		assertEquals(PluginResult.Status.ERROR.ordinal(), failed.last().getStatus());
		assertFalse(DownloadService.dataSyncFlag);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void appVersionOfThisAppIsKeptAndReplacedByANewerOne() throws Exception {
		long before = System.currentTimeMillis();
		AppHarness.startApp(true);
		// Startup stores the server's App_Version entry, version 1.1, in the local App_version
		// table.
		assertTrue(AppHarness.waitFor(() -> Database.getCount("App_version", "WHERE version = '1.1'") == 1));
		JSONObject stored = Database.readRecords("App_version", "").getJSONObject(0);
		assertEquals("Northwind", stored.getString("lob"));
		assertEquals("false", stored.getString("isMandatory"));
		long updated = Long.parseLong(stored.getString("LAST_UPDATED_TIME"));
		// LAST_UPDATED_TIME holds epoch milliseconds that fall between the test's start and now.
		assertTrue(updated >= before && updated <= System.currentTimeMillis());

		List<Object> versions = (List<Object>) ((Map<String, Object>) AppHarness.server.data.get("collections")).get("App_Version");
		((Map<String, Object>) versions.get(0)).put("version", "1.2");
		// Relaunching with the server at 1.2 replaces the stored row rather than adding one, so
		// the count stays 1.
		AppHarness.launch(true);
		assertTrue(AppHarness.waitFor(() -> Database.getCount("App_version", "WHERE version = '1.2'") == 1));
		assertEquals(1, Database.getCount("App_version", ""));
	}
}
