package co.ralbevio.mobile.push.sdk.job;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.jobs.DelayedJobTask;
import app.jobs.JobManager;
import app.jobs.JobRegistry;
import app.jobs.JobTask;
import app.net.Logger;
import serialization.ParameterSerializer;

/**
 * Runs the SDK's job tasks for the platform's JobScheduler. A job carries its task class, its
 * registry id and the task data; each id runs once (JobRegistry.isDuplicate).
 */
public class MceJobService extends JobService {

    private static final String TAG = "MceJobService";
    private static final String TASK_CLASS = "taskClass";
    private static final String JOB_ID = "jobId";
    private static final String TASK_DATA = "taskData";

    // running tasks by job id, for onStopJob
    private final Map<String, JobTask> tasks = new HashMap<String, JobTask>();

    /**
     * Runs the task as soon as the platform allows.
     */
    public static void scheduleTask(Context context, Class task, Object data, String jobId) {
        scheduleTask(context, task, data, 0L, jobId);
    }

    /**
     * Runs the task after delayMs. The platform job id is the class name's hash, so a job for the
     * same class replaces a pending one.
     */
    public static void scheduleTask(Context context, Class task, Object data, long delayMs, String jobId) {
        try {
            PersistableBundle extras = new PersistableBundle();
            extras.putString(TASK_CLASS, task.getName());
            extras.putString(JOB_ID, jobId);
            if (data != null) {
                extras.putString(TASK_DATA, new ParameterSerializer().serialize(data).toString());
            }
            JobInfo job = new JobInfo.Builder(task.getName().hashCode(), new ComponentName(context, MceJobService.class))
                    .setMinimumLatency(delayMs).setPersisted(true).setExtras(extras).build();
            ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
            Logger.debug(TAG, "Scheduled " + task.getName() + " (" + jobId + ") in " + delayMs + " ms", "Task");
        } catch (Exception e) {
            Logger.errorWithException(TAG, "Failed to schedule " + task.getName(), e, "Task");
        }
    }

    private static Object getData(JobParameters params) throws JSONException {
        String data = params.getExtras().getString(TASK_DATA);
        return data == null ? null : new ParameterSerializer().deserialize(new JSONObject(data));
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        String className = params.getExtras().getString(TASK_CLASS);
        String jobId = params.getExtras().getString(JOB_ID);
        JobRegistry jobs = JobRegistry.getInstance(this);
        if (jobs == null || jobs.isDuplicate(this, jobId)) {
            Logger.debug(TAG, "Skipping job " + className + " (" + jobId + ")", "Task");
            return false;
        }
        jobs.onJobStarted(jobId);
        try {
            JobTask task = (JobTask) Class.forName(className).newInstance();
            tasks.put(jobId, task);
            return task.onStartJob(getApplicationContext(), this, getData(params), params, jobId);
        } catch (Exception e) {
            Logger.errorWithException(TAG, "Failed to run job " + className + " (" + jobId + ")", e, "Task");
            tasks.remove(jobId);
            jobs.onJobFinished(jobId);
            return false;
        }
    }

    /**
     * @return true when the stopped task wants to run again
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        String jobId = params.getExtras().getString(JOB_ID);
        JobTask task = tasks.remove(jobId);
        JobRegistry jobs = JobRegistry.getInstance(this);
        if (jobs != null) {
            jobs.onJobFinished(jobId);
        }
        if (task == null) {
            return false;
        }
        try {
            task.onStopJob(this, getData(params));
        } catch (JSONException e) {
            Logger.errorWithException(TAG, "Failed to read job data " + jobId, e, "Task");
        }
        return task.shouldReschedule();
    }

    /**
     * Called by a task when it is done. The task's registry entry is removed, so its class can be
     * scheduled again. A failed task that reschedules (the reschedule flag and its
     * shouldReschedule) keeps its entry under a new id and runs again after delay, or, for a
     * negative delay, after its stored backoff (DelayedJobTask: its delay); the backoff then moves
     * to its next interval.
     */
    public void finishJob(JobParameters params, Object data, JobTask task, String jobId, boolean success, long delay, boolean reschedule) {
        tasks.remove(jobId);
        Class taskClass = task.getClass();
        JobRegistry jobs = JobRegistry.getInstance(this);
        if (jobs != null) {
            jobs.onJobFinished(jobId);
        }
        if (success || !reschedule || !task.shouldReschedule() || jobs == null) {
            JobManager.cancelJob(this, taskClass);
        } else {
            long wait = delay >= 0 ? delay : jobs.getBackoff(taskClass.getName());
            if (wait < 0) {
                wait = task instanceof DelayedJobTask ? ((DelayedJobTask) task).getDelay(this) : 0L;
            }
            JobManager.increaseBackoff(this, taskClass);
            String newId = UUID.randomUUID().toString();
            if (jobs.replaceJobId(this, taskClass.getName(), newId)) {
                jobs.setScheduledTime(this, taskClass.getName(), System.currentTimeMillis() + wait + 120000L);
                scheduleTask(this, taskClass, data, wait, newId);
            }
        }
        jobFinished(params, false);
    }

    /**
     * A successful finish.
     */
    public void finishJob(JobParameters params, Object data, JobTask task, String jobId, long delay, boolean reschedule) {
        finishJob(params, data, task, jobId, true, delay, reschedule);
    }
}
