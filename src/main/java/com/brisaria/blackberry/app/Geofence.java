/*
 * Tracks visits to stored outlet locations from device location updates and reports finished
 * visits. onLocationChanged keeps the last five fixes in a shared ring buffer and takes the most
 * accurate one. If that fix's accuracy is within 500 m, it compares the fix with every outlet in
 * the OUTLET table; otherwise it posts a low-accuracy warning. Being near an outlet opens a
 * Pending visit row in NewGeofence, and being between one and ten radii away closes today's
 * Pending row as Queued. Each change posts a notification and adds one sentence that is spoken at
 * the end of the pass. Queued rows are wrapped into upload jobs for JobsQueue and then marked
 * Submitted.
 */
package com.brisaria.blackberry.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;

import com.brisaria.blackberry.db.Database;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Geofence {
	/**
	 * Static, so the latest constructor call sets the context that every instance uses for
	 * notifications, preferences and speech.
	 */
	private static Context context;
	/**
	 * Geofence radius in meters, also static and shared; the exit band reaches out to ten times
	 * this value.
	 */
	private static double radius = 500;
	/**
	 * Ring buffer of the last five fixes, each stored as latitude, longitude and accuracy strings;
	 * written by setGPS and read by getGPS.
	 */
	private static String[][] gps = new String[5][3];
	/**
	 * Sentences gathered by sendNotification during one pass of findDistance; replaced in
	 * onLocationChanged and cleared after speaking.
	 */
	private List<String> speechs;
	/**
	 * Fallback notification ids for outlet codes with no usable digits; the first id handed out is
	 * 1.
	 */
	private static AtomicInteger notificationID = new AtomicInteger(0);
	private static int gpsSlot = 0;
	private TextToSpeech textToSpeech;
	public Geofence(Context appContext, String radiusText, Location location) {
		context = appContext;
		// The radius is in meters; a non-numeric string throws NumberFormatException.
		radius = Double.parseDouble(radiusText);
		// The table keys rows by outlet code, so each outlet has at most one row, and a new visit
		// overwrites the previous one.
		if (!Database.checkExistingTables("NewGeofence")) {
			Database.createNewTables("CREATE TABLE IF NOT EXISTS NewGeofence("
					+ "outletCode TEXT PRIMARY KEY," + "outletName Text,"
					+ "enteredTime TEXT," + "exitTime TEXT," + "date TEXT,"
					+ "latitude TEXT," + "longitude TEXT," + "status TEXT)",
					true, "ID", "NewGeofence", "outletCode");
		}
	}

	public LatLng currentLocation;

	/**
	 * Only a best fix with accuracy above 0 and at most 500 m is used. getGPS returns zeros when
	 * no stored fix is under 1000 m, so that case fails the first test and also ends in the
	 * warning.
	 */
	public void onLocationChanged(Location location) {
		setGPS(location);
		Double[] arr = getGPS();
		if (arr != null && arr.length > 0 ) {
			if( arr[2] >0 && arr[2]<=500){
				LatLng mLocation = new LatLng(arr[0], arr[1]);
				currentLocation = mLocation;
				// A fresh list for each accepted fix, so findDistance speaks only the arrivals and
				// departures found in this pass.
				speechs = new ArrayList<String>();
				runSorting();
			}else{
				lowAccuracyNotification(arr[2]);
			}

		} else {
			lowAccuracyNotification(arr[2]);
		}
	}

	private void runSorting() {
		Object result = Database
				.executeRawQuery("SELECT latitude,longitude,outletCode,outletName FROM OUTLET WHERE latitude IS NOT NULL AND latitude !=''");
		JsonParser jsonParser = new JsonParser();
		// The rows are parsed twice: Gson only to test for an empty result, and org.json for the
		// data handed to findDistance.
		JsonArray resultArray = jsonParser.parse(result.toString())
				.getAsJsonArray();
		try {
			JSONArray dataArr = new JSONArray(result.toString());
			if (resultArray.size() > 0) {
				findDistance(dataArr);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected static String getStatusOfOutlet(String outletCode) {
		// Returns every column of the outlet's NewGeofence row as the query's JSON text; single
		// quotes in the code are doubled so it stays one SQL string literal.
		Object result = Database
				.executeRawQuery("SELECT * FROM NewGeofence WHERE outletCode='"
						+ outletCode.replace("'", "''") + "'");
		return result.toString();
	}

	/**
	 * Three zones by distance: below radius means entry, above radius up to 10 × radius means
	 * exit, farther means nothing. With radius 500: entry under 500 m, exit from 500 m to 5000 m.
	 * A distance of exactly radius matches neither.
	 */
	private void findDistance(JSONArray data) throws JSONException {
		Date date = new Date();
		// Dates are stored as dd-MM-yyyy text, and the exit query compares this exact string, so
		// only visits opened today can be closed.
		String todayDate = new SimpleDateFormat("dd-MM-yyyy").format(date);
		for (int i = 0; i < data.length(); i++) {
			JSONObject obj = data.getJSONObject(i);
			Double len = distance(currentLocation.latitude,
					currentLocation.longitude,
					Double.parseDouble(obj.getString("latitude")),
					Double.parseDouble(obj.getString("longitude")));
			// Entry zone: if the outlet already has a row, a new visit is written only after
			// Constants.maxTime has passed since the stored entry; inside that window, repeated
			// fixes change nothing and notify nothing.
			if (radius > len) {
				String res = Database
						.executeRawQuery("SELECT enteredTime FROM NewGeofence WHERE "
								+ "outletCode='"
								+ obj.getString("outletCode").replace("'", "''")
								+ "'").toString();
				JSONArray dataArr = new JSONArray(res);
				if (dataArr.length() > 0
						&& dataArr.getJSONObject(0).length() > 0) {
					JSONObject jobj = dataArr.getJSONObject(0);
					Long enteredTime = Long.parseLong(jobj
							.getString("enteredTime"));
					Long currentTime = System.currentTimeMillis();
					// Both times are epoch milliseconds: a stored 1,000,000 and a current
					// 1,600,000 give a diff of 600,000, compared with maxTime as milliseconds.
					long diff = (currentTime - enteredTime);
					if (diff >= Constants.maxTime) {

						JSONObject temp = new JSONObject();
						JSONArray enterArr = new JSONArray();
						temp.put("outletCode", obj.getString("outletCode"));
						temp.put("outletName", obj.getString("outletName"));
						temp.put("enteredTime", "" + System.currentTimeMillis());
						temp.put("exitTime", "Pending");
						temp.put("status", "Pending");
						temp.put("date", todayDate);
						temp.put("latitude", obj.getString("latitude"));
						temp.put("longitude", obj.getString("longitude"));
						enterArr.put(temp);
						// The arrival is announced only when the write does not return -1.
						if(Database
								.insertOrUpdate("NewGeofence", enterArr) != -1){
							sendNotification(obj.getString("outletCode"),
									obj.getString("outletName"), "Entered");
						}
					}
				} else if (dataArr.length() == 0
						|| dataArr.getJSONObject(0).length() == 0) {
					JSONObject temp = new JSONObject();
					JSONArray enterArr = new JSONArray();
					temp.put("outletCode", obj.getString("outletCode"));
					temp.put("outletName", obj.getString("outletName"));
					temp.put("enteredTime", "" + System.currentTimeMillis());
					temp.put("exitTime", "Pending");
					temp.put("status", "Pending");
					temp.put("date", todayDate);
					temp.put("latitude", obj.getString("latitude"));
					temp.put("longitude", obj.getString("longitude"));
					enterArr.put(temp);
					if(Database
							.insertOrUpdate("NewGeofence", enterArr) != -1){
						sendNotification(obj.getString("outletCode"),
								obj.getString("outletName"), "Entered");
					}
				}
			} else if (radius < len && (radius * 10) >= len) {
				String res = Database
						.executeRawQuery("SELECT * FROM NewGeofence WHERE "
								+ "outletCode='"
								+ obj.getString("outletCode").replace("'", "''")
								+ "' AND date='"
								+ todayDate
								+ "' AND exitTime='Pending'")
						.toString();
				JSONArray dataArr = new JSONArray(res);
				if (dataArr.length() > 0) {
					JSONObject temp = new JSONObject();
					JSONObject storedRow = dataArr.getJSONObject(0);
					JSONArray enterArr = new JSONArray();
					Long enteredTime = Long.parseLong(storedRow
							.getString("enteredTime"));
					Long currentTime = System.currentTimeMillis();
					// Seconds spent so far: entered at 1,000,000 ms and now 1,125,000 ms gives
					// 125, compared with Constants.MIN_TIME_IN_OUTLET; below that, the row stays
					// Pending and a later fix may close it.
					long secdiff = (currentTime - enteredTime) / (1000);
					if (secdiff >= Constants.MIN_TIME_IN_OUTLET) {
						temp.put("outletCode", storedRow.getString("outletCode"));
						temp.put("outletName", storedRow.getString("outletName"));
						temp.put("enteredTime",
								"" + storedRow.getString("enteredTime"));
						temp.put("exitTime", "" + System.currentTimeMillis());
						// Queued marks the row for sendDataToServer, which runs right after the
						// exit notification.
						temp.put("status", "Queued");
						temp.put("date", todayDate);
						temp.put("latitude", storedRow.getString("latitude"));
						temp.put("longitude", storedRow.getString("longitude"));
						enterArr.put(temp);
						if(Database
								.insertOrUpdate("NewGeofence", enterArr) != -1){
							sendNotification(obj.getString("outletCode"),
									obj.getString("outletName"), "Exited");
							sendDataToServer();
						}

					}
				}
			}
		}
		// More than one event in a pass is summed up in one sentence rather than read out one by
		// one.
		if (speechs.size() > 1) {
			speak("Multiple outlets detected. Kindly pay attention on notification area");
		} else if (speechs.size() == 1) {
			speak(speechs.get(0));
		}
		speechs.clear();
	}

	// great-circle distance in meters
	private double distance(double lat1, double lon1, double lat2, double lon2) {
		// Spherical law of cosines: theta is the longitude difference, and the sum is the cosine
		// of the central angle between the points.
		double theta = lon1 - lon2;
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2))
				+ Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2))
				* Math.cos(deg2rad(theta));
		// Rounding can leave the cosine just above 1 when both points are the same.
		dist = Math.acos(Math.min(dist, 1));
		dist = rad2deg(dist);
		// Degrees of arc times 60 give nautical miles, times 1.1515 statute miles, then kilometers
		// and meters; e.g. 0.01 degrees of latitude on one meridian gives 0.6, 0.691, 1.112 km and
		// about 1112 m.
		dist = dist * 60 * 1.1515;
		dist = dist * 1.609344 * 1000;
		return dist;
	}

	private double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	private double rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
	}

	private void sendNotification(String outletCode, String outletName,
			String purpose) {

		try {
			Intent intent = new Intent(context, ApplicateProject.class);
			PendingIntent pIntent = PendingIntent.getActivity(context, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder b = new NotificationCompat.Builder(
					context);
			String dynaString = "Data sent successfully : " + outletCode;
			String speechText = "You have visited " + outletName;
			// Entered gets arrival wording; any other purpose keeps the visited and data-sent
			// texts.
			if (purpose.equalsIgnoreCase("Entered")) {
				dynaString = "You have reached to : " + outletCode;
				speechText = "You are arriving to " + outletName;
			}
			// The later setDefaults(0) in this chain overrides DEFAULT_ALL, so the explicit
			// pattern (wait 500 ms, vibrate 500 ms) applies instead of the default sound and
			// vibration.
			b.setAutoCancel(true)
					.setDefaults(Notification.DEFAULT_ALL)
					.setWhen(System.currentTimeMillis())
					.setSmallIcon(R.drawable.notificationicon)
					.setLargeIcon(
							BitmapFactory.decodeResource(
									context.getResources(), R.drawable.icon))
					.setTicker("notification")
					.setContentTitle("'" + outletName + "' " + purpose)
					.setContentText(dynaString)
					.setDefaults(0)
					.setContentIntent(pIntent)
					.setVibrate(new long[] { 500, 500 })
					.setContentInfo(purpose);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				b.setSmallIcon(R.drawable.notificationicon);
				b.setColor(Color.parseColor("#ffffff"));
			} else {

				b.setSmallIcon(R.drawable.notificationicon);
			}

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// use the digits of the outlet code as notification id
			Scanner in = new Scanner(outletCode).useDelimiter("[^0-9]+");
			int notificationId = 0;
			try {
				notificationId = in.nextInt();
			} catch (Exception e) {
			}
			if (notificationId == 0)
				notificationId = getID();
			// The sentence is added just before posting, so an exception earlier in this method
			// leaves the event unspoken.
			speechs.add(speechText);
			notificationManager.notify(notificationId, b.build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void speak(final String textString) {
		// A new engine is created per call; speech starts only in onInit, once the engine is
		// ready, and QUEUE_FLUSH drops anything still queued on it.
		textToSpeech = new TextToSpeech(context.getApplicationContext(),
				new TextToSpeech.OnInitListener() {
					@Override
					public void onInit(int status) {
						if (status != TextToSpeech.ERROR) {
							textToSpeech.setLanguage(Locale.US);
							textToSpeech.speak(textString, TextToSpeech.QUEUE_FLUSH, null);
						}
					}
				});
	}

	private void dropData() {
		// Removes every visit row, whatever its status.
		Database.executeRawQuery("DELETE FROM NewGeofence");
	}

	private int getID() {
		return notificationID.incrementAndGet();
	}

	private Double[] getGPS() {
		Double[] array;
		String lat = "0.0", lng = "0.0", acc = "0.0";
		String accuracy = "" + 1000;
		// Keeps the fix with the smallest accuracy value below 1000 m, skipping empty slots; on
		// ties, the earlier slot wins. Example: accuracies 30, 650 and 12 give the fix with 12.
		for (int j = 0; j < 5; j++) {
			if (gps[j][2] != null
					&& gps[j][2] != ""
					&& Double.parseDouble(gps[j][2]) < Double
							.parseDouble(accuracy)) {
				lat = gps[j][0];
				lng = gps[j][1];
				acc = gps[j][2];
				accuracy = gps[j][2];
			}
		}

		// With no qualifying slot, the result is 0.0, 0.0, 0.0.
		array = new Double[] { Double.parseDouble(lat),
				Double.parseDouble(lng), Double.parseDouble(acc) };

		return array;
	}

	private void sendDataToServer() {
		// Only Queued rows are read, and each is marked Submitted after its job is added, so a
		// finished row is not picked up again.
		String res = Database.executeRawQuery(
				"SELECT * FROM NewGeofence WHERE status='Queued'").toString();
		JSONArray queuedRows;
		SharedPreferences pref = context.getSharedPreferences(
				"ApplicateGeofence", Context.MODE_PRIVATE);
		pref.edit();
		// The user name comes from the ApplicateGeofence preferences; when it is absent it is
		// null, put then omits the user fields, and referenceNo starts with the text null.
		String userName = pref.getString("USERNAME", null);
		try {
			queuedRows = new JSONArray(res);
			for (int i = 0; i < queuedRows.length(); i++) {
				JSONObject queuedRow = queuedRows.getJSONObject(i);
				JSONObject jobj = new JSONObject();
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
				jobj.put("user", userName);
				jobj.put("outletCode", queuedRow.getString("outletCode"));
				jobj.put("outletName", queuedRow.getString("outletName"));
				Long enteredTime = Long.parseLong(queuedRow
						.getString("enteredTime"));
				Long exitTime = Long.parseLong(queuedRow.getString("exitTime"));
				// Visit length in whole seconds from the stored epoch milliseconds, sent as
				// timeSpentInOutlet.
				long inSecs = (exitTime - enteredTime) / 1000;
				jobj.put("timeSpentInOutlet", inSecs);
				jobj.put("enteredTime", queuedRow.getString("enteredTime"));
				jobj.put("exitTime", queuedRow.getString("exitTime"));
				jobj.put("date", ""
						+ new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
				jobj.put("time",
						""
								+ new SimpleDateFormat("HH:mm:ss")
										.format(new Date()));
				jobj.put("feature", "GeofenceOutlet");
				jobj.put("component", "GeofenceOutletComp");

				JSONObject headerObj = new JSONObject();
				JSONObject dataObject = new JSONObject();
				// The payload is nested as strings: the visit object is stringified into data,
				// that object sits in the objects array of dataObj, and dataObj is stringified
				// again into the job's details.
				dataObject.put("data", String.valueOf(jobj));
				dataObject.put("referenceNo", userName + ":"
						+ System.currentTimeMillis());
				dataObject.put("header", String.valueOf(headerObj));
				dataObject.put("user", userName);
				JSONArray dataArr = new JSONArray();
				dataArr.put(dataObject);
				JSONObject dataObj = new JSONObject();
				dataObj.put("action", "GeoFence Outlet");
				dataObj.put("date", "" + new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
				dataObj.put("dateToCheck", "" + new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()));
				dataObj.put("docChoice", "Send");
				dataObj.put("lob", "Northwind");
				dataObj.put("objectClass", "GeoFence Outlet");
				dataObj.put("organization", "Northwind");
				dataObj.put("upType", "GeoFence Outlet");
				dataObj.put("objects", dataArr);
				JSONObject json = new JSONObject();
				json.put("details", String.valueOf(dataObj));
				json.put("targetUrl",
						ReadPropertyFile.getProperty("SERVER_URL") + "/formdata/v2?lob=Northwind");
				json.put("postParametrName", "SimpleUpload");
				json.put("imageURIAttribute", "null");
				json.put("date", "" + sdf.format(new Date()));
				json.put("isEditalbeNode", true);
				json.put("currDate", "" + new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
				json.put("upChoice", "Send");
				json.put("nodeID", "null");
				json.put("userName", userName);
				json.put("categoryName", "geofenceOutlet");
				json.put("logCategory", "serializeData");
				json.put("methodName", "serializeData");
				json.put("postReqID", "" + System.currentTimeMillis());
				json.put("postStatus", "Pending");
				json.put("postReason", "N/A");
				json.put("postBlobUpload", "N/A");
				json.put("postBlobUploadURL", "N/A");
				json.put("pKey", "N/A");
				json.put("fKey", "N/A");
				json.put("engageStatus", "Y");
				json.put("engagedAt", "" + System.currentTimeMillis());
				JobsQueue.addJob(json);
				// The row is marked Submitted only after its job has been added to the queue.
				changeStatusAtGeofenceTable(queuedRow.getString("outletCode"),
						queuedRow.getString("outletName"),
						queuedRow.getString("enteredTime"),
						queuedRow.getString("exitTime"), queuedRow.getString("latitude"),queuedRow.getString("longitude"),
						queuedRow.getString("date"));
			}
		} catch (Exception e) {
			// Any exception ends the loop: rows already handled stay Submitted, the rest stay
			// Queued for the next call, and the error goes to ACRA with the user id, time and
			// exception text in the custom data key.
			e.printStackTrace();
			Date d = new Date(System.currentTimeMillis());
			ACRA.getErrorReporter()
					.putCustomData(
							CommonUtilities.USER_ID + "~Geofence Error~"
									+ d.toLocaleString() + "~" + e.toString(),
							"");
			ACRA.getErrorReporter().handleException(null);
		}
	}

	private void changeStatusAtGeofenceTable(String outletCode,
			String outletName, String enteredTime, String exitTime, String lat, String lng, String todayDate)
			throws JSONException {
		// Writes the whole row again with every column and status Submitted, since insertOrUpdate
		// receives complete rows.
		JSONObject temp = new JSONObject();
		JSONArray enterArr = new JSONArray();
		temp.put("outletCode", outletCode);
		temp.put("outletName", outletName);
		temp.put("enteredTime", enteredTime);
		temp.put("exitTime", exitTime);
		temp.put("status", "Submitted");
		temp.put("date", todayDate);
		temp.put("latitude", lat);
		temp.put("longitude", lng);
		enterArr.put(temp);
		Database.insertOrUpdate("NewGeofence", enterArr);
	}

	/**
	 * Writes the fix into slot gpsSlot as three strings, then moves to the next slot; the
	 * sixth fix takes slot 0 again.
	 */
	private void setGPS(Location location) {
		gps[gpsSlot][0] = "" + location.getLatitude();
		gps[gpsSlot][1] = "" + location.getLongitude();
		gps[gpsSlot][2] = "" + location.getAccuracy();
		gpsSlot = (gpsSlot + 1) % 5;
	}

	private void lowAccuracyNotification(Double accuracy) {
		try {
			Intent intent = new Intent(context, ApplicateProject.class);
			PendingIntent pIntent = PendingIntent.getActivity(context, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder b = new NotificationCompat.Builder(
					context);
			b.setAutoCancel(true)
					.setDefaults(Notification.DEFAULT_ALL)
					.setWhen(System.currentTimeMillis())
					.setSmallIcon(R.drawable.icon)
					.setLargeIcon(
							BitmapFactory.decodeResource(
									context.getResources(), R.drawable.icon))
					.setTicker("notification")
					.setContentTitle("Low Accuracy Rate")
					.setContentText("Accuracy more than 500m detected")
					.setStyle(
							new NotificationCompat.BigTextStyle()
									.bigText("Check your internet connectivity or open app to refresh location."))
					.setDefaults(0)
					.setContentIntent(pIntent).setContentInfo("Attention");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				b.setSmallIcon(R.drawable.icon);
				b.setColor(Color.parseColor("#ffffff"));
			} else {

				b.setSmallIcon(R.drawable.icon);
			}
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Posted under a fixed id, so repeated low-accuracy warnings replace a single
			// notification instead of piling up.
			notificationManager.notify(18018, b.build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
