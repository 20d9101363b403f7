package com.brisaria.blackberry.app;

import android.util.Base64;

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
		String auth = ReadPropertyFile.getProperty("FRESHDESK_API_KEY") + ":X";
		return new JSONObject(ServerUtilities.send(method, ReadPropertyFile.getProperty("FRESHDESK_URL") + path, "application/json",
				"Basic " + Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP), request.toString().getBytes("UTF-8")));
	}
}
