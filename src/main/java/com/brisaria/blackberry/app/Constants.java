package com.brisaria.blackberry.app;

/**
 * This class contains application configuration, read through
 * ReadPropertyFile.
 */
public class Constants {

	/**
	 * SERVER URL: production server url
	 */
	public static final String SERVER_URL = "https://appserver.example/genericserver/";

	/**
	 * CLIENT NAME: The name of the client for which app is being build.
	 */
	public static final String CLIENT_NAME = ReadPropertyFile
			.getProperty("CLIENT_NAME");

	/**
	 * Files Folder Name: Seeds folder name to store all the html files along
	 * with configuration files.
	 */
	public static final String Files_Folder_Name = ReadPropertyFile
			.getProperty("Files_Folder_Name");

	/**
	 * APP_CONFIG_FILE_NAME: Configuration file name where application having
	 * install /downlaod time configuration.
	 */
	public static final String APP_CONFIG_FILE_NAME = ReadPropertyFile
			.getProperty("APP_CONFIG_FILE_NAME");

	/**
	 * APPJOBS_FILE_NAME: Configuration file name where application having all
	 * the jobs which will be used to download/update the application.
	 */
	public static final String APPJOBS_FILE_NAME = ReadPropertyFile
			.getProperty("APPJOBS_FILE_NAME");

	/**
	 * LOGS_FILE_NAME: Name of log file name in which application logs will be
	 * stored.
	 */
	public static final String LOGS_FILE_NAME = ReadPropertyFile
			.getProperty("LOGS_FILE_NAME");

	/**
	 * APPJOBS_COPY_FILE: Application Jobs file Copy name
	 */
	public static final String APPJOBS_COPY_FILE = ReadPropertyFile
			.getProperty("APPJOBS_COPY_FILE");

	/**
	 * ENTRY_PAGE: Name of the entry page which will be loaded at application
	 * start time.
	 */
	public static final String ENTRY_PAGE = ReadPropertyFile
			.getProperty("ENTRY_PAGE");

	/**
	 * SENDER_ID: Push notification sender id.
	 */
	public static final String SENDER_ID = ReadPropertyFile
			.getProperty("SENDER_ID");

	/**
	 * PACKAGE_NAME:Your app Package Name.
	 */
	public static final String PACKAGE_NAME = ReadPropertyFile
			.getProperty("PACKAGE_NAME");

	/**
	 * LOGS_KEEPING_DURATION: No. of days application logs will be kept.
	 */

	public static final int LOGS_KEEPING_DURATION = Integer
			.parseInt(ReadPropertyFile.getProperty("LOGS_KEEPING_DURATION"));

	/**
	 * CRENDENTIAL_ENCRYPKEY: Credential encryption key.
	 */
	public static final String CRENDENTIAL_ENCRYPKEY = ReadPropertyFile
			.getProperty("CRENDENTIAL_ENCRYPKEY");

	/**
	 * DEFAULT_DOWNLOAD_THREAD_COUNT: No. of threads to be used to download
	 * application files from server.
	 */

	public static final int DEFAULT_DOWNLOAD_THREAD_COUNT = Integer
			.parseInt(ReadPropertyFile
					.getProperty("DEFAULT_DOWNLOAD_THREAD_COUNT"));

	/**
	 * XML_NODE_UNLOCK_THRESHOLD: No. of nodes user can edit
	 * 
	 */

	public static final int XML_NODE_UNLOCK_THRESHOLD = Integer
			.parseInt(ReadPropertyFile
					.getProperty("XML_NODE_UNLOCK_THRESHOLD"));

	/**
	 * REQIDIGNORE: Set to true to avoid storing Review ID in Picture so that
	 * user can take photo with same review ID again
	 */
	public static final boolean REQIDIGNORE = Boolean
			.parseBoolean(ReadPropertyFile.getProperty("REQIDIGNORE"));

	/**
	 * Not final, so it can be changed at runtime. Boolean.parseBoolean yields true only for "true"
	 * in any letter case, so a missing or misspelled value reads as false.
	 */
	public static boolean lastUpdateNotification = Boolean
			.parseBoolean(ReadPropertyFile
					.getProperty("lastUpdateNotification"));

	/**
	 * Not final and parsed like the flag above: anything other than "true" in any letter case,
	 * including null, gives false.
	 */
	public static boolean XML = Boolean.parseBoolean(ReadPropertyFile
			.getProperty("XML"));
	/**
	 * PERIODIC_LOCATION_SERVICES_REQUIRED: Set to true to enable periodic location services
	 */
	public static boolean PERIODIC_LOCATION_SERVICES_REQUIRED = Boolean
			.parseBoolean(ReadPropertyFile
					.getProperty("PERIODIC_LOCATION_SERVICES_REQUIRED"));

	/**
	 * Final, so it is fixed once the class loads. A missing value reads as false.
	 */
	public static final boolean isupdatedUI = Boolean
			.parseBoolean(ReadPropertyFile.getProperty("isupdatedUI"));

	/**
	 * Minimum time of customer in outlet between start visit and end visit.
	 */
	public static long MIN_TIME_IN_OUTLET = Long.parseLong(ReadPropertyFile
			.getProperty("MIN_TIME_IN_OUTLET"));
	
	/**
	 * Integer.parseInt throws NumberFormatException on null or non-numeric text. Any parse failure
	 * in these static initializers stops Constants from loading: the first use throws
	 * ExceptionInInitializerError and later uses throw NoClassDefFoundError. Keep every numeric
	 * property present and numeric in the property file.
	 */
	public static final int Push_Notification_Txt_Length = Integer.parseInt(ReadPropertyFile.getProperty("Push_Notification_Txt_Length"));
	
	/** Notification time limit. */
	public static long maxTime = Long.parseLong(ReadPropertyFile.getProperty("maxTime"));
	
	/**
	 * isSqliteEnabled : Switching on & off Sqlite database
	 */
	public static boolean isSqliteEnabled = true;
}
