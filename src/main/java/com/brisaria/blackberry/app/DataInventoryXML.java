package com.brisaria.blackberry.app;

import com.brisaria.blackberry.db.Database;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The upload jobs the page saves. They are kept in the SQLite table AppsJobs
 * (Constants.isSqliteEnabled), so the path of the old jobs file is kept but not read.
 */
public class DataInventoryXML {

	private static final String PENDING_JOBS = "where (status!='submitted' and uploadChoice = 'Send' and userName = ? and reason='N/A')"
			+ " or (status ='submitted' and uploadChoice = 'Send' and userName = ? and blopUpload='false')";

	private String path;

	public DataInventoryXML() {
	}

	public DataInventoryXML(String path) {
		this.path = path;
	}

	/** The current user's jobs still to upload; a child job waits until its parent is submitted. */
	public List<DataInventoryModel> getInventoryModels() {
		JSONArray rows = Database.readRecords("AppsJobs", PENDING_JOBS, CommonUtilities.USER_ID, CommonUtilities.USER_ID);
		List<DataInventoryModel> list = new ArrayList<DataInventoryModel>();
		for (int i = 0; i < rows.length(); i++) {
			DataInventoryModel model = getDIM(rows.optJSONObject(i));
			if (model.getFKey().equalsIgnoreCase("N/A") || model.checkPkeystatus()) {
				getInventoryList(list, model);
			}
		}
		return list;
	}

	/** The current user's store-in jobs. */
	public List<DataInventoryModel> getTimeLimitModels() {
		JSONArray rows = Database.readRecords("AppsJobs", "WHERE userName = ? AND categoryName = 'StoreIn'", CommonUtilities.USER_ID);
		List<DataInventoryModel> list = new ArrayList<DataInventoryModel>();
		for (int i = 0; i < rows.length(); i++) {
			getInventoryList(list, getDIM(rows.optJSONObject(i)));
		}
		return list;
	}

	public DataInventoryModel getDIM(JSONObject row) {
		return new DataInventoryModel(row);
	}

	public void getInventoryList(List<DataInventoryModel> list, DataInventoryModel model) {
		list.add(model);
	}

	/** True unless a job whose pKey is fKey is still not submitted. */
	public static boolean checkPkeystatus(String fKey) {
		return Database.getCount("AppsJobs", "WHERE pKey = ? AND status != 'submitted'", fKey) == 0;
	}

	/** One AppsJobs row. */
	public static class DataInventoryModel {

		private JSONObject row;

		public DataInventoryModel(JSONObject row) {
			this.row = row;
		}

		private String get(String column) {
			return row.optString(column, "");
		}

		public String getReqId() { return get("reqId"); }
		public String getData() { return get("data"); }
		public String getImageURIAttribute() { return get("imageURIAttribute"); }
		public String getDate() { return get("date"); }
		public String getTargetUrl() { return get("targetUrl"); }
		public String getDataParam() { return get("dataParam"); }
		public String getDateToCheck() { return get("dateToCheck"); }
		public String getCategoryName() { return get("categoryName"); }
		public String getUploadChoice() { return get("uploadChoice"); }
		public String getStatus() { return get("status"); }
		public String getIsMultiUpload() { return get("isMultiUpload"); }
		public String getAttempts() { return get("attempts"); }
		public String getUserName() { return get("userName"); }
		public String getReason() { return get("reason"); }
		public String getDateInMilli() { return get("dateInMilli"); }
		public String getBlopUpload() { return get("blopUpload"); }
		public String getBlopUploadUrls() { return get("blopUploadUrls"); }
		public String getLogCategory() { return get("logCategory"); }
		public String getIsEngaged() { return get("isEngaged"); }
		public String getEngagedAt() { return get("engagedAt"); }
		public String getPKey() { return get("pKey"); }
		public String getFKey() { return get("fKey"); }
		public String getLastUpdate() { return get("lastUpdate"); }

		public boolean checkPkeystatus() {
			return DataInventoryXML.checkPkeystatus(getFKey());
		}
	}
}
