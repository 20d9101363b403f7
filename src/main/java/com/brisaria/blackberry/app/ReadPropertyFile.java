package com.brisaria.blackberry.app;

import java.io.InputStream;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The app's settings: app.properties on the class path, loaded once. RemoteConfigImpl lays the
 * server's values over them.
 */
public class ReadPropertyFile {

	static Logger log = LoggerFactory.getLogger(ReadPropertyFile.class);

	private static Properties properties = null;

	static synchronized Properties getProperties() {
		if (properties == null) {
			properties = load("app.properties");
		}
		return properties;
	}

	private static Properties load(String name) {
		Properties props = new Properties();
		InputStream in = ReadPropertyFile.class.getClassLoader().getResourceAsStream(name);
		try {
			if (in != null) {
				props.load(in);
			}
		} catch (Exception e) {
			log.error("Error while reading " + name, e);
		} finally {
			Utils.closeTheResorceStream(in);
		}
		return props;
	}

	/** Null when the key is absent. */
	public static String getProperty(String key) {
		return getProperties().getProperty(key);
	}

	public static JSONObject getAllProperty() {
		return toJSON(getProperties());
	}

	/**
	 * The app's own settings for its client (CLIENT_NAME), else those of &lt;client&gt;.properties;
	 * an empty object when there is no such file.
	 */
	public static JSONObject getAllProperty(String client) {
		if (client.equals(getProperty("CLIENT_NAME"))) {
			return getAllProperty();
		}
		return toJSON(load(client + ".properties"));
	}

	private static JSONObject toJSON(Properties props) {
		JSONObject obj = new JSONObject();
		try {
			for (String key : props.stringPropertyNames()) {
				obj.put(key, props.getProperty(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
}
