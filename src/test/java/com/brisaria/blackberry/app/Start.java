package com.brisaria.blackberry.app;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The app's start: runs AppSession (ApplicateProject under Robolectric, with the stub server).
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.brisaria.blackberry.app.Start
 */
public class Start {
	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(AppSession.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
