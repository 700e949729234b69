/*
 * Runs BeaconsVerifier.verify as a one-off job, but only while the SDK is registered. In every
 * state the job is finished at once and reports true, and it asks for no rescheduling or backoff.
 */
package co.ralbevio.mobile.push.sdk.beacons;

import android.app.job.JobParameters;
import android.content.Context;

import co.ralbevio.mobile.push.sdk.job.MceJobService;

import app.jobs.BackoffJobTask;
import app.mce.EventDispatcher;
import app.mce.RegistrationState;

public class BeaconsVerifyJob implements BackoffJobTask {

    @Override
    public void onStopJob(MceJobService service, Object jobData) {
    }

    @Override
    public long[] getBackoffIntervals(Context context) {
        return null;
    }

    @Override
    public boolean shouldReschedule() {
        return false;
    }

    @Override
    public boolean onStartJob(Context context, MceJobService service, Object jobData, JobParameters jobParams, String jobId) {

        RegistrationState state = EventDispatcher.getInstance().getRegistrationState(context);
        if (RegistrationState.REGISTERED.equals(state)) {
            BeaconsVerifier.verify(context);
        }

        // Finishing outside the if means a skipped verification still ends the job.
        service.finishJob(jobParams, jobData, this, jobId, true, -1, true);

        return true;
    }
}
