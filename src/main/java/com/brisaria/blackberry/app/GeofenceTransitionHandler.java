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

	/** Closes the entry of the outlet. */
	public String handleExitTransition(String geoUniqueId) throws Exception {
		String outletName = geoUniqueId.split("@@")[2];
		if (Database.getCount("geofenceTable", "WHERE Id = ?", geoUniqueId) == 0) {
			return "You haven't entered " + outletName;
		}
		Database.delete("geofenceTable", "WHERE Id = ?", geoUniqueId);
		return outletName + " EXITED";
	}
}
