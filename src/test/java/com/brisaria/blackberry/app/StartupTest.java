package com.brisaria.blackberry.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.brisaria.blackberry.db.Database;

import java.util.List;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Test
	public void startLoadsEntryPageCreatesTablesAndStartsServices() throws Exception {
		ApplicateProject activity = AppHarness.startApp(true);
		SystemWebView webView = activity.findViewById(100);
		assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
		assertTrue(Database.checkExistingTables("AppsJobs"));
		assertTrue(Database.checkExistingTables("latestUpdate"));
		List<String> started = AppHarness.runStartedServices();
		assertTrue(started.toString(), started.contains("DownloadService"));
		assertTrue(started.toString(), started.contains("NewLocationService"));
		assertTrue(started.toString(), started.contains("LocationService"));
	}
}
