package com.brisaria.blackberry.app;

/**
 * The signed-in user's values, set by GCMPlugin's "user" action.
 */
public class CommonUtilities {

	public static String APP_VERSION;
	public static String USER_ID = "";
	public static String PASS_ID;
	public static String Account_Name;
	public static String Account_Key;
	public static String Container;
	public static String Blob_Url;
}
