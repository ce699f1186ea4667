/*
 * Runs a TV-channel program sync as a scheduled job. onStartJob starts an AsyncTask on the thread
 * pool. The task reads the static and dynamic sync flags from the job extras, then retries
 * ChannelProvider.syncPrograms every 10 seconds until it reports success or the task is cancelled.
 * onPostExecute then calls jobFinished, while onStopJob cancels the task and asks for a
 * reschedule.
 */
package com.zenlarix.android.tv.cview.channels;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PersistableBundle;
import android.util.Log;

public class SyncProgramsJobService extends JobService {
    /**
     * Class.toString() yields "class " plus the full name, so each log line carries that prefix.
     */
    private static final String logTag = SyncProgramsJobService.class.toString();

    /**
     * Task of the current job; onStartJob replaces it, and onStopJob cancels and clears it.
     */
    private SyncTask syncTask = null;

    private class SyncTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private JobParameters jobParameters;

        public SyncTask(Context context, JobParameters jobParams) {
            this.context = context;
            this.jobParameters = jobParams;
        }

        @SuppressLint("NewApi")
        protected Void runSync(Void... voids) {
            Log.d(SyncProgramsJobService.logTag, "doInBackground: id: " + jobParameters.getJobId());
            // Below Android O the channel APIs do not exist, so the task does nothing and the job
            // still finishes through onPostExecute.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Log.w(SyncProgramsJobService.logTag, "doInBackground: Channels not supported");
            } else {
                PersistableBundle extras = jobParameters.getExtras();
                // A missing key reads as false, so extras without either flag pass false for both.
                boolean syncDynamicChannels = extras.getBoolean("syncDynamicChannels", false);
                boolean syncStaticChannels = extras.getBoolean("syncStaticChannels", false);
                boolean syncDone = false;
                // cancel(true) from onStopJob interrupts the sleep; the catch only logs, and the
                // loop then exits because isCancelled() is now true.
                while (!syncDone && !isCancelled()) {
                    syncDone = ChannelProvider.getInstance(context).syncPrograms(syncStaticChannels, syncDynamicChannels);
                    if (!syncDone) {
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            Log.e(SyncProgramsJobService.logTag, "doInBackground interrupted: " + e.getMessage());
                        }
                    }
                }
            }
            return null;
        }

        protected void finishJob(Void arg) {
            Log.d(SyncProgramsJobService.logTag, "onPostExecute id: " + jobParameters.getJobId());
            super.onPostExecute(arg);
            // false means no reschedule; a cancelled AsyncTask runs onCancelled instead of
            // onPostExecute, so a stopped job never reaches this call.
            jobFinished(jobParameters, false);
        }

        @SuppressLint("NewApi")
        @Override
        protected Void doInBackground(Void... voids) {
            return runSync(voids);
        }

        @Override
        protected void onPostExecute(Void arg) {
            finishJob(arg);
        }
    }
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d(logTag, "onStartJob id: " + jobParameters.getJobId());
        syncTask = new SyncTask(getApplicationContext(), jobParameters);
        syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // true tells the system the work continues in the background until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.d(logTag, "onStopJob id: " + jobParameters.getJobId());
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // true asks the scheduler to reschedule the job it just stopped.
        return true;
    }

}
