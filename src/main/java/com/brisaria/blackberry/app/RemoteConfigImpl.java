/*
 * On a Needle background thread, fetches the OptionData record whose key is REMOTE_CONFIG for the
 * client's LOB. Each of its fields except key is copied into the shared Properties, so later
 * getProperty calls see the server's values. An empty answer or an exception leaves the local
 * settings as they were.
 */
package com.brisaria.blackberry.app;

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
				try {
					String url = ReadPropertyFile.getProperty("SERVER_URL")
							+ "/index?action=fetchdata&cnName=OptionData&supressGlobalFilter=true&&cnVal@@key=REMOTE_CONFIG&isToCompress=true&lob="
							+ ReadPropertyFile.getProperty("CLIENT_LOB");
					JSONArray parsedResArr = ServerUtilities.getJSONArray(url);
					if (parsedResArr.length() > 0) {
						JSONObject remote = parsedResArr.getJSONObject(0);
						Iterator<String> keys = remote.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							// "key" holds the record's lookup value, not a setting.
							if (!key.equals("key")) {
								// Only the first row is used. Each value is stored as its string
								// form, replacing the cached property in place.
								ReadPropertyFile.getProperties().setProperty(key, remote.get(key).toString());
							}
						}
						log.info("Remote config loaded: " + remote.length() + " values");
					}
				} catch (Exception e) {
					log.error("Exception : ", e);
				}
			}
		});
	}
}
