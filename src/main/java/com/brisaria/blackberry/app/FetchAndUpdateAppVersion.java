/*
 * Fetches version rows for the configured client and package from the server, reshapes each row to
 * the local App_version table's columns, and upserts the rows one at a time. Column names come
 * from the table's own schema, so a field without a matching column is dropped and a missing field
 * becomes an empty string. The streams are held in fields and closed in finally whether parsing
 * succeeds or not.
 */
package com.brisaria.blackberry.app;

import com.brisaria.blackberry.db.Database;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FetchAndUpdateAppVersion implements AppUpdateConfig {

	static Logger log = LoggerFactory.getLogger(FetchAndUpdateAppVersion.class);
	InputStreamReader inStrm = null;
	BufferedReader br = null;
	InputStream responseStrm = null;

	@Override
	public void executeService() {
		try {

			String url = ReadPropertyFile.getProperty("SERVER_URL")
					+ "/index?action=fetchdata&cnName=App_Version&cnVal@@lob="
					+ ReadPropertyFile.getProperty("CLIENT_LOB") + "&cnVal@@appPkgName="+ReadPropertyFile.getProperty("PACKAGE_NAME");

			responseStrm = ServerUtilities.commonGET(url);
			if (responseStrm != null) {
				inStrm = new InputStreamReader(responseStrm, "UTF-8");
				br = new BufferedReader(inStrm);
				// Gson parses the body and toString re-serialises it so that org.json can read it
				// as an array; a body that is not an array throws and is logged.
				JsonElement jsonElem = new JsonParser().parse(br);
				String resStr = jsonElem.toString();
				JSONArray parsedResArr = new JSONArray(resStr);
				if(parsedResArr.length() > 0)
				{
					JSONArray jsonArr = new JSONArray();
					JSONArray columns = fetchTableColumns("App_version"); 
					// One row object is reused for every record; every column is overwritten on
					// each pass, so no value carries over from the previous record.
					JSONObject row = new JSONObject();
					for(int i=0; i< parsedResArr.length(); i++)
					{
						JSONObject json = parsedResArr.getJSONObject(i);
						for(int j=0; j< columns.length(); j++)
						{
							String col = columns.getString(j);
							// LAST_UPDATED_TIME is stamped with the local clock in milliseconds
							// rather than taken from the server.
							if(col.equalsIgnoreCase("LAST_UPDATED_TIME"))
								row.put(col, ""+System.currentTimeMillis());
							else if(!col.equalsIgnoreCase("LAST_UPDATED_TIME"))
								row.put(col, json.optString(col, ""));
						}
						jsonArr.put(row);
						Database.insertOrUpdate("App_version", jsonArr); 
						// Removing the row after each upsert keeps jsonArr at one element, so each
						// call writes exactly one record.
						jsonArr.remove(0);
					}
				}
			}

		} catch (Exception e) {
			log.error("Exception : ", e);
		} finally {
			Utils.closeTheResorceStream(br, inStrm, responseStrm);
		}

	}
	
	private JSONArray fetchTableColumns(String tableName) throws JSONException
	{
		Object result = Database
				.executeRawQuery("pragma table_info(" + tableName + ")");
		String res = result.toString();
		JSONArray jsArr = new JSONArray();
		JSONArray dataArr = new JSONArray(res);
		for (int i = 0; i < dataArr.length(); i++) {
			jsArr.put(dataArr.getJSONObject(i).getString("name"));
		}
		return jsArr;
	}
}
