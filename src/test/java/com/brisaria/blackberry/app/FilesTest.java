/*
 * Checks the plugin's file actions: queued downloads into a target folder, refetching a corrupted
 * image, background image downloads driven by table rows, and deleting, measuring and locating
 * files. Each test calls start(), which launches the app, runs the services it started and makes
 * an images folder under app storage. answer() then runs a GCMPlugin action and gives back the
 * last message. The stub server serves files under FILES, and expected sizes are read from the
 * same stub files on disk.
 */
package com.brisaria.blackberry.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.brisaria.blackberry.db.Database;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	static final String FILES = "http://127.0.0.1:8089/files/";
	/**
	 * The size is read once, relative to the working directory. File.length gives 0 for a missing
	 * stub file, so the size checks would then compare against zero.
	 */
	static final long KETTLE_SIZE = new File("stubs/server/files/kettle.png").length();

	private ApplicateProject activity;
	private File dir;

	/**
	 * Services are run here so the download service is live before any download is queued.
	 */
	private void start() throws Exception {
		activity = AppHarness.startApp(true);
		AppHarness.runStartedServices();
		dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "images");
		dir.mkdirs();
	}

	/**
	 * The varargs become a JSON array, so answer("size", path) sends ["path"], while JSONArray
	 * arguments stay nested one level deeper.
	 */
	private String answer(String action, Object... args) throws Exception {
		return AppHarness.exec(activity, "GCMPlugin", action, new JSONArray(args).toString()).lastMessage();
	}

	@Test
	public void downloadsArePendingUntilWrittenInsideTheTargetFolderOnly() throws Exception {
		start();
		String target = dir.getPath() + "/";
		// A name that climbs out of the target folder is queued first; later asserts show it never
		// lands in the parent folder.
		answer("download", "../escaped.png", FILES + "mixer.png", target);
		// The download answer is the target folder joined with the file name, given before any
		// bytes are written.
		assertEquals(target + "kettle.png", answer("download", "kettle.png", FILES + "kettle.png", target));
		// Until the service runs, check answers false and both requests are counted in the queue.
		assertEquals("false", answer("check", FILES + "kettle.png"));
		assertEquals("2", answer("queuesize"));
		// Advancing the clock lets the download service take a job, and waitFor polls until check
		// sees the finished file, whose length must equal the stub's.
		AppHarness.advance(DownloadService.TEN_SECONDS);
		assertTrue(AppHarness.waitFor(() -> "true".equals(answer("check", FILES + "kettle.png"))));
		assertEquals(KETTLE_SIZE, new File(dir, "kettle.png").length());
		assertEquals("1", answer("queuesize"));
		assertFalse(new File(dir.getParentFile(), "escaped.png").exists());

		File corrupted = new File(dir, "mixer.png");
		// Three bytes make a broken image. removeCorruptedImage gets the URL, name, local path and
		// expected size as decimal text such as 1234.0, answers SUCCESS, and the file is fetched
		// again until its size matches.
		Files.write(corrupted.toPath(), new byte[] { 1, 2, 3 });
		long mixerSize = new File("stubs/server/files/mixer.png").length();
		assertEquals("SUCCESS", answer("removeCorruptedImage", FILES + "mixer.png", "mixer.png", corrupted.getPath(), mixerSize + ".0"));
		assertTrue(AppHarness.waitFor(() -> corrupted.length() == mixerSize));

		// checkongoingdownload takes a JSON object whose path uses the file scheme, and it reports
		// that file's current size as currSize.
		JSONObject ongoing = new JSONObject(answer("checkongoingdownload", new JSONObject().put("path", "file://" + corrupted.getPath()).toString()));
		assertEquals(mixerSize, ongoing.getLong("currSize"));
	}

	@Test
	public void tableImagesAreDownloadedOrTheirPathsWritten() throws Exception {
		start();
		Database.createNewTables("CREATE TABLE PRODUCT(productCode TEXT PRIMARY KEY,fileName TEXT,blobKey TEXT,filePath TEXT)", false, null, "PRODUCT", null);
		// Every row starts with an empty filePath. P0 points at a file the server lacks, P1 at one
		// it serves, and P2 at one already on disk.
		Database.insert("PRODUCT", new JSONArray()
				.put(new JSONObject().put("productCode", "P0").put("fileName", "gone.png").put("blobKey", FILES + "gone.png").put("filePath", ""))
				.put(new JSONObject().put("productCode", "P1").put("fileName", "kettle.png").put("blobKey", FILES + "kettle.png").put("filePath", ""))
				.put(new JSONObject().put("productCode", "P2").put("fileName", "toaster.png").put("blobKey", FILES + "toaster.png").put("filePath", "")));
		// toaster.png already exists with one byte, so its row gets its path without a download
		// and the byte count stays 1.
		Files.write(new File(dir, "toaster.png").toPath(), new byte[] { 7 });
		String target = dir.getPath() + "/";
		// downloadImgConfig maps each table name to an array; for PRODUCT this test sends a single
		// empty string.
		JSONObject args = new JSONObject().put("dirName", target).put("downloadImgConfig", new JSONObject().put("PRODUCT", new JSONArray().put("")));
		// The action answers SUCCESS at once and downloads in the background, so the kettle row is
		// polled until its filePath is set.
		assertEquals("SUCCESS", AppHarness.exec(activity, "GCMPlugin", "DOWNLOAD_IMAGE_IN_BACKGROUND", new JSONArray().put(args).toString()).lastMessage());
		assertTrue(AppHarness.waitFor(() -> (target + "kettle.png").equals(Database.readRecords("PRODUCT", "WHERE productCode = 'P1'").getJSONObject(0).getString("filePath"))));
		assertEquals(KETTLE_SIZE, new File(dir, "kettle.png").length());
		assertEquals(target + "toaster.png", Database.readRecords("PRODUCT", "WHERE productCode = 'P2'").getJSONObject(0).getString("filePath"));
		assertEquals(1, new File(dir, "toaster.png").length());
		// A failed download leaves the row's filePath empty and writes no file.
		assertEquals("", Database.readRecords("PRODUCT", "WHERE productCode = 'P0'").getJSONObject(0).getString("filePath"));
		assertFalse(new File(dir, "gone.png").exists());
	}

	@Test
	public void fileActionsDeleteMeasureAndTellPaths() throws Exception {
		start();
		String external = Environment.getExternalStorageDirectory().getPath();
		// getFilePath names a folder under the app's external data directory, and getNotfFilePath
		// answers the external storage root with a trailing slash.
		String folder = answer("getFilePath");
		assertEquals(external + "/Android/data/com.brisaria.blackberry.app/Northwind/", folder);
		assertEquals(external + "/", answer("getNotfFilePath"));

		File report = new File(folder, "report.txt");
		report.getParentFile().mkdirs();
		Files.write(report.toPath(), "12345".getBytes());
		// size accepts a file-scheme path and answers the length in bytes, or 0 for a file that
		// does not exist.
		assertEquals("5", answer("size", "file://" + report.getPath()));
		assertEquals("0", answer("size", folder + "missing.txt"));
		assertEquals("true", answer("checkFilePathExistOrNot", "file://" + report.getPath()));
		// deleteFile takes bare names, resolved inside the getFilePath folder.
		answer("deleteFile", new JSONArray().put("report.txt"));
		assertEquals("false", answer("checkFilePathExistOrNot", report.getPath()));

		File notice = new File(external + "/Northwind/pdf/notice.pdf");
		notice.getParentFile().mkdirs();
		Files.write(notice.toPath(), new byte[] { 1 });
		// deleteNotificationFile builds the path under external storage from the folder name, then
		// the subfolder, then the file name.
		answer("deleteNotificationFile", "pdf", "notice.pdf", "Northwind");
		assertFalse(notice.exists());

		File old = new File(dir, "old.png");
		Files.write(old.toPath(), new byte[] { 1 });
		// autoDeleteFiles takes an array of file-scheme paths, removes them and answers success.
		assertEquals("success", answer("autoDeleteFiles", new JSONArray().put("file://" + old.getPath())));
		assertFalse(old.exists());
	}
}
