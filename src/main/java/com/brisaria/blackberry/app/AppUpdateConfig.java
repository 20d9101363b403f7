package com.brisaria.blackberry.app;

/**
 * A job that brings the app's version data up to date.
 */
public interface AppUpdateConfig {
	void executeService();
}
