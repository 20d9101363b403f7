package com.brisaria.blackberry.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
public class LocationService extends Service {

	public static final String END_POINT = ReadPropertyFile.getProperty("SERVER_URL") + "/index?action=userLocationUpdate";

	static private final int TWO_MINUTES = 1000 * 60 * 2;
	static private final int TWENTY_MINUTES = 1000 * 60 * 20;
	static private final int THIRTY_MINUTES = 1000 * 60 * 30;

	public Context context;
	public MyLocationListener listener;
	public Location previousBestLocation = null;
	Intent intent;

	public static LocationManager locationManager;

	boolean gps_enabled = false;
	boolean network_enabled = false;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if(locationManager==null) {
		    locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		}
		// A new start replaces the listener of the one before.
		if (listener != null) {
			locationManager.removeUpdates(listener);
		}
		listener = new MyLocationListener();
		try {
			ContextCompat.checkSelfPermission(LocationService.this.context, android.Manifest.permission.ACCESS_FINE_LOCATION);
			if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, THIRTY_MINUTES,0, listener);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			if(locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, THIRTY_MINUTES,0, listener);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Determines whether one Location reading is better than the current
	 * Location fix
	 * 
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new
	 *            one
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation) {
		boolean boolResult = false;
		if (currentBestLocation == null) {
			// A new location is always better than no location
			boolResult = true;
		}else {

			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta >= TWENTY_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			// If it's been twenty minutes or more since the current location,
			// use the new location
			// because the user has likely moved
			if (isSignificantlyNewer) {
				boolResult = true;
				// If the new location is more than two minutes older, it must
				// be worse
			} else if (isSignificantlyOlder) {
				boolResult = false;
			} else {
				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(location.getProvider(),currentBestLocation.getProvider());

				// Determine location quality using a combination of timeliness
				// and accuracy
				if (isMoreAccurate) {
					boolResult = true;
				} else if (isNewer && !isLessAccurate) {
					boolResult = true;
				} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
					boolResult = true;
				}
			}
		}
		return boolResult;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (listener != null) {
			locationManager.removeUpdates(listener);
		}

		Log.v("STOP_LOCATIONSERVICE", "DONE");
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	public class MyLocationListener implements LocationListener {


		public void onLocationChanged(final Location loc) {
			Log.i("*", "Location changed");
			if (loc != null && isBetterLocation(loc, previousBestLocation) && !"".equals(CommonUtilities.USER_ID) && isOnline()) {
				Map<String, String> params = new HashMap<>();
				params.put("user", CommonUtilities.USER_ID);
				params.put("latitude", loc.getLatitude()+"");
				params.put("longitude", loc.getLongitude() + "");
				params.put("lastLocationTime",loc.getTime()+"");
				params.put("tokenUser", CommonUtilities.USER_ID);
				params.put("tokenPass", CommonUtilities.PASS_ID);

				previousBestLocation = loc;
				try {
					ServerUtilities.runAsync(END_POINT,params);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	}

}
