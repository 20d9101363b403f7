/*
 * Pulls download jobs off a shared blocking queue in an endless loop and hands each one, wrapped
 * in a MultiFileDownloader, to one fixed thread pool shared by every instance. The static
 * initializer sizes and creates that pool before any instance runs. terminateAllThreads shuts the
 * pool down for good, so any job taken afterwards is rejected by the executor and only logged.
 */
package com.brisaria.blackberry.app;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadProcessor  implements Runnable {

	protected BlockingQueue<FileDownloadData> DownloadQ = null;

	Logger log = LoggerFactory.getLogger(DownloadProcessor.class);
	private static int NUMBER_OF_CORES = 0;
	static ExecutorService threadExecutor = null;
	
	public DownloadProcessor(BlockingQueue<FileDownloadData> DownloadQ) {
		this.DownloadQ = DownloadQ;
	}

	/**
	 * Never returns; an error is logged and the loop goes on to the next job.
	 */
	public void run() {
		while(true) {
			try {
				process();
			} catch (InterruptedException | JSONException e) {
				log.error("Error inside run of consumer " + e.getMessage());
			}
		}
	}

	private void process() throws InterruptedException, JSONException {
		try{
			// Blocks until a job is available.
			FileDownloadData fdd = DownloadQ.take();	
			MultiFileDownloader mfd = new MultiFileDownloader(fdd);
			threadExecutor.execute(mfd);
		}
		catch(Exception e)
		{  
			log.error("Error while polling from queue "+e.getMessage());
		}
	}
	
	static
	{
		try {
			// The pool gets one thread more than the processor count, so 4 cores give 5 threads; a
			// non-positive count falls back to the default.
			NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
			if (NUMBER_OF_CORES > 0) {
				NUMBER_OF_CORES++;
			} else
				NUMBER_OF_CORES = Constants.DEFAULT_DOWNLOAD_THREAD_COUNT;
		} catch (Exception e) {
			NUMBER_OF_CORES = Constants.DEFAULT_DOWNLOAD_THREAD_COUNT;
			e.printStackTrace();
		} finally {
			// Sits in finally so the pool is created even when the count lookup throws.
			threadExecutor = Executors.newFixedThreadPool(NUMBER_OF_CORES);
		}
	}
	
	public static void terminateAllThreads()
	{
		try{
			threadExecutor.shutdownNow();
			System.out.println("######## is terminated ####### == "+threadExecutor.isTerminated());
			System.out.println("######## is Shutdown ####### == "+threadExecutor.isShutdown());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
