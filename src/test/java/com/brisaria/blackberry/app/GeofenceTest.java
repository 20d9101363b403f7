/*
 * Checks geofencing from start to reset: an outlet row, location fixes sent through
 * LocationTest.fix, and the visit rows, notifications, speech and uploads that follow. title()
 * reads a posted notification's title by id, giving null when none is posted. visit() reads an
 * outlet's row from the NewGeofence table, giving an empty object when there is none. Both tests
 * turn GPS on and run the started services before their first fix.
 */
package com.brisaria.blackberry.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;

import com.brisaria.blackberry.db.Database;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {

	private static String title(int id) {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(id);
		return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
	}

	private static JSONObject visit(String outletCode) throws Exception {
		JSONArray rows = Database.readRecords("NewGeofence", "WHERE outletCode = ?", outletCode);
		// With no row the result is an empty object, so a later getString on it throws and fails
		// the test at that point.
		return rows.length() == 0 ? new JSONObject() : rows.getJSONObject(0);
	}

	@Test
	public void fixesInsideAndThenOutsideAnOutletRecordTheVisitAndUploadIt() throws Exception {
		LocationTest.gps(true);
		ApplicateProject activity = AppHarness.startApp(true);
		AppHarness.runStartedServices();
		// USER_ID is set here because it is what appears as the user in the uploaded visit checked
		// at the end.
		CommonUtilities.USER_ID = "demo";
		Database.createNewTables("CREATE TABLE OUTLET(outletCode TEXT PRIMARY KEY, outletName TEXT, latitude TEXT, longitude TEXT)", false, null, "OUTLET", null);
		Database.insert("OUTLET", new JSONArray().put(new JSONObject().put("outletCode", "O12").put("outletName", "Harbour Store")
				.put("latitude", "12.9716").put("longitude", "77.5946")));
		// Initializing with the radius "null" answers with the instruction flag appended.
		// Initializing again with radius 300 answers true alone.
		assertEquals("true~SHOWINSTRUCTIONS", AppHarness.exec(activity, "GCMPlugin", "InitalizeOrResetGeofence", "[\"Initialize\",\"demo\",\"null\"]").lastMessage());
		assertEquals("true", AppHarness.exec(activity, "GCMPlugin", "InitalizeOrResetGeofence", "[\"Initialize\",\"ann\",\"300\"]").lastMessage());

		// This fix is about 15 m from the outlet, inside the radius, so a Pending visit row and an
		// entered notification appear.
		LocationTest.fix(12.9717, 77.5947, 10f);
		assertEquals("Pending", visit("O12").getString("status"));
		assertEquals("'Harbour Store' Entered", title(12));
		// The test completes TextToSpeech initialisation by hand with SUCCESS; only after that is
		// the arrival sentence spoken.
		TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("You are arriving to Harbour Store", shadowOf(speech).getLastSpokenText());
		// Status for an outlet lists its visits, and while the device is inside, exitTime reads
		// Pending.
		JSONArray status = new JSONArray(AppHarness.exec(activity, "GCMPlugin", "InitalizeOrResetGeofence", "[\"Status\",\"O12\"]").lastMessage());
		assertEquals("Pending", status.getJSONObject(0).getString("exitTime"));

		// The entry time is pushed back 120000 ms so the recorded stay comes to about 120 s when
		// the exit fix arrives.
		Database.update("NewGeofence", new JSONObject().put("enteredTime", "" + (System.currentTimeMillis() - 120000)), "WHERE outletCode = 'O12'");
		AppHarness.advance(30000);
		// This fix is about 0.009 degrees further north, near 1 km away and well outside 300 m.
		// The visit becomes Submitted and an exited title is then posted under the same
		// notification id.
		LocationTest.fix(12.9806, 77.5946, 5f);
		assertEquals("Submitted", visit("O12").getString("status"));
		assertEquals("'Harbour Store' Exited", title(12));
		// The background job uploads submitted visits, and waitFor polls the stub server until a
		// SimpleUpload post mentions a geofence outlet.
		AppHarness.advance(DownloadService.BACKGRND_JOB_RUN_SECONDS);
		assertTrue(AppHarness.waitFor(() -> AppHarness.server.received.stream()
				.anyMatch(post -> String.valueOf(post.get("SimpleUpload")).contains("GeoFence Outlet"))));
		Map<String, String> upload = AppHarness.server.received.stream().filter(post -> post.containsKey("SimpleUpload")).findFirst().get();
		// The upload is JSON text inside JSON: objects[0].data is itself a JSON string, so it is
		// parsed twice.
		JSONObject visit = new JSONObject(new JSONObject(upload.get("SimpleUpload")).getJSONArray("objects").getJSONObject(0).getString("data"));
		// The delta of 2 allows a second or two between pushing back the entry time and the exit.
		assertEquals(120, visit.getLong("timeSpentInOutlet"), 2);
		assertEquals("demo", visit.getString("user"));
	}

	@Test
	public void poorFixWarnsAndResetStopsGeofencing() throws Exception {
		LocationTest.gps(true);
		ApplicateProject activity = AppHarness.startApp(true);
		AppHarness.runStartedServices();
		AppHarness.exec(activity, "GCMPlugin", "InitalizeOrResetGeofence", "[\"Initialize\",\"demo\",\"500\"]");
		// An accuracy of 900 m posts the low accuracy notification.
		LocationTest.fix(12.9717, 77.5947, 900f);
		assertEquals("Low Accuracy Rate", title(18018));
		// the best of the last five fixes counts: a poor fix after a good one warns no more
		((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(18018);
		AppHarness.advance(30000);
		LocationTest.fix(12.9717, 77.5947, 10f);
		AppHarness.advance(30000);
		LocationTest.fix(12.9717, 77.5947, 900f);
		assertNull(title(18018));

		// Reset answers true, empties the geofence preferences and starts a service with the
		// action STOP.
		assertEquals("true", AppHarness.exec(activity, "GCMPlugin", "InitalizeOrResetGeofence", "[\"Reset\"]").lastMessage());
		SharedPreferences prefs = activity.getSharedPreferences("ApplicateGeofence", 0);
		assertTrue(prefs.getAll().isEmpty());
		Intent stop = null;
		// Drains the application's queue of started services and keeps the last one, which must be
		// the stop request.
		for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedService()) != null;) {
			stop = started;
		}
		assertEquals("STOP", stop.getAction());
		// A mode other than Initialize, Status or Reset answers false.
		assertEquals("false", AppHarness.exec(activity, "GCMPlugin", "InitalizeOrResetGeofence", "[\"Other\"]").lastMessage());
	}
}
