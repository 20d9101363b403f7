package com.brisaria.blackberry.app;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	/** A copy of the object holding only the given key. */
	public static JSONObject removeOtherKeys(JSONObject obj, String key) throws JSONException {
		JSONObject copy = new JSONObject();
		copy.put(key, obj.get(key));
		return copy;
	}

	/** Closes each stream that is not null, ignoring failures. */
	public static void closeTheResorceStream(Closeable... streams) {
		for (Closeable stream : streams) {
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Copies the stream to the end, then closes it. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			closeTheResorceStream(in);
		}
	}

	/** Milliseconds as text to "dd-MM-yyyy". */
	public static String milliSecToDate(String millis) {
		return new SimpleDateFormat("dd-MM-yyyy").format(new Date(Long.parseLong(millis)));
	}
}
