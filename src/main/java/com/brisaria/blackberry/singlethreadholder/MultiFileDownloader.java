package com.brisaria.blackberry.singlethreadholder;

import com.brisaria.blackberry.app.FileDownloadData;
import com.brisaria.blackberry.app.FileDownloader;

/**
 * The Class MultiFileDownloader.
 */
public class MultiFileDownloader extends Thread {

	private FileDownloadData fdd = null;

	/**
	 * Instantiates a new multi file downloader.
	 * 
	 * @param fd
	 *            the FileDownloadData object fd
	 */

	MultiFileDownloader(FileDownloadData fd) {
		this.fdd = fd;
	}

	/**
	 * Runs the method downloadFile() from FileDownloader class having
	 * FileDownloadData as param
	 */

	@Override
	public void run() {
		// Each instance downloads exactly one file. start() runs it off the calling thread, while
		// calling run() directly would block the caller.
		FileDownloader.downloadFile(fdd);
	}
}
