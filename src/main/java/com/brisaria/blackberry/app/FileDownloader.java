/*
 * Downloads one file described by a FileDownloadData into its target directory, then can record
 * the file's path in a database table. A file already on disk with the expected size is not
 * fetched again. The target path must stay inside the target directory before anything is written,
 * a failed write deletes the partial file, and the table is updated only after a completed
 * download or a skip.
 */
package com.brisaria.blackberry.app;

import com.brisaria.blackberry.db.Database;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.json.JSONObject;

public class FileDownloader {
	public static void downloadFile(FileDownloadData fileDownloadInfo) {
		InputStream input = null;
		OutputStream output = null;
		// Stays false on any exception; in finally it decides both the deletion and the table
		// update.
		boolean downloaded = false;
		try {
			long currentFilesize = 0;
			long filesize = 0;
			File targetFile = resolveTargetFile(fileDownloadInfo);
			if (targetFile.exists()) {
				currentFilesize = targetFile.length();
			}
			if (fileDownloadInfo.getFilesize() != null) {
				String sizeText = fileDownloadInfo.getFilesize();
				// Everything after the last dot is dropped, so "2048.0" gives 2048; non-numeric
				// text throws and ends the attempt.
				int dotIndex = sizeText.lastIndexOf(".");
				if (dotIndex != -1) {
					filesize = Long.parseLong(sizeText.substring(0, dotIndex));
				} else {
					filesize = Long.parseLong(sizeText);
				}
			}

			// skip the download when the local file already has the expected size
			if (fileDownloadInfo.getFilesize() != null && (currentFilesize == filesize));
				
			else {
				// Only spaces are encoded, as %20; no other character is escaped.
				URL url = new URL(fileDownloadInfo.getUrl().replace(" ", "%20"));
				url.openConnection().connect();
				input = new BufferedInputStream(url.openStream());
				// Creates missing parent directories so a new target directory works.
				targetFile.getParentFile().mkdirs();
				output = new FileOutputStream(targetFile);
	
				// Copies in 4096-byte chunks until read returns -1.
				byte data[] = new byte[4096];
				int count;
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}
			}
			downloaded = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(output != null)
			        output.flush();
				Utils.closeTheResorceStream(input, output);
				// A download that failed part way leaves no partial file behind.
				if (!downloaded && output != null) {
					// A non-null output means the file was opened for writing, so a failure before
					// that point, such as a bad URL or size, leaves an existing file alone.
					resolveTargetFile(fileDownloadInfo).delete();
				}
				// The table gets the path only of a file that is there whole: downloaded, or
				// skipped for already having the expected size.
				if (downloaded && fileDownloadInfo.isUpdateFilePathAfterDownload()) {
					updateFilePathToTable(fileDownloadInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	private static File resolveTargetFile(FileDownloadData fileDownloadInfo) throws IOException {
		// Strips a "file:/" prefix so a URI-style path becomes a plain file path.
		String dir = fileDownloadInfo.getTargetDirectory().replace("file:/", "");
		File target = new File(dir + "/" + fileDownloadInfo.getFileName());
		// Canonical paths resolve ".." and links: dir "/data/x" with name "../y" gives "/data/y",
		// which lacks the "/data/x/" prefix and is rejected. An empty dir is checked against the
		// root, and the trailing separator stops "/data/xy" from passing as inside "/data/x".
		String basePath = new File(dir.isEmpty() ? "/" : dir).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!target.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("File name points outside the target directory: " + fileDownloadInfo.getFileName());
		}
		return target;
	}

	public static void updateFilePathToTable(FileDownloadData fileDownloadInfo) {
		String condition = fileDownloadInfo.getCondition();
		String tableName = fileDownloadInfo.getTableName();
		JSONObject filePathObj = fileDownloadInfo.getFilePathObj();
		// When the table does not exist, the update is skipped without any error.
		boolean isExist = Database.checkExistingTables(tableName);
		if(isExist)
		{
			Database.update(tableName, filePathObj, condition);
		}
	}
}
