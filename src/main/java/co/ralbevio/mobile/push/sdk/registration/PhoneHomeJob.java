/*
 * Job that phones home and updates the timezone on a new thread, reports the outcome to the job
 * service, and schedules the next run itself. getDelay turns the stored frequency in hours into
 * milliseconds, e.g. 24 hours gives 24 × 60 × 60 × 1000 = 86,400,000 ms.
 */
package co.ralbevio.mobile.push.sdk.registration;

import android.app.job.JobParameters;
import android.content.Context;

import app.jobs.DelayedJobTask;
import app.jobs.JobManager;
import co.ralbevio.mobile.push.sdk.job.MceJobService;
import storage.DatabaseConfig;

/**
 * Phones home every phoneHomeFrequencyHours that the server gave, and sends a changed timezone.
 */
public class PhoneHomeJob implements DelayedJobTask {

    @Override
    public boolean onStartJob(final Context context, final MceJobService service, final Object data, final JobParameters params, final String jobId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean done = PhoneHomeManager.phoneHome(context);
                RegistrationManager.updateTimezone(context);
                service.finishJob(params, data, PhoneHomeJob.this, jobId, done, -1, true);
                // The next run, while the server asks for one.
                if (done && DatabaseConfig.getPhoneHomeFrequency(context) > 0) {
                    JobManager.scheduleDelayedJob(context, new PhoneHomeJob(), null, false);
                }
            }
        }).start();
        // Returning true tells the service the work goes on in the thread, which ends the job
        // through finishJob.
        return true;
    }

    @Override
    public boolean shouldReschedule() {
        return true;
    }

    @Override
    public void onStopJob(MceJobService service, Object data) {
    }

    @Override
    public long getDelay(Context context) {
        return DatabaseConfig.getPhoneHomeFrequency(context) * 60 * 60 * 1000L;
    }
}
