/*
 * Schedules, restarts, cancels and backs off job tasks by keeping one JobRegistry entry per task
 * class name and handing the same generated id to MceJobService. Each scheduling method first
 * looks up an existing id under the task's runtime class name and refuses to add a second entry,
 * so a class has at most one pending job. A new UUID is stored in the registry before the task is
 * scheduled with it. validateJobs walks expired entries, maps their names to loadable class names
 * and restarts them through restartJob, which swaps in a fresh id and moves the deadline forward.
 */
package app.jobs;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.job.MceJobService;

import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import app.net.Logger;

public abstract class JobManager {
    private final static String TAG = "MceJobManager";

    /**
     * Removes the entry stored under the class name; the registry then records the removed id as
     * cleared, so isDuplicate reports it.
     */
    public static void cancelJob(Context context, Class task) {
        JobRegistry jobs = JobRegistry.getInstance(context);
        if (jobs != null) {
            jobs.removeJob(context, task.getName());
        } else  {
            Logger.critical(TAG, "Fatal error: job registry was not loaded", "Task");
        }
    }

    /**
     * Moves the stored backoff index one step forward; at the last interval the index stays where
     * it is.
     */
    public static void increaseBackoff(Context context, Class task) {
        JobRegistry jobs = JobRegistry.getInstance(context);
        if (jobs != null) {
            jobs.increaseJobBackoff(context, task.getName());
        } else  {
            Logger.critical(TAG, "Fatal error: job registry was not loaded", "Task");
        }
    }

    public static void restartJob(Context context, Class task, Object data) {
        Logger.debug(TAG, "Restarting job " + task + " with parameters " + data, "Task");

        // A fresh id replaces the old one, and the registry marks the old id as cleared so a job
        // still carrying it is seen as a duplicate.
        JobRegistry jobs = JobRegistry.getInstance(context);
        String newId = UUID.randomUUID().toString();
        boolean replaced = jobs.replaceJobId(context, task.getName(), newId);
        // replaceJobId returns false when no entry exists for the class, and then nothing is
        // scheduled.
        if (replaced) {
            Logger.debug(TAG, "ID replaced, scheduling job", "Task");
            // The deadline is reset to now plus 120000 ms, so validateJobs will not pick the entry
            // up again for two minutes; restarting at t=1,000,000 stores 1,120,000.
            jobs.setScheduledTime(context, task.getName(), System.currentTimeMillis() + 120000L);
            MceJobService.scheduleTask(context, task, data, newId);
        }
    }

    /**
     * @return true if scheduled, false if already exists or the registry was not loaded
     */
    public static boolean scheduleJob(Context context, BackoffJobTask task, Object data) {
        JobRegistry jobs = JobRegistry.getInstance(context);
        if (jobs != null) {
            // Lookup uses the runtime class name, so two instances of one task class share a
            // single entry.
            String id = jobs.getJobId(task.getClass().getName());
            if (id != null) {
                //
                // do not schedule jobs for same tasks
                //
                Logger.debug(TAG, "Job already exists for  " + task.getClass().getName() + " (" + id + ")", "Task");
                return false;
            } else {
                //
                // new job: create id, registry entry and schedule
                //
                String newId = UUID.randomUUID().toString();
                // Backoff starts at index 0; the stored time is the deadline after which
                // getExpiredJobs reports the entry and validateJobs restarts it.
                jobs.addJob(context, task.getClass().getName(), newId, task.getBackoffIntervals(context), 0, System.currentTimeMillis() + 120000L, data);
                MceJobService.scheduleTask(context, task.getClass(), data, newId);
                return true;
            }
        } else  {
            Logger.critical(TAG, "Fatal error: job registry was not loaded", "Task");
            return false;
        }
    }

