/*
 * Runs the app with CLIENT_NAME set to Whirlpool before start. It checks that start creates
 * geofenceTable and fills constantTable from the server with two rows, and that readAppJobsTable
 * refills constantTable after it is emptied. Geofence transitions are sent through GCMPlugin, and
 * their answers show enter and exit state kept per id.
 */
package com.brisaria.blackberry.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brisaria.blackberry.db.Database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app built for the client Whirlpool (CLIENT_NAME), whose start and geofences differ. */
@RunWith(RobolectricTestRunner.class)
public class WhirlpoolTest {

	@Test
	public void startFillsTheIndexDataAndGeofenceTransitionsAreTold() throws Exception {
		// Set before startApp, since the client name is read during start.
		ReadPropertyFile.getProperties().setProperty("CLIENT_NAME", "Whirlpool");
		ApplicateProject activity = AppHarness.startApp(true);
		assertTrue(Database.checkExistingTables("geofenceTable"));
		// Filled in the background, so the test polls until both rows exist.
		assertTrue(AppHarness.waitFor(() -> Database.checkExistingTables("constantTable") && Database.getCount("constantTable", "") == 2));
		assertEquals("support@northwind.example", Database.readRecords("constantTable", "WHERE Identifier = 'SUPPORT_EMAIL'").getJSONObject(0).getString("value"));

		// The id is joined with "@@", and the answers quote its last part, the store name. Each
		// answer depends on the state left by the previous transition: a repeated ENTER or EXIT is
		// refused, while ENTER after EXIT is accepted again.
		String id = "[\"demo@@O12@@Harbour Store\",";
		assertEquals("Harbour Store ENTERED", AppHarness.exec(activity, "GCMPlugin", "geofenceTransitionHandler", id + "\"ENTER\"]").lastMessage());
		assertEquals("You've already entered Harbour Store", AppHarness.exec(activity, "GCMPlugin", "geofenceTransitionHandler", id + "\"ENTER\"]").lastMessage());
		assertEquals("Harbour Store EXITED", AppHarness.exec(activity, "GCMPlugin", "geofenceTransitionHandler", id + "\"EXIT\"]").lastMessage());
		assertEquals("You haven't entered Harbour Store", AppHarness.exec(activity, "GCMPlugin", "geofenceTransitionHandler", id + "\"EXIT\"]").lastMessage());
		assertEquals("Harbour Store ENTERED", AppHarness.exec(activity, "GCMPlugin", "geofenceTransitionHandler", id + "\"ENTER\"]").lastMessage());
	}

	@Test
	public void schemaCheckRebuildsTheIndexDataFromTheServer() throws Exception {
		ReadPropertyFile.getProperties().setProperty("CLIENT_NAME", "Whirlpool");
		ApplicateProject activity = AppHarness.startApp(true);
		assertTrue(AppHarness.waitFor(() -> Database.getCount("constantTable", "") == 2));
		// Emptying the table and calling readAppJobsTable makes the app fetch the two rows again.
		Database.executeRawQuery("DELETE FROM constantTable");
		AppHarness.exec(activity, "GCMPlugin", "readAppJobsTable", "[]");
		assertTrue(AppHarness.waitFor(() -> Database.getCount("constantTable", "") == 2));
	}
}
