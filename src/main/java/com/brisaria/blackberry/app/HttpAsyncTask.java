package com.brisaria.blackberry.app;

import android.os.AsyncTask;

import com.brisaria.blackberry.db.Database;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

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
		InputStream responseStream = null;
		BufferedReader reader = null;
		try {
			responseStream = ServerUtilities.commonGET(urls[0]);
			if (responseStream != null) {
				reader = new BufferedReader(new InputStreamReader(responseStream, "UTF-8"));
				JsonElement jsonElem = new JsonParser().parse(reader);
				JSONArray serverRows = new JSONArray(jsonElem.toString());
				JSONArray rows = new JSONArray();
				for (int i = 0; i < serverRows.length(); i++) {
					JSONObject row = serverRows.getJSONObject(i);
					rows.put(new JSONObject().put("Identifier", row.getString("Identifier")).put("value", row.optString("value", "")));
				}
				return Database.insertOrUpdate("constantTable", rows);
			}
		} catch (Exception e) {
			log.error("Exception : ", e);
		} finally {
			Utils.closeTheResorceStream(reader, responseStream);
		}
		return -1L;
	}
}
