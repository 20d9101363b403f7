/*
 * Holds the single app-wide bounded queue of download jobs and exposes static operations on it.
 * startDownloader starts a DownloadProcessor thread that consumes from this same queue object.
 * Each call to startDownloader starts one more consumer thread.
 */
package com.brisaria.blackberry.app;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloaderQueue {

	static Logger log = LoggerFactory.getLogger(DownloaderQueue.class);
	/**
	 * Capacity is 250 jobs; once it is full, put blocks the producer until a consumer takes a job.
	 */
	private static BlockingQueue<FileDownloadData> DownloadQ = new ArrayBlockingQueue<FileDownloadData>(250);

	public static void addJob(FileDownloadData obj) {
		try {
			if (obj != null && obj instanceof FileDownloadData) {
				DownloadQ.put(obj);
			}
		} catch (InterruptedException e) {
			log.error("Error while putting jobs to the queue " + obj.toString());
			// the caller's thread stays interrupted, so it can tell the job was not queued
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Returns null at once when the queue is empty, unlike the consumer's blocking take.
	 */
	public static FileDownloadData pollJob() {
		FileDownloadData fdd = DownloadQ.poll();
		return fdd;
	}

	public static boolean removeJob(FileDownloadData fdd) throws ClassCastException, NullPointerException {
		return DownloadQ.remove(fdd);
	}

	public static boolean isQueueEmpty() {
		return DownloadQ.isEmpty();
	}
	
	public static void clear()
	{
		DownloadQ.clear();
	}
	
	public static int getQueueSize()
	{
		return DownloadQ.size();
	}

	/**
	 * Matching relies on FileDownloadData's equals; a null argument gives false.
	 */
	public static boolean checkElementExist(FileDownloadData obj) {

		try {
			if (obj != null && obj instanceof FileDownloadData) {
				if (DownloadQ.contains(obj)) {

					return true;
				}
			}
		} catch (Exception e) {
			log.error("Error while checking element exist or not in queue " + obj.toString());
		}
		return false;
	}

	public static void startDownloader() {
		try {
			DownloadProcessor processor = new DownloadProcessor(DownloadQ);
			new Thread(processor).start();
			log.info("Download thread Initialized.");

		} catch (Exception exp) {
			log.error("Error while starting downloader threads. " + exp.getMessage());
		}
	}
}
