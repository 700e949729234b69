/*
 * Contract for a job: run with its stored data and id, report whether to reschedule, and stop.
 */
package app.jobs;

import android.app.job.JobParameters;
import android.content.Context;

import co.ralbevio.mobile.push.sdk.job.MceJobService;

public interface JobTask {
    boolean onStartJob(final Context context, MceJobService service, Object data, JobParameters params, String jobId);
    boolean shouldReschedule();
    void onStopJob(MceJobService service, Object data);
}
