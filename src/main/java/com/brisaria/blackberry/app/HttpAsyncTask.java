/*
 * Downloads a JSON array from the first URL. It keeps only each row's Identifier and value, the
 * value defaulting to an empty string, and upserts them into constantTable. It returns the
 * Database result, or -1 on any failure.
 */
package com.brisaria.blackberry.app;

import android.os.AsyncTask;

import com.brisaria.blackberry.db.Database;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the index data ({Identifier, value} rows) from the given URL into constantTable.
 */
public class HttpAsyncTask extends AsyncTask<String, Void, Long> {

	static Logger log = LoggerFactory.getLogger(HttpAsyncTask.class);

	@Override
	protected Long doInBackground(String... urls) {
		try {
			JSONArray serverRows = ServerUtilities.getJSONArray(urls[0]);
			JSONArray rows = new JSONArray();
			for (int i = 0; i < serverRows.length(); i++) {
				JSONObject row = serverRows.getJSONObject(i);
				// getString throws when a row has no Identifier, which fails the whole batch
				// before anything is written.
				rows.put(new JSONObject().put("Identifier", row.getString("Identifier")).put("value", row.optString("value", "")));
			}
			return Database.insertOrUpdate("constantTable", rows);
		} catch (Exception e) {
			log.error("Exception : ", e);
			return -1L;
		}
	}
}
