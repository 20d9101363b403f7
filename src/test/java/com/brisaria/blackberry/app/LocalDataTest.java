/*
 * Checks the plugin's local database actions and a few small ones: row writes through JAVADB, the
 * schema check behind readAppJobsTable, the crash report user name, encryption, client file
 * settings and the notification config file. JAVADB takes one JSON object naming the method,
 * table, condition and data. The first test reuses that object, changing methodName and data
 * between calls. Each test sets up tables through Database directly and reads them back to see
 * what the action did.
 */
package com.brisaria.blackberry.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Base64;

import com.brisaria.blackberry.db.Database;

import java.io.File;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {

	@Test
	public void pageWritesRowsAtOnceAndInTheBackground() throws Exception {
		ApplicateProject activity = AppHarness.startApp(true);
		Database.createNewTables("CREATE TABLE T(id TEXT PRIMARY KEY, name TEXT)", false, null, "T", null);
		// INSERT_OR_UPDATE takes its data as an array; the ids here mix a string and a number.
		JSONObject insert = new JSONObject().put("methodName", "INSERT_OR_UPDATE").put("tableName", "T").put("condition", "")
				.put("data", new JSONArray().put(new JSONObject().put("id", "1").put("name", "one")).put(new JSONObject().put("id", 2).put("name", "two")));
		AppHarness.Results written = AppHarness.exec(activity, "GCMPlugin", "JAVADB", new JSONArray().put(insert).toString());
		// The answer is the count of rows written, 2, and the result keeps the callback open.
		assertEquals("2", written.lastMessage());
		assertTrue(written.last().getKeepCallback());
		assertEquals(2, Database.getCount("T", ""));

		// The async insert takes a single object and answers an empty message at once. Reusing id
		// 1 replaces that row's name, so the count stays 2.
		insert.put("methodName", "INSERT_DATA_ASYNC").put("data", new JSONObject().put("id", "1").put("name", "uno"));
		assertEquals("", AppHarness.exec(activity, "GCMPlugin", "JAVADB", new JSONArray().put(insert).toString()).lastMessage());
		assertTrue(AppHarness.waitFor(() -> Database.getCount("T", "WHERE name = 'uno'") == 1));
		assertEquals(2, Database.getCount("T", ""));

		// The async update sets only the named column, and only on rows matching the condition.
		insert.put("methodName", "UPDATE_WITH_CONDITION_ASYNC").put("condition", "WHERE id = '2'").put("data", new JSONObject().put("name", "dos"));
		AppHarness.exec(activity, "GCMPlugin", "JAVADB", new JSONArray().put(insert).toString());
		assertTrue(AppHarness.waitFor(() -> Database.getCount("T", "WHERE name = 'dos'") == 1));

		// A row with a column the table lacks makes INSERT_OR_UPDATE answer -1.
		insert.put("methodName", "INSERT_OR_UPDATE").put("data", new JSONObject().put("id", "3").put("colour", "red"));
		assertEquals("-1", AppHarness.exec(activity, "GCMPlugin", "JAVADB", new JSONArray().put(insert).toString()).lastMessage());
		// The flag is cleared first, so the configuration action is seen to turn it back on.
		Constants.isSqliteEnabled = false;
		assertEquals("SUCCESS", AppHarness.exec(activity, "GCMPlugin", "CHANGE_JAVA_CONFIGURATION", "[{\"key\":\"enableSqliteConnection\"}]").lastMessage());
		assertTrue(Constants.isSqliteEnabled);
	}

	@Test
	public void schemaCheckKeepsSoundTablesAndRebuildsOutdatedOnesWithTheirRows() throws Exception {
		ApplicateProject activity = AppHarness.startApp(true);
		// latestUpdate already exists after startup and gets one row here, which must survive the
		// schema check.
		Database.insert("latestUpdate", new JSONArray().put(new JSONObject().put("notificationNumber", "7").put("description", "kept")));
		// AppsJobs is rebuilt without its fKey and lastUpdate columns and given one row, so the
		// check finds it outdated.
		Database.dropTable("AppsJobs");
		Database.createNewTables("CREATE TABLE AppsJobs (reqId TEXT PRIMARY KEY, data TEXT, status TEXT)", false, null, "AppsJobs", null);
		Database.insert("AppsJobs", new JSONArray().put(new JSONObject().put("reqId", "R9").put("data", "{}").put("status", "Pending")));

		// The action answers an empty message. Afterwards the table info lists fKey, the single
		// row keeps its status, and the added lastUpdate column reads N/A.
		assertEquals("", AppHarness.exec(activity, "GCMPlugin", "readAppJobsTable", "[]").lastMessage());
		assertTrue(Database.executeRawQuery("PRAGMA table_info(AppsJobs)").toString().contains("\"fKey\""));
		JSONArray jobs = Database.readRecords("AppsJobs", "");
		assertEquals(1, jobs.length());
		assertEquals("Pending", jobs.getJSONObject(0).getString("status"));
		assertEquals("N/A", jobs.getJSONObject(0).getString("lastUpdate"));
		JSONArray updates = Database.readRecords("latestUpdate", "");
		assertEquals(1, updates.length());
		assertEquals("kept", updates.getJSONObject(0).getString("description"));
	}

	@Test
	public void smallActionsSetCrashDataEncryptAndTellSettings() throws Exception {
		ApplicateProject activity = AppHarness.startApp(true);
		// The action answers OK and stores the name as custom crash report data under userName.
		assertEquals(org.apache.cordova.PluginResult.Status.OK.ordinal(),
				AppHarness.exec(activity, "GCMPlugin", "userNameInCrashReport", "[\"demo\"]").last().getStatus());
		assertEquals("demo", ACRA.getErrorReporter().getCustomData("userName"));

		// The answer is Base64 text without line breaks. Decrypting it with AES in ECB mode, PKCS5
		// padding and the test's key must give the input back.
		String encrypted = AppHarness.exec(activity, "GCMPlugin", "getEncryptedData", "[\"s3cret\"]").lastMessage();
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("N0qmpf5xpI5o7124".getBytes("UTF-8"), "AES"));
		assertEquals("s3cret", new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), "UTF-8"));

		// A known client name answers its settings, including the files folder name; an unknown
		// name answers an empty object.
		JSONObject own = new JSONObject(AppHarness.exec(activity, "GCMPlugin", "clientFilesConfiguration", "[\"Northwind\"]").lastMessage());
		assertEquals("Northwind", own.getString("Files_Folder_Name"));
		assertEquals(0, new JSONObject(AppHarness.exec(activity, "GCMPlugin", "clientFilesConfiguration", "[\"Nobody\"]").lastMessage()).length());

		// notificationXml writes AppConfig.xml at the external storage root with a
		// NotificationConfig element carrying the user name. A second call replaces it, so only
		// the latest name remains.
		AppHarness.exec(activity, "GCMPlugin", "notificationXml", "[\"demo\"]");
		File config = new File(Environment.getExternalStorageDirectory(), "AppConfig.xml");
		String xml = new String(Files.readAllBytes(config.toPath()), "UTF-8");
		assertTrue(xml, xml.contains("<NotificationConfig") && xml.contains("userName=\"demo\""));
		AppHarness.exec(activity, "GCMPlugin", "notificationXml", "[\"ann\"]");
		xml = new String(Files.readAllBytes(config.toPath()), "UTF-8");
		assertTrue(xml.contains("userName=\"ann\""));
		assertFalse(xml.contains("userName=\"demo\""));
	}
}
