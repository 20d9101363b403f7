package com.brisaria.blackberry.app;

import com.brisaria.blackberry.db.Database;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The upload jobs the page saves. They are kept in the SQLite table AppsJobs
 * (Constants.isSqliteEnabled), so the path of the old jobs file is not read.
 */
public class DataInventoryXML {

	private static final String PENDING_JOBS = "where (status!='submitted' and uploadChoice = 'Send' and userName = ? and reason='N/A')"
			+ " or (status ='submitted' and uploadChoice = 'Send' and userName = ? and blopUpload='false')";

	public DataInventoryXML() {
	}

	public DataInventoryXML(String path) {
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
		public String getTargetUrl() { return get("targetUrl"); }
		public String getDataParam() { return get("dataParam"); }
		public String getAttempts() { return get("attempts"); }
		public String getDateInMilli() { return get("dateInMilli"); }
		public String getFKey() { return get("fKey"); }

		public boolean checkPkeystatus() {
			return DataInventoryXML.checkPkeystatus(getFKey());
		}
	}
}
