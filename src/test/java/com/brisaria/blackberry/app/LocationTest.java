/*
 * Checks GPS status actions, location fixes, the prompt to turn GPS on, user location posts and
 * outlet distance filling, and supplies helpers that GeofenceTest also uses. gps() switches the
 * GPS provider on the shadow location manager. fix() feeds one fix through that manager and idles
 * the looper, so listeners have run before it returns. locationPosts() counts the stub server's
 * location posts for the demo user. Each test sets GPS on or off before starting the app.
 */
package com.brisaria.blackberry.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.brisaria.blackberry.db.Database;

import java.util.List;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	/**
	 * Every helper here works on the shadow of this application location manager.
	 */
	static LocationManager manager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	static void gps(boolean on) {
		shadowOf(manager()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	/** The device reports a fix. */
	static Location fix(double lat, double lng, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(accuracy);
		// Both the wall-clock time and the elapsed realtime are taken from the current clocks, so
		// the fix is dated now.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(manager()).simulateLocation(location);
		// Idling runs queued main-looper work, so the app has handled the fix by the time this
		// returns.
		AppHarness.idle();
		return location;
	}

	private static int locationPosts() {
		int count = 0;
		// The list is locked while counting because the stub server adds posts from its own
		// thread.
		synchronized (AppHarness.server.received) {
			for (Map<String, String> post : AppHarness.server.received) {
				// A post counts only if it is a userLocationUpdate from user demo.
				count += "userLocationUpdate".equals(post.get("action")) && "demo".equals(post.get("user")) ? 1 : 0;
			}
		}
		return count;
	}

	@Test
	public void gpsQueriesAnswerFromTheDevice() throws Exception {
		gps(true);
		ApplicateProject activity = AppHarness.startApp(true);
		AppHarness.runStartedServices();
		// With GPS on, isGPSEnabled answers OK, Status and checkGPSEnabled answer GPS, and gpsMode
		// answers OK.
		assertEquals(PluginResult.Status.OK.ordinal(), AppHarness.exec(activity, "GCMPlugin", "isGPSEnabled", "[]").last().getStatus());
		assertEquals("GPS", AppHarness.exec(activity, "GCMPlugin", "Status", "[]").lastMessage());
		assertEquals("GPS", AppHarness.exec(activity, "GPSPlugin", "checkGPSEnabled", "[]").lastMessage());
		assertEquals("OK", AppHarness.exec(activity, "GPSPlugin", "gpsMode", "[]").lastMessage());

		// Two fixes 30 s apart. The later one, with 8 m accuracy, is the fix the following queries
		// answer.
		fix(12.96, 77.58, 20f);
		AppHarness.advance(30000);
		Location location = fix(12.97, 77.59, 8f);
		// netDate answers the fix's time in milliseconds, as text.
		assertEquals("" + location.getTime(), AppHarness.exec(activity, "GCMPlugin", "netDate", "[]").lastMessage());
		// getGPS answers latitude, longitude and accuracy separated by tildes, followed by a
		// fourth field.
		assertEquals("12.97~77.59~8.0~0.0", AppHarness.exec(activity, "GCMPlugin", "getGPS", "[]").lastMessage());
		assertTrue(AppHarness.exec(activity, "GCMPlugin", "getGPSThroughService", "[]").lastMessage().startsWith("12.97~77.59~8.0~"));
		// Three more fixes at a new spot, 30 s apart, end with the 4 m one, and the service answer
		// then starts with that fix.
		for (float accuracy : new float[] { 900f, 5f, 4f }) {
			AppHarness.advance(30000);
			fix(12.99, 77.61, accuracy);
		}
		assertTrue(AppHarness.exec(activity, "GCMPlugin", "getGPSThroughService", "[]").lastMessage().startsWith("12.99~77.61~4.0~"));
		// NewLocationService answers true and starts the service from the activity. promptGPS with
		// GPS on answers Y and starts it again through the application.
		assertEquals("true", AppHarness.exec(activity, "GCMPlugin", "NewLocationService", "[]").lastMessage());
		assertEquals(NewLocationService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		assertEquals("Y", AppHarness.exec(activity, "GPSPlugin", "promptGPS", "[]").lastMessage());
		assertEquals(NewLocationService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());

		// redirectToSettings opens the location source settings screen.
		AppHarness.exec(activity, "GCMPlugin", "redirectToSettings", "[]");
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
	}

	@Test
	public void gpsOffIsToldAndPromptedUntilTurnedOn() throws Exception {
		gps(false);
		ApplicateProject activity = AppHarness.startApp(true);
		// With GPS off, isGPSEnabled and getGPSThroughService give ERROR, the status actions
		// answer NETWORK, and gpsMode answers the raw LOCATION_MODE value.
		assertEquals(PluginResult.Status.ERROR.ordinal(), AppHarness.exec(activity, "GCMPlugin", "isGPSEnabled", "[]").last().getStatus());
		assertEquals("NETWORK", AppHarness.exec(activity, "GCMPlugin", "Status", "[]").lastMessage());
		assertEquals("NETWORK", AppHarness.exec(activity, "GPSPlugin", "checkGPSEnabled", "[]").lastMessage());
		assertEquals("" + Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, 0),
				AppHarness.exec(activity, "GPSPlugin", "gpsMode", "[]").lastMessage());
		assertEquals(PluginResult.Status.ERROR.ordinal(), AppHarness.exec(activity, "GCMPlugin", "getGPSThroughService", "[]").last().getStatus());

		// promptGPS answers Y and shows an alert asking for GPS.
		assertEquals("Y", AppHarness.exec(activity, "GPSPlugin", "promptGPS", "[]").lastMessage());
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Application Requires GPS", shadowOf(alert).getTitle().toString());
		// GPS is turned on before the positive button is clicked. The plugin's waiting dialog
		// stays up until the first fix arrives after the services run.
		gps(true);
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHarness.idle();
		assertTrue(GPSPlugin.dialog.isShowing());
		AppHarness.runStartedServices();
		fix(12.97, 77.59, 8f);
		assertFalse(GPSPlugin.dialog.isShowing());

		// Destroying the last started service removes exactly one location listener and asks for
		// NewLocationService to start again.
		int listening = shadowOf(manager()).getLocationUpdateListeners().size();
		AppHarness.services.get(AppHarness.services.size() - 1).destroy();
		AppHarness.idle();
		assertEquals(listening - 1, shadowOf(manager()).getLocationUpdateListeners().size());
		assertEquals(NewLocationService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());
		// The restart broadcast also starts NewLocationService.
		new LocationServiceRestarterBroadcaster().onReceive(activity, new Intent("RestartLocationService"));
		assertEquals(NewLocationService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());

		// checkGPSEnabled runs straight on the plugin so that this Results object receives the
		// answers to the activity results below.
		AppHarness.Results answer = new AppHarness.Results();
		AppHarness.plugin(activity, "GPSPlugin").execute("checkGPSEnabled", "[]", answer);
		// Result code -1 with an isGPSOn extra answers that extra, and code 0 with no intent
		// answers Y.
		AppHarness.plugin(activity, "GPSPlugin").onActivityResult(1, -1, new Intent().putExtra("isGPSOn", "Y-ON"));
		assertEquals("Y-ON", answer.lastMessage());
		AppHarness.plugin(activity, "GPSPlugin").onActivityResult(1, 0, null);
		assertEquals("Y", answer.lastMessage());
	}

	@Test
	public void userFixesArePostedToTheServer() throws Exception {
		gps(true);
		ApplicateProject activity = AppHarness.startApp(true);
		// LocationService is built and started directly so it is listening before the first fix.
		ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
		fix(12.97, 77.59, 20f);
		// The user action takes name, password, interval and further settings. Its answer arrives
		// only after the first location post.
		AppHarness.Results user = AppHarness.exec(activity, "GCMPlugin", "user", "[\"demo\",\"p@ss word\",\"30 min\",\"acct\",\"key\",\"box\",\"http://127.0.0.1:8089/files\"]");
		assertTrue(AppHarness.waitFor(() -> "User Location Updated!!".equals(user.lastMessage())));
		assertEquals("demo", CommonUtilities.USER_ID);
		// The password is stored form-encoded, with @ as %40 and the space as +, and the interval
		// keeps only the number 30.
		assertEquals("p%40ss+word", CommonUtilities.PASS_ID);
		assertEquals("30", DownloadService.timeOut);
		assertTrue(AppHarness.waitFor(() -> locationPosts() == 1));

		// Moving the clock past the 30-minute interval lets the next fix be posted. The count
		// reaches 2, and the last post carries the new latitude and the encoded password.
		AppHarness.advance(30 * 60 * 1000 + 1000);
		fix(12.98, 77.60, 5f);
		assertTrue(AppHarness.waitFor(() -> locationPosts() == 2));
		Map<String, String> last = AppHarness.server.received.get(AppHarness.server.received.size() - 1);
		assertEquals("12.98", last.get("latitude"));
		assertEquals("p%40ss+word", last.get("tokenPass"));

		// Destroying the service must unregister its listener from the location manager.
		LocationService.MyLocationListener listener = service.get().listener;
		service.destroy();
		assertFalse(shadowOf(manager()).getLocationUpdateListeners().contains(listener));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void outletDistancesAreFilledForTheConfiguredTables() throws Exception {
		gps(true);
		// begin() prepares the harness without launching, so the stub server's config can change
		// first. Entry 1 of OptionData gets the tables for distance filling, and launch() then
		// reads it.
		AppHarness.begin();
		Map<String, Object> remoteConfig = (Map<String, Object>) ((List<Object>) ((Map<String, Object>) AppHarness.server.data.get("collections")).get("OptionData")).get(1);
		remoteConfig.put("AUTOMATIC_DISTANCE_CALCULATOR_IN", "STORE,OUTLET");
		ApplicateProject activity = AppHarness.launch(true);
		AppHarness.runStartedServices();
		// waitFor polls until the app has loaded the property from the server.
		assertTrue(AppHarness.waitFor(() -> "STORE,OUTLET".equals(ReadPropertyFile.getProperty("AUTOMATIC_DISTANCE_CALCULATOR_IN"))));
		// STORE has a distance column and OUTLET has none; OUTLET's second row has empty
		// coordinates.
		Database.createNewTables("CREATE TABLE STORE(storeCode TEXT PRIMARY KEY, latitude TEXT, longitude TEXT, distance REAL DEFAULT 'NA')", false, null, "STORE", null);
		Database.createNewTables("CREATE TABLE OUTLET(outletCode TEXT PRIMARY KEY, outletName TEXT, latitude TEXT, longitude TEXT)", false, null, "OUTLET", null);
		Database.insert("OUTLET", new JSONArray()
				.put(new JSONObject().put("outletCode", "O1").put("latitude", "12.9716").put("longitude", "77.5946"))
				.put(new JSONObject().put("outletCode", "O2").put("latitude", "").put("longitude", "")));
		// This fix is 0.01 degree east of O1 at latitude about 13, roughly 1.08 km away, which
		// matches the distance stored for O1.
		fix(12.9716, 77.6046, 10f);
		assertEquals("true", AppHarness.exec(activity, "GCMPlugin", "FetchOutletDistanceThroughJava", "[]").lastMessage());
		assertEquals("1.08", Database.readRecords("OUTLET", "WHERE outletCode = 'O1'").getJSONObject(0).getString("distance"));
		// O2, with no coordinates, gets NA, and OUTLET now has a distance column the action
		// filled.
		assertEquals("NA", Database.readRecords("OUTLET", "WHERE outletCode = 'O2'").getJSONObject(0).getString("distance"));

		// With every distance reset to NA, advancing EIGHT_SECONDS lets the background job fill O1
		// again.
		Database.update("OUTLET", new JSONObject().put("distance", "NA"), "");
		AppHarness.advance(DownloadService.EIGHT_SECONDS);
		assertTrue(AppHarness.waitFor(() -> Database.getCount("OUTLET", "WHERE distance = '1.08'") == 1));
	}
}
