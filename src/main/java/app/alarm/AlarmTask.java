package app.alarm;

import alarm.AlarmListener;
import app.jobs.JobTask;

/**
 * An alarm listener paired with the job that does its work; ServiceLauncher starts both.
 */
public class AlarmTask {

    private final AlarmListener listener;
    private final JobTask job;

    public AlarmTask(AlarmListener listener, JobTask job) {
        this.listener = listener;
        this.job = job;
    }

    public AlarmListener getListener() {
        return listener;
    }

    public JobTask getJob() {
        return job;
    }
}
