package com.brisaria.blackberry.app;

import static org.robolectric.Shadows.shadowOf;

import com.brisaria.blackberry.db.Database;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts ApplicateProject as a device would (permissions granted, the services it asks for run),
 * then runs each line "Plugin action [json-args]" of standard input as the page's cordova.exec
 * would, printing every result the plug-in sends.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSession {

	@Test
	public void run() throws Exception {
		ApplicateProject activity = AppHarness.startApp(true);
		SystemWebView webView = activity.findViewById(100);
		System.out.println("ApplicateProject started; entry page: " + shadowOf(webView).getLastLoadedUrl());
		System.out.println("Tables: " + Database.executeRawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"));
		System.out.println("Services started: " + AppHarness.runStartedServices());
		System.out.println("Type: Plugin action [json-args]   e.g. GCMPlugin getFilePath []");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		long clock = System.currentTimeMillis();
		while ((line = in.readLine()) != null) {
			// the device's clock moves with real time: its handlers' delayed work comes due
			AppHarness.advance(System.currentTimeMillis() - clock);
			clock = System.currentTimeMillis();
			String[] parts = line.trim().split("\\s+", 3);
			if (parts.length < 2) {
				continue;
			}
			final String call = parts[0] + "." + parts[1];
			CallbackContext callback = new CallbackContext(call, null) {
				@Override
				public void sendPluginResult(PluginResult result) {
					System.out.println(call + " -> " + PluginResult.StatusMessages[result.getStatus()] + ": " + result.getMessage());
				}
			};
			try {
				AppHarness.plugin(activity, parts[0]).execute(parts[1], parts.length > 2 ? parts[2] : "[]", callback);
			} catch (Exception e) {
				System.out.println(call + " failed: " + e);
			}
			for (int i = 0; i < 20; i++) {
				AppHarness.idle();
				Thread.sleep(50);
			}
		}
	}
}
