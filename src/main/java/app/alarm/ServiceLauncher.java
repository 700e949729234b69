package app.alarm;

import android.content.Context;
import android.os.Bundle;

import alarm.AlarmScheduler;
import app.jobs.BackoffJobTask;
import app.jobs.DelayedJobTask;
import app.jobs.JobManager;
import app.jobs.JobTask;

/**
 * Starts an SDK task: schedules its job, and arms a repeating alarm for its listener, so the task
 * runs again after a reboot or when its job was lost.
 */
public class ServiceLauncher {

    private static final long DEFAULT_ALARM_INTERVAL = 15 * 60 * 1000L;

    /**
     * @param force run the job now rather than after its delay
     */
    public static void startService(Context context, AlarmTask task, Bundle extras, boolean force) {
        JobTask job = task.getJob();
        long interval = DEFAULT_ALARM_INTERVAL;
        if (job instanceof DelayedJobTask) {
            JobManager.scheduleDelayedJob(context, (DelayedJobTask) job, extras, force);
            interval = Math.max(30000L, ((DelayedJobTask) job).getDelay(context));
        } else {
            JobManager.scheduleJob(context, (BackoffJobTask) job, extras);
        }
        new AlarmScheduler(context).scheduleAlarm(task.getListener(), interval, null);
    }
}
