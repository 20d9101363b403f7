/*
 * Drives GcmMessageHandler under Robolectric with hand-built push intents. Each test then checks
 * three things: what lands in the latestUpdate table, what the shadow NotificationManager holds,
 * and which URL DemoActivity's web view loads. push() runs one start command, notifications()
 * reads back every posted notification, and info() builds the JSON payload a stored update
 * carries. open() starts DemoActivity with a "message" extra and returns the loaded URL, so the
 * last test can map each category to its page. Each test starts from AppHarness.begin or
 * AppHarness.startApp.
 */
package com.brisaria.blackberry.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.brisaria.blackberry.db.Database;

import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * The handler reads the user, the info JSON (passed as text, not as an object) and the
	 * category from intent extras.
	 */
	private static void push(String user, JSONObject info, String category) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GcmMessageHandler.class);
		intent.putExtra("from", "123456789012");
		intent.putExtra("userName", user);
		intent.putExtra("info", info.toString());
		intent.putExtra("category", category);
		// Each push creates a new service instance and delivers one start command with flags 0 and
		// start id 1. Its effects can only be seen through shared stores such as the database,
		// Constants and the notification manager.
		Robolectric.buildService(GcmMessageHandler.class, intent).create().startCommand(0, 1);
	}

	/**
	 * Returns every notification posted so far in this test's application; the tests take [0] as
	 * the first one.
	 */
	private static Notification[] notifications() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications().toArray(new Notification[0]);
	}

	/**
	 * notificationNumber is the description's length as text, so "New kettle" gives "10". The
	 * payload's userName is "admin", which lets the first test show that the stored recipient
	 * comes from the intent's userName instead.
	 */
	private static JSONObject info(String description, String blobKey) throws Exception {
		return new JSONObject().put("isInsert", "true").put("description", description).put("category", "Offers")
				.put("userName", "admin").put("subcategory", "Weekly").put("blobKey", blobKey)
				.put("notificationNumber", "" + description.length());
	}

	@Test
	public void storedUpdateIsNotifiedListedInTheInboxAndItsTapOpensItsPage() throws Exception {
		ApplicateProject activity = AppHarness.startApp(true);
		String offer = "Kettles are 10% off this week in every store of the city, and toasters are 15% off until the end of the month.";
		// An empty blobKey means the notification carries no picture, only the long text.
		push("demo", info(offer, ""), "Offers");

		// An empty condition reads every row, so a length of 1 shows the push was stored exactly
		// once, under "demo" rather than the info's "admin".
		JSONArray stored = Database.readRecords("latestUpdate", "");
		assertEquals(1, stored.length());
		assertEquals("demo", stored.getJSONObject(0).getString("recipient"));
		Notification notification = notifications()[0];
		// The whole offer survives in the big-text extra, not a shortened title.
		assertEquals(offer, notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		// The saved intent behind the content PendingIntent is the one a tap would fire; it is
		// reused below to start the page.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(DemoActivity.class.getName(), tap.getComponent().getClassName());

		// Order matters: latestUpdateRequired answers "true" while unread rows remain, and reading
		// latestUpdate both returns them and empties the table. That is why the count drops to 0
		// and the second check answers "false".
		assertEquals("true", AppHarness.exec(activity, "GCMPlugin", "latestUpdateRequired", "[]").last().getMessage());
		JSONArray inbox = new JSONArray(AppHarness.exec(activity, "GCMPlugin", "latestUpdate", "[]").last().getMessage());
		assertEquals(offer, inbox.getJSONObject(0).getString("description"));
		assertEquals(0, Database.getCount("latestUpdate", ""));
		assertEquals("false", AppHarness.exec(activity, "GCMPlugin", "latestUpdateRequired", "[]").last().getMessage());

		// Starting DemoActivity with the tap intent loads index.html with the category and a
		// trailing true#notification in the fragment.
		DemoActivity page = Robolectric.buildActivity(DemoActivity.class, tap).setup().get();
		SystemWebView webView = page.findViewById(100);
		assertEquals("file:///android_asset/www/index.html#Offers#true#notification", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void shortMessageWithAnImageGetsABigPictureAndIncompleteMessagesNone() throws Exception {
		// A short description with a blobKey URL on the stub server gets a big-picture extra.
		AppHarness.begin();
		push("demo", info("New kettle", "http://127.0.0.1:8089/files/kettle.png"), "Offers");
		assertNotNull(notifications()[0].extras.get(Notification.EXTRA_PICTURE));
		// An empty user posts nothing, so the count stays at 1.
		push("", info("Nobody to tell", ""), "Offers");
		assertEquals(1, notifications().length);
	}

	@Test
	public void plainTextMessageIsNotStoredButNotified() throws Exception {
		AppHarness.begin();
		// Built by hand: no "from" extra, and an info that is plain text rather than JSON.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GcmMessageHandler.class);
		intent.putExtra("userName", "demo");
		intent.putExtra("info", "Meeting at 5");
		intent.putExtra("category", "General");
		Robolectric.buildService(GcmMessageHandler.class, intent).create().startCommand(0, 1);
		// The plain message is not stored, yet it sets Constants.lastUpdateNotification and posts
		// one notification.
		assertEquals(0, Database.getCount("latestUpdate", ""));
		assertTrue(Constants.lastUpdateNotification);
		assertEquals(1, notifications().length);

		// Without an info extra, a second command (start id 2) posts nothing more.
		intent.removeExtra("info");
		Robolectric.buildService(GcmMessageHandler.class, intent).create().startCommand(0, 2);
		assertEquals(1, notifications().length);
	}

	/**
	 * Calls AppHarness.begin on every call, so each assertion below sees the URL of its own
	 * freshly built activity.
	 */
	private static String open(JSONObject message) throws Exception {
		AppHarness.begin();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DemoActivity.class).putExtra("message", message.toString());
		DemoActivity page = Robolectric.buildActivity(DemoActivity.class, intent).setup().get();
		SystemWebView webView = page.findViewById(100);
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void notificationPageFollowsTheCategory() throws Exception {
		// Spaces in a category become "+" in the fragment ("Store Visit" gives "Store+Visit").
		// PJPChange puts the payload straight before the category with no separator. Feature
		// "Sellina" picks indexSellina.html, while feature "Orders" goes through openFeature. An
		// unknown category such as "None" loads the bare index.html.
		assertEquals("file:///android_asset/www/index.html#SelectStore#S12",
				open(new JSONObject().put("category", "Store Out").put("payload", "S12")));
		assertEquals("file:///android_asset/www/SelectStore.html#123PJPChange",
				open(new JSONObject().put("category", "PJPChange").put("payload", "123").put("feature", "x")));
		assertEquals("file:///android_asset/www/Relaxo/OrderInvoiceStatus.html#Allocated", open(new JSONObject().put("category", "Allocated")));
		assertEquals("file:///android_asset/www/SuKam/OrderInvoiceStatus.html#Sukam_Edited", open(new JSONObject().put("category", "Sukam_Edited")));
		assertEquals("file:///android_asset/www/Northwind/index.html#DataChange", open(new JSONObject().put("category", "DataChange")));
		assertEquals("file:///android_asset/www/indexSellina.html#Store+Visit#true#notification",
				open(new JSONObject().put("category", "Store Visit").put("feature", "Sellina")));
		assertEquals("file:///android_asset/www/index.html#openFeature#Orders#Store+Visit#true#notification",
				open(new JSONObject().put("category", "Store Visit").put("feature", "Orders")));
		assertEquals("file:///android_asset/www/index.html#OrderStatus#O-7#demo",
				open(new JSONObject().put("category", "OrderStatus").put("ordNo", "O-7").put("userName", "demo")));
		assertEquals("file:///android_asset/www/index.html#openFeature#orderTracking#true#orderTracking", open(new JSONObject().put("category", "OrderTracking")));
		assertEquals("file:///android_asset/www/index.html#openFeature#Opinion#true#Opinion", open(new JSONObject().put("category", "Opinion")));
		assertEquals("file:///android_asset/www/index.html", open(new JSONObject().put("category", "None")));
	}
}
