/*
 * Mutable holder for one download job, filled through setters. equals and hashCode look only at
 * url, targetDirectory and fileName. Queue lookups therefore treat jobs that differ only in table,
 * condition, size or update flag as the same job.
 */
package com.brisaria.blackberry.app;

import org.json.JSONObject;

/**
 * One file to download: where from, where to and, optionally, the table row whose path column is
 * written after the download. Two jobs are equal when url, target directory and file name are.
 */
public class FileDownloadData {

	private String fileName;
	private String targetDirectory;
	private String url;
	/**
	 * Not part of equality or the hash.
	 */
	private String filesize;
	/**
	 * The where clause text that picks the rows to update, as built by DownloadImageInBackground,
	 * for example "where fileName1 = 'a.jpg'".
	 */
	private String condition;
	/**
	 * Maps the path column name to the local path to store, for example {"filePath1":
	 * "/dir/a.jpg"}.
	 */
	private JSONObject filePathObj;
	private boolean updateFilePathAfterDownload;
	private String tableName;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getTargetDirectory() {
		return targetDirectory;
	}

	public void setTargetDirectory(String targetDirectory) {
		this.targetDirectory = targetDirectory;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFilesize() {
		return filesize;
	}

	public void setFilesize(String filesize) {
		this.filesize = filesize;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public JSONObject getFilePathObj() {
		return filePathObj;
	}

	public void setFilePathObj(JSONObject filePathObj) {
		this.filePathObj = filePathObj;
	}

	public boolean isUpdateFilePathAfterDownload() {
		return updateFilePathAfterDownload;
	}

	public void setUpdateFilePathAfterDownload(boolean updateFilePathAfterDownload) {
		this.updateFilePathAfterDownload = updateFilePathAfterDownload;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FileDownloadData)) {
			return false;
		}
		FileDownloadData other = (FileDownloadData) obj;
		return same(url, other.url) && same(targetDirectory, other.targetDirectory)
				&& same(fileName, other.fileName);
	}

	private static boolean same(String a, String b) {
		// Null-safe comparison: two nulls are equal, and null never equals a string.
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		// Built from the same three fields as equals, so equal jobs hash alike. A null field
		// prints as "null", so null and the string "null" hash the same, though equals tells them
		// apart.
		return (url + "|" + targetDirectory + "|" + fileName).hashCode();
	}
}
