/*
 * Cordova plugin that answers three JavaScript actions about location. promptGPS shows a dialog
 * that keeps returning until GPS is on, gpsMode reports the system location mode while GPS is off,
 * and checkGPSEnabled reports whether GPS or network positioning applies. Once GPS is on,
 * NewLocationService is started, with a spinner dialog only when the user had to be prompted
 * first. The latest callback context is kept so onActivityResult can answer the most recent call.
 * An unknown action gets no reply, yet execute still returns true.
 */
package com.brisaria.blackberry.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.support.v4.content.ContextCompat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GPSPlugin extends CordovaPlugin {

	/**
	 * Each execute call overwrites this, so activity results go only to the most recent call's
	 * callback.
	 */
	protected CallbackContext callbackContext;
	PluginResult.Status SUCCESS = PluginResult.Status.OK;

	/**
	 * Set when the turn-on-GPS dialog is shown and cleared once the spinner appears, so the
	 * spinner follows a prompt only once.
	 */
	private boolean showProgressDialog = false;

	/**
	 * Static, so it holds the spinner most recently shown by any instance.
	 */
	protected static ProgressDialog dialog = null;

	/* Custom User error codes */
	protected static final int ERROR_USER_DISAGREED = 4;
	Logger log = LoggerFactory.getLogger(GPSPlugin.class);

	@Override
	public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
		this.callbackContext = callbackContext;

		if (action.equalsIgnoreCase("promptGPS")) {
			try {
				
				cordova.getActivity().getApplicationContext();
				enableGPSAlert();
				// "Y" is sent as soon as the dialog is shown or the service started, not after the
				// user turns GPS on.
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, "Y"));
			} catch (Exception e) {
				log.error("Exception in prmoptGPS :" + e.getMessage());
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "N"));
			}
		}else if (action.equalsIgnoreCase("gpsMode")) {

			boolean gps_enabled = false;
			int mode =0;
			LocationManager manager = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
			try {
				// A device with no GPS provider at all counts as enabled and gets a plain OK.
				if (manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
					mode = getLocationMode();
					gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				} else{
					gps_enabled = true;
				}
			} catch (Exception e) {
				log.error("Exception in gpsMode :" + e.getMessage());
			}

			// OK without a message means GPS is on; otherwise the message carries the numeric mode
			// as text, which is "0" when it could not be read.
			if (gps_enabled) {
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
			} else {
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, ""+mode));
			}
		}else	if (action.equals("checkGPSEnabled")) {
			boolean gps_enabled = false;
			LocationManager manager = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
			try {
				// Without a GPS provider, the answer is "NETWORK".
				if (manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {

					gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				}

			} catch (Exception e) {
				log.error("Exception in checkGPSEnabled :" + e.getMessage());
			}

			if (gps_enabled) {

				callbackContext.sendPluginResult(new PluginResult(SUCCESS, "GPS"));

			} else {
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, "NETWORK"));
			}

		}
		return true;
	}
	
	public int getLocationMode() {
		int mode = 0;
		try {
			// A missing setting leaves the mode at 0.
			mode = Settings.Secure.getInt(cordova.getActivity().getApplicationContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
		} catch (SettingNotFoundException e) {
		}
		return mode;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			String result = "Y";
			// With no result intent the answer stays "Y"; any exception, for example from missing
			// extras, also sends "Y".
			if (data != null) {
				result = data.getExtras().getString("isGPSOn");
			}

			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
		} catch (Exception e) {
			try{
				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "Y"));
			}catch (Exception ex) {
				log.error("Exception in onActivityResult :" + ex.getMessage());
			}
			e.printStackTrace();
		}
	}

	public void enableGPSAlert() {

		// Without location permission a dialog leading to settings is shown and nothing else
		// happens on this call.
		boolean flag = checkLocationPermission();
		if (flag) {
			LocationManager locationManager = (LocationManager) cordova.getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
			// Rechecked on each press of the dialog button, because the button calls this method
			// again; the dialog cannot be cancelled, so it keeps coming back until GPS is on.
			if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				showProgressDialog = true;
				AlertDialog.Builder builder;
				// From Lollipop on, the dialog uses the Material alert theme.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					builder = new AlertDialog.Builder(cordova.getActivity(), android.R.style.Theme_Material_Dialog_Alert);
				} else {
					builder = new AlertDialog.Builder(cordova.getActivity());
				}
				builder.setTitle("Application Requires GPS")
						.setMessage("Your device's GPS is turned off. Kindly turn it on.")
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								enableGPSAlert();
							}
						}).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).show();
			} else {
				// A prompt was shown earlier, so this location fetch gets a visible spinner;
				// otherwise the service starts silently.
				if (showProgressDialog) {
					fetchLocationByShowingPopup();
				} else {
					cordova.getActivity().getApplicationContext().startService(new Intent(cordova.getActivity().getApplicationContext(), NewLocationService.class));
				}

			}
		}
	}

	public boolean checkLocationPermission() {

		// Prompts only when both coarse and fine are denied; either one granted is enough.
		if ((ContextCompat.checkSelfPermission(ApplicateApp.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				&& (ContextCompat.checkSelfPermission(ApplicateApp.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
			AlertDialog.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				builder = new AlertDialog.Builder(cordova.getActivity(), android.R.style.Theme_Material_Dialog_Alert);
			} else {
				builder = new AlertDialog.Builder(cordova.getActivity());
			}
			builder.setTitle("Attention !!!")
					.setMessage("You have not granted location permissions.Application may not work properly.")
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// open the app's settings page so the user can grant the permission
							try {
								Intent intent = new Intent();
								intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								Uri uri = Uri.fromParts("package", cordova.getActivity().getApplicationContext().getPackageName(), null);
								intent.setData(uri);
								cordova.getActivity().startActivity(intent);
							} catch (Exception ex) {
								log.error("Exception in checkLocationPermission :" + ex.getMessage());
							}
						}
					}).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).show();

			return false;
		} else {
			return true;
		}
	}

	public void fetchLocationByShowingPopup() {

		Intent intent = new Intent(cordova.getActivity().getApplicationContext(), NewLocationService.class);
		// The FetchPopup flag marks a service start that comes with the spinner.
		intent.putExtra("FetchPopup", true);
		cordova.getActivity().getApplicationContext().startService(intent);
		dialog = new ProgressDialog(cordova.getActivity());
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage("Fetching location. Please Wait...");
		dialog.setIndeterminate(true);
		// Touching outside the spinner dismisses it.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		// Reset so that a later call without a prompt starts the service silently.
		showProgressDialog = false;
	}

}
