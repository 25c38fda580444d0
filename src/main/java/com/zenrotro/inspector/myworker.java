/*
 * Background job queued through WorkManager that only writes a log line and reports success.
 */
package com.zenrotro.inspector;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class myworker extends Worker {

    private static final String TAG = "MyWorker";

    public myworker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Runs on a WorkManager background thread; returning success means WorkManager will not retry
     * this job.
     */
    @Override
    public ListenableWorker.Result doWork() {
        Log.d(TAG, "Performing long running task in scheduled job");
        return ListenableWorker.Result.success();
    }
}
