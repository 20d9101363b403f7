package com.brisaria.blackberry.app;

import com.brisaria.blackberry.db.Database;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Records the outlets the user is in (geofenceTable). A geofence id is "user@@outletCode@@outletName".
 */
public class GeofenceTransitionHandler {

	/** The id when the entry is recorded; "EMPTY" when the outlet was already entered. */
	public String handleEnterTransition(String geoUniqueId) throws Exception {
		if (Database.getCount("geofenceTable", "WHERE Id = ?", geoUniqueId) > 0) {
			return "EMPTY";
		}
		String[] parts = geoUniqueId.split("@@");
		JSONObject row = new JSONObject();
		row.put("Id", geoUniqueId);
		row.put("userName", CommonUtilities.USER_ID);
		row.put("outletCode", parts[1]);
		row.put("outletName", parts[2]);
		row.put("enteredTime", "" + System.currentTimeMillis());
		Database.insert("geofenceTable", new JSONArray().put(row));
		return geoUniqueId;
	}

	/** Closes the entry and tells how long the user was in the outlet. */
	public String handleExitTransition(String geoUniqueId) throws Exception {
		String outletName = geoUniqueId.split("@@")[2];
		JSONArray rows = Database.readRecords("geofenceTable", "WHERE Id = ?", geoUniqueId);
		if (rows.length() == 0) {
			return "You haven't entered " + outletName;
		}
		long minutes = (System.currentTimeMillis() - Long.parseLong(rows.getJSONObject(0).getString("enteredTime"))) / 60000;
		Database.delete("geofenceTable", "WHERE Id = ?", geoUniqueId);
		return outletName + " EXITED after " + minutes + " min";
	}
}
