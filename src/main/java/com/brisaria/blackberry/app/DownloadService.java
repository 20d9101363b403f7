/*
 * Runs as an Android background service that, once created, drives three Handler loops (download
 * queue draining, log cleaning and store-in timeout warnings) and registers SmartScheduler jobs
 * for config refresh, user data sync, pending upload processing and outlet sorting. Downloads pass
 * through the static notifications queue: enque adds an item and records its URL in
 * downloadHistory, periodicTask hands batches to RetreiveFileTask, and downloadFile removes the
 * URL once the file is written, which is what isDownloaded checks. Each scheduled callback
 * re-registers itself by removing and re-adding its own job ID, and onDestroy removes all four IDs
 * and the Handler callbacks. The config job (99925) overwrites static intervals and limits that
 * the data sync job (99926) reads when it runs or reschedules.
 */
package com.brisaria.blackberry.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.StatusPrinter;

import com.brisaria.blackberry.db.Database;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import io.hypertrack.smart_scheduler.Job;
import io.hypertrack.smart_scheduler.SmartScheduler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.Vector;

import needle.Needle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadService extends Service {
	
	private static long SyncRunByStart;
	/**
	 * Copied into CommonUtilities.USER_ID by periodicTask, and only when it is neither null nor
	 * empty.
	 */
	public static String USER_ID = "";
	
	/**
	 * Pending downloads, filled by enque and drained in batches by periodicTask; being static, the
	 * queue outlives a single service instance.
	 */
	private static Vector<FileDownloadData> notifications = new Vector<FileDownloadData>();
	/**
	 * URLs that were enqueued but not yet written successfully; a URL that was never enqueued is
	 * also absent, so isDownloaded reports true for it.
	 */
	public static Vector<String> downloadHistory = new Vector<String>();
	/**
	 * Starts at the external storage root; autoLogsCleaner rewrites it to the app data folder when
	 * Files_Folder_Name is set, and notificationConfig uses whatever value was last written.
	 */
	private static String APP_CONFIG_FILE_PATH = Environment.getExternalStorageDirectory().getPath()+"/"+ Constants.APP_CONFIG_FILE_NAME;
	public static int TEN_SECONDS = 10000;
	public static int EIGHT_SECONDS = 8000;
	public static int TWENTY_SECONDS = 20000;
	public static int ONE_MINUTE = 60000;
	public static int ONE_MINUTE_TEN_SECONDS = (60000 + 6000);
	public static int TEN_MINUTE = (10 * 60000);
	public static long EIGHT_HOURS = (1000 * 60 * 60 * 8);
	public static long ONE_HOUR = (1000 * 60 * 60 * 1);
	/**
	 * -1 means no user has been picked up yet; 0 to 15 counts periodicTask passes since the last
	 * USER_ID copy.
	 */
	private static int upCount = -1;
	public static String timeOut = "0";
	/**
	 * Overwritten by the config job from BACKGROUND_JOB_RUN_INTERVAL; jobs 99926 and 99927 read it
	 * only when they re-register, so a new value applies from their next reschedule.
	 */
	public static int BACKGRND_JOB_RUN_SECONDS = ONE_MINUTE; // in ms.
	public static int QUICK_BACKGRND_JOB_RUN_SECONDS = 1000; // i.e : 1 sec.
	public static int BACKGROUND_JOB_RUNTIME_UPDATE = (60000 * 360); // in ms. <==> 6 Hours.
	public static String IMAGE_CONATINER_PATH = Environment.getExternalStorageDirectory().getPath() + "/Android/data/"+Constants.PACKAGE_NAME+"/" + Constants.Files_Folder_Name+"/images/";
	/**
	 * This limit, DATA_FETCH_LIMIT, DOWNLOAD_IMAGES_IN_BACKEND and
	 * DATA_PROGRESS_BAR_FEATURE_ENABLE are passed unchanged to synchroniseUserData and can be
	 * replaced by the config job.
	 */
	public static int STREAM_ITEM_PERSIST_LIMIT = 1000;
	public static int DATA_FETCH_LIMIT = 10000;
	public static boolean DOWNLOAD_IMAGES_IN_BACKEND = false;
	private static Context context = null;
	public static int TWO_MINUTE = 120000;
	private static Timer timer = null;
	public static boolean DATA_PROGRESS_BAR_FEATURE_ENABLE = false;
	/**
	 * Set true by runBackgroundJobNow and reset to false when the data sync callback starts on a
	 * user row.
	 */
	public static boolean dataSyncFlag = false;
	/**
	 * Each no-argument Handler binds to the Looper of the thread that constructs the service, so
	 * posted runnables and toasts run on that thread.
	 */
	private Handler mHandler = new Handler();
	private Handler jobsHandler = new Handler();
	private Handler logsHandler = new Handler();
	private Handler storeInHandler = new Handler();
	private Handler toastHandler = new Handler();
	
	Logger log = LoggerFactory.getLogger(DownloadService.class);
	
	private Runnable periodicTask = new Runnable(){
		@Override
		public void run() {
			Log.v("PeriodicTimerService","Awake");
			// Each pass snapshots the queue into one RetreiveFileTask batch and removes just those
			// items. The loop repeats if enque added more items meanwhile.
			while (notifications.size()>0) {
				FileDownloadData[] batch = notifications.toArray(new FileDownloadData[0]);
				notifications.subList(0, batch.length).clear();
				// Each batch gets its own AsyncTask, and the downloads inside one batch run one
				// after another in doInBackground.
				new RetreiveFileTask().execute(batch);
			}
			
			// Post-increment compares the old value: after upCount becomes 0, the check is true on
			// the pass where it reads 15, so the user is refreshed every 16th pass; while USER_ID
			// stays empty, upCount is held at -1 and the check runs every pass.
			if ((upCount == -1) || upCount++ == 15) {
				if (USER_ID == null || USER_ID.isEmpty()) {upCount = -1;}
				else {
					CommonUtilities.USER_ID = USER_ID;
					upCount = 0;
					// Resets the delay for the next pass, so any other change to this public field
					// lasts only until the next user refresh.
					ONE_MINUTE = 60000;
				}
			}
			
			// The task keeps itself alive by reposting; onDestroy's removeCallbacks is what stops
			// the loop.
			mHandler.postDelayed(periodicTask, ONE_MINUTE);
		}
	};

	private SmartScheduler.JobScheduledCallback backendDataSyncTaskCallback = new SmartScheduler.JobScheduledCallback() {
		private static final long serialVersionUID = -1324872323353222823L;

		@Override
		public void onJobScheduled(Context context, Job job) {
			Log.v("backendDataSyncTask", "backendDataSyncTask Awake");
			JSONArray appDataResult = null;
			appDataResult = (JSONArray)Database.executeRawQuery("SELECT * FROM application_data WHERE property='user'");
			SmartScheduler jobScheduler = SmartScheduler.getInstance(context);
			// With no 'user' row the callback returns without touching the job, so 99926 keeps the
			// period it was registered with.
			if (appDataResult.length() > 0){
				try {
					dataSyncFlag = false;
					Log.v("BackendUserDataSync","BackendUserDataSynchroniser Started");
					long dataSyncStart = System.currentTimeMillis();
					try {
						String user = appDataResult.getJSONObject(0).getString("value");
						BackendUserDataSynchroniser.synchroniseUserData(user
								, STREAM_ITEM_PERSIST_LIMIT, DOWNLOAD_IMAGES_IN_BACKEND, IMAGE_CONATINER_PATH, DATA_FETCH_LIMIT
								 , DATA_PROGRESS_BAR_FEATURE_ENABLE);
					}catch (Exception e) {
						e.printStackTrace();
					}finally {
						// Runs whether or not synchronisation threw, re-registering 99926 with the
						// current BACKGRND_JOB_RUN_SECONDS so that values from the config job take
						// effect.
						jobScheduler.removeJob(99926);
						createBackendAsyncTask(context, 0
								, 99926, backendDataSyncTaskCallback, 2
								, "JobTestPeriodicTaskTag", BACKGRND_JOB_RUN_SECONDS);
					}
					long dataSyncFinished = System.currentTimeMillis();
					// Integer division reports whole seconds, so a 2500 ms sync is logged as 2.
					Log.v("BackendUserDataSync","BackendUserDataSynchroniser TimeTaken : "+(dataSyncFinished-dataSyncStart)/1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	private SmartScheduler.JobScheduledCallback backendJobTimeUpdatorCallback = new SmartScheduler.JobScheduledCallback() {
		private static final long serialVersionUID = -1324872323353222823L;

		@Override
		public void onJobScheduled(Context context, Job job) {
			Log.v("backendJobTimeUpdator", "backendJobTimeUpdatorCallback Awake");
			InputStream responseStream = null;
			BufferedReader reader = null;
			InputStreamReader streamReader = null;
			SmartScheduler jobScheduler = SmartScheduler.getInstance(context);
			try {
				String url = ReadPropertyFile.getProperty("SERVER_URL")+"/index?action=fetchdata&cnName=OptionData&supressGlobalFilter=true&&cnVal@@key=JOBPARAMS&isToCompress=true&lob="+ReadPropertyFile.getProperty("CLIENT_LOB");
				responseStream = ServerUtilities.commonGET(url);
				if(responseStream != null){
					streamReader = new InputStreamReader(responseStream, "UTF-8");
					reader = new BufferedReader(streamReader);
					JsonParser parser = new JsonParser();
					// The response is parsed with Gson, re-serialised and re-read as an org.json
					// array; only its first object is read, and each key is optional, so a missing
					// key keeps the field's previous value.
					JsonElement jsonElem = parser.parse(reader);
					String resStr = jsonElem.toString();
					JSONArray parsedResArr = new JSONArray(resStr);
					if(parsedResArr.length() > 0){
						JSONObject parsedRes = parsedResArr.getJSONObject(0);
						if(parsedRes.has("BACKGROUND_JOB_RUN_INTERVAL")){
							DownloadService.BACKGRND_JOB_RUN_SECONDS = parsedRes.getInt("BACKGROUND_JOB_RUN_INTERVAL");
						}
						if(parsedRes.has("QUICK_BJ_RUN")){
							DownloadService.QUICK_BACKGRND_JOB_RUN_SECONDS = parsedRes.getInt("QUICK_BJ_RUN");
						}
						if(parsedRes.has("STREAM_ITEM_PERSIST_LIMIT")){
							DownloadService.STREAM_ITEM_PERSIST_LIMIT = parsedRes.getInt("STREAM_ITEM_PERSIST_LIMIT");
						}
						if(parsedRes.has("DOWNLOAD_IMAGES_IN_BACKEND")){
							DownloadService.DOWNLOAD_IMAGES_IN_BACKEND = parsedRes.getBoolean("DOWNLOAD_IMAGES_IN_BACKEND");
						}
						if(parsedRes.has("DATA_FETCH_LIMIT")){
							DownloadService.DATA_FETCH_LIMIT = parsedRes.getInt("DATA_FETCH_LIMIT");
						}
						if(parsedRes.has("DATA_PROGRESS_BAR_FEATURE_ENABLE")){
							DownloadService.DATA_PROGRESS_BAR_FEATURE_ENABLE = parsedRes.getBoolean("DATA_PROGRESS_BAR_FEATURE_ENABLE");
						}
					}
					// Reached only when a response arrived and parsed; job 99925 then repeats
					// every 6 hours (60000 * 360 = 21,600,000 ms). On a null response or parse
					// error it keeps the period it had, which is 1000 ms when onCreate registered
					// it.
					jobScheduler.removeJob(99925);
					createBackendAsyncTask(context, 0
							, 99925, backendJobTimeUpdatorCallback, 2
							, "backendJobTimeUpdatorCallbackTag", BACKGROUND_JOB_RUNTIME_UPDATE);
				}
			} catch(Exception e){
				e.printStackTrace();
			} finally {
				// Starts the data sync at a 1000 ms period only if it is not already registered;
				// the sync callback's finally then moves it to BACKGRND_JOB_RUN_SECONDS.
				if(!jobScheduler.contains(99926)){
					createBackendAsyncTask(context, 0
							, 99926, backendDataSyncTaskCallback, 2
							, "JobTestPeriodicTaskTag", 1000L);
				}
				// Closes all three streams whether the fetch succeeded or not.
				Utils.closeTheResorceStream(streamReader, reader, responseStream);
			}
		}
	};
	
	private Runnable storeInTimeout = new Runnable() {
		@Override
		public void run() {
			Log.v("storeInTimeout", "Awake");
			DataInventoryXML dixml = null;
			// The jobs file lives in the app data folder when Files_Folder_Name is set, otherwise
			// at the external storage root; appJobsSyncCallback picks its path the same way.
			if(Constants.Files_Folder_Name != null){
				dixml = new DataInventoryXML(Environment.getExternalStorageDirectory().getPath() + "/Android/data/"+Constants.PACKAGE_NAME+"/" + Constants.Files_Folder_Name +"/"+Constants.APPJOBS_FILE_NAME);
			}else{
				dixml = new DataInventoryXML(Environment.getExternalStorageDirectory().getPath() + "/"+Constants.APPJOBS_FILE_NAME);
			}
			
			try {
				final DataInventoryXML xml = dixml;
				// Reading the XML and comparing times happen inside the goAsync callback passed to
				// ServerUtilities.runAsync; toasts are posted to toastHandler so they show on that
				// handler's thread.
				ServerUtilities.runAsync(new ExecuteWithAsync() {
					
					@Override
					public void goAsync(Object... params) {
						try{
							
							List<DataInventoryXML.DataInventoryModel> StoresList = xml.getTimeLimitModels();
							if (StoresList != null) {														
								for (DataInventoryXML.DataInventoryModel store : StoresList) {
									// A non-numeric stored time throws here, and the outer catch
									// ends the whole loop, so later stores are not checked on this
									// pass.
									long storeInTime = Long.parseLong(store.getDateInMilli());
									Calendar cal = Calendar
											.getInstance(TimeZone
													.getTimeZone("Asia/Kolkata"));
									long now = cal.getTimeInMillis();
									// The time zone does not change getTimeInMillis, which is
									// epoch milliseconds; for example a store-in at 09:00 checked
									// at 18:00 gives 32,400,000 ms, which reaches EIGHT_HOURS
									// (28,800,000) and shows the warning.
									long difference = now - storeInTime;
									if(difference < 0){
										//If mobile time and date is incorrect
										ToastRunnable toast = new ToastRunnable("Your mobile date is incorrect. Please set date and time.",TWENTY_SECONDS);
									    toastHandler.post(toast);
										log.debug("Mobile date Incorrect while checking storeIn Timeout.");
										continue;
									}
									//Store In limitation Config.
									if(difference >= EIGHT_HOURS){
										ToastRunnable toast = new ToastRunnable("Your Store-In have been more than 8 hours. Please Store-Out now!",TWENTY_SECONDS);
									    toastHandler.post(toast);
										log.debug("Store-In timeout for Store-In at "+ store.getDateInMilli());
									}																		
								}
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reposted right after handing off the async work, so the eight-hour cycle continues
			// even if that work fails.
			storeInHandler.postDelayed(storeInTimeout, EIGHT_HOURS);
		}
	};
	
	private Runnable autoLogsCleaner = new Runnable() {
		@Override
		public void run() {
			log.info("LogCleaner", "Awake");
			if(Constants.Files_Folder_Name != null){
				// Updates the static path shared with notificationConfig before the config file is
				// opened.
				APP_CONFIG_FILE_PATH = Environment.getExternalStorageDirectory().getPath()+"/Android/data/"+Constants.PACKAGE_NAME+"/" + Constants.Files_Folder_Name +"/"+Constants.APP_CONFIG_FILE_NAME;
			}
			AppConfigXML acxml = new AppConfigXML(APP_CONFIG_FILE_PATH);
			try {
				AppConfigXML.AppConfigModel configModel = acxml.getConfigModel("LogsConfig");
				if (configModel == null) {
					// configuration for logs not found then create new node.
					updateLogConfigNode(acxml, true);
				} else {
					String lastLogDeletedDate = configModel.getLastLogDeleteDate();
					Calendar cal = Calendar
							.getInstance(TimeZone
									.getTimeZone("Asia/Kolkata"));
					// Compares date strings from Utils.milliSecToDate, so with an eight-hour check
					// interval the clean is queued at most once per distinct date string.
					String currentDate = Utils.milliSecToDate(""+ cal.getTimeInMillis());
					if (!lastLogDeletedDate.equals(currentDate)) {
						// Logs were last cleaned on a different date.
						log.info("AutoCleanLogs - Date different and it will clean the logs");
						updateLogConfigNode(acxml, false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The cleaner checks again in eight hours, whether it cleaned now or not.
			logsHandler.postDelayed(autoLogsCleaner, EIGHT_HOURS);
		}

		// Queues a periodicLogsCleaner job on JobsQueue, then stores the timestamp and date in the
		// LogsConfig node so later checks on the same date skip. If the XML write throws after the
		// job is queued, the date stays old and the next check queues the job again.
		private void updateLogConfigNode(final AppConfigXML acxml,
				final boolean isNewNode) {
			ServerUtilities.runAsync(new ExecuteWithAsync() {
				
				@Override
				public void goAsync(Object... params) {
					try {
						Calendar cal = Calendar
								.getInstance(TimeZone
										.getTimeZone("Asia/Kolkata"));
						final String currentTimeinMilli = ""
								+ cal.getTimeInMillis();
						JSONObject periodicLogsCleaner = new JSONObject();
						periodicLogsCleaner.put("methodName",
								"periodicLogsCleaner");
						periodicLogsCleaner.put("CurrentTimeInMilli",
								currentTimeinMilli);
						JobsQueue.addJob(periodicLogsCleaner);
						log.info("AutoLogDelete: Added to JobsQueue");
						if (isNewNode) {
							acxml.serializeData("LogsConfig",
									currentTimeinMilli,
									Utils.milliSecToDate(currentTimeinMilli));
							log.info("AutoLogDelete: Created config xml file");
						} else {
							acxml.updateLogProperties(currentTimeinMilli,
									Utils.milliSecToDate(currentTimeinMilli));
							log.info("AutoLogDelete: Updated config xml file");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	};
	
	private SmartScheduler.JobScheduledCallback appJobsSyncCallback = new SmartScheduler.JobScheduledCallback(){
		@Override
		public void onJobScheduled(Context context, Job job) {
			Log.v("appJobsSyncTask","appJobsSyncTask Awake");
			SmartScheduler jobScheduler = SmartScheduler.getInstance(context);
			// When offline the callback returns without rescheduling, so 99927 keeps its
			// registered period.
			if (isOnline()) {
				DataInventoryXML dixml = null;
				if(Constants.Files_Folder_Name != null){
					dixml = new DataInventoryXML(Environment.getExternalStorageDirectory().getPath() + "/Android/data/"+Constants.PACKAGE_NAME+"/" + Constants.Files_Folder_Name +"/"+Constants.APPJOBS_FILE_NAME);
				}else{
					dixml = new DataInventoryXML(Environment.getExternalStorageDirectory().getPath() + "/"+Constants.APPJOBS_FILE_NAME);
				}
				try {
					final DataInventoryXML xml = dixml;
					// The reschedule sits after the inner try/catch, so 99927 is re-registered
					// after processing whether the loop finished or threw.
					Needle.onBackgroundThread().execute(new Runnable() {
						@Override
						public void run() {
							try {
								List<DataInventoryXML.DataInventoryModel> dIMList = xml.getInventoryModels();
								if (dIMList != null) {
									log.info("JobsTimerService  wokeup with "+dIMList.size()+" number of pending nodes.");
									for (DataInventoryXML.DataInventoryModel dIM : dIMList) {
										// Only the "MultiUpload" and "SimpleUpload" params are
										// handled; nodes with any other param are left untouched.
										if (dIM.getDataParam().equals("MultiUpload")){
											ServerUtilities.processDataInventoryModel(dIM);
										} else if (dIM.getDataParam().equals("SimpleUpload")) {
											ServerUtilities.processSimpleInventoryModel(dIM);
										}
									}
								}
							}catch (Exception e) {
								Log.e("appJobsSyncTask", e.getMessage());
								log.info("TimerTask");
								e.printStackTrace();
							}
							jobScheduler.removeJob(99927);
							createBackendAsyncTask(context, 0
									, 99927, appJobsSyncCallback, 2
									, "appJobsPeriodicTag", BACKGRND_JOB_RUN_SECONDS);
						}
					});							
				} catch (Exception e) {
					// Covers failures before the background runnable starts, so the job still gets
					// re-registered.
					jobScheduler.removeJob(99927);
					createBackendAsyncTask(context, 0
							, 99927, appJobsSyncCallback, 2
							, "appJobsPeriodicTag", BACKGRND_JOB_RUN_SECONDS);
					e.printStackTrace();
				}
			}
		}
	};
	
	private SmartScheduler.JobScheduledCallback outletSortSyncCallback = new SmartScheduler.JobScheduledCallback(){
		@Override
		public void onJobScheduled(Context context, Job job) {
			Log.v("outletSortTask","outletSortTask Awake");
			SmartScheduler jobScheduler = SmartScheduler.getInstance(context);
			try {
				Needle.onBackgroundThread().execute(new Runnable() {
					@Override
					public void run() {
						try {
							OutletDistanceCalculator calculator = new OutletDistanceCalculator();
							// Keep rescheduling only while the outlet sort is still eligible to run.
							if (calculator.isEligibleToRun()) {
								jobScheduler.removeJob(99928);
								// Uses network type 2 and a twenty-second period; the first
								// registration in onCreate used eight seconds.
								createBackendAsyncTask(context, 2
										, 99928, outletSortSyncCallback, 2
										, "outletSortPeriodicTag", TWENTY_SECONDS);
							} else {
								// Once ineligible, the job is removed and only comes back when
								// onCreate registers it again.
								jobScheduler.removeJob(99928);
							}
						}catch (Exception e) {
							Log.e("outletSortTask", e.getMessage());
							e.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				jobScheduler.removeJob(99928);
				createBackendAsyncTask(context, 2
						, 99928, outletSortSyncCallback, 2
						, "outletSortPeriodicTag", TWENTY_SECONDS);
				e.printStackTrace();
			}
		}
	};
	
/**
 * Builds a periodic job and passes networkType and jobType through unchanged; a false result from
 * addJob is only left unlogged.
 */
private void createBackendAsyncTask(Context context, int networkType
		,int jobId, SmartScheduler.JobScheduledCallback callback, int jobType, String periodicTasktag
		, long periodicMillis){
	Job.Builder builder = new Job.Builder(jobId, callback, jobType, periodicTasktag).setPeriodic(periodicMillis).setRequiredNetworkType(networkType);
	SmartScheduler jobScheduler = SmartScheduler.getInstance(context);
    boolean jobAdded = jobScheduler.addJob(builder.build());
    if (jobAdded){
    	log.info("JobId : "+jobId+" created successfully");
    }
}

/**
 * Returns true only when an active network reports connected or connecting; no network or any
 * exception gives false.
 */
public boolean isOnline() {
	try {
		if((Context.CONNECTIVITY_SERVICE !=null)){
			ConnectivityManager cm =(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			    return true;
			}
		}
	}
	catch (Exception e) {
		e.printStackTrace();
	}
	return false;
}	
	
	public Vector<FileDownloadData> getNotifications() {
		return notifications;
	}
	
	/**
	 * The field is static, so this replaces the queue that enque and periodicTask use.
	 */
	public void setNotifications(Vector<FileDownloadData> notifications) {
		this.notifications = notifications;
	}
	
	/**
	 * dataSyncFlag is set as soon as the property reads "RUN", even when the job is not restarted.
	 * Job 99926 is restarted at a 1000 ms period only when an isLoggedOut row exists and
	 * CHANGELESS_TABLES_JSO is empty, so a sync runs almost at once.
	 */
	public void runBackgroundJobNow(Context context){
		try{
			String runDataSyncJob = ReadPropertyFile.getProperty("RUN_BACKGROUND_DATA_SYNC_JOB");
			if(runDataSyncJob!= null && runDataSyncJob.equals("RUN")){
				dataSyncFlag = true;
				JSONArray appDataResult = null;
				appDataResult = (JSONArray)Database.executeRawQuery("SELECT * FROM application_data WHERE property='isLoggedOut'");
				if (appDataResult.length() > 0 && BackendUserDataSynchroniser.CHANGELESS_TABLES_JSO.length() == 0){
					SmartScheduler.getInstance(context).removeJob(99926);
					createBackendAsyncTask(context, 0
							, 99926, backendDataSyncTaskCallback, 2
							, "JobTestPeriodicTaskTag", 1000);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the NotificationConfig node when it is absent and updates it otherwise, writing to
	 * whichever APP_CONFIG_FILE_PATH is current.
	 */
	public static void notificationConfig(String userName) {
		AppConfigXML acxml = new AppConfigXML(APP_CONFIG_FILE_PATH);
		try {
			AppConfigXML.AppConfigModel configModel = acxml.getConfigModel("NotificationConfig");
			if (configModel == null) {
				updateNotificationConfigNode(userName, acxml, true);
			} else {
				updateNotificationConfigNode(userName, acxml, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private static void updateNotificationConfigNode(String user,final AppConfigXML acxml,boolean isNewNode) {
		try {
			DateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			Date dateobj = new Date();
			String currentNotificationDate = sdf.format(dateobj);
			// Formatting and parsing back drop the milliseconds, so 12:00:05.789 is stored as
			// 12:00:05.000 and the millis match the stored date string; both steps use the default
			// time zone.
			Date date = sdf.parse(currentNotificationDate);
			long mili = date.getTime();
			String currentTimeinMilli = "" + mili;
			if (isNewNode) {
				acxml.serializeNotificationData("NotificationConfig",currentNotificationDate, currentTimeinMilli,user);
			}else{
				acxml.updateNotificatioProperties(currentNotificationDate, currentTimeinMilli,user);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate() {
		log.error("DownloadService Started");
		context = getApplicationContext();
		
		// The three Handler loops start after 10, 8 and 20 seconds, and each then repeats on its
		// own delay.
		mHandler.postDelayed(periodicTask, TEN_SECONDS);
		if(logsHandler != null){ // For avoiding null pointer.
			logsHandler.postDelayed(autoLogsCleaner, EIGHT_SECONDS);
		}
		if(storeInHandler != null){ // For avoiding null pointer.
			storeInHandler.postDelayed(storeInTimeout, TWENTY_SECONDS);
		}

		String runDataSyncJob = ReadPropertyFile.getProperty("RUN_BACKGROUND_DATA_SYNC_JOB");
		// The config job runs only when RUN_BACKGROUND_DATA_SYNC_JOB is "RUN"; without it the data
		// sync job is started only by runBackgroundJobNow.
		if(runDataSyncJob!= null && runDataSyncJob.equals("RUN")){
			createBackendAsyncTask(getApplicationContext(), 0
				, 99925, backendJobTimeUpdatorCallback, 2
				, "backendJobTimeUpdatorCallbackTag", 1000); // Give the job id for 99925.
		}
		createBackendAsyncTask(getApplicationContext(), 0
				, 99927, appJobsSyncCallback, 2
				, "appJobsPeriodicTag", BACKGRND_JOB_RUN_SECONDS);
		createBackendAsyncTask(context, 2
				, 99928, outletSortSyncCallback, 2
				, "outletSortPeriodicTag", EIGHT_SECONDS);
		try{
			// Logback is reconfigured after the jobs are registered, so earlier log calls use the
			// previous configuration; if one of these three calls throws, the calls after it are
			// skipped.
			configureLogbackDirectly();
			JobsQueue.startConsumer();
			DownloaderQueue.startDownloader();
			log.info("Confugurations Done.");
		}catch (Exception exp) {
			log.error("Error while initializing. "+exp.getMessage());
		}
		
	}

	  @Override
	  public void onDestroy() {
	    super.onDestroy();
		  
		// Only callbacks and jobs are removed; the static queues keep their items for the next
		// onCreate.
		mHandler.removeCallbacks(periodicTask);
		logsHandler.removeCallbacks(autoLogsCleaner);
		storeInHandler.removeCallbacks(storeInTimeout);
		
		jobsHandler = null;
		
		try{
			SmartScheduler jobScheduler = SmartScheduler.getInstance(getApplicationContext());
			jobScheduler.removeJob(99925);
			jobScheduler.removeJob(99926);
			jobScheduler.removeJob(99927);
			jobScheduler.removeJob(99928);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	  }
	

	  private static void downloadFile(FileDownloadData notification) {
		  InputStream input = null;
		  OutputStream output = null;
		  try {
			  URL url = new URL(notification.getUrl());
			  URLConnection connection = url.openConnection();
			  connection.connect();
			  // getting file length
			  connection.getContentLength();
			  
			  // input stream to read file - with 8k buffer
			  input = new BufferedInputStream(url.openStream());
			  
			  // output stream to write file
			  String targetDir = notification.getTargetDirectory().replace("file:/", "");
			  File targetFile = new File(targetDir + "/" + notification.getFileName());
			  // Confines the write to the target directory: a file name such as "../a.png"
			  // resolves outside it and throws. The trailing separator stops "/data/img" from
			  // matching "/data/img2/x".
			  String basePath = new File(targetDir + "/").getCanonicalPath();
			  if (!basePath.endsWith(File.separator)) {
				  basePath += File.separator;
			  }
			  if (!targetFile.getCanonicalPath().startsWith(basePath)) {
				  throw new IOException("File name resolves outside target directory: " + notification.getFileName());
			  }
			  output = new FileOutputStream(targetFile);
			  
			  byte data[] = new byte[1024];
			  
			  long total = 0;
			  
			  int count;
			  while ((count = input.read(data)) != -1) {
				  total += count;
				  
				  // writing data to file
				  output.write(data, 0, count);
			  }
			  
			  // flushing output
			  output.flush();
			  
			  // The URL is removed only after a full write and flush; on any IOException it stays,
			  // so isDownloaded keeps returning false.
			  downloadHistory.remove(notification.getUrl());
		  } catch (IOException e) {
			  e.printStackTrace();
		  } finally{
			  Utils.closeTheResorceStream(input, output);
		  }
	  }
	  
	  /**
	   * downloadFile catches IOException itself, so one failed file does not stop the batch; any
	   * other exception ends the loop and yields false.
	   */
	  class RetreiveFileTask extends AsyncTask<FileDownloadData, Void, Boolean> {
		  private Exception exception;
		  
		  protected Boolean doInBackground(FileDownloadData... urls) {
			  try
			  {
				  for (FileDownloadData fd : urls)
					  downloadFile(fd);
				  
				  return true;
			  }
			  catch (Exception e)
			  {
				  this.exception = e;
				  
				  return false;
			  }
		  }
		  
		  protected void onPostExecute(String url) {
			  
		  }
	  }
	  
	  /**
	   * Adds to both collections; enqueuing the same URL twice records it twice, and each
	   * successful download removes one entry, so two successes are needed before isDownloaded
	   * turns true.
	   */
	  public static void enque(FileDownloadData fd)
	  {
		  notifications.add(fd);
		  downloadHistory.add(fd.getUrl());
	  }
	  
	  public static boolean isDownloaded(String url)
	  {
		  return !downloadHistory.contains(url);
	  }
	  
	  /**
	   * Shows a toast with the service's application context; instances are posted to
	   * toastHandler.
	   */
	  public class ToastRunnable implements Runnable 
	  {

		  private String message;
		  private int duration;
		  public ToastRunnable(String _message, int _duration){
			   message = _message;
			   duration = _duration;
		  }

		  @Override
		  public void run() {
			   Toast.makeText(getApplicationContext(), message, duration).show();
		  }
	  }
	  
	  /**
	   * Resetting the context drops any appenders set up earlier. Output goes to
	   * LOGS_FILE_NAME.txt in LOG_DIR and rolls on the date pattern, keeping three old files.
	   */
	  private void configureLogbackDirectly() {
	        // reset the default context (which may already have been initialized)
	        // since we want to reconfigure it
	        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
	        context.reset();

	        // setup FileAppender
	        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
	        encoder.setContext(context);
	        encoder.setPattern("%d{dd:MM HH:mm:ss.SSS} [%thread] %-5level - %msg%n");
	        encoder.start();

	        String LOG_DIR = null;
	        if(Constants.Files_Folder_Name != null){
	        	LOG_DIR = Environment.getExternalStorageDirectory().getPath() + "/Android/data/"+Constants.PACKAGE_NAME+"/" + Constants.Files_Folder_Name;
	        }else{
	        	LOG_DIR = Environment.getExternalStorageDirectory().getPath();
	        }
	        
	        RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<ILoggingEvent>();
	        rollingFileAppender.setAppend(true);
	        rollingFileAppender.setContext(context);
	        
	        rollingFileAppender.setFile(LOG_DIR + "/" + Constants.LOGS_FILE_NAME+".txt");
	        
	        TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<ILoggingEvent>();
	        rollingPolicy.setFileNamePattern(LOG_DIR + "/" + Constants.LOGS_FILE_NAME+".%d.txt");
	        rollingPolicy.setMaxHistory(3); //Days History that have to maintain
	        rollingPolicy.setParent(rollingFileAppender);  // parent and context required!
	        rollingPolicy.setContext(context);
	        // The policy needs its parent and context set before start, and must be started before
	        // the appender that uses it.
	        rollingPolicy.start();
	        
	        rollingFileAppender.setRollingPolicy(rollingPolicy);
	        rollingFileAppender.setEncoder(encoder);
	        rollingFileAppender.start();

	        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
	        // Level ALL sends every log level from every logger to the rolling file.
	        root.setLevel(ch.qos.logback.classic.Level.ALL);

	        root.addAppender(rollingFileAppender);

	        // print any status messages (warnings, etc) encountered in logback config
	        StatusPrinter.print(context);
	    }
}
