/*
 * Runs a scheduled session check: each job start reads the registration state, triggers the
 * session check only for a registered device, then finishes the job.
 */
package co.ralbevio.mobile.push.sdk.session;

import android.app.job.JobParameters;
import android.content.Context;

import co.ralbevio.mobile.push.sdk.job.MceJobService;

import app.jobs.BackoffJobTask;

import app.mce.RegistrationManager;
import app.mce.RegistrationState;

import app.net.Logger;

public class SessionTrackingJob implements BackoffJobTask {

    @Override
    public boolean onStartJob(Context context, MceJobService mceJobService, Object data, JobParameters jobParameters, String jobId) {
        RegistrationState state = RegistrationManager.getInstance().getRegistrationState(context);
        // Unregistered or other states skip the check without failing the job.
        if (RegistrationState.REGISTERED.equals(state)) {
            Logger.log("SessionTrackingJob", "Running session check from job");
            SessionTrackingIntentService.runSessionCheck(context);
        }
        // Called on both paths, so the job is finished whether or not the session check ran.
        mceJobService.finishJob(jobParameters, data, this, jobId, true, -1L, true);
        return true;
    }

    @Override
    public void onStopJob(MceJobService mceJobService, Object data) {

    }

    @Override
    public long[] getBackoffIntervals(Context context) {
        return null;
    }

    @Override
    public boolean shouldReschedule() {
        return true;
    }
}
