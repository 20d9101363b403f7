package com.brisaria.blackberry.app;

import android.app.Application;
import android.content.Context;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * The application: sets up crash reporting (ACRA) and keeps the application context.
 */
@ReportsCrashes(formKey = "")
public class ApplicateApp extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		ACRA.init(this);
	}

	public static Context getAppContext() {
		return context;
	}
}