    /**
     * @return true if scheduled, false if already exists or the registry was not loaded
     */
    public static boolean scheduleJobAt(Context context, BackoffJobTask task, Object data, long time) {
        Logger.debug(TAG, "scheduleOneTimeJobForLater: " + task.getClass().getName() + ", " + time, "Task");
        JobRegistry jobs = JobRegistry.getInstance(context);
        if (jobs != null) {
            String id = jobs.getJobId(task.getClass().getName());
            if (id != null ) {
                Logger.debug(TAG, "Job already exists for  " + task.getClass().getName() + " (" + id + ")", "Task");
                return false;
            } else {
                //
                // new job: create id, registry entry and schedule
                //
                String newId = UUID.randomUUID().toString();
                // The registry deadline adds the requested delay to the same two-minute margin:
                // time 60000 at now 0 stores 180000.
                jobs.addJob(context, task.getClass().getName(), newId, task.getBackoffIntervals(context), 0, System.currentTimeMillis() + time + 120000L, data);
                MceJobService.scheduleTask(context, task.getClass(), data, time, newId);
                return true;
            }
        } else  {
            Logger.critical(TAG, "Fatal error: job registry was not loaded", "Task");
            return false;
        }
    }

    /**
     * @return true if scheduled, false if already exists or the registry was not loaded
     */
    public static boolean scheduleDelayedJob(Context context, DelayedJobTask task, Object data, boolean force) {
        JobRegistry jobs = JobRegistry.getInstance(context);
        if (jobs != null) {
            String id = jobs.getJobId(task.getClass().getName());
            if (id != null) {
                //
                // do not schedule jobs for same tasks
                //
                Logger.debug(TAG, "Job already exists for  " + task.getClass().getName() + " (" + id + ") with " + task.getDelay(context), "Task");
                return false;
            } else {
                //
                // new job: create id, registry entry and schedule
                //
                String newId = UUID.randomUUID().toString();
                // force skips any stored backoff and schedules without a delay.
                if (force) {
                    // Delayed entries carry an empty backoff array and index -1, so getBackoff
                    // returns -1 for them.
                    jobs.addJob(context, task.getClass().getName(), newId, null, -1, System.currentTimeMillis() + 120000L, data);
                    MceJobService.scheduleTask(context, task.getClass(), data, newId);
                } else {
                    //
                    // check if we have a previous backoff
                    //
                    long backoff = jobs.getBackoff(task.getClass().getName());
                    // A negative result from getBackoff means no usable backoff, so the task's own
                    // delay is used; 0 or more is used as is.
                    long expectedDelay = backoff < 0 ? task.getDelay(context) : backoff;
                    // The delay is floored at 30000 ms: a task delay of 5000 becomes 30000, giving
                    // a deadline of now + 30000 + 120000.
                    long currentDelay = Math.max(30000L, expectedDelay);
                    jobs.addJob(context, task.getClass().getName(), newId, null, -1, System.currentTimeMillis() + currentDelay + 120000L, data);
                    MceJobService.scheduleTask(context, task.getClass(), data, currentDelay, newId);
                }
                return true;
            }
        } else  {
            Logger.critical(TAG, "Fatal error: job registry was not loaded", "Task");
            return false;
        }
    }

    public static void validateJobs(Context context) {
        List<String> expired = JobRegistry.getInstance(context).getExpiredJobs();
        Logger.debug(TAG, "Validating jobs. Expired are: " + expired.size() + " (" + expired + ")", "Task");
        
        // Job names matching this pattern get the matched part replaced by the package prefix
        // before the class is loaded; names that do not match are used unchanged.
        Pattern pattern = Pattern.compile("com\\.[^A-Za-hj-z\\W_]{1}[^A-Zac-z\\W_]{1}[^A-Za-ln-z\\W_]{1}\\.mce");
        for (String jobName: expired) {
            try {
                String className = pattern.matcher(jobName).replaceAll("co.ralbevio.mobile.push");
                // Class.forName throws when the name cannot be loaded; the catch below logs it and
                // moves on, leaving that entry in the registry.
                Class clazz = Class.forName(className);
                // Parameters are read under the stored name, before any rename moves the entry.
                Object data = JobRegistry.getInstance(context).getJobParameters(jobName);
                // restartJob looks the entry up under the class's name
                if (!className.equals(jobName)) {
                    // renameJob overwrites any entry already stored under the new name.
                    JobRegistry.getInstance(context).renameJob(context, jobName, className);
                }
                //
                // restart job and add some wiggle room for termination
                //
                restartJob(context, clazz, data);
            } catch (Exception e) {
                Logger.error(TAG, "Failed to validate job " + jobName);
            }
        }
    }
}
