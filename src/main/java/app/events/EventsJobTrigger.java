package app.events;

import android.app.job.JobParameters;
import android.content.Context;

import storage.DatabaseConfig;
import app.jobs.DelayedJobTask;
import app.mce.EventDispatcher;
import app.mce.RegistrationState;
import app.net.Logger;

import co.ralbevio.mobile.push.sdk.job.MceJobService;

/**
 * This class is created by the AlarmTask and knows the actual code to be triggered by the delayed alarm
 */
public class EventsJobTrigger implements DelayedJobTask {

    @Override
    public boolean onStartJob(Context applicationContext, MceJobService jobService, Object taskExtras, JobParameters params, String jobId) {
        Logger.debug("EventsJob", "Events wakeful trigger was called from job", "Evt", "Task");
        //send all events
        RegistrationState state = EventDispatcher.getManager().getRegistrationState(applicationContext);

        if (RegistrationState.REGISTERED.equals(state)) {
            EventsManager.sendAllEvents(applicationContext);
        }
        // The job is finished in every path because sendAllEvents runs synchronously within this
        // call.
        jobService.finishJob(params, taskExtras, this, jobId, -1, true);
        return true;
    }

    @Override
    public boolean shouldReschedule() {
        return true;
    }

    @Override
    public void onStopJob(MceJobService jobService, Object taskExtras) {
        // nothing to clean up
    }

    @Override
    public long getDelay(Context applicationContext) {
        // The delay is read from configuration on every call.
        return DatabaseConfig.getEventDelay(applicationContext);
    }
}
