/*
 * Receives named actions from the Cordova JavaScript layer in execute and runs the matching native
 * Android work: queuing records and delete jobs, downloading and deleting files, reading location
 * and connectivity, registering for push messages, reading and rebuilding database tables, keeping
 * geofence preferences and sending support tickets. Most branches answer once through the supplied
 * callback context, while JAVADB keeps its callback open and camera hands it to CameraActivity.
 * Shared state lives in static helpers such as JobsQueue, DownloadService, Constants and
 * CommonUtilities, and in the static GPS_FROM_SERVICE table, which this class only reads. Every
 * call that doesn't return from its branch reaches a common tail that stores the callback context
 * and handles the "user" action, which saves credentials and starts a one-off background location
 * upload through registerTimerTask.
 */
package com.brisaria.blackberry.app;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Debug;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.CellInfoGsm;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.brisaria.blackberry.db.Database;
import com.brisaria.blackberry.db.SQLiteTableSchema;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.acra.ACRA;
import org.apache.commons.lang.StringUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GCMPlugin extends CordovaPlugin {

    /**
     * Status codes for the plugin; the state field starts at 0, which equals STOPPED.
     */
    private static final int INITIALIZING = 1;
    private static final String LOG_TAG = "TTS";
    private static final int STARTED = 2;
    private static final int STOPPED = 0;

    /**
     * Set in the tail of execute before the "user" action is handled, so the background task in
     * registerTimerTask replies to the context of the latest call that reached the tail.
     */
    private CallbackContext callbackContext;
    /**
     * Holds the running location-upload task; onPostExecute sets it back to null when the task
     * finishes.
     */
    AsyncTask<Void, Void, Void> mRegisterTask;
    private CallbackContext startupCallbackContext;
    private int state = 0;
    
    /**
     * Short aliases for the two statuses used in most replies below.
     */
    PluginResult.Status SUCCESS = PluginResult.Status.OK;
    PluginResult.Status ERROR = PluginResult.Status.ERROR;
    
    private GCMClientManager pushClientManager;
    /**
     * Sender ID handed to GCMClientManager when the getRegisterationId action registers the
     * device.
     */
    String PROJECT_NUMBER =  Constants.SENDER_ID;
    /**
     * Last registration ID delivered to the getRegisterationId success handler; the reply in that
     * branch sends whatever this field holds when registerIfNeeded returns, so if the handler runs
     * later the caller receives the value from an earlier call, or the empty string.
     */
    String registeration = "";
    private static JSONArray messages = new JSONArray();
    /**
     * Five rows of four strings, read by getGPSThroughService as latitude, longitude, accuracy and
     * time; a row whose first column is null is skipped.
     */
    public static String[][] GPS_FROM_SERVICE = new String[5][4];
    Logger logger = LoggerFactory.getLogger(GCMPlugin.class);

    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getExtras().getString("message");
        }
    };

    /**
     * Dispatches on the action string; most names are compared ignoring case, but several branches
     * use equals and need the exact spelling. The method returns true on every path except the
     * "user" action while offline, so an unknown action is never reported to Cordova as invalid
     * and simply gets no reply.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, 
            final CallbackContext callbackContext) {
		boolean result = false;
		
		if(action.equalsIgnoreCase("saveInventoryXML")) {
			result = true;
			try {
		    	 // Positional layout of args: entry i is stored under requiredInfo[i], and any
		    	 // missing position becomes "N/A" through optString instead of throwing.
		    	 String[] requiredInfo = new String[] {"details","targetUrl","postParametrName", 
             			"imageURIAttribute", "date", "isEditalbeNode", "currDate", "upChoice" , "nodeID",
     					"userName","categoryName","logCategory","pKey","fKey"};
		    
      	    JSONObject json = new JSONObject();

      	    for (int i = 0; i < requiredInfo.length; i++) {
				json.put(requiredInfo[i], args.optString(i, "N/A"));
			}
      	    
      	    // Replaces the string copy of isEditalbeNode with the raw Boolean; a missing entry
      	    // throws JSONException and a non-Boolean one throws ClassCastException, and both land
      	    // in the catch below, which replies ERROR.
      	    json.put(requiredInfo[5], (Boolean) args.get(5));
      	    json.put("methodName", "serializeData");
      	    // postType is the postParametrName argument at index 2; these get calls throw when an
      	    // index is absent, which also ends in the ERROR reply.
      	    String postType = args.get(2).toString();
      	    String upChoice = args.get(7).toString();
      	    String nodeID = args.get(8).toString(); 
      	    String details = args.get(0).toString();
      	    String reqId = "";
      	    
			// With REQIDIGNORE off, the request ID is the first key name of
			// details.objects[0].data; for example details {"objects":[{"data":{"R42":{}}}]} gives
			// reqId "R42".
			if(!Constants.REQIDIGNORE) {				
				JSONObject jsonObj = new JSONObject(details);         		 			
				JSONArray jsonArr = jsonObj.getJSONArray("objects");
				JSONObject objectsJson = jsonArr.getJSONObject(0);
	       		JSONObject dataJsonObj =objectsJson.getJSONObject("data");
	       		reqId = dataJsonObj.names().getString(0);
			}else {
	       		 // nodeID comes from toString, so a JSON null arrives as the text "null" and is
	       		 // rejected like the empty string; the fallback ID is the current time in
	       		 // milliseconds as a decimal string.
	       		 if (nodeID != null && !nodeID.equals("") && !nodeID.equals("null")) {
	       			reqId = nodeID;
	       		 }else {
	       			reqId = System.currentTimeMillis() +"";
	       		 }
			}
				
			// Each new record starts as Pending, with "N/A" placeholders for its reason and blob
			// upload fields.
			json.put("postReqID", reqId);
			json.put("postStatus", "Pending");
			json.put("postReason", "N/A");
			json.put("postBlobUpload", "N/A");
			json.put("postBlobUploadURL", "N/A");
			
			boolean postImmediately = false;
			boolean pkeyStatus = true;
			// With no fKey, pkeyStatus stays true; with one, DataInventoryXML.checkPkeystatus
			// decides whether an immediate post is allowed.
			if(!json.getString("fKey").equals("N/A")){
				pkeyStatus = DataInventoryXML.checkPkeystatus(json.getString("fKey"));
			}				
			// An immediate post needs all three conditions: isOnline true, an upChoice of "Send"
			// in any case, and a true pkeyStatus. The engage fields go into json before addJob, so
			// the queued job already carries them.
			if(isOnline() && upChoice.equalsIgnoreCase("Send") && pkeyStatus) {
				postImmediately = true;
				json.put("engageStatus", "Y");
				json.put("engagedAt", System.currentTimeMillis() + "");
	      	} 	
			
			// The record is queued in every case, including when it is also posted at once;
			// postAsync runs after addJob with the same json object.
			JobsQueue.addJob(json);		
			
			if(postImmediately){
				ImmediatePostHelper iph = new ImmediatePostHelper();
				iph.postAsync(json, postType, reqId);
			}
			
			// result was set true at the top of this branch, so reaching this point sends a bare
			// OK; any exception above skips it and goes to the catch.
			if(result){
	      		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
	      	} else {
	      		callbackContext.sendPluginResult(new PluginResult(ERROR, "Failed to Send Data! Pls Try again"));
	      	}
		    } catch(Exception e){
		    	e.printStackTrace();
		    	callbackContext.sendPluginResult(new PluginResult(ERROR, "Failed to Send Data! Pls Try again"));
		    }
		    // Returns true even after the ERROR reply, so Cordova treats the action as handled in
		    // both cases.
		    return result;
		} else if(action.equalsIgnoreCase("getRegisterationId")) {
            try {
                pushClientManager = new GCMClientManager(cordova.getActivity(), 
                        PROJECT_NUMBER);
                // The success handler stores the ID in the registeration field and, when it is
                // non-empty and the device is online, passes it to ServerUtilities.runAsync; the
                // failure handler only logs and sends no reply.
                pushClientManager
                        .registerIfNeeded(new GCMClientManager.RegistrationCompletedHandler() {
                            @Override
                            public void onSuccess(String registrationId, boolean isNewRegistration) {
                                registeration = registrationId;
                                logger.info("GCM Registration Successfully Done.. " 
                                        + registrationId +" and isNewRegistration "+ isNewRegistration);
                                if(!registrationId.isEmpty()) {
                                    try
                                    {
                                        if(isOnline())
                                        {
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
                
                // This branch has no return, so after replying it also runs the common tail at the
                // end of execute.
                PluginResult.Status status = PluginResult.Status.OK;
                callbackContext.sendPluginResult(new PluginResult(status, registeration));
               
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(action.equalsIgnoreCase("deleteLogs")){
        	try{
        		// Builds a deleteSelectedNodes job from args index 1, leaving index 0 unread; the
        		// reply is OK once the job is queued, and an exception is only printed with no
        		// reply.
        		JSONObject deleteJson = new JSONObject();
        		deleteJson.put("methodName", "deleteSelectedNodes");
        		deleteJson.put("reqIdList",args.get(1).toString());
        		
        		JobsQueue.addJob(deleteJson);
        		PluginResult.Status status = PluginResult.Status.OK;
                callbackContext.sendPluginResult(new PluginResult(status));
        	} catch(Exception e){
        		e.printStackTrace();
        	}
        	return true;
        } else if(action.equalsIgnoreCase("download")) {
            try {
                String fileName = args.getString(0);
                String url = args.getString(1);
                String targetFilePath = args.getString(2);
                // Describes the download from args 0 to 2: file name, source URL and target
                // directory.
                FileDownloadData fd = new FileDownloadData();
                fd.setFileName(fileName);
                fd.setTargetDirectory(targetFilePath);
                fd.setUrl(url);
                
                // The job is handed to DownloadService.enque only when isDownloaded returns true
                // for this URL.
                if(DownloadService.isDownloaded(url)) {
                    DownloadService.enque(fd);
                }
               
                PluginResult.Status status = PluginResult.Status.OK;
                // The reply joins directory and name with no separator, so the directory argument
                // must end with one: "/sdcard/app/" plus "a.png" gives "/sdcard/app/a.png".
                callbackContext.sendPluginResult(new PluginResult(status, targetFilePath + fileName));
               
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else if(action.equalsIgnoreCase("removeCorruptedImage")) {
            try {
                String url = args.getString(0);
                String fileName = args.getString(1);
                String targetFilePath = args.getString(2);
                String filesize = args.getString(3);
                // args[2] is a full file path here and is cut to its parent directory, so
                // "/sdcard/app/img/a.png" becomes "/sdcard/app/img"; a bare name with no separator
                // gives null.
                try {
                    File file = new File(targetFilePath);
                    targetFilePath = file.getParent();
                } catch(Exception e) {
                    e.printStackTrace();
                }
                FileDownloadData fd = new FileDownloadData();
                fd.setFileName(fileName);
                fd.setTargetDirectory(targetFilePath);
                fd.setUrl(url);
                fd.setFilesize(filesize);
                // checkElementExist stops the same file from entering DownloaderQueue twice.
                if(DownloaderQueue.checkElementExist(fd) == false) {
                    DownloaderQueue.addJob(fd);
                }
               
                PluginResult.Status status = PluginResult.Status.OK;
                callbackContext.sendPluginResult(new PluginResult(status, "SUCCESS"));
               
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else if(action.equalsIgnoreCase("autoDeleteFiles")) {
            try{
                    JSONArray filesArray = args.getJSONArray(0);
                    for(int i = 0 ; i < filesArray.length() ; i++) {
                            String location = filesArray.get(i).toString();
                            if(location.contains("file://")) {
                                location = location.replace("file://", "");
                            }
                            File f = new File(location);
                            if( f != null && f.exists() ) {
                                f.delete();
                            }
                    }
                    callbackContext.sendPluginResult(new PluginResult(SUCCESS, "success"));  
            } catch (JSONException e) {
                    e.printStackTrace();
                    callbackContext.sendPluginResult(new PluginResult(SUCCESS, "failure"));
            } catch(Exception e) {
                    e.printStackTrace();
                    callbackContext.sendPluginResult(new PluginResult(SUCCESS, "failure"));
            }
        } else if(action.equalsIgnoreCase("size")) {
            // Replies with the file length in bytes as text, for example "2048", or "0" when the
            // file is missing or an error occurs.
            try{
                String location = args.getString(0);
                if(location.contains("file://")) {
                    location = location.replace("file://", "");
                }
                File f = new File(location);
                long length = 0 ;
                if( f != null && f.exists() ) {
                    length = f.length();
                }
                callbackContext.sendPluginResult(new PluginResult(SUCCESS, "" + length));
            } catch(Exception e){
                e.printStackTrace();
                    callbackContext.sendPluginResult(new PluginResult(SUCCESS, "0"));
            }
        } else if(action.equalsIgnoreCase("check")) {
            // Replies "true" or "false" as text, as reported by DownloadService.isDownloaded for
            // the URL.
            try {
                String url = args.getString(0);
                PluginResult.Status status = PluginResult.Status.OK;
                boolean isDownloaded = DownloadService.isDownloaded(url);
                callbackContext.sendPluginResult(new PluginResult(status, "" + isDownloaded));
               
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else if(action.equalsIgnoreCase("checkongoingdownload")) {
            try {
                JSONObject downloadObject = new JSONObject(args.getString(0));
                String filepath = downloadObject.getString("path");
                if(filepath.contains("file://")) {
                    filepath = filepath.replace("file://", "");
                }
                File f = new File(filepath);
                long length = f.length();
                downloadObject.put("currSize", length);
                downloadObject.put("path", filepath);
                callbackContext.sendPluginResult(new PluginResult(SUCCESS, downloadObject.toString()));
            } catch(Exception e){
                e.printStackTrace();
                    callbackContext.sendPluginResult(new PluginResult(SUCCESS, "null"));
            }
        } else if(action.equalsIgnoreCase("queuesize")) {
            // Replies with the size of DownloadService.downloadHistory as text.
            try {
                    PluginResult.Status status = PluginResult.Status.OK;
                    callbackContext.sendPluginResult(new PluginResult(status, "" + DownloadService.downloadHistory.size()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else if(action.equalsIgnoreCase("deleteNotificationFile")) {
            // Deletes externalStorage/clientFolder/contentType/contentName from args 2, 0 and 1;
            // this branch sends no reply.
            try{
                String contentType = args.getString(0);
                String contentName = args.getString(1);
                String clientFolderName = args.getString(2);

                String filepath = Environment.getExternalStorageDirectory().getPath() + "/" + clientFolderName + "/" + contentType + "/" + contentName;
                try{
                    File file = new File(filepath);
                    if(file != null && file.exists() ){
                        file.delete();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        } else if(action.equals("notificationXml")){
        	try{
        		DownloadService.notificationConfig(args.getString(0));
        	} catch(Exception e){
        		e.printStackTrace();
        	}
        } else if(action.equalsIgnoreCase("getNotfFilePath")){
            try{
                // Replies with the external storage root followed by a slash.
                String filepath = Environment.getExternalStorageDirectory().getPath() + "/";
                if(filepath != null) {
                    callbackContext.sendPluginResult(new PluginResult(SUCCESS, "" + filepath));
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        } else if(action.equalsIgnoreCase("camera")){
            // args[1] equal to "true" in any case turns selfie mode on; any other value, or an
            // exception such as a missing index, leaves it off, and args[0] is not read.
            try{
                if( args != null && args.length() != 0 ) {
                    String selfiMode = args.getString(1);  
                    if(selfiMode != null && selfiMode.equalsIgnoreCase("true")) {    
                        CameraActivity.setSelfiMode(true);    
                    } else {
                        CameraActivity.setSelfiMode(false);
                    }
                }            
            } catch(Exception e){
                CameraActivity.setSelfiMode(false);
                e.printStackTrace();
            }
            
            try{
                // The callback context and activity must be placed in CameraActivity's static
                // fields before startActivity so the new activity can find them; no reply is sent
                // from here.
                Intent intent = new Intent(cordova.getActivity(), CameraActivity.class);
                CameraActivity.callbackContext = callbackContext;
                CameraActivity.mActivity = cordova.getActivity();
                cordova.getActivity().startActivity(intent);
            } catch(Exception e){
                e.printStackTrace();
            }
            return true;
        } else if(!action.equalsIgnoreCase("messages")) {
        	// Replies OK when the GPS provider is enabled and also when the device has no GPS
        	// provider at all; ERROR only when a GPS provider exists and is switched off.
        	if (action.equals("isGPSEnabled")){
        		boolean gps_enabled = false;
        		LocationManager manager = (LocationManager) cordova.getActivity().getSystemService( Context.LOCATION_SERVICE );
        		
        		try{
        			if( manager.getAllProviders().contains( LocationManager.GPS_PROVIDER )){
                		gps_enabled = manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
                	} else {
                		gps_enabled = true;
                	}
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        		
        		PluginResult gpsresult;
        		if(gps_enabled){
        			gpsresult= new PluginResult(PluginResult.Status.OK);
        		} else {
        			gpsresult= new PluginResult(PluginResult.Status.ERROR);
        		}
        		callbackContext.sendPluginResult(gpsresult);
        	} else if(action.equals("redirectToSettings")){
        		launchGpsSettings();
        	} else if(action.equals("Status")){
        		boolean gps_enabled = false;
        		LocationManager manager = (LocationManager) cordova.getActivity().getSystemService( Context.LOCATION_SERVICE );
        		
        		try{
        			if( manager.getAllProviders().contains( LocationManager.GPS_PROVIDER )){
                		gps_enabled = manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
                	}
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        		
        		if(gps_enabled){
        			callbackContext.sendPluginResult(new PluginResult(SUCCESS, "GPS"));
        		} else {
        			callbackContext.sendPluginResult(new PluginResult(SUCCESS, "NETWORK"));
        		}
        	} else if(action.equals("netDate")){
        		try{
        			Location location = null;
	        		if(Constants.PERIODIC_LOCATION_SERVICES_REQUIRED) {
	        			if( LocationService.locationManager.getAllProviders().contains( LocationManager.GPS_PROVIDER )){
	        			  location = LocationService.locationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER );
	        			}
	                    if(location == null && LocationService.locationManager.getAllProviders().contains( LocationManager.NETWORK_PROVIDER )) {
	                        location = LocationService.locationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
	                    }
	            	} else {
	            		LocationManager locationManager = (LocationManager) cordova.getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	            		if(locationManager.getAllProviders().contains( LocationManager.GPS_PROVIDER )) {
	            			location = locationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER );
	            		}
	                    if(location == null && locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
	                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	                    }
	            	}
	            
	                if(location != null) {                
	                    long netwrkTm = location.getTime();
	                    callbackContext.sendPluginResult(new PluginResult(SUCCESS, "" + netwrkTm));
	                }
        		} catch(Exception e) {
        			e.printStackTrace();
        		}
        	} else if(action.equalsIgnoreCase("getdeviceID")) {
                PluginResult.Status status = PluginResult.Status.OK;
                try {
                    final JSONObject jso = new JSONObject();
                    /**
                     * Constructing PushClientManager class
                     * which wraps Google Cloud Messaging Client
                     * functionality.
                     */
                    GCMClientManager pushClientManager = new GCMClientManager(cordova.getActivity(), 
                            Constants.SENDER_ID);

                    pushClientManager
                            .registerIfNeeded(new GCMClientManager.RegistrationCompletedHandler() {

                                @Override
                                public void onSuccess(String registrationId, boolean isNewRegistration) {
                                    if (!isNewRegistration) {
                                        try {
                                            jso.put("regId", 
                                                    registrationId);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        try {
                                            jso.put("regId", "");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                    callbackContext.sendPluginResult(new PluginResult(status, jso.toString())); 
                }catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(action.equalsIgnoreCase("userNameInCrashReport")){
                try {
                    ACRA.getErrorReporter().putCustomData("userName", args.getString(0));
                    callbackContext.sendPluginResult(new PluginResult(SUCCESS));
                }catch (Exception e) {
                    e.printStackTrace();
                }
            } else if(action.equalsIgnoreCase("getEncryptedData")) {				
				try {
					// Replies with the result of CrenDentialEncryption.encrypt on args[0]; a
					// failure is only printed and no reply is sent.
					CrenDentialEncryption encryption = new CrenDentialEncryption();
					String encrypted = encryption.encrypt(args.getString(0));
					callbackContext.sendPluginResult(new PluginResult(SUCCESS, "" + encrypted));
				} catch (Exception e) {
					e.printStackTrace();			
				}
			} else if(action.equalsIgnoreCase("deleteFile")) {
				// Each name in args[0] is resolved against the same base directory that
				// getFilePath reports; with Files_Folder_Name "docs", "a.pdf" becomes
				// externalStorage/Android/data/PACKAGE_NAME/docs/a.pdf. Missing files are skipped
				// and no reply is sent.
				try {
						JSONArray json = args.getJSONArray(0);
						String filepath = "";
                        if(Constants.Files_Folder_Name == null) {
                            filepath= Environment.getExternalStorageDirectory().getPath() + "/";
                        } else {
                            filepath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + Constants.PACKAGE_NAME+"/"+Constants.Files_Folder_Name+"/";
                        }	
						for(int i = 0; i < json.length(); i++) {
                                String filePathReal = filepath + json.get(i).toString();
                                try{
                                    File file = new File(filePathReal);
                                    if(file != null && file.exists() ){
                                        file.delete();
                                    }
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                        }
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if(action.equalsIgnoreCase("getFilePath")) {
				try{
					// The base directory is the external storage root when Files_Folder_Name is
					// null, otherwise the app's Android/data folder under PACKAGE_NAME plus that
					// folder name, always ending with a slash.
					String filepath = "";
                    if(Constants.Files_Folder_Name == null) {
                        filepath= Environment.getExternalStorageDirectory().getPath() + "/";
                    } else {
                        filepath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + Constants.PACKAGE_NAME+"/"+Constants.Files_Folder_Name+"/";
                    }
					if(filepath != null) {
						callbackContext.sendPluginResult(new PluginResult(SUCCESS, "" + filepath));
					}
				} catch (Exception e) {
					e.printStackTrace();			
				}
			 } else if(action.equalsIgnoreCase("getdeviceDetails")) {
				try{
					TelephonyManager telephonyManager = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);				
					// Replies with the device description text that DeviceDetails.getdeviceDetails
					// builds from the telephony manager and the Cordova interface.
					DeviceDetails devdetail = new DeviceDetails();				
					String deviceInfo = devdetail.getdeviceDetails(telephonyManager,cordova);
					callbackContext.sendPluginResult(new PluginResult(SUCCESS, "" + deviceInfo));
				} catch (Exception e){
					e.printStackTrace();			
				}			
			} else if(action.equalsIgnoreCase("dateSettingRedirect")) {
				// Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK,
				// because that context has no task of its own; this branch sends no reply.
				Intent i = new Intent(Settings.ACTION_DATE_SETTINGS);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				cordova.getActivity().getApplicationContext().startActivity(i);
			} else if(action.equalsIgnoreCase("getRamDetails")) {
				try{
					 Context context = cordova.getActivity().getApplicationContext();
					 context = cordova.getActivity().getApplicationContext();
					 ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
					 List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
					 Map<Integer,String>  pidMap = new TreeMap<Integer,String>();
					 for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procInfos){
						 pidMap.put(runningAppProcessInfo.pid,runningAppProcessInfo.processName);
					 }
					 Collection<Integer> keys = pidMap.keySet();

					for(int key : keys) {
						 int pids[] = new int[1];
						 pids[0] = key;
						 Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(pids);
						 for(Debug.MemoryInfo pidMemoryInfo: memoryInfoArray) {
					       		 String.format("** MEMINFO in pid %d [%s] **\n",pids[0],pidMap.get(pids[0]));
							 pidMemoryInfo.getTotalPrivateDirty();
							 pidMemoryInfo.getTotalPss();
							 pidMemoryInfo.getTotalSharedDirty();
						 }
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			} else if(action.equalsIgnoreCase("getGPS")) {
				// Among enabled providers, keeps the last known fix with the smallest accuracy
				// radius; min starts at 50000, so fixes with accuracy of 50000 m or more are never
				// chosen. With GPS at 12 m and network at 40 m, the GPS fix wins. The reply is
				// "lat~lng~acc~alt", all zeros when nothing qualifies.
				LocationManager manager = (LocationManager) cordova.getActivity().getSystemService( Context.LOCATION_SERVICE );
				List<String> providers = manager.getProviders( true );
				double lat=0.0d,lng=0.0d,acc=0.0d,alt=0.0d;
				double min = 50000;
			    for (String provider : providers) {
					Location l = manager.getLastKnownLocation( provider);
					if (l == null) {
						continue;
					}
					if (l != null && min > l.getAccuracy()) {						 
						lat = l.getLatitude();					
						lng = l.getLongitude();
						acc = l.getAccuracy();
						alt = l.getAltitude();		
						min = acc;
					}
				}	      
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, "" + lat+"~"+lng+"~"+acc+"~"+alt));
			} else if(action.equalsIgnoreCase("saveOrsend")) {
				try {
					// Takes every substring between double quotes in args[0], so the text
					// ["R1","R2"] yields R1 and R2, and queues one changeAttributeValue job per ID
					// that sets uploadChoice to "Send". No reply is sent.
					String[] nodeArr = StringUtils.substringsBetween(args.get(0).toString(), "\"", "\"");
					for(int i = 0; i < nodeArr.length; i++) {
						JSONObject SaveOrSendUpdater = new JSONObject();
						SaveOrSendUpdater.put("methodName", "changeAttributeValue");
						SaveOrSendUpdater.put("reqID", nodeArr[i]);
						SaveOrSendUpdater.put("attributeName", "uploadChoice");
						SaveOrSendUpdater.put("attributeValue", "Send");
					    JobsQueue.addJob(SaveOrSendUpdater);
					}
				} catch (JSONException e) {					
					e.printStackTrace();
				}	
			} else if (action.equalsIgnoreCase("networkStrength")){
				try {
					ConnectivityManager conMgr = (ConnectivityManager) cordova
							.getActivity().getSystemService(
									Context.CONNECTIVITY_SERVICE);
					boolean connected = false;
					if (conMgr.getActiveNetworkInfo() != null
							&& conMgr.getActiveNetworkInfo().isAvailable()
							&& conMgr.getActiveNetworkInfo().isConnected()) {
						connected = true;
					}

					if (connected) {
						if (conMgr.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
							WifiManager wifiManager = (WifiManager) cordova
									.getActivity().getApplicationContext()
									.getSystemService(Context.WIFI_SERVICE);
							int wifiState = wifiManager.getWifiState();
							if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
								for (ScanResult scanResult : wifiManager
										.getScanResults()) {
									if (scanResult.BSSID.equals(wifiManager
											.getConnectionInfo().getBSSID())) {
										int difference = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(),scanResult.level) * 100 / scanResult.level;
									}
								}
							}
						} else if (conMgr.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE) {
								TelephonyManager telephonyManager = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
								if (telephonyManager.getAllCellInfo() != null)
									((CellInfoGsm) (telephonyManager
											.getAllCellInfo().get(0)))
											.getCellSignalStrength().getDbm();
								else
									((NeighboringCellInfo) (telephonyManager
											.getNeighboringCellInfo().get(0)))
											.getRssi();
								PhoneStateListener listener = new PhoneStateListener() {
									@Override
									public void onSignalStrengthsChanged(SignalStrength signalStrength) {
										signalStrength.getGsmSignalStrength();
										// one reading a call: the listener stops after it
										telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
										super.onSignalStrengthsChanged(signalStrength);
									}
								};
								telephonyManager.listen(listener,PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}		
			} else if (action.equals("redirectToAppStore")){
				// Opens the store page for PACKAGE_NAME through launchAppStore; no reply is sent.
				launchAppStore();
			} else if (action.equals("checkNetworkStatus")){
				// Stricter than isOnline: here the active network must be both available and
				// connected, while isOnline also accepts a network that is still connecting. The
				// reply is "true" or "false" as text.
				ConnectivityManager conMgr = (ConnectivityManager) cordova.getActivity().getSystemService (Context.CONNECTIVITY_SERVICE);
				boolean status = false;
				
				if( conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable()  && conMgr.getActiveNetworkInfo().isConnected()){
					status = true;
				}
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, "" + status));
			} else if(action.equals("latestUpdate")) {
				// Read-once: all latestUpdate rows are read, then all are deleted and the pending
				// flag cleared, so a second call returns an empty array until new rows arrive.
				// Reading must come before the delete.
				JSONArray jsonArr = Database.readRecords("latestUpdate", "");
			    Database.delete("latestUpdate", "");
			    Constants.lastUpdateNotification = false;
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, jsonArr));
			} else if(action.equals("latestUpdateRequired")) {
				// Replies with the current lastUpdateNotification flag as a boolean.
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, Constants.lastUpdateNotification));
			} else if(action.equals("fetchAppsJob")){
			
				String whereClause = "";
				JSONObject condition = null;
				try{
					if (args.length() > 0){			
						condition = args.getJSONObject(0);
					}
					
					// Each key of the condition object becomes column = 'value', with single
					// quotes doubled and joined by AND, in the order the key iterator gives. For
					// example {"status":"Pending","name":"O'Neil"} gives WHERE status = 'Pending'
					// AND name = 'O''Neil'.
					if(condition != null){
						whereClause = "WHERE ";
						Iterator<String> keys = condition.keys();
						while(keys.hasNext()) {
						    String columnName =  keys.next();
						    whereClause = whereClause + columnName + " = '" +condition.getString(columnName).replace("'", "''")+"'";
					        
					        if(keys.hasNext()){
					        	whereClause = whereClause + " AND ";
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// The ordering clause is always appended; with no condition the clause is just "
				// ORDER BY reqId DESC", so every AppsJobs row comes back newest request ID first.
				whereClause = whereClause + " ORDER BY reqId DESC";
				JSONArray jsonArr = Database.readRecords("AppsJobs", whereClause);
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, jsonArr));
			} else if(action.equals("fetchAppsJobwithCondition")){
				
				String whereClause = "";
				JSONObject condition = null;
				try{
					if (args.length() > 0){			
						condition = args.getJSONObject(0);
					}
					
					if(condition != null){												
						// Unlike fetchAppsJob, the caller's "condition" string is passed to
						// readRecords exactly as given, with no ORDER BY added; without arguments
						// the clause is empty.
						whereClause = condition.get("condition").toString();						
					}
				} catch(JSONException e){
                                                e.printStackTrace();
                                        }
				
				JSONArray jsonArr = Database.readRecords("AppsJobs", whereClause);
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, jsonArr));
			} else if(action.equalsIgnoreCase("geofenceTransitionHandler")){		
				try {		    
				    String callBackText = "";
		            // The geofence ID is split on "@@" and its third part is the place name shown
		            // to the user: "a@@b@@Store 5" on ENTER gives "Store 5 ENTERED". An ID with
		            // fewer than three parts throws, lands in the catch and sends no reply.
		            String GeoUniqueId = args.getString(0);
		            if(GeoUniqueId != null){
		                String key = args.getString(1);
		                GeofenceTransitionHandler gth = new GeofenceTransitionHandler();
		                if(key != null && key.equalsIgnoreCase("ENTER")) {
		                    String resp = gth.handleEnterTransition(GeoUniqueId);
		                    // handleEnterTransition returning "EMPTY" yields the already-entered
		                    // message; EXIT replies with whatever handleExitTransition returns,
		                    // and any other key replies with empty text.
		                    if(!resp.equals("EMPTY")) {
		                        callBackText = GeoUniqueId.split("@@")[2]+" ENTERED";
		                    } else {
		                        callBackText = "You've already entered "+GeoUniqueId.split("@@")[2];
		                    }
		                }else if(key != null && key.equalsIgnoreCase("EXIT")) {
		                    callBackText = gth.handleExitTransition(GeoUniqueId);
		                }
		            }
		            PluginResult.Status status = PluginResult.Status.OK;
		            callbackContext.sendPluginResult(new PluginResult(status, callBackText));	                  
		        }catch(Exception e){
		            e.printStackTrace();
		        }
		        return true;
		    } else if(action.equalsIgnoreCase("clientFilesConfiguration")) {
		    	try{
		    		// A JSON null arrives as the text "null", which selects the default property
		    		// set instead of a named client's.
		    		String client = args.get(0).toString();
		    		JSONObject ClientProperties = new JSONObject();
		    		if(client!=null && !client.equals("null")) {
		    			ClientProperties = ReadPropertyFile.getAllProperty(client);
		    		} else {
		    			ClientProperties = ReadPropertyFile.getAllProperty();
		    		}
		    		callbackContext.sendPluginResult(new PluginResult(SUCCESS, ClientProperties));
		        }catch(Exception e){
		            e.printStackTrace();
		        }
		    } else if(action.equalsIgnoreCase("readAppJobsTable")){
		    	
		    	try {					
		    		// For every table in the schema that exists: a table with rows is probed with
		    		// that table's dummyData record, and when the insert fails it is dropped,
		    		// recreated and refilled with the rows read beforehand. An empty table is
		    		// always dropped and recreated. Tables that don't exist are skipped, and the
		    		// reply is OK with empty text even after an exception.
		    		SQLiteTableSchema tableSch = new SQLiteTableSchema();
					JSONObject schemaJsonObj = tableSch.tableSchema();					
					Iterator<String> keyValues = schemaJsonObj.keys();
		            while(keyValues.hasNext()) {
		                String key = keyValues.next();				                    
		                JSONObject tempObj = schemaJsonObj.getJSONObject(key);
		                if(Database.checkExistingTables(tempObj.get("tableName").toString())) {
							JSONArray dataArr = Database.readRecords(tempObj.get("tableName").toString(),"");
							if(dataArr != null && dataArr.length() != 0) {
								// Probe the existing table with dummy data; rebuild it if the insert fails
								JSONArray jsonArr = new JSONArray();
								JSONObject dataObj = tempObj.getJSONObject("dummyData");
								jsonArr.put(dataObj);
								// insert returning -1 means the probe row didn't fit the current
								// table; on success the probe row is removed again with the
								// schema's deleteQuery.
								if(Database.insert(tempObj.get("tableName").toString(), jsonArr) != -1){
									String condi = tempObj.get("deleteQuery").toString();								
									Database.delete(tempObj.get("tableName").toString(), condi);
								} else {	
									if(dataArr != null && dataArr.length() > 0) {
										Database.dropTable(tempObj.get("tableName").toString());
										Database.createNewTables(tempObj.get("query").toString(), Boolean.parseBoolean(tempObj.get("indexReq").toString()), tempObj.get("indexName").toString(), tempObj.get("tableName").toString(), tempObj.get("indexCols").toString());
                                        // For one specific client name, recreating constantTable
                                        // while online also starts an HttpAsyncTask that fetches
                                        // index data from SERVER_URL.
                                        if(Constants.CLIENT_NAME.equals("Whirlpool")) {
                                            if(tempObj.get("tableName").toString().equalsIgnoreCase("constantTable")) {
                                                if(isOnline()){
                                                    HttpAsyncTask indexUrlAsyncTask = new HttpAsyncTask();
                                                    indexUrlAsyncTask.execute(ReadPropertyFile.getProperty("SERVER_URL") + "/index?action=fetchWhirlpoolIndexData&mobileAppSideReq=getAppUrlPropertiesData");
                                                }
                                            }
                                        }
										// Rows saved in dataArr before the drop are written back
										// into the new table; if latestUpdate ends up empty, the
										// pending flag is cleared.
										Database.insert(tempObj.get("tableName").toString(), dataArr);
										if(tempObj.get("tableName").toString().equalsIgnoreCase("latestUpdate") && (Database.getCount("latestUpdate", "") == 0)){
									    	Constants.lastUpdateNotification = false;
									    }
									}
								}
							} else {		 
								// An empty existing table is rebuilt from the schema query without
								// a probe, since there are no rows to keep.
								Database.dropTable(tempObj.get("tableName").toString());
								Database.createNewTables(tempObj.get("query").toString(), Boolean.parseBoolean(tempObj.get("indexReq").toString()), tempObj.get("indexName").toString(), tempObj.get("tableName").toString(), tempObj.get("indexCols").toString());
                                if(Constants.CLIENT_NAME.equals("Whirlpool")) {
                                        if(tempObj.get("tableName").toString().equalsIgnoreCase("constantTable")) {
                                                if(isOnline()){
                                                        HttpAsyncTask indexUrlAsyncTask = new HttpAsyncTask();
                                                        indexUrlAsyncTask.execute(ReadPropertyFile.getProperty("SERVER_URL") + "/index?action=fetchWhirlpoolIndexData&mobileAppSideReq=getAppUrlPropertiesData");
                                                }
                                        }
                                }	
								if(tempObj.get("tableName").toString().equalsIgnoreCase("latestUpdate") && (Database.getCount("latestUpdate", "") == 0)){
							    	Constants.lastUpdateNotification = false;
							    }
							}
		                }                               
		            }
				} catch (Exception e) {
					e.printStackTrace();
				}
				callbackContext.sendPluginResult(new PluginResult(SUCCESS, ""));
			} else if ("checkFilePathExistOrNot".equalsIgnoreCase(action)) {
				boolean fileExist = false;
				try {
					String location = args.getString(0);
					if (location.contains("file://")) {
						location = location.replace("file://", "");
					}
					File f = new File(location);
					if (f != null && f.exists()) {
						fileExist = true;
					}
					callbackContext.sendPluginResult(new PluginResult(SUCCESS,
							fileExist));
				} catch (Exception e) {
					e.printStackTrace();
				}
		    } else if("JAVADB".equalsIgnoreCase(action)) {
				
				try {					
					// args[0] goes to SQLiteOperations.executeSqliteOperations, and a null result
					// becomes empty text.
					Object object = SQLiteOperations.executeSqliteOperations(args.get(0));
					
					if(object == null) { 
						object = "" ; 
					}
					String value = object.toString() ;
				
				PluginResult resultPlugin = new PluginResult(SUCCESS,value);
				// keepCallback leaves the JavaScript callback registered, so the same callback ID
				// can receive further results after this one.
				resultPlugin.setKeepCallback(true);
				callbackContext.sendPluginResult(resultPlugin);					
				} catch (JSONException e) {
					e.printStackTrace();					
				}
				return true;
			} 
			else if("getGPSThroughService".equals(action)) {
				// Picks the row of GPS_FROM_SERVICE with the smallest accuracy below 200, making
				// up to 200 passes over the table while no row has been taken. Rows with accuracy
				// "35.0" and "80.0" give the 35.0 row. The accuracy column must parse as a double.
				// The reply is "lat~lng~acc~time", or ERROR with zeros when no row qualifies.
				String lat="0.0";
				String lng="0.0";
				String acc="0.0";
				String time="0.0";
				double accuracy = 200.0;
				
				int repeat = 0;
				while(lat=="0.0" && repeat < 200) {
					for(int j = 0; j < GPS_FROM_SERVICE.length; j++) {
						if((GPS_FROM_SERVICE[j][0] != null) && (accuracy > Double.parseDouble(GPS_FROM_SERVICE[j][2]))) {
						    lat = GPS_FROM_SERVICE[j][0];
                            lng = GPS_FROM_SERVICE[j][1];
                            acc = GPS_FROM_SERVICE[j][2];
								time = GPS_FROM_SERVICE[j][3];
						   accuracy = Double.parseDouble(GPS_FROM_SERVICE[j][2]);
						}
					}
					repeat++;
				}
				if(lat != "0.0") {
					callbackContext.sendPluginResult(new PluginResult(SUCCESS, "" + lat+"~"+lng+"~"+acc+"~"+time));
				} else {
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "" + lat+"~"+lng+"~"+acc+"~"+time));
				}
				
			} else if("NewLocationService".equals(action)) {
		            // Starts NewLocationService and replies "true"; the Reset geofence action
		            // sends the same service a STOP intent.
		            Context context = cordova.getActivity().getApplicationContext();
			    Intent i = new Intent(context.getApplicationContext(),NewLocationService.class);
		            context.startService(i);
		            callbackContext.sendPluginResult(new PluginResult(SUCCESS, "true"));
		    } 
		    else if("DOWNLOAD_IMAGE_IN_BACKGROUND".equalsIgnoreCase(action)) {
				// The download runs on an AsyncTask worker thread with args[0] cast to JSONObject
				// there, and SUCCESS is sent as soon as the task is scheduled, not when the
				// download ends.
				AsyncTask<Object, Void, Boolean> downloadTask=new AsyncTask<Object, Void, Boolean>(){
					@Override
					protected Boolean doInBackground(Object... param) {
						new DownloadImageInBackground((JSONObject)param[0]).run();
						return null;
					}
				};
				try {
					downloadTask.execute(args.get(0));				
					PluginResult resultPlugin = new PluginResult(SUCCESS,"SUCCESS");
					callbackContext.sendPluginResult(resultPlugin);		
						
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
		    else if("CHANGE_JAVA_CONFIGURATION".equals(action)) {
		    	try {
					// Only the key "enableSqliteConnection" changes anything, setting
					// isSqliteEnabled to true; any key, known or not, gets the SUCCESS reply.
					JSONObject jsonObj = (JSONObject)args.get(0);
					String key = jsonObj.getString("key");
					if("enableSqliteConnection".equals(key)) {
						Constants.isSqliteEnabled = true;
					}
					
					PluginResult resultPlugin = new PluginResult(SUCCESS,"SUCCESS");
					callbackContext.sendPluginResult(resultPlugin);
		    	} catch(Exception ex) {
		    		ex.printStackTrace();
		    	}
		    } 
		    else if("START_BACKGROUND_DATASYNC_ON_LOGIN".equals(action)) {
		    	try {
		    		// Runs DownloadService's background job with the application context, then
		    		// replies SUCCESS.
		    		new DownloadService().runBackgroundJobNow(cordova.getActivity().getApplicationContext());
					PluginResult resultPlugin = new PluginResult(SUCCESS,"SUCCESS");
					callbackContext.sendPluginResult(resultPlugin);
		    	}catch(Exception ex) {
		    		ex.printStackTrace();
		    	}    	
		    } 
			else if(action.equalsIgnoreCase("getdevicePermissionsInfo")) {				
				try{
					DeviceDetails devicDetail = new DeviceDetails();	
					// The nine permissions checked; the reply is whatever text
					// DeviceDetails.hasPermissions builds for them.
					String permissions[] = new String[]{
							Manifest.permission.ACCESS_WIFI_STATE,
							Manifest.permission.INTERNET,
							Manifest.permission.ACCESS_COARSE_LOCATION,
							Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
							Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.CAMERA,
							Manifest.permission.ACCESS_NETWORK_STATE,
							Manifest.permission.WRITE_EXTERNAL_STORAGE,
							Manifest.permission.READ_EXTERNAL_STORAGE
					};
					String devicePermissions = devicDetail.hasPermissions(cordova.getActivity().getApplicationContext(), permissions);
					callbackContext.sendPluginResult(new PluginResult(SUCCESS,""+devicePermissions));					
				}catch (Exception e) {
					e.printStackTrace();
					callbackContext.sendPluginResult(new PluginResult(ERROR,"Failed to get permissions"));
				}
			} else if(action.equalsIgnoreCase("automaticDateTime")) {
				// "true" opens the date settings, "false" replies with whether automatic time is
				// on, and anything else, including a missing argument, which optString turns into
				// "null", replies "true".
				String openSetting = args.optString(0, "null");
				if(openSetting.equalsIgnoreCase("true")) {
					DeviceDetails devicDetail = new DeviceDetails();
					devicDetail.goToDateSetting(cordova.getActivity().getApplicationContext());
					callbackContext.sendPluginResult(new PluginResult(SUCCESS,"true"));
				} else if(openSetting.equalsIgnoreCase("false")) {
					try{
						DeviceDetails devicDetail = new DeviceDetails();
						boolean timeAutomatic = devicDetail.isTimeAutomatic(cordova.getActivity().getApplicationContext());
						callbackContext.sendPluginResult(new PluginResult(SUCCESS,""+timeAutomatic));	
					}catch (Exception e) {
						e.printStackTrace();
						callbackContext.sendPluginResult(new PluginResult(ERROR,"Failed"));
					}
				} else {
					callbackContext.sendPluginResult(new PluginResult(SUCCESS,"true"));
				}
			} else if(action.equalsIgnoreCase("InitalizeOrResetGeofence")) {
				// Initialize writes preferences only the first time, when IS_ENABLE is false and
				// no USERNAME is stored, and then replies "true~SHOWINSTRUCTIONS"; later calls
				// reply just "true".
				if(args.optString(0, "").equalsIgnoreCase("Initialize")) {
					SharedPreferences pref = cordova.getActivity().getApplicationContext().getSharedPreferences("ApplicateGeofence", 0); // 0 - for private mode
					SharedPreferences.Editor editor = pref.edit();
					boolean enabled = pref.getBoolean("IS_ENABLE", false);
					String userName = pref.getString("USERNAME", null);
					if(enabled==false && userName==null) {
						editor.clear();
						editor.putBoolean("IS_ENABLE", true);
						editor.putString("USERNAME", args.optString(1,null));
						// A radius given as the text "null" and a missing radius both end as
						// "500.0": the missing case fails this equals test and then falls back to
						// optString's default.
						if(args.optString(2,"").equals("null")) {
							editor.putString("RADIUS", "500.0");
						} else {
							editor.putString("RADIUS", args.optString(2,"500.0"));
						}
						editor.commit();
						callbackContext.sendPluginResult(new PluginResult(SUCCESS,"true~SHOWINSTRUCTIONS"));
					} else {
						callbackContext.sendPluginResult(new PluginResult(SUCCESS,"true"));
					}
				} else if(args.optString(0, "").equalsIgnoreCase("Reset")) {
					SharedPreferences pref = cordova.getActivity().getApplicationContext().getSharedPreferences("ApplicateGeofence", 0); // 0 - for private mode
					SharedPreferences.Editor editor = pref.edit();
					// Reset clears the geofence preferences, empties the NewGeofence and OUTLET
					// tables and sends a STOP intent to NewLocationService.
					editor.clear();
					editor.commit();
					Database.executeRawQuery("DELETE FROM NewGeofence");
					Database.executeRawQuery("DELETE FROM OUTLET");
					Intent stopIntent = new Intent(cordova.getActivity().getApplicationContext(), NewLocationService.class);
					stopIntent.setAction("STOP");
					cordova.getActivity().getApplicationContext().startService(stopIntent);
					callbackContext.sendPluginResult(new PluginResult(SUCCESS,"true"));
				} else if(args.optString(0, "").equalsIgnoreCase("Status")){
					// Status replies with Geofence.getStatusOfOutlet for args[1], or for "NA" when
					// it is absent; an unknown sub-command replies ERROR "false".
					String op = Geofence.getStatusOfOutlet(args.optString(1, "NA"));
					callbackContext.sendPluginResult(new PluginResult(SUCCESS,op));
				} else {
					callbackContext.sendPluginResult(new PluginResult(ERROR,"false"));
				}
				
			} 
		    else if(action.equalsIgnoreCase("FetchOutletDistanceThroughJava")) {				
				// The reply is "true" whatever isEligibleToRun returns.
				OutletDistanceCalculator distanceCal = new OutletDistanceCalculator();
                distanceCal.isEligibleToRun();
                callbackContext.sendPluginResult(new PluginResult(SUCCESS,"true"));
		    }
		    else if("CREATE_FRESHDESK_TICKET".equals(action)) {
		    	try {
					// args[0] must be a JSONObject; the reply carries the ticket object returned
					// by CreateTicket, and any exception replies ERROR instead.
					JSONObject jsonObj = (JSONObject)args.get(0);
					CreateTicket ticketGenerate = new CreateTicket();
					JSONObject ticketObject = ticketGenerate.createTicket(jsonObj);
					PluginResult resultPlugin = new PluginResult(SUCCESS,ticketObject);
					callbackContext.sendPluginResult(resultPlugin);
		    	} catch(Exception ex) {
		    		PluginResult resultPlugin = new PluginResult(ERROR,"Ticket Creation Failed...!");
		    		callbackContext.sendPluginResult(resultPlugin);
		    		ex.printStackTrace();
		    	}
		    } 
		    else if("UPDATE_FRESHDESK_TICKET".equals(action)) {
		    	try {					
					// Same pattern as ticket creation, using updateTicket.
					JSONObject jsonObj = (JSONObject)args.get(0);
					CreateTicket ticketGenerate = new CreateTicket();
					JSONObject ticketObject = ticketGenerate.updateTicket(jsonObj);
					PluginResult resultPlugin = new PluginResult(SUCCESS,ticketObject);
					callbackContext.sendPluginResult(resultPlugin);
		    	} catch(Exception ex) {
		    		PluginResult resultPlugin = new PluginResult(ERROR,"Ticket Updation Failed...!");
		    		callbackContext.sendPluginResult(resultPlugin);
		    		ex.printStackTrace();
		    	}
		    }
		    else if("UPDATE_NOTE_FRESHDESK_TICKET".equals(action)) {
		    	try {					
					// Same pattern, using sendFreshDeskNote to add a note to an existing ticket.
					JSONObject jsonObj = (JSONObject)args.get(0);
					CreateTicket ticketGenerate = new CreateTicket();
					JSONObject ticketObject = ticketGenerate.sendFreshDeskNote(jsonObj);
					PluginResult resultPlugin = new PluginResult(SUCCESS,ticketObject);
					callbackContext.sendPluginResult(resultPlugin);
		    	} catch(Exception ex) {
		    		PluginResult resultPlugin = new PluginResult(ERROR,"Ticket Updation Failed...!");
		    		callbackContext.sendPluginResult(resultPlugin);
		    		ex.printStackTrace();
		    	}
		    }
			else if("START_BACKGROUND_DATASYNC".equals(action)) {
				try {
					final String userName = args.getString(0);
					// The sync runs on its own thread and SUCCESS is sent as soon as the thread
					// starts, not when the sync ends; the arguments after userName are passed as
					// fixed values.
					new Thread(){
					    @Override
						public void run(){
							try {
								BackendUserDataSynchroniser.synchroniseUserData(userName,1000,false, "", 10000, true);									
							} catch (Exception e) {
								PluginResult resultPlugin = new PluginResult(ERROR,"Stock Updation Failed...!");
					    		callbackContext.sendPluginResult(resultPlugin);
								e.printStackTrace();
							}
							
						}
					}.start();				
					PluginResult resultPlugin = new PluginResult(SUCCESS,"SUCCESS");
					callbackContext.sendPluginResult(resultPlugin);					
				} catch(Exception e) {
					e.printStackTrace();
				}
		    }
        }
        // Reached by every call whose branch didn't return, including the branches that already
        // replied.
        this.callbackContext = callbackContext;
        if (args != null && args.length() > 0) {
            try {
                if (action.equalsIgnoreCase("user")) {
                    if (action.equalsIgnoreCase("user")) {
                        // "user" layout: 0 user ID, 1 password, 2 timeout, 3 account name, 4
                        // account key, 5 container, 6 blob URL; index 1 is URL-encoded before
                        // being stored.
                        String timeOut = args.getString(2);
                        CommonUtilities.USER_ID = args.getString(0);
                        CommonUtilities.PASS_ID = URLEncoder.encode(args.getString(1));
                        CommonUtilities.Account_Name = args.getString(3);
                        CommonUtilities.Account_Key = args.getString(4);
                        CommonUtilities.Container = args.getString(5);
                        CommonUtilities.Blob_Url = args.getString(6);
                        DownloadService.USER_ID = CommonUtilities.USER_ID;

                        // Keeps only the digits of the timeout, so "30 sec" becomes "30".
                        timeOut = timeOut.replaceAll("[^\\d]", "");
                        DownloadService.timeOut = timeOut;

                        // Online, registerTimerTask starts the location upload, and that task
                        // sends the reply; offline, the call ends with ERROR and false.
                        if (isOnline()) {
                            registerTimerTask();
                        } else {
                            PluginResult.Status status = PluginResult.Status.ERROR;
                            callbackContext
                                    .sendPluginResult(new PluginResult(
                                            status,
                                            "Registration Failed due to Network Connection Unavailability"));
                            return false;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A missing "user" argument or any other exception here replies with Cordova's
                // JSON_EXCEPTION status.
                callbackContext.sendPluginResult(new PluginResult(
                        PluginResult.Status.JSON_EXCEPTION));
            }
        }
        // All remaining paths return true.
        result = true;
        return result;
    }
    /**
     * Throws a NullPointerException with no message when reference is null; name is not used.
     */
    private void checkNotNull(Object reference, String name)
    {
        if (reference == null)
               throw new NullPointerException();
       }
    
    /**
     * Always reports ready.
     */
    private boolean isReady()
    {
       return true;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Runs once in the background: reads the last known location, GPS first and then network, and
     * posts the user, coordinates, fix time and token credentials to SERVER_URL's
     * userLocationUpdate action. The reply goes through the callbackContext field, so the tail of
     * execute must set that field before this runs.
     */
    private void registerTimerTask() {

        mRegisterTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Location location = null;
                try{		        		
            		if(Constants.PERIODIC_LOCATION_SERVICES_REQUIRED) {
            			if( LocationService.locationManager.getAllProviders().contains( LocationManager.GPS_PROVIDER )){
            			  location = LocationService.locationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER );
            			}
		                if(location == null && LocationService.locationManager.getAllProviders().contains( LocationManager.NETWORK_PROVIDER )) {
		                    location = LocationService.locationManager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
		                }
		        	} else {
		        		LocationManager locationManager = (LocationManager) cordova.getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		        		if(locationManager.getAllProviders().contains( LocationManager.GPS_PROVIDER )) {
		        			location = locationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER );
		        		}
		                if(location == null && locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
		                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		                }
		        	}
        		} catch (Exception e) {
			        		
		        }
                // With no fix nothing is posted, but the reply below is still sent.
                if(location != null) {
                    Map< String, String> param = new HashMap<String, String>();
                    param.put("user", CommonUtilities.USER_ID);
                    
                    param.put("latitude", location.getLatitude()+"");
                    param.put("longitude", location.getLongitude()+"");
                    param.put("lastLocationTime", location.getTime()+"");
                    param.put("tokenUser", CommonUtilities.USER_ID);
                    param.put("tokenPass", CommonUtilities.PASS_ID);
                    
                    try {        		
                        // Both branches post the same URL with the same parameters.
                        if(Constants.PERIODIC_LOCATION_SERVICES_REQUIRED)
                        	ServerUtilities.runAsync(ReadPropertyFile.getProperty("SERVER_URL") + "/index?action=userLocationUpdate",  param);
                        else
                        	ServerUtilities.runAsync(ReadPropertyFile.getProperty("SERVER_URL") + "/index?action=userLocationUpdate", param);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }	
                }
                    PluginResult.Status status = PluginResult.Status.OK;
                    callbackContext.sendPluginResult(new PluginResult(
                             status, "User Location Updated!!"));
                
                    
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                mRegisterTask = null;
            }

        };
        // The AsyncTask takes Void parameters, so the three nulls carry no data.
        mRegisterTask.execute(null, null, null);
    }

    /**
     * Builds a message record from info. JSON text is used as the record itself, taking its "from"
     * as sender and keeping its "url"; any other text is wrapped as payload with an id in
     * milliseconds, contentType and sender set to user. Both get category and a time string from
     * Date.toString. For info "hello" and category "news" the result holds payload "hello",
     * contentType and category "news" and sender user; if any put throws, the result is null.
     */
    public static JSONObject addMessage(String user, String info,
            String category) {
        JSONObject jso = null;
        try {
            jso = new JSONObject(info);
        } catch (Exception e) {
        }
        JSONObject obj = jso;
        try {
            if (jso == null) {
                obj = new JSONObject();
                obj.put("payload", info);
                obj.put("id", System.currentTimeMillis());
                obj.put("contentType", category);
                obj.put("sender", user);
            }
            obj.put("category", category);
            if (jso != null && jso.has("from")) {
                obj.put("sender", jso.get("from"));
            }
            if (jso != null && jso.has("url")) {
                obj.put("url", jso. 
                        get("url"));
            }
            obj.put("time", new Date().toString());
        } catch (Exception e) {
            e.printStackTrace();
            obj = null;
        }
        return obj;
    }
    
    public void launchGpsSettings(){
    	// FLAG_ACTIVITY_NEW_TASK is needed because the settings screen is started from the
    	// application context.
    	Intent i = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
    	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        cordova.getActivity().getApplicationContext().startActivity(i);
    }
    
	public void launchAppStore(){
	
		String appPackageName = Constants.PACKAGE_NAME;     
	    Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + appPackageName));  
	    Intent webIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
	    
	    marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

	    try {  
	        cordova.getActivity().getApplicationContext().startActivity(marketIntent);  
	    }
	    catch (ActivityNotFoundException anfe) {  
	        cordova.getActivity().getApplicationContext().startActivity(webIntent);  
	    }
    }
	
	/**
	 * True when an active network is connected or still connecting, and false when there is no
	 * active network.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) cordova.getActivity().getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isConnectedOrConnecting());
	}
}
