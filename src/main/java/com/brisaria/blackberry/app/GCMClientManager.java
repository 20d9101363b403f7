/*
 * Keeps the push registration id in private SharedPreferences together with the app version it was
 * made for. registerIfNeeded answers synchronously from that cache. Otherwise it registers on a
 * Needle background thread, stores the id and version, and calls back on the main thread. Failures
 * reach onFailure, which by default only logs the message.
 */
package com.brisaria.blackberry.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import needle.Needle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets the push registration id: the one stored for this app version, or a new one registered in
 * the background and stored.
 */
public class GCMClientManager {

	static Logger log = LoggerFactory.getLogger(GCMClientManager.class);

	private static final String PREFERENCES = "GCMClientManager";
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	private Context context;
	private String projectNumber;

	public GCMClientManager(Context context, String projectNumber) {
		// The application context is held so the manager does not keep a passed-in activity alive.
		this.context = context.getApplicationContext();
		this.projectNumber = projectNumber;
	}

	public static abstract class RegistrationCompletedHandler {
		public abstract void onSuccess(String registrationId, boolean isNewRegistration);

		public void onFailure(String ex) {
			log.error("Push registration failed: " + ex);
		}
	}

	/** A stored id answers at once; a new one answers on the main thread. */
	public void registerIfNeeded(final RegistrationCompletedHandler handler) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// String.valueOf turns an unset APP_VERSION into "null", so it still compares as a fixed
		// string.
		final String appVersion = String.valueOf(CommonUtilities.APP_VERSION);
		String regId = prefs.getString(PROPERTY_REG_ID, "");
		// Both checks must hold. An empty id or a version differing from the stored one, including
		// a missing stored version, forces a new registration.
		if (!regId.isEmpty() && appVersion.equals(prefs.getString(PROPERTY_APP_VERSION, null))) {
			handler.onSuccess(regId, false);
			return;
		}
		Needle.onBackgroundThread().execute(new Runnable() {
			@Override
			public void run() {
				try {
					final String newId = GoogleCloudMessaging.getInstance(context).register(projectNumber);
					// commit writes synchronously on the background thread, before the callback is
					// posted, so a later call finds the new id.
					prefs.edit().putString(PROPERTY_REG_ID, newId).putString(PROPERTY_APP_VERSION, appVersion).commit();
					Needle.onMainThread().execute(new Runnable() {
						@Override
						public void run() {
							handler.onSuccess(newId, true);
						}
					});
				} catch (final Exception e) {
					// The exception's message may be null, and onFailure receives it as is.
					Needle.onMainThread().execute(new Runnable() {
						@Override
						public void run() {
							handler.onFailure(e.getMessage());
						}
					});
				}
			}
		});
	}
}
