package com.brisaria.blackberry.app;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * The helpdesk's tickets (REST at FRESHDESK_URL, authorised by FRESHDESK_API_KEY). The ticket's
 * number travels in "id"; the rest of the object is the request body.
 */
public class CreateTicket {

	public JSONObject createTicket(JSONObject ticket) throws Exception {
		return call("POST", "/api/v2/tickets", ticket);
	}

	public JSONObject updateTicket(JSONObject ticket) throws Exception {
		return call("PUT", "/api/v2/tickets/" + ticket.getString("id"), ticket);
	}

	public JSONObject sendFreshDeskNote(JSONObject note) throws Exception {
		return call("POST", "/api/v2/tickets/" + note.getString("id") + "/notes", note);
	}

	/** Throws unless the helpdesk answers 2xx. */
	private JSONObject call(String method, String path, JSONObject body) throws Exception {
		JSONObject request = new JSONObject(body.toString());
		request.remove("id");
		HttpURLConnection conn = (HttpURLConnection) new URL(ReadPropertyFile.getProperty("FRESHDESK_URL") + path).openConnection();
		conn.setRequestMethod(method);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json");
		String auth = ReadPropertyFile.getProperty("FRESHDESK_API_KEY") + ":X";
		conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP));
		OutputStream out = conn.getOutputStream();
		try {
			out.write(request.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
		int code = conn.getResponseCode();
		if (code / 100 != 2) {
			throw new IOException("Helpdesk answered " + code + " for " + method + " " + path);
		}
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		Utils.copy(conn.getInputStream(), answer);
		return new JSONObject(answer.toString("UTF-8"));
	}
}
