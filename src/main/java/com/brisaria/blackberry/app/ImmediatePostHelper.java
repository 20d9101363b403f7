/*
 * postAsync sends a job on a Needle background thread: as multipart for MultiUpload, as a form
 * post otherwise. On success it queues changeAttributeValue jobs for JobsQueue's consumer to apply
 * to the row. Any exception is only logged, so the row keeps its previous status.
 */
package com.brisaria.blackberry.app;

import java.util.HashMap;
import java.util.Map;

import needle.Needle;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts a job that is sent at once, in the background. On success the job's row is marked
 * submitted through JobsQueue, which writes the row itself first.
 */
public class ImmediatePostHelper {

	static Logger log = LoggerFactory.getLogger(ImmediatePostHelper.class);

	public void postAsync(final JSONObject job, final String postType, final String reqId) {
		Needle.onBackgroundThread().execute(new Runnable() {
			@Override
			public void run() {
				try {
					String targetUrl = job.getString("targetUrl");
					String details = job.getString("details");
					if (postType.equalsIgnoreCase("MultiUpload")) {
						ServerUtilities.postMultipart(targetUrl, postType, details, job.optString("imageURIAttribute", ""));
						// blobUpload is queued before the status change, and the consumer applies
						// jobs in order.
						JobsQueue.addJob(change(reqId, "blopUpload", "true"));
					} else {
						Map<String, String> params = new HashMap<String, String>();
						// The form has a single field, named after postType, whose value is the
						// job's details text.
						params.put(postType, details);
						ServerUtilities.postForm(targetUrl, params);
					}
					// Reached only when the post did not throw.
					JobsQueue.addJob(change(reqId, "status", "submitted"));
				} catch (Exception e) {
					log.error("Immediate post of " + reqId + " failed; the job stays pending", e);
				}
			}
		});
	}

	private static JSONObject change(String reqId, String attributeName, String attributeValue) throws Exception {
		JSONObject job = new JSONObject();
		job.put("methodName", "changeAttributeValue");
		// The key is "reqID", the one JobsQueue reads for changeAttributeValue.
		job.put("reqID", reqId);
		job.put("attributeName", attributeName);
		job.put("attributeValue", attributeValue);
		return job;
	}
}
