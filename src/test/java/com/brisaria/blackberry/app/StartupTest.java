/*
 * Checks what launching ApplicateProject does under Robolectric: the entry page it loads, the
 * tables it creates or widens, the services it starts, and its push registration against the stub
 * server. It also checks how it reacts to GPS being off or absent and to denied permissions.
 * registeredId() and settingsRequest() read results out of the server's received posts and the
 * activity's started-for-result queue; gps() and manager() set up location before launch.
 */
package com.brisaria.blackberry.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import com.brisaria.blackberry.db.Database;

import java.util.List;
import java.util.Map;

import org.apache.cordova.engine.SystemWebView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	/**
	 * Holds the lock on the shared received list while scanning, because posts arrive on other
	 * threads. The last "register" post's regId wins, and null means none has arrived yet.
	 */
	private static String registeredId() {
		synchronized (AppHarness.server.received) {
			String id = null;
			for (Map<String, String> post : AppHarness.server.received) {
				if ("register".equals(post.get("action"))) {
					id = post.get("regId");
				}
			}
			return id;
		}
	}

	/**
	 * Draining the queue consumes its entries, so a second call on the same activity only sees
	 * requests started after the first. Returns null when no location-settings request was made.
	 */
	private static ShadowActivity.IntentForResult settingsRequest(ApplicateProject activity) {
		ShadowActivity.IntentForResult request;
		while ((request = shadowOf(activity).getNextStartedActivityForResult()) != null) {
			if (Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(request.intent.getAction())) {
				return request;
			}
		}
		return null;
	}

	private static LocationManager manager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	private static void gps(boolean on) {
		shadowOf(manager()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	@Test
	public void startLoadsEntryPageCreatesTablesStartsServicesAndRegistersForPush() throws Exception {
		AppHarness.begin();
		// Pre-creates AppsJobs with only two columns, so the start must add the lastUpdate column
		// to an existing table.
		Database.createNewTables("CREATE TABLE AppsJobs (reqId TEXT PRIMARY KEY, status TEXT)", false, null, "AppsJobs", null);
		gps(true);
		ApplicateProject activity = AppHarness.launch(true);
		SystemWebView webView = activity.findViewById(100);
		assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
		assertTrue(Database.executeRawQuery("PRAGMA table_info(AppsJobs)").toString().contains("lastUpdate"));
		assertTrue(Database.checkExistingTables("latestUpdate") && Database.checkExistingTables("application_data") && Database.checkExistingTables("DATAPROGRESSREPORT"));
		assertFalse(Constants.lastUpdateNotification);
		List<String> started = AppHarness.runStartedServices();
		assertTrue(started.toString(), started.contains("DownloadService") && started.contains("NewLocationService") && started.contains("LocationService"));
		// With GPS on, no location-settings request is started.
		assertNull(settingsRequest(activity));

		// Registration happens in the background, so the test polls until a register post is seen.
		assertTrue(AppHarness.waitFor(() -> registeredId() != null));
		String id = registeredId();
		// The support phone comes from the server after start, so it is also polled for.
		assertTrue(AppHarness.waitFor(() -> "+91-80-5550-0100".equals(ReadPropertyFile.getProperty("SUPPORT_PHONE"))));
		assertEquals(id, AppHarness.exec(activity, "GCMPlugin", "getRegisterationId", "[]").lastMessage());
		assertEquals(id, new JSONObject(AppHarness.exec(activity, "GCMPlugin", "getdeviceID", "[]").lastMessage()).getString("regId"));

		// After the received posts are cleared, a relaunch registers again and sends the same id
		// as before.
		AppHarness.server.received.clear();
		AppHarness.launch(true);
		assertTrue(AppHarness.waitFor(() -> registeredId() != null));
		assertEquals(id, registeredId());
	}

	@Test
	public void startWithGpsOffAsksToResolveTheLocationSettingsAndWithoutGpsTellsItIsDisabled() throws Exception {
		AppHarness.begin();
		gps(false);
		ApplicateProject activity = AppHarness.launch(true);
		// GPS present but off leads to a settings request under REQUEST_LOCATION.
		assertEquals(ApplicateProject.REQUEST_LOCATION, settingsRequest(activity).requestCode);

		// Once the GPS provider is removed entirely, no request is made and a toast says location
		// is disabled instead.
		shadowOf(manager()).removeProvider(LocationManager.GPS_PROVIDER);
		assertNull(settingsRequest(AppHarness.launch(true)));
		assertEquals("Location is disabled", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deniedPermissionsStartNoServiceAndShowTheStrictDialogs() throws Exception {
		// startApp(false) leaves permissions denied, so no service starts and the "never ask
		// again" dialog shows.
		ApplicateProject activity = AppHarness.startApp(false);
		assertTrue(AppHarness.runStartedServices().isEmpty());
		AlertDialog neverAsk = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Permissions Not Granted", shadowOf(neverAsk).getTitle().toString());

		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA, true);
		// -1 is PackageManager.PERMISSION_DENIED. Request code 124 with a rationale to show leads
		// to the "Need Permission" dialog rather than the strict one.
		activity.onRequestPermissionsResult(124, new String[] { android.Manifest.permission.CAMERA }, new int[] { -1 });
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Need Permission", shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the posted work so the positive button's new request (code 100) is recorded.
		AppHarness.idle();
		assertNotNull(shadowOf(activity).getLastRequestedPermission());
		assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
	}
}
