/*
 * Keeps a service receiving fused location updates and publishing each fix to shared state.
 * onCreate builds the GoogleApiClient, onStartCommand connects it, and onConnected then requests
 * updates every 30 seconds (5 seconds at fastest, high accuracy) once both location permissions
 * are granted. Each fix is written into a five-slot ring in GCMPlugin.GPS_FROM_SERVICE that
 * OutletDistanceCalculator reads, may signal a waiting dialog to close, and, when the
 * ApplicateGeofence preference IS_ENABLE is set, is passed to a new Geofence. On destruction the
 * service broadcasts a restart request that LocationServiceRestarterBroadcaster answers by
 * starting it again.
 */
package com.brisaria.blackberry.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;

/**
 * Implimentation of interface how to should work with locaton updates from
 * GoogleLocation api (fused location)
 *
 * We need interface GoogleApiClient.ConnectionCallbasck to listen for connection with googleapiclient
 *
 * For getting location updates we need LocationListener
 */

public class NewLocationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private static final String LOGSERVICE="#######";


    /**
     * Next row of GCMPlugin.GPS_FROM_SERVICE to overwrite; static, so the ring position carries
     * over to a new service instance in the same process.
     */
    private static int gpsSlot=0;

    private LocationRequest mLocationRequest = null;
    private static Context locationContext;
    private GoogleApiClient mGoogleApiClient = null;
    /**
     * Set from the FetchPopup extra; when true, the next fix sends one FetchLocation=false
     * broadcast and clears it.
     */
    private static boolean fetchPopup = false;


    @Override
    public void onCreate() {
        super.onCreate();
        buildGoogleApiClient();
        Log.i(LOGSERVICE, "onCreate");
        locationContext = getApplicationContext();


    }

    /**
     * create googleapiclient instance fused location
     */
    protected synchronized void buildGoogleApiClient() {
        // Built once per instance; onStartCommand uses mGoogleApiClient without a null check,
        // which holds because the system calls onCreate before it.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addOnConnectionFailedListener(this)
                    .addConnectionCallbacks(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LOGSERVICE, "onStartCommand");
        // If already connected, the client reconnects, so onConnected fires again and requests
        // updates anew; otherwise it opens the connection.
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.reconnect();
        } else {
            mGoogleApiClient.connect();
        }
        try{
            // A null intent arrives when the system recreates this sticky service; an action of
            // STOP removes the foreground notification, while any other action puts the service in
            // the foreground.
            if(intent!=null && intent.getAction()!=null) {
                if (intent.getAction().equalsIgnoreCase("STOP")) {
                    stopForeground(true);
                } else {
                    runForeground();
                }
            }
            SharedPreferences pref = getSharedPreferences("ApplicateGeofence", 0);
            SharedPreferences.Editor edit = pref.edit();
            // The geofence preference overrides STOP: with IS_ENABLE true the service returns to
            // the foreground even right after stopForeground.
            if (pref.getBoolean("IS_ENABLE", false)) {
                runForeground();
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        if(intent!=null) {
            if (intent.hasExtra("FetchPopup")) {
                fetchPopup = intent.getBooleanExtra("FetchPopup", false);
            }
        }


        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent, which the checks above tolerate.
        return START_STICKY;
    }


    /**
     * callback on google api is connected
     * @param bundle
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.i(LOGSERVICE, "onConnected" + bundle);
        if( ContextCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        }
        // Called even without permissions; startLocationUpdate checks them itself and requests
        // nothing when either is missing.
        startLocationUpdate();
    }


    @Override
    public void onConnectionSuspended(int i) {
        Log.i(LOGSERVICE, "onConnectionSuspended " + i);
    }

    @Override
    public void onLocationChanged(Location location) {
        if(fetchPopup) {
            // API level 25 and above use an in-process LocalBroadcastManager broadcast; lower
            // levels send a system-wide RestartLocationService broadcast, which
            // LocationServiceRestarterBroadcaster handles by restarting this service and, seeing
            // FetchLocation false, dismissing the GPSPlugin dialog.
            if (Build.VERSION.SDK_INT > 24) {
                Intent broadcastIntent = new Intent("FETCHLOCATION_OREO");
                broadcastIntent.putExtra("FetchLocation", false);
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            }else{
                Intent broadcastIntent = new Intent("RestartLocationService");
                broadcastIntent.putExtra("FetchLocation", false);
                sendBroadcast(broadcastIntent);
            }
            // Cleared so only the first fix after a FetchPopup request sends the signal.
            fetchPopup = false;
        }
        LatLng coordinate = new LatLng(location.getLatitude(), location.getLongitude());

        // Row layout: 0 latitude, 1 longitude, 2 accuracy in meters, 3 wall-clock time of receipt
        // in milliseconds, all stored as strings.
        GCMPlugin.GPS_FROM_SERVICE[gpsSlot][0]=""+location.getLatitude();
        GCMPlugin.GPS_FROM_SERVICE[gpsSlot][1]=""+location.getLongitude();
        GCMPlugin.GPS_FROM_SERVICE[gpsSlot][2]=""+location.getAccuracy();
        GCMPlugin.GPS_FROM_SERVICE[gpsSlot][3]=""+ Calendar.getInstance().getTimeInMillis();
        // Advances 0,1,2,3,4,0 and so on, so the five most recent fixes are kept and the oldest
        // row is overwritten; the array needs at least five rows.
        gpsSlot=(gpsSlot+1)%5;

        SharedPreferences pref = getApplicationContext().getSharedPreferences("ApplicateGeofence", 0);
        SharedPreferences.Editor edit = pref.edit();
        if ( pref.getBoolean("IS_ENABLE", false)) {
            runForeground();
            // A new Geofence is built for every fix, using the stored RADIUS string or 500.0 when
            // none is saved.
            new Geofence(getApplicationContext(), pref.getString("RADIUS", "500.0"), location).onLocationChanged(location);
        }
    }






    @Override
    public void onDestroy() {
        Log.i(LOGSERVICE, "Service destroys here");
        // Updates are removed and the client disconnected only while it is connected.
        if (mGoogleApiClient.isConnected()) {
            stopLocationUpdate();
            mGoogleApiClient.disconnect();
        }
        try{
            // These broadcasts carry no FetchLocation extra, so receivers only restart the service
            // without touching the dialog.
            if (Build.VERSION.SDK_INT > 24) {
                Intent broadcastIntent = new Intent("FETCHLOCATION_OREO");
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            }
            else{
                Intent broadcastIntent = new Intent("RestartLocationService");
                sendBroadcast(broadcastIntent);
            }
            SharedPreferences pref = getSharedPreferences("ApplicateGeofence", 0);
            SharedPreferences.Editor edit = pref.edit();
            if ( pref.getBoolean("IS_ENABLE", false)) {
                runForeground();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(LOGSERVICE, "onConnectionFailed ");
        // Retries the connection at once on each failure.
        mGoogleApiClient.reconnect();
    }


    /**
     * here we can set how should work updates
     */

    private void initLocationRequest(){
        // Created on first use and then reused, so later calls to startLocationUpdate keep the
        // same 30-second interval, 5-second fastest interval and high-accuracy priority.
        if(mLocationRequest==null){
            mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(30000); // milisencond
            mLocationRequest.setFastestInterval(5*1000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }

    }

    /**
     * starting location updates by setting parametrs from initLocation
     */
    private void startLocationUpdate(){
        initLocationRequest();
        if( ContextCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            // Registers this service as the listener, so fixes arrive in onLocationChanged until
            // stopLocationUpdate removes it.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,mLocationRequest,this);
        }
    }

    /**
     * stop getting location updates
     */
    private void stopLocationUpdate(){
        // Called only from onDestroy, while the client is connected.
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient,this);
    }




    /**
     * Promotes the service to the foreground with an ongoing notification titled by the
     * CLIENT_NAME property (default Sample App); tapping it opens ApplicateProject in a fresh
     * task. The fixed id lets repeated calls from onStartCommand, onLocationChanged and onDestroy
     * reuse one notification slot.
     */
    private void runForeground() {
        try{
            Intent notificationIntent = new Intent(this, ApplicateProject.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            notificationIntent.setAction("START");
            String clientName=ReadPropertyFile.getAllProperty().optString("CLIENT_NAME","Sample App");
            Notification notification = new NotificationCompat.Builder(this).setContentTitle(clientName).setTicker(clientName)
                    .setContentText("Process running for location").setSmallIcon(R.drawable.notificationicon)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
                    .setContentIntent(pendingIntent).setOngoing(true).build();

            startForeground(330, notification);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
