package com.brisaria.blackberry.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Looper;

import com.brisaria.blackberry.db.Database;

import io.hypertrack.smart_scheduler.SmartScheduler;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubs.server.StubServer;

/** Starts the app as a device would, with the stub server, and runs plug-in actions as the page does. */
public class AppHarness {

	static StubServer server;
	static final List<ServiceController<?>> services = new ArrayList<>();

	static final String[] PERMISSIONS = { android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
			android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA,
			android.Manifest.permission.READ_PHONE_STATE };

	/**
	 * Starts the stub server once per JVM and gives this test the app's state afresh: its own
	 * database, no user, no scheduled jobs.
	 */
	@SuppressWarnings("unchecked")
	static synchronized StubServer begin() throws Exception {
		File data = new File("stubs/server/data.json");
		if (server == null) {
			server = StubServer.start(8089, data, new File("stubs/server/files"));
		}
		server.data.putAll((Map<String, Object>) StubServer.parse(new String(Files.readAllBytes(data.toPath()), "UTF-8")));
		server.received.clear();
		server.tickets.clear();
		Database.dbHelper = null;
		new Database(RuntimeEnvironment.getApplication());
		CommonUtilities.USER_ID = "";
		services.clear();
		GCMPlugin.GPS_FROM_SERVICE = new String[5][4];
		LocationService.locationManager = null;
		setStatic(NewLocationService.class, "gpsSlot", 0);
		setStatic(Geofence.class, "gps", new String[5][3]);
		setStatic(Geofence.class, "gpsSlot", 0);
		setStatic(SmartScheduler.class, "instance", null);
		return server;
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** A fresh start: begin(), then launch(grant). */
	static ApplicateProject startApp(boolean grant) throws Exception {
		begin();
		return launch(grant);
	}

	/** ApplicateProject through create/start/resume, the permissions answered as given. */
	static ApplicateProject launch(boolean grant) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the device's own permission definitions, which Robolectric's package manager lacks
		for (String permission : PERMISSIONS) {
			PermissionInfo info = new PermissionInfo();
			info.name = permission;
			info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
			shadowOf(app.getPackageManager()).addPermissionInfo(info);
		}
		ActivityController<ApplicateProject> controller = Robolectric.buildActivity(ApplicateProject.class).setup();
		int[] results = new int[PERMISSIONS.length];
		if (grant) {
			shadowOf(app).grantPermissions(PERMISSIONS);
		} else {
			shadowOf(app).denyPermissions(PERMISSIONS);
			java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
		}
		controller.get().onRequestPermissionsResult(124, PERMISSIONS, results);
		idle();
		return controller.get();
	}

	/** Creates and starts each service the app asked to start, as Android would. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static List<String> runStartedServices() throws Exception {
		List<String> names = new ArrayList<>();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class cls = Class.forName(intent.getComponent().getClassName());
			services.add(Robolectric.buildService(cls, intent).create().startCommand(0, services.size() + 1));
			names.add(cls.getSimpleName());
		}
		idle();
		return names;
	}

	/** Results a plug-in sent, in order; keeps the callback like the page does. */
	static class Results extends CallbackContext {
		final List<PluginResult> results = new ArrayList<>();

		Results() {
			super("cb", null);
		}

		@Override
		public synchronized void sendPluginResult(PluginResult result) {
			results.add(result);
		}

		synchronized PluginResult last() {
			return results.isEmpty() ? null : results.get(results.size() - 1);
		}

		String lastMessage() {
			PluginResult r = last();
			return r == null ? null : r.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? r.getStrMessage() : r.getMessage();
		}
	}

	static CordovaPlugin plugin(Activity activity, String service) {
		SystemWebView webView = activity.findViewById(100);
		return webView.getCordovaWebView().getPluginManager().getPlugin(service);
	}

	/** Runs Plugin.action with the JSON args as cordova.exec would; the results come as they are sent. */
	static Results exec(Activity activity, String service, String action, String rawArgs) throws Exception {
		Results results = new Results();
		plugin(activity, service).execute(action, rawArgs, results);
		idle();
		return results;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets the main looper and the background threads run until the condition holds (10 s at most). */
	static boolean waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
