/* Stand-in for the SmartScheduler library (not served): only the members the app calls. */
package io.hypertrack.smart_scheduler;

public class Job {

    private final int jobId;
    private final SmartScheduler.JobScheduledCallback callback;
    private final long periodicMillis;

    private Job(Builder builder) {
        jobId = builder.jobId;
        callback = builder.callback;
        periodicMillis = builder.periodicMillis;
    }

    public int getJobId() {
        return jobId;
    }

    public SmartScheduler.JobScheduledCallback getJobScheduledCallback() {
        return callback;
    }

    public long getIntervalMillis() {
        return periodicMillis;
    }

    public static class Builder {
        private final int jobId;
        private final SmartScheduler.JobScheduledCallback callback;
        private long periodicMillis;

        /**
         * This stub drops jobType and tag; the library keeps both on the job and schedules it by
         * jobType.
         */
        public Builder(int jobId, SmartScheduler.JobScheduledCallback callback, int jobType, String tag) {
            this.jobId = jobId;
            this.callback = callback;
        }

        public Builder setPeriodic(long millis) {
            periodicMillis = millis;
            return this;
        }

        /** Every job runs whatever the network; the type is not kept. */
        public Builder setRequiredNetworkType(int networkType) {
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}
