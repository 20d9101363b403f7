/*
 * addJob puts jobs on a static unbounded queue from any thread. startConsumer starts one daemon
 * thread that takes them in FIFO order and dispatches each on its methodName. Jobs added before
 * startConsumer wait in the queue. A failing job is logged and the loop moves on. An unknown
 * methodName does nothing but log "done".
 */
package com.brisaria.blackberry.app;

import com.brisaria.blackberry.db.Database;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes to the upload jobs (AppsJobs) one at a time, in the order they are added, on one
 * consumer thread. A job is a JSONObject whose methodName says what to do.
 */
public class JobsQueue {

	static Logger log = LoggerFactory.getLogger(JobsQueue.class);

	/**
	 * Unbounded, so addJob never blocks.
	 */
	private static BlockingQueue<JSONObject> jobs = new LinkedBlockingQueue<JSONObject>();
	private static Thread consumer = null;

	/** AppsJobs column <- job key, for the keys whose names differ. */
	private static final String[][] COLUMNS = { { "reqId", "postReqID" }, { "data", "details" },
			{ "dataParam", "postParametrName" }, { "dateToCheck", "currDate" }, { "uploadChoice", "upChoice" },
			{ "status", "postStatus" }, { "reason", "postReason" }, { "blopUpload", "postBlobUpload" },
			{ "blopUploadUrls", "postBlobUploadURL" }, { "isEngaged", "engageStatus" },
			{ "imageURIAttribute", "imageURIAttribute" }, { "date", "date" }, { "targetUrl", "targetUrl" },
			{ "categoryName", "categoryName" }, { "userName", "userName" }, { "logCategory", "logCategory" },
			{ "engagedAt", "engagedAt" }, { "pKey", "pKey" }, { "fKey", "fKey" } };

	public static void addJob(JSONObject job) {
		jobs.add(job);
	}

	/**
	 * Synchronized with the null check, so repeated calls still leave a single consumer.
	 */
	public static synchronized void startConsumer() {
		if (consumer != null) {
			return;
		}
		consumer = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						process(jobs.take());
					} catch (Exception e) {
						log.error("Error while processing a job", e);
					}
				}
			}
		}, "JobsQueue");
		// A daemon thread does not keep the process alive on its own.
		consumer.setDaemon(true);
		consumer.start();
	}

	private static void process(JSONObject job) throws Exception {
		String method = job.getString("methodName");
		if (method.equals("serializeData")) {
			JSONObject row = new JSONObject();
			// Job {postReqID:"r1", details:"x"} becomes row {reqId:"r1", data:"x"}. Absent keys
			// are skipped, and each value is stored as its string form.
			for (String[] column : COLUMNS) {
				if (job.has(column[1])) {
					row.put(column[0], job.get(column[1]).toString());
				}
			}
			// Every serializeData write sets attempts to "0" and dateInMilli to the current time.
			row.put("attempts", "0");
			row.put("dateInMilli", "" + System.currentTimeMillis());
			Database.insertOrUpdate("AppsJobs", new JSONArray().put(row));
		} else if (method.equals("deleteSelectedNodes")) {
			// Extracts every double-quoted substring, so '["a","b"]' gives a and b. It returns
			// null when there are none, which the loop guard handles.
			String[] reqIds = StringUtils.substringsBetween(job.getString("reqIdList"), "\"", "\"");
			for (int i = 0; reqIds != null && i < reqIds.length; i++) {
				Database.delete("AppsJobs", "WHERE reqId = ?", reqIds[i]);
			}
		} else if (method.equals("changeAttributeValue")) {
			JSONObject values = new JSONObject();
			values.put(job.getString("attributeName"), job.getString("attributeValue"));
			Database.update("AppsJobs", values, "WHERE reqId = ?", job.getString("reqID"));
		} else if (method.equals("periodicLogsCleaner")) {
			// Days are converted to milliseconds; a value of 7 would give keepFrom = now -
			// 604800000. Only submitted jobs older than that are deleted.
			long keepFrom = Long.parseLong(job.getString("CurrentTimeInMilli"))
					- Constants.LOGS_KEEPING_DURATION * 24L * 60 * 60 * 1000;
			Database.delete("AppsJobs", "WHERE status = 'submitted' AND dateInMilli < ?", "" + keepFrom);
		}
		log.info("JobsQueue: " + method + " done");
	}
}
