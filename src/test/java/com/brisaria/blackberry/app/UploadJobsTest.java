/*
 * Exercises the AppsJobs upload queue through the GCMPlugin and LogUpdater commands, and through
 * DownloadService's timed jobs. Time is moved on with AppHarness.advance by the service's own
 * intervals. save() stores a form job, column() reads one field back, and posted() searches the
 * stub server's received posts for a job's order JSON. Checks cover: immediate versus deferred
 * sending, parent-before-child ordering, single-job refresh and its failure path, cleanup of old
 * submitted jobs, the log config and log file, and the Store-In reminders.
 */
package com.brisaria.blackberry.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brisaria.blackberry.db.Database;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {

	/**
	 * The form target on the stub server; jobs keep it as their targetUrl.
	 */
	static final String FORM_URL = "http://127.0.0.1:8089/genericserver/formdata/v2?lob=Northwind";

	/**
	 * Set by start() and used by every exec call in a test.
	 */
	private ApplicateProject activity;

	/**
	 * The services are run before jobs are saved, and USER_ID is set to "demo" so fetchAppsJob for
	 * "demo" finds them.
	 */
	private ApplicateProject start() throws Exception {
		activity = AppHarness.startApp(true);
		AppHarness.runStartedServices();
		CommonUtilities.USER_ID = "demo";
		return activity;
	}

	/**
	 * saveInventoryXML reads its arguments by position. upChoice "Send" posts at once and "Save"
	 * leaves the job Pending. A job whose fKey equals another job's pKey is sent only after that
	 * parent; "N/A" links nothing.
	 */
	private void save(String reqId, String postType, String images, String upChoice, String pKey, String fKey) throws Exception {
		JSONArray args = new JSONArray().put(new JSONObject().put("order", reqId).toString()).put(FORM_URL).put(postType)
				.put(images).put("17-12-2026").put(true).put("17-12-2026").put(upChoice).put(reqId).put("demo")
				.put("Order").put("serializeData").put(pKey).put(fKey);
		AppHarness.exec(activity, "GCMPlugin", "saveInventoryXML", args.toString());
	}

	/**
	 * Gives null both when the row is gone and when the column is absent, which is how deletion is
	 * checked.
	 */
	private static String column(String reqId, String column) {
		JSONArray rows = Database.readRecords("AppsJobs", "WHERE reqId = ?", reqId);
		return rows.length() == 0 ? null : rows.optJSONObject(0).optString(column, null);
	}

	/**
	 * Concatenating two missing fields gives "nullnull" rather than throwing. A match on
	 * "order":"<reqId>" in either upload field counts as posted.
	 */
	private static boolean posted(String reqId) {
		synchronized (AppHarness.server.received) {
			for (Map<String, String> post : AppHarness.server.received) {
				if (String.valueOf(post.get("SimpleUpload") + post.get("MultiUpload")).contains("\"order\":\"" + reqId + "\"")) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void sentFormIsPostedAtOnceSavedOneWaitsAndBothAreListedAndDeleted() throws Exception {
		start();
		save("R1", "SimpleUpload", "null", "Send", "N/A", "N/A");
		save("R2", "SimpleUpload", "null", "Save", "N/A", "N/A");
		assertTrue(AppHarness.waitFor(() -> "submitted".equals(column("R1", "status"))));
		assertTrue(posted("R1"));
		assertEquals("Pending", column("R2", "status"));
		assertFalse(posted("R2"));

		// The list comes back with R2 ahead of R1.
		JSONArray listed = new JSONArray(AppHarness.exec(activity, "GCMPlugin", "fetchAppsJob", "[{\"userName\":\"demo\"}]").last().getMessage());
		assertEquals("R2", listed.getJSONObject(0).getString("reqId"));
		assertEquals("R1", listed.getJSONObject(1).getString("reqId"));
		// The condition is a raw WHERE clause passed through to the query; only R2 was saved with
		// "Save".
		JSONArray saved = new JSONArray(AppHarness.exec(activity, "GCMPlugin", "fetchAppsJobwithCondition",
				"[{\"condition\":\"WHERE uploadChoice = 'Save'\"}]").last().getMessage());
		assertEquals(1, saved.length());

		// The reqIds travel as a JSON array encoded as a string inside the argument array, hence
		// the double escaping.
		AppHarness.exec(activity, "GCMPlugin", "saveOrsend", "[\"[\\\"R2\\\"]\"]");
		assertTrue(AppHarness.waitFor(() -> "Send".equals(column("R2", "uploadChoice"))));
		AppHarness.exec(activity, "GCMPlugin", "deleteLogs", "[\"x\", \"[\\\"R1\\\"]\"]");
		assertTrue(AppHarness.waitFor(() -> column("R1", "reqId") == null));
		assertEquals("R2", column("R2", "reqId"));

		// A call with only six arguments, the sixth being "yes", gets the failure message instead
		// of saving anything.
		JSONArray notEditable = new JSONArray().put("{}").put(FORM_URL).put("SimpleUpload").put("null").put("17-12-2026").put("yes");
		assertEquals("Failed to Send Data! Pls Try again", AppHarness.exec(activity, "GCMPlugin", "saveInventoryXML", notEditable.toString()).lastMessage());
	}

	@Test
	public void appJobsJobPostsPendingJobsAndAChildAfterItsParent() throws Exception {
		start();
		File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shelf.jpg");
		// Five bytes, so the stub server records "5" for the multipart file part.
		Files.write(photo.toPath(), new byte[] { 1, 2, 3, 4, 5 });
		save("M1", "MultiUpload", photo.getPath(), "Save", "N/A", "N/A");
		save("P1", "SimpleUpload", "null", "Save", "K1", "N/A");
		save("C1", "SimpleUpload", "null", "Save", "N/A", "K1");
		AppHarness.exec(activity, "GCMPlugin", "saveOrsend", "[\"[\\\"M1\\\",\\\"P1\\\",\\\"C1\\\"]\"]");
		assertTrue(AppHarness.waitFor(() -> "Send".equals(column("C1", "uploadChoice"))));

		// The first background run posts M1 and the parent P1. The child C1 stays Pending until
		// the next run, one interval later.
		AppHarness.advance(DownloadService.BACKGRND_JOB_RUN_SECONDS);
		assertTrue(AppHarness.waitFor(() -> "submitted".equals(column("P1", "status")) && "true".equals(column("M1", "blopUpload"))));
		assertEquals("submitted", column("M1", "status"));
		Map<String, String> multipart = AppHarness.server.received.stream().filter(p -> p.containsKey("MultiUpload")).findFirst().get();
		assertEquals("5", multipart.get("file:shelf.jpg"));
		assertEquals("Pending", column("C1", "status"));

		AppHarness.advance(DownloadService.BACKGRND_JOB_RUN_SECONDS);
		assertTrue(AppHarness.waitFor(() -> "submitted".equals(column("C1", "status"))));
	}

	@Test
	public void refreshUploadsOneJobOrTellsWhyNot() throws Exception {
		start();
		// fKey "K0" matches no saved parent, yet a refresh still uploads it.
		save("L1", "SimpleUpload", "null", "Save", "N/A", "K0");
		AppHarness.exec(activity, "GCMPlugin", "saveOrsend", "[\"[\\\"L1\\\"]\"]");
		assertTrue(AppHarness.waitFor(() -> "Send".equals(column("L1", "uploadChoice"))));
		AppHarness.Results done = AppHarness.exec(activity, "LogUpdater", "startRefresh", "[\"L1\"]");
		assertTrue(AppHarness.waitFor(() -> "TASK_DONE".equals(done.lastMessage())));
		assertEquals("submitted", column("L1", "status"));

		// Pointing the job at a missing path makes the refresh fail. Its results list then holds
		// two entries, the last being the 404 message, and attempts rises to "1".
		Database.update("AppsJobs", new JSONObject().put("status", "Pending").put("targetUrl", "http://127.0.0.1:8089/nowhere"), "WHERE reqId = 'L1'");
		AppHarness.Results failed = AppHarness.exec(activity, "LogUpdater", "startRefresh", "[\"L1\"]");
		assertTrue(AppHarness.waitFor(() -> failed.results.size() == 2));
		assertEquals("Server answered 404 for http://127.0.0.1:8089/nowhere", failed.lastMessage());
		assertEquals("1", column("L1", "attempts"));
	}

	@Test
	public void housekeepingCleansOldJobsWritesLogsConfigAndTheLogFile() throws Exception {
		long now = System.currentTimeMillis();
		AppHarness.begin();
		Database.createNewTables("CREATE TABLE IF NOT EXISTS AppsJobs (reqId TEXT PRIMARY KEY,status TEXT,userName TEXT,categoryName TEXT,dateInMilli Number)", false, null, "AppsJobs", null);
		JSONArray rows = new JSONArray()
				.put(new JSONObject().put("reqId", "OLD").put("status", "submitted").put("dateInMilli", "" + (now - 8 * 86400000L)))
				.put(new JSONObject().put("reqId", "NEW").put("status", "submitted").put("dateInMilli", "" + now))
				.put(new JSONObject().put("reqId", "OLDPENDING").put("status", "Pending").put("dateInMilli", "" + (now - 8 * 86400000L)));
		Database.insert("AppsJobs", rows);
		start();
		AppHarness.advance(DownloadService.EIGHT_SECONDS);
		assertTrue(AppHarness.waitFor(() -> column("OLD", "reqId") == null));
		assertEquals("NEW", column("NEW", "reqId"));
		assertEquals("OLDPENDING", column("OLDPENDING", "reqId"));
		File folder = new File(android.os.Environment.getExternalStorageDirectory(), "Android/data/com.brisaria.blackberry.app/Northwind");
		File written = new File(folder, "AppConfig.xml");
		// The config is written under external storage in the Northwind folder. It records today
		// as the last log-delete date, next to NorthwindLogs.txt.
		assertTrue(AppHarness.waitFor(() -> written.exists() && new String(Files.readAllBytes(written.toPath())).contains("</AppConfig>")));
		AppConfigXML config = new AppConfigXML(new File(folder, "AppConfig.xml").getPath());
		assertEquals(Utils.milliSecToDate("" + System.currentTimeMillis()), config.getConfigModel("LogsConfig").getLastLogDeleteDate());
		assertTrue(new String(Files.readAllBytes(new File(folder, "NorthwindLogs.txt").toPath())).contains("Confugurations Done."));
	}

	@Test
	public void logCleanerLooksAgainAfterADayItHadNothingToDo() throws Exception {
		AppHarness.begin();
		File config = new File(android.os.Environment.getExternalStorageDirectory(), "Android/data/com.brisaria.blackberry.app/Northwind/AppConfig.xml");
		String today = Utils.milliSecToDate("" + System.currentTimeMillis());
		// The config first says logs were already cleaned today, so the first run has nothing to
		// do. It is then back-dated, and the run after EIGHT_HOURS writes today again.
		new AppConfigXML(config.getPath()).serializeData("LogsConfig", "" + System.currentTimeMillis(), today);
		start();
		AppHarness.advance(DownloadService.EIGHT_SECONDS);
		new AppConfigXML(config.getPath()).updateLogProperties("0", "01-01-2020");
		AppHarness.advance(DownloadService.EIGHT_HOURS);
		// the file's text, as the cleaner may be writing it
		assertTrue(AppHarness.waitFor(() -> new String(Files.readAllBytes(config.toPath())).contains("lastLogDeleteDate=\"" + today + "\"")));
	}

	@Test
	public void storeInCheckToastsAfterEightHoursAndForAWrongClock() throws Exception {
		start();
		long now = System.currentTimeMillis();
		// A StoreIn row 9 hours old is past the 8-hour limit, so the twenty-second job toasts the
		// Store-Out reminder.
		Database.insert("AppsJobs", new JSONArray().put(new JSONObject().put("reqId", "S1").put("userName", "demo")
				.put("categoryName", "StoreIn").put("dateInMilli", "" + (now - 9 * 3600000L))));
		AppHarness.advance(DownloadService.TWENTY_SECONDS);
		assertTrue(AppHarness.waitFor(() -> "Your Store-In have been more than 8 hours. Please Store-Out now!".equals(ShadowToast.getTextOfLatestToast())));

		// A start time one hour in the future makes the next run toast about a wrong phone clock
		// instead.
		Database.update("AppsJobs", new JSONObject().put("dateInMilli", "" + (System.currentTimeMillis() + 3600000L)), "WHERE reqId = 'S1'");
		AppHarness.advance(DownloadService.EIGHT_HOURS);
		assertTrue(AppHarness.waitFor(() -> "Your mobile date is incorrect. Please set date and time.".equals(ShadowToast.getTextOfLatestToast())));
	}
}
