/*
 * Starts a listener either as a job or as this kind of IntentService, and keeps the device awake
 * from the start request until the intent has been handled. startListener looks the listener up by
 * the intent's component class name. If the listener has a job class, it schedules the job and
 * returns; otherwise it acquires the wake lock and starts the service, releasing the lock again if
 * the start fails. On the service side, onStartCommand acquires again, a no-op while the lock is
 * held. onHandleIntent turns the extras bundle into a map and releases the lock in its finally
 * block.
 */
package alarm;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import app.jobs.BackoffJobTask;
import app.jobs.DelayedJobTask;
import app.jobs.JobManager;
import app.jobs.JobTask;
import app.net.Logger;

/**
 * Intent service that holds a wake lock while it handles an intent.
 * <p/>
 * Listeners are started with startListener, which schedules the listener's
 * job when it has one and otherwise starts the service.
 */
public abstract class WakefulIntentService extends IntentService {

    /**
     * Key of the Bundle of string extras built by scheduleListener and read by onHandleIntent; the
     * same string names the preferences file and the wake lock tag.
     */
    public static final String EXTRAS_EXTRA = "co.ralbevio.mobile.push.WakefulIntentService";

    /**
     * The wake lock is acquired in onStartCommand and released when onHandleIntent is done.
     *
     * @param name The name of the intent service for debugging purposes
     */
    public WakefulIntentService(String name) {
        super(name);
        // Makes the platform resend an intent whose handling was cut short by the process dying.
        setIntentRedelivery(true);
    }

    public static void releaseWakeLock(Context context, String listenerClassName) {
        WakeLockManager.release(context, listenerClassName);
    }

    public static void startListener(Context context, Intent intent) {
        // The intent must name an explicit component, otherwise getComponent() is null and a
        // NullPointerException reaches the caller; the class name is the registry key.
        String listenerClassName = intent.getComponent().getClassName();
        Logger.debug("WakefulIntentService", "Found listener class: " + listenerClassName);

        Logger.debug("WakefulIntentService", "OS version is " + Build.VERSION.SDK_INT);

        Logger.debug("WakefulIntentService", "Trying to use job first...");

        try {
            final AlarmListener alarmListener = BaseAlarmReceiver.getListener(listenerClassName);
            if (alarmListener != null) {

                final Class<?> listenerJob = alarmListener.getJobClass(context);

                if (listenerJob != null) {
                    Logger.debug("WakefulIntentService", "Found listener job class: " + listenerJob);


                    Logger.debug("WakefulIntentService", "Scheduling job " + listenerJob);

                    // newInstance needs an accessible no-argument constructor; a task that is
                    // neither a BackoffJobTask nor a DelayedJobTask fails the cast and, like any
                    // exception here, falls through to starting the service.
                    JobTask jobTask = (JobTask) listenerJob.newInstance();
                    if (jobTask instanceof BackoffJobTask) {
                        // The intent's extras, including the EXTRAS_EXTRA bundle, are passed to
                        // the job.
                        JobManager.scheduleJob(context, (BackoffJobTask) jobTask, intent.getExtras());
                    } else {
                        JobManager.scheduleDelayedJob(context, (DelayedJobTask) jobTask, intent.getExtras(), true);
                    }
                    return;

                } else {
                    Logger.debug("WakefulIntentService", "Listener has no Job implementation. Using service instead");
                }
            } else {
                Logger.debug("WakefulIntentService", "Listener does not exist: " + listenerClassName);
                // An unregistered listener starts neither a job nor a service.
                return;
            }
        } catch (Exception e) {
            Logger.warn("WakefulIntentService", "Failed to instantiate listener " + listenerClassName, e);
        }


        // Acquired before startService, so the device stays awake until the finally block in
        // onHandleIntent releases the lock.
        WakeLockManager.acquire(context.getApplicationContext(), false, intent.getComponent().getClassName());

        try {
            ComponentName cn = context.startService(intent);
            Logger.debug("WakefulIntentService", "Starting service for listener " + listenerClassName +
                    ". Got component " + cn);
            // A null result means no service was started, so nothing would release the lock later.
            if (cn == null) {
                releaseWakeLock(context, intent.getComponent().getClassName());
            }
        } catch (Exception ex) {
            releaseWakeLock(context, intent.getComponent().getClassName());
        }
    }

    /**
     * Each key and value of extra is cast to String, so other types throw ClassCastException; a
     * null map adds no bundle, and the handler then gets a null map.
     */
    public static void scheduleListener(Context context, Class<?> cls, Map extra) {
        Intent intent = new Intent(context, cls);
        if (extra != null) {
            Bundle bundle = new Bundle();
            for (Object go : extra.keySet()) {
                String extraName = (String) go;
                bundle.putString(extraName, (String) extra.get(extraName));
            }
            intent.putExtra(EXTRAS_EXTRA, bundle);
        }

        WakefulIntentService.startListener(context, intent);
    }

    /**
     * Runs on the IntentService worker thread; the map is null when the intent had no extras
     * bundle.
     */
    protected abstract void handleListenerIntent(Intent intent, Map extra);

    @Override
    final protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        try {

            // Values are read back as strings, matching what scheduleListener put in.
            Bundle intentExtras = intent.getBundleExtra(EXTRAS_EXTRA);
            Map extra = null;
            if (intentExtras != null) {
                Logger.debug("WakefulIntentService", "Found intent extras: " + intentExtras.size());
                extra = new HashMap();
                for (Object go : intentExtras.keySet()) {
                    String key = (String) go;
                    extra.put(key, intentExtras.getString(key));
                    Logger.debug("WakefulIntentService", "Intent extra " + key + ": " + intentExtras.getString(key));
                }
            } else {
                Logger.debug("WakefulIntentService", "Intent extras are null");
            }


            handleListenerIntent(intent, extra);

        } catch (Throwable e) {
            Logger.error("WakefulIntentService", "Unexpected error", e);
        } finally {
            // Runs after success or error and pairs with the acquire in startListener or
            // onStartCommand.
            releaseWakeLock(getApplicationContext(), getClass().getName());
        }


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On redelivery forceNewLock is true, so only a warning is logged; when startListener
        // already holds the lock this does nothing either, so one release frees it.
        WakeLockManager.acquire(getApplicationContext(), (flags & START_FLAG_REDELIVERY) != 0, getClass().getName());

        super.onStartCommand(intent, flags, startId);

        // Returned whatever super returns, so the platform resends the last intent if the process
        // is killed.
        return START_REDELIVER_INTENT;
    }

}
