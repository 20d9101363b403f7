/* Stand-in for the SmartScheduler library (not served): only the members the app calls. */
package io.hypertrack.smart_scheduler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/** Runs each added job's callback every period on the main thread, until the job is removed. */
public class SmartScheduler {

    public interface JobScheduledCallback {
        void onJobScheduled(Context context, Job job);
    }

    private static SmartScheduler instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Runnable> jobs = new HashMap<>();

    private SmartScheduler(Context context) {
        this.context = context;
    }

    public static synchronized SmartScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new SmartScheduler(context.getApplicationContext());
        }
        return instance;
    }

    /** False when a job with the same id is already scheduled. */
    public synchronized boolean addJob(final Job job) {
        if (jobs.containsKey(job.getJobId())) {
            return false;
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                synchronized (SmartScheduler.this) {
                    if (jobs.get(job.getJobId()) != this) {
                        return;
                    }
                    handler.postDelayed(this, job.getIntervalMillis());
                }
                job.getJobScheduledCallback().onJobScheduled(context, job);
            }
        };
        jobs.put(job.getJobId(), run);
        handler.postDelayed(run, job.getIntervalMillis());
        return true;
    }

    public synchronized boolean removeJob(int jobId) {
        Runnable run = jobs.remove(jobId);
        if (run != null) {
            handler.removeCallbacks(run);
        }
        return run != null;
    }

    public synchronized boolean contains(int jobId) {
        return jobs.containsKey(jobId);
    }
}
