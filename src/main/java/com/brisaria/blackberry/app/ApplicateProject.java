/*
 * Hosts a Cordova web app: on creation it loads the entry page, asks for the manifest's dangerous
 * permissions on API 23 and above (or starts the download and location services directly on older
 * devices), creates or migrates SQLite tables from a JSON schema, and launches background work for
 * push registration, remote config and the app-version fetch. A Google API client connects for
 * location, and onConnected then checks the device location settings, asking the user to enable
 * them when that can be resolved. Permission answers return to onRequestPermissionsResult, which
 * starts only the services whose permission is granted and, in strict mode, prompts again. The
 * static instance and mainContext let other classes reach the first activity and the application
 * context.
 */
package com.brisaria.blackberry.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.brisaria.blackberry.db.Database;
import com.brisaria.blackberry.db.SQLiteTableSchema;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import needle.Needle;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicateProject extends CordovaActivity implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code passed to startResolutionForResult in onConnected; this class's
     * onActivityResult only delegates to CordovaActivity, so no code here reacts to it.
     */
    static final int REQUEST_LOCATION = 199;
    public static boolean isLocationPermissionGranted = false;

    // We use logger for better debugging
    private static Logger logger = LoggerFactory.getLogger(ApplicateProject.class);
    /**
     * Assigned in onCreate only while still null, so a later activity instance leaves it pointing
     * at the first one.
     */
    protected static ApplicateProject instance = null;

    private GCMClientManager pushClientManager;
    private GoogleApiClient mGoogleApiClient = null;
    /**
     * The settings builder, pending result and location request are created on the first
     * onConnected call and reused on later connections.
     */
    private LocationSettingsRequest.Builder builder = null;
    private PendingResult<LocationSettingsResult> result = null;
    private LocationRequest mLocationRequest = null;
    String PROJECT_NUMBER;
    /**
     * Application context, rewritten by every onCreate; getAppContext returns null until the first
     * onCreate has run.
     */
    static Context mainContext ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that the services started below and any getAppContext callers see a
        // context.
        mainContext = getApplicationContext();


        if(instance == null)
            instance = this;

        PROJECT_NUMBER = Constants.SENDER_ID;
        super.loadUrl(Constants.ENTRY_PAGE);

        // On API 23 and above the services start from onRequestPermissionsResult once the user
        // answers, so only the request is made here.
        if (Build.VERSION.SDK_INT >= 23) {
            // Marshmellow version and above.
            requestPermissions(this);
        }
        else
        {
            // previous versions
            startService(new Intent(this, DownloadService.class));
            startService(new Intent(this, NewLocationService.class));
            if(Constants.PERIODIC_LOCATION_SERVICES_REQUIRED)
                startService(new Intent(this, LocationService.class));
        }


        // createNewTables is called on this instance once per schema entry, while the count and
        // raw-query calls below are static.
        Database database = new Database(getApplication().getBaseContext());

        SQLiteTableSchema tableSchemaObj = new SQLiteTableSchema();
        JSONObject schemaJsonObj = tableSchemaObj.tableSchema();
        // Each schema value is an object with query, indexReq, indexName, tableName and indexCols;
        // a missing field throws JSONException, which is caught per key, so the remaining tables
        // are still processed.
        Iterator<String> keyValue = schemaJsonObj.keys();
        while (keyValue.hasNext()){
            String key = keyValue.next();
            try {
                JSONObject tempObj = schemaJsonObj.getJSONObject(key);
                // indexReq goes through Boolean.parseBoolean, so any text other than "true" in any
                // case means no index.
                database.createNewTables(tempObj.get("query").toString(),Boolean.parseBoolean(tempObj.get("indexReq").toString()),tempObj.get("indexName").toString(),tempObj.get("tableName").toString(),tempObj.get("indexCols").toString());
                if(tempObj.get("tableName").toString().equalsIgnoreCase("latestUpdate")){
                    // An empty latestUpdate table clears lastUpdateNotification; a non-zero count
                    // leaves the flag as it was.
                    int count = Database.getCount("latestUpdate","");
                    if(count == 0){
                        Constants.lastUpdateNotification = false;
                    }
                }
                // The remote fetch happens only for this one client name, only while the
                // constantTable entry is being processed, and only when a network is available.
                if(Constants.CLIENT_NAME.equals("Whirlpool")){
                    if(tempObj.get("tableName").toString().equalsIgnoreCase("constantTable")){
                        if (isOnline()) {
                            new HttpAsyncTask().execute(ReadPropertyFile.getProperty("SERVER_URL") + "/index?action=fetchWhirlpoolIndexData&mobileAppSideReq=getAppUrlPropertiesData");
                        }
                    }
                }

                if(tempObj.get("tableName").toString().equalsIgnoreCase("AppsJobs")){

                    try{
                        logger.info("=====AppsJobs Schema check --> ");
                        String query = "SELECT COUNT(*) AS CNT FROM pragma_table_info('AppsJobs') WHERE name='lastUpdate';" ;
                        JSONArray resultArr = (JSONArray) Database.executeRawQuery(query);
                        if(resultArr != null && resultArr.length() > 0){
                            logger.info("=====AppsJobs Schema check (CNT) --> "+resultArr.getJSONObject(0).get("CNT"));
                            // A count of "0" marks an older table; the ALTER adds lastUpdate with
                            // default 'N/A', which existing rows then read. On the next start the
                            // count is "1", so the column is not added twice.
                            if(resultArr.getJSONObject(0).get("CNT").equals("0")){
                                query = "ALTER TABLE AppsJobs ADD COLUMN lastUpdate TEXT DEFAULT 'N/A'" ;
                                Database.executeRawQuery(query);
                            }
                        }
                    }catch (Exception e) {
                        logger.error("=====AppsJobs Schema check(Exception) -- ", e );
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                logger.error("Exception : ", e);
            }
        }

        // connect is asynchronous: onConnected or onConnectionFailed is called later on this
        // activity.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
        }
        mGoogleApiClient.connect();

        try {
            // The app's own versionName is stored in CommonUtilities.APP_VERSION for other code;
            // if the lookup fails, the earlier value stays.
            CommonUtilities.APP_VERSION = ApplicateProject.this.getPackageManager()
                    .getPackageInfo(ApplicateProject.this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Initialize Push client
        pushClientManager = new GCMClientManager(this, PROJECT_NUMBER);
        // After registration, a non-empty id is sent to the server through
        // ServerUtilities.runAsync, but only when online; an empty id or no network skips the
        // send, and an IOException is only printed.
        pushClientManager.registerIfNeeded(new GCMClientManager.RegistrationCompletedHandler() {
            @Override
            public void onSuccess(String registrationId, boolean isNewRegistration) {
                logger.info("GCM Registration Successfully Done.. "+registrationId+" and isNewRegistration "+isNewRegistration);
                if (!registrationId.isEmpty()) {
                    // There is Registration ID available
                    try {
                        if (isOnline()) {
                            ServerUtilities.runAsync(registrationId);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(String ex) {
                super.onFailure(ex);
                logger.info("GCM Registration Failed..");
            }
        });

        // The static receiver held by LocationServiceRestarterBroadcaster keeps one registration:
        // a recreated activity replaces the earlier one.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(LocationServiceRestarterBroadcaster.mMessageReceiver);
        // LocalBroadcastManager delivers "FETCHLOCATION_OREO" broadcasts from within this app's
        // process only.
        LocalBroadcastManager.getInstance(this).
                registerReceiver(LocationServiceRestarterBroadcaster.mMessageReceiver,
                        new IntentFilter("FETCHLOCATION_OREO"));

        // for loading remote config online remote values
        RemoteConfigImpl remoteConfig = new RemoteConfigImpl();
        remoteConfig.loadConfigOnBackgroundThread();
        // the server's version data of this app, kept in App_version
        Needle.onBackgroundThread().execute(new Runnable() {
            @Override
            public void run() {
                new FetchAndUpdateAppVersion().executeService();
            }
        });

    }

    /**
     * Routes the next activity result to the given plugin through the Cordova interface.
     */
    public void setActivityResultCallback(CordovaPlugin plugin) {
        cordovaInterface.setActivityResultCallback(plugin);
    }

    /**
     * Registers the plugin for the result before launching; keepRunning is cleared only when a
     * plugin is waiting, and a null command leaves it unchanged.
     */
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        cordovaInterface.setActivityResultCallback(command);
        if (command != null) {
            keepRunning = false;
        }
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent intent) {
        super.onActivityResult(requestCode,resultCode,intent);
    }

    /**
     * Returns false when there is no active network; a network that is still connecting already
     * counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }


    /**
     * Sorts the permission names from a permission result. Ones that can still be asked for are
     * collected and requested again after OK, and ones that are denied without a rationale trigger
     * an information dialog. Granted permissions with no rationale fall through both branches. For
     * example, CAMERA denied with a rationale plus STORAGE denied permanently gives rationaleCount
     * 1 and neverAskAgainCalled true, so both dialogs are shown.
     */
    public void checkAndGrantPermission(String[] permissions){

        int rationaleCount = 0;
        boolean neverAskAgainCalled = false;
        List<String> permissionsToRequest = new ArrayList<>();

        for(int i=0;i<permissions.length;i++)
        {
            // Skip the "Location" entry
            if(permissions[i].equalsIgnoreCase("Location")){
                continue;
            }


            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale( this, permissions[i] );

            if (showRationale) {

                // Case 1: Permission was denied, but may still be asked for again.

                rationaleCount +=1;
                permissionsToRequest.add(permissions[i]);

            } else if (checkSelfPermission( permissions[i] ) != PackageManager.PERMISSION_GRANTED) {

                // Case 2: Permission was denied and Never Ask Again was pressed.
                // Now we cannot use native dialog via requestPermissions(). We will not show native dialog here
                // User can change permission from App Settings

                neverAskAgainCalled = true;

            }
        }

        // Neither dialog can be cancelled by the user, so OK is the only way out of each.
        if(rationaleCount > 0){
            // Some permissions were denied and can be requested again.
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle("Need Permission");
            builder.setMessage("This app will not work properly if these permissions are not provided. Kindly grant them.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    // The re-request uses code 100, but onRequestPermissionsResult ignores the
                    // code, so the answer takes the same path again and strict mode keeps
                    // prompting while a permission is still denied with a rationale.
                    ActivityCompat.requestPermissions(ApplicateProject.this, permissionsToRequest.toArray(new String[0]), 100);
                }
            });
            builder.show();
        }


        if(neverAskAgainCalled){
            // Permissions are denied and 'Never Ask Again' button is pressed'
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle("Permissions Not Granted");
            builder.setMessage("Some permissions are not granted.App may not work properly.You can enable them by going to your Settings>Installed App>'App Name'>Permissions");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        }

    }

    /**
     * True only when the StrictPermissionsRequire property equals "true" in any case; a missing
     * entry or any read failure is logged and gives false.
     */
    public boolean isStrictPermissionEnable(){
        boolean strict = false;
        try {
            String chk = ReadPropertyFile.getAllProperty().get("StrictPermissionsRequire").toString();
            if (!chk.equalsIgnoreCase("") && chk.equalsIgnoreCase("true")) {
                strict = true;
            }
        }catch (Exception ex){
            logger.error("Exception in isStrictPermissionEnable :"+ex.getMessage());
        }
        return strict;
    }

    @Override
    public void onConnected(Bundle bundle) {
        try {
            // The pending settings check is kept in a field, so a reconnect attaches a new
            // callback to the same result instead of building a new request.
            if (result == null) {
                mLocationRequest = LocationRequest.create();
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
                builder.setAlwaysShow(true); //this is the key ingredient

                result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

            }

            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

                @Override
                public void onResult(LocationSettingsResult result) {
                    final Status status = result.getStatus();

                    // SUCCESS does nothing, RESOLUTION_REQUIRED opens the system dialog under
                    // REQUEST_LOCATION, SETTINGS_CHANGE_UNAVAILABLE shows a toast, and any other
                    // code is ignored.
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            // All location settings are satisfied. The client can initialize location
                            // requests here.

                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. But could be fixed by showing the user
                            // a dialog.
                            try {
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().
                                status.startResolutionForResult(ApplicateProject.this, REQUEST_LOCATION);


                            } catch (IntentSender.SendIntentException e) {
                                // Log the error only.
                                logger.error("Exception in onConnected(ApplicateProject) :"+e.getMessage());
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // Location settings are not satisfied. However, we have no way to fix the
                            // settings so we won't show the dialog.
                            Toast.makeText(ApplicateProject.this, "Location is disabled",
                                    Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            });
        }catch (Exception e){
            logger.error(e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        // onCreate always creates the client before this runs, so disconnect is called on a
        // non-null client before Cordova's own teardown.
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    /**
     * Suspension and failure are ignored: no reconnect is tried and no settings check runs.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


    public static Context getAppContext() {
        return mainContext;
    }

    /**
     * Request code for the first dangerous-permission request made from onCreate.
     */
    final private int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;


    /**
     * Requests every dangerous permission declared in the manifest in one call; for a manifest
     * with INTERNET, ACCESS_FINE_LOCATION and CAMERA, only the last two are requested because
     * INTERNET is not dangerous. If the package lookup fails, the error is logged and no request
     * is made, so no services start.
     */
    private void requestPermissions(Context mContext) {
        try {
            List<PermissionInfo> mDangerousPermissions = getDangerousPermissions(mContext);
            String[] PermissionsArray = new String[mDangerousPermissions.size()];
            int i = 0;
            for (PermissionInfo permission : mDangerousPermissions) {
                PermissionsArray[i] = permission.name;
                i++;
            }
            ActivityCompat.requestPermissions(this, PermissionsArray, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            logger.error("Exception :" ,e);
        }
    }

    /**
     * Masking protectionLevel with PROTECTION_MASK_BASE removes the flag bits, so a dangerous
     * permission that also carries extra flags still matches; names that cannot be resolved are
     * logged and skipped.
     */
    public static List<PermissionInfo> getDangerousPermissions(Context mContext) throws PackageManager.NameNotFoundException {
        List<PermissionInfo> mDangerousPermissions = new ArrayList<>();

        PackageManager packageManager = mContext.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (packageInfo.requestedPermissions != null) {
            for (String requestedPermission : packageInfo.requestedPermissions) {
                // Get info for the permission and check that it is "dangerous". Only dangerous
                // permissions are handled by the permissions model.
                try {
                    PermissionInfo permissionInfo = packageManager.getPermissionInfo(requestedPermission, 0);
                    final int basePermissionType = (permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE);
                    switch (basePermissionType) {
                        case PermissionInfo.PROTECTION_DANGEROUS: {
                            mDangerousPermissions.add(permissionInfo);
                        }
                        break;
                    }
                } catch (PackageManager.NameNotFoundException ignored) {
                    logger.error("NameNotFoundException : ", ignored);
                }
            }
        }
        return mDangerousPermissions;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The request code and grantResults are not used: services start according to the current
        // grant state, so each result, whether from code 124 or 100, may call startService again
        // for a service that is already running.
        if(isStrictPermissionEnable())
            checkAndGrantPermission(permissions);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            startService(new Intent(getAppContext(), NewLocationService.class));
            if (Constants.PERIODIC_LOCATION_SERVICES_REQUIRED)
                startService(new Intent(getAppContext(), LocationService.class));
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            startService(new Intent(getAppContext(), DownloadService.class));
        }

        // Passing the result on to CordovaActivity lets Cordova plugins receive permission answers
        // as well.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }
}
