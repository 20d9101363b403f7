/*
 * Runs one FileDownloader.downloadFile call for its FileDownloadData on its own thread.
 */
package com.brisaria.blackberry.app;

public class MultiFileDownloader extends Thread{
	private FileDownloadData fdd = null;
	
	MultiFileDownloader(FileDownloadData fd){
		fdd = fd;
	}
	
	public void run(){
		FileDownloader.downloadFile(fdd);
		
	}

}
