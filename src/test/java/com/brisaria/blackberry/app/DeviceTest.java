/*
 * Drives the app's plugin actions for device details, date and settings redirects, support tickets
 * and the camera through AppHarness. AppHarness starts the app, runs an action by plugin name and
 * action name with a JSON argument string, and collects the answers. Each test starts its own app.
 * It then checks the answer text, the status of the last result, or the next intent the app
 * started, read from Robolectric's queues of started activities. The camera test registers
 * MediaProvider before running the capture action.
 */
package com.brisaria.blackberry.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

	/**
	 * Pops the next activity the application started. Each call consumes one entry, so callers
	 * must read intents in the order the actions started them.
	 */
	private static Intent lastStarted(Activity activity) {
		return shadowOf(activity.getApplication()).getNextStartedActivity();
	}

	/** The device's media provider, which scans the file a capture is written to (targetSdk below 30). */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Answers every call with a bundle holding one fixed media content URI under EXTRA_STREAM,
		 * whatever the method name; the arguments are ignored.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		/**
		 * The rest of the provider contract does nothing: creation reports success, queries and
		 * type lookups give null, and writes touch zero rows, so only call() carries behaviour.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void deviceActionsAnswerItsDetailsAndOpenItsSettings() throws Exception {
		ApplicateProject activity = AppHarness.startApp(true);
		// The operator name is set on the shadow telephony service before the details action runs,
		// so the answer must carry exactly this text.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Test Operator");
		// The details answer is a JSON object. Its model must equal Build.MODEL and its appVersion
		// must read 1.0.
		JSONObject details = new JSONObject(AppHarness.exec(activity, "GCMPlugin", "getdeviceDetails", "[]").lastMessage());
		assertEquals(Build.MODEL, details.getString("model"));
		assertEquals("Test Operator", details.getString("operatorName"));
		assertEquals("1.0", details.getString("appVersion"));
		// Permissions come back as an object keyed by manifest permission name, each with a
		// boolean value.
		JSONObject permissions = new JSONObject(AppHarness.exec(activity, "GCMPlugin", "getdevicePermissionsInfo", "[]").lastMessage());
		assertTrue(permissions.getBoolean(android.Manifest.permission.CAMERA));
		assertEquals("true", AppHarness.exec(activity, "GCMPlugin", "checkNetworkStatus", "[]").lastMessage());

		// automaticDateTime answers the device's AUTO_TIME setting: 0 gives false and 1 gives
		// true, whatever the argument.
		Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AUTO_TIME, 0);
		assertEquals("false", AppHarness.exec(activity, "GCMPlugin", "automaticDateTime", "[\"false\"]").lastMessage());
		Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AUTO_TIME, 1);
		assertEquals("true", AppHarness.exec(activity, "GCMPlugin", "automaticDateTime", "[\"false\"]").lastMessage());
		// With the argument true the answer is still the setting, and a date settings screen is
		// the next started activity read afterwards.
		assertEquals("true", AppHarness.exec(activity, "GCMPlugin", "automaticDateTime", "[\"true\"]").lastMessage());
		assertEquals(Settings.ACTION_DATE_SETTINGS, lastStarted(activity).getAction());
		// dateSettingRedirect opens the same date settings screen directly.
		AppHarness.exec(activity, "GCMPlugin", "dateSettingRedirect", "[]");
		assertEquals(Settings.ACTION_DATE_SETTINGS, lastStarted(activity).getAction());
		// The store link is a market URI that names the app's own package.
		AppHarness.exec(activity, "GCMPlugin", "redirectToAppStore", "[]");
		assertEquals("market://details?id=com.brisaria.blackberry.app", lastStarted(activity).getData().toString());
		// openCache belongs to the Settings plugin. Its intent is read from the activity's own
		// queue and must open this app's details page through a package URI.
		AppHarness.exec(activity, "Settings", "openCache", "[]");
		Intent appSettings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
		assertEquals("package:com.brisaria.blackberry.app", appSettings.getData().toString());
	}

	@Test
	public void ticketsAreCreatedUpdatedAndNotedOrTheFailureIsTold() throws Exception {
		ApplicateProject activity = AppHarness.startApp(true);
		JSONObject ticket = new JSONObject(AppHarness.exec(activity, "GCMPlugin", "CREATE_FRESHDESK_TICKET",
				"[{\"subject\":\"Printer jam\",\"description\":\"Tray 2\",\"email\":\"demo@northwind.example\"}]").lastMessage());
		assertEquals(1, ticket.getInt("id"));
		// The update sends only id and status, yet the answer still carries the subject, so the
		// stub server merges changes into the stored ticket.
		JSONObject updated = new JSONObject(AppHarness.exec(activity, "GCMPlugin", "UPDATE_FRESHDESK_TICKET", "[{\"id\":1,\"status\":4}]").lastMessage());
		assertEquals(4, updated.getInt("status"));
		assertEquals("Printer jam", updated.getString("subject"));
		// Adding a note answers with the ticket id. The server's ticket map, keyed by a long id,
		// gets the note body as the first entry of that ticket's notes list.
		JSONObject note = new JSONObject(AppHarness.exec(activity, "GCMPlugin", "UPDATE_NOTE_FRESHDESK_TICKET", "[{\"id\":1,\"body\":\"Roller cleaned\"}]").lastMessage());
		assertEquals(1, note.getInt("ticket_id"));
		assertEquals("Roller cleaned", ((Map<?, ?>) ((List<?>) AppHarness.server.tickets.get(1L).get("notes")).get(0)).get("body"));

		// A ticket without a subject is refused with ERROR status and a fixed failure message.
		AppHarness.Results refused = AppHarness.exec(activity, "GCMPlugin", "CREATE_FRESHDESK_TICKET", "[{\"description\":\"no subject\"}]");
		assertEquals(PluginResult.Status.ERROR.ordinal(), refused.last().getStatus());
		assertEquals("Ticket Creation Failed...!", refused.lastMessage());
		// Updating or adding a note to an unknown id such as 99 gives the same update failure text
		// for both actions.
		assertEquals("Ticket Updation Failed...!", AppHarness.exec(activity, "GCMPlugin", "UPDATE_FRESHDESK_TICKET", "[{\"id\":99,\"status\":4}]").lastMessage());
		assertEquals("Ticket Updation Failed...!", AppHarness.exec(activity, "GCMPlugin", "UPDATE_NOTE_FRESHDESK_TICKET", "[{\"id\":99,\"body\":\"x\"}]").lastMessage());
	}

	@Test
	public void cameraCapturesIntoAFileAndAnswersTheCompressedPhoto() throws Exception {
		ApplicateProject activity = AppHarness.startApp(true);
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		// The camera action only opens CameraActivity. Its answer arrives after the capture
		// result, so the Results object is kept and read later.
		AppHarness.Results answer = AppHarness.exec(activity, "GCMPlugin", "camera", "[\"photo\",\"true\"]");
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), open.getComponent().getClassName());

		// Robolectric builds the camera screen from the intent the plugin started, and setup()
		// takes it through creation and resume, by which point it has asked for an image capture.
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, open).setup().get();
		ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// The second action argument picks the camera: "true" gives facing 1 here, and "false"
		// gives 0 further down.
		assertEquals(1, capture.intent.getIntExtra("android.intent.extras.CAMERA_FACING", 0));
		assertTrue(capture.intent.hasExtra(MediaStore.EXTRA_OUTPUT));
		// The test fills the capture target, the file behind CameraActivity.imageUri, with a 2400
		// by 1800 PNG as if the camera had taken it.
		File photo = new File(CameraActivity.imageUri.getPath());
		Bitmap bitmap = Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		// Delivering RESULT_OK makes the activity answer the plugin with the file's path and then
		// finish.
		shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
		assertEquals(photo.getPath(), answer.lastMessage());
		// The file must now begin with the two asserted bytes instead of a PNG header, which shows
		// the plugin rewrote the photo in compressed form.
		byte[] written = Files.readAllBytes(photo.toPath());
		assertEquals((byte) 0xFF, written[0]);
		assertEquals((byte) 0xD8, written[1]);
		assertTrue(camera.isFinishing());

		// A rear-camera run that is cancelled answers a fixed text and still finishes its
		// activity.
		AppHarness.Results cancelled = AppHarness.exec(activity, "GCMPlugin", "camera", "[\"photo\",\"false\"]");
		CameraActivity rear = Robolectric.buildActivity(CameraActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		Intent rearCapture = shadowOf(rear).getNextStartedActivityForResult().intent;
		assertEquals(0, rearCapture.getIntExtra("android.intent.extras.CAMERA_FACING", 0));
		shadowOf(rear).receiveResult(rearCapture, Activity.RESULT_CANCELED, null);
		assertEquals("Camera cancelled", cancelled.lastMessage());
		assertTrue(rear.isFinishing());
	}
}
