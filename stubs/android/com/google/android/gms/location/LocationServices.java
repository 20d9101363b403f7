/* Stand-in for Google Play services, an on-device service that does not run here: only the members the app calls. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/** Settings checks and fused location, both read from the device's LocationManager. */
public class LocationServices {

    public static final Object API = "LocationServices.API";
    public static final SettingsCheck SettingsApi = new SettingsCheck();
    public static final FusedLocation FusedLocationApi = new FusedLocation();

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static class SettingsCheck {
        /**
         * SUCCESS when the GPS provider is on, RESOLUTION_REQUIRED when it is off and
         * SETTINGS_CHANGE_UNAVAILABLE when the device has no GPS provider.
         */
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
            LocationManager manager = manager(client);
            int code = !manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)
                    ? LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE
                    : manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    ? LocationSettingsStatusCodes.SUCCESS : LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
            return new PendingResult<LocationSettingsResult>(new LocationSettingsResult(new Status(code)));
        }
    }

    public static class FusedLocation {
        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        /** The most accurate last known fix of the device's providers, or null. */
        public Location getLastLocation(GoogleApiClient client) {
            Location best = null;
            for (String provider : manager(client).getProviders(true)) {
                Location location = manager(client).getLastKnownLocation(provider);
                if (location != null && (best == null || location.getAccuracy() < best.getAccuracy())) {
                    best = location;
                }
            }
            return best;
        }

        /** Fixes of the GPS and network providers reach the listener on the main thread. */
        public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener forward = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            listeners.put(listener, forward);
            for (String provider : manager(client).getAllProviders()) {
                if (provider.equals(LocationManager.GPS_PROVIDER) || provider.equals(LocationManager.NETWORK_PROVIDER)) {
                    manager(client).requestLocationUpdates(provider, request.getInterval(), 0, forward, Looper.getMainLooper());
                }
            }
        }

        public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forward = listeners.remove(listener);
            if (forward != null) {
                manager(client).removeUpdates(forward);
            }
        }
    }
}
