package com.brisaria.blackberry.app;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

import needle.Needle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lays the settings the server keeps for the app (OptionData, key REMOTE_CONFIG) over the settings
 * of app.properties.
 */
public class RemoteConfigImpl {

	static Logger log = LoggerFactory.getLogger(RemoteConfigImpl.class);

	public void loadConfigOnBackgroundThread() {
		Needle.onBackgroundThread().execute(new Runnable() {
			@Override
			public void run() {
				InputStream responseStream = null;
				BufferedReader reader = null;
				try {
					String url = ReadPropertyFile.getProperty("SERVER_URL")
							+ "/index?action=fetchdata&cnName=OptionData&supressGlobalFilter=true&&cnVal@@key=REMOTE_CONFIG&isToCompress=true&lob="
							+ ReadPropertyFile.getProperty("CLIENT_LOB");
					responseStream = ServerUtilities.commonGET(url);
					if (responseStream != null) {
						reader = new BufferedReader(new InputStreamReader(responseStream, "UTF-8"));
						JsonElement jsonElem = new JsonParser().parse(reader);
						JSONArray parsedResArr = new JSONArray(jsonElem.toString());
						if (parsedResArr.length() > 0) {
							JSONObject remote = parsedResArr.getJSONObject(0);
							Iterator<String> keys = remote.keys();
							while (keys.hasNext()) {
								String key = keys.next();
								if (!key.equals("key")) {
									ReadPropertyFile.getProperties().setProperty(key, remote.get(key).toString());
								}
							}
							log.info("Remote config loaded: " + remote.length() + " values");
						}
					}
				} catch (Exception e) {
					log.error("Exception : ", e);
				} finally {
					Utils.closeTheResorceStream(reader, responseStream);
				}
			}
		});
	}
}
