/*
 * Answers the page's questions about the device as JSON strings or booleans. It covers build and
 * carrier facts with the installed app version, a granted flag for each requested permission, and
 * whether the clock is set from the network. It can also open the system date settings screen.
 */
package com.brisaria.blackberry.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import org.apache.cordova.CordovaInterface;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the page asks of the device: its details, which permissions it has, its clock setting.
 */
public class DeviceDetails {

	public String getdeviceDetails(TelephonyManager telephonyManager, CordovaInterface cordova) throws Exception {
		Context context = cordova.getActivity();
		JSONObject details = new JSONObject();
		details.put("manufacturer", Build.MANUFACTURER);
		details.put("model", Build.MODEL);
		details.put("osVersion", Build.VERSION.RELEASE);
		details.put("sdkVersion", Build.VERSION.SDK_INT);
		details.put("operatorName", telephonyManager.getNetworkOperatorName());
		// The version name is read from the package info of the activity's own package.
		details.put("appVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		return details.toString();
	}

	/** JSON of permission -> granted. */
	public String hasPermissions(Context context, String[] permissions) throws JSONException {
		JSONObject granted = new JSONObject();
		for (String permission : permissions) {
			// Each permission name becomes a key, so duplicates collapse into one entry. An empty
			// array yields "{}".
			granted.put(permission, ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
		}
		return granted.toString();
	}

	public boolean isTimeAutomatic(Context context) {
		// The default of 0 makes a missing setting read as manual time.
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
	}

	public void goToDateSetting(Context context) {
		Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
		// NEW_TASK lets startActivity work when the context is not an Activity, such as the
		// application context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
