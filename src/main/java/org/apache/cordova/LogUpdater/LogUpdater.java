/*
 * A Cordova plugin that, for the "startRefresh" action, uploads the queued AppsJobs rows whose
 * reqId matches the first argument. execute caches the activity's package name and its parent
 * package in static fields. startRefresh then queues the work on a Needle background thread and
 * immediately sends a kept NO_RESULT, so the callback stays open. The background run resolves the
 * app's classes by reflection: getInventoryModel reads AppsJobs through db.Database.readRecords
 * and builds inventory models, and the first model's getDataParam chooses which ServerUtilities
 * method processes it. The callback then receives "TASK_DONE" or the error message.
 */
package org.apache.cordova.LogUpdater;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import needle.Needle;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUpdater extends CordovaPlugin {

	Logger log = LoggerFactory.getLogger(LogUpdater.class);
	
	/**
	 * Overwritten by each startRefresh call. The background run uses the callback captured as a
	 * parameter, not this field.
	 */
	public CallbackContext callbackContext;

	/**
	 * Static and set only on the first startRefresh, then shared by every instance.
	 * getInventoryModel builds class names from both fields, so execute must have run at least
	 * once first.
	 */
	private static String PACKAGE_NAME = null;
	private static String PACKAGE_NAME_TILL_CLIENT = null;

	public String logKey;
	private static Class<?> cls = null;

	@Override
	public boolean execute(String action, JSONArray options,
			CallbackContext callbackContext) throws JSONException {

		// The lock covers only the argument reading, package setup and scheduling. The upload
		// itself runs later, outside it.
		synchronized (this) {

			if (action.equals("startRefresh")) {

				log.info(options.toString());

				logKey = options.getString(0);

				this.callbackContext = callbackContext;

				if (PACKAGE_NAME == null) {
					PACKAGE_NAME = cordova.getActivity().getPackageName();
					// Drops the last dotted segment, so "a.b.c" becomes "a.b". The db.Database
					// class is looked up under this shorter prefix.
					PACKAGE_NAME_TILL_CLIENT = PACKAGE_NAME.substring(0,
							PACKAGE_NAME.lastIndexOf("."));
				}

				startRefresh(logKey, callbackContext);

				return true;

			} else {
				// Returning false tells Cordova that the action is not handled here.
				return false;
			}

		}

	}

	private void startRefresh(final String logKey,
			final CallbackContext callbackContext) {

		Needle.onBackgroundThread().execute(new Runnable() {

			@Override
			public void run() {

				// Each run keeps its own error, so concurrent refreshes answer their own callbacks.
				String errorMsg = null;

				try {

					cls = Class.forName(PACKAGE_NAME + ".DataInventoryXML");

					List dIMList = getInventoryModel(cls, logKey);


					Class<?> DIMClazz = Class.forName(PACKAGE_NAME
							+ ".DataInventoryXML$DataInventoryModel");

					if (dIMList != null) {

						try {

							// Only the first model is uploaded, even when the list holds more.
							if (dIMList.size() > 0) {

								Object obj = dIMList.get(0);

								Method getDataP = DIMClazz
										.getDeclaredMethod("getDataParam");

								Class clzServerUti = Class
										.forName(PACKAGE_NAME
												+ ".ServerUtilities");
								Object serverUtilities = clzServerUti.newInstance();

								Method uploadMethod = null;

								// The match ignores case. Any other value leaves uploadMethod
								// null, so nothing is invoked and the callback still gets
								// "TASK_DONE".
								if (getDataP.invoke(obj).toString()
										.equalsIgnoreCase("MultiUpload")) {

									uploadMethod = clzServerUti.getDeclaredMethod(
											"processDataInventoryModel",
											Class.forName(PACKAGE_NAME
													+ ".DataInventoryXML$DataInventoryModel"));

								} else if (getDataP.invoke(obj).toString()
										.equalsIgnoreCase("SimpleUpload")) {

									uploadMethod = clzServerUti.getDeclaredMethod(
											"processSimpleInventoryModel",
											Class.forName(PACKAGE_NAME
													+ ".DataInventoryXML$DataInventoryModel"));

								}

								if (uploadMethod != null) {
									uploadMethod.invoke(serverUtilities, obj);
								}

							}

						} catch (Exception e) {

							log.error("Exception :", e);

							// Logged here and again by the outer catch, which turns the exception
							// into the error message.
							throw e;

						}

					}

				} catch (Exception e) {

					log.error("Exception :", e);

					// A failure inside the invoked method arrives wrapped, its message on the cause.
					errorMsg = (e.getCause() != null ? e.getCause() : e).getMessage();

				}

				if (errorMsg == null) {
					callbackContext.success("TASK_DONE");
				} else {
					callbackContext.error(errorMsg);
				}

			}

		});

		// The kept callback lets the later success or error call from the background thread still
		// reach the JavaScript side.
		PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
		pluginResult.setKeepCallback(true); // Keep callback
		callbackContext.sendPluginResult(pluginResult);

	}

	/**
	 * Throws if any reflective or database step fails; an empty list if no row matches.
	 */
	public List getInventoryModel(Class cls, String key) throws Exception {

		List list = null;

		try {

			Class<JSONArray> jsonArrayClass = JSONArray.class;

			Class<?> clazz = Class.forName(PACKAGE_NAME_TILL_CLIENT
					+ ".db.Database");

			Method method = clazz
					.getMethod("readRecords", String.class, String.class);

			Class<?> CUClazz = Class.forName(PACKAGE_NAME
					+ ".CommonUtilities");

			// Escape quotes so the key cannot break out of the SQL literal
			String safeKey = key == null ? null : key.replace("'", "''");

			JSONArray jsonArr = jsonArrayClass
					.cast(method
							.invoke(
									null/* readRecords is static */,
									"AppsJobs",
									"where (status!='submitted' and uploadChoice = 'Send' and userName = '"
											+ CUClazz.getField("USER_ID").get(null)
											+ "' and reason='N/A') or (status ='submitted' and uploadChoice = 'Send' and userName = '"
											+ CUClazz.getField("USER_ID").get(null)
											+ "' and blopUpload='false') and reqId='"
											+ safeKey
											+ "'"));

			Class<?> DIMClazz = Class.forName(PACKAGE_NAME
					+ ".DataInventoryXML$DataInventoryModel");

			Class DIXClazz = Class.forName(PACKAGE_NAME + ".DataInventoryXML");

			// Created only after the query succeeds, so when no row matches the caller gets an
			// empty list rather than null.
			list = new ArrayList();

			for (int i = 0; i < jsonArr.length(); i++) {

				JSONObject jsonObj = jsonArr.getJSONObject(i);

				// Rows are rechecked against the raw key, ignoring case.
				if (jsonObj.optString("reqId", "").equalsIgnoreCase(key)) {
					
					
					Method meth = DIXClazz.getMethod("getDIM",
							JSONObject.class);

					Object inst = DIXClazz.newInstance();

					Object model = meth.invoke(inst, jsonObj);

					// A model whose foreign key is "N/A" is added directly. Any other model is
					// added only when checkPkeystatus returns true.
					if (DIMClazz.getMethod("getFKey").invoke(model)
							.toString().equalsIgnoreCase("N/A")) {
						
						DIXClazz.getMethod("getInventoryList", List.class, Class.forName(PACKAGE_NAME + ".DataInventoryXML$DataInventoryModel")).invoke(inst, list, model);

					} else {
						
						if ((boolean) Boolean.class.cast(DIMClazz.getMethod("checkPkeystatus").invoke(model))) {
							 
							DIXClazz.getMethod("getInventoryList", List.class, DIMClazz).invoke(inst, list, model);
						
						}
					}


				}

			}

		} catch (Exception e) {

			log.error("Exception :", e);

			// Rethrown so startRefresh reports the failure instead of TASK_DONE.
			throw e;

		}

		return list;

	}

}
