/*
 * Manages one process-wide partial wake lock for the listener services, created on first use and
 * guarded by a static monitor. acquire takes the lock only when it is not already held and the
 * hourly counter in PreferenceStore allows it. release frees the lock only when it is held.
 * Because both check isHeld, the reference-counted lock is held at most once, and a single release
 * frees it however many acquire calls came before.
 */
package alarm;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import java.util.Date;

import app.net.DateUtils;
import app.net.Logger;
import storage.PreferenceStore;

/**
 * Holds the shared wake lock of the listener services.
 * <p>
 * Acquiring the wake lock is rate limited: a counter of acquisitions is kept and
 * compared against a per-hour maximum before the lock is acquired.
 */
public abstract class WakeLockManager {

    /**
     * Volatile so that the unlocked fast path in getOrCreateWakeLock sees a lock created by
     * another thread.
     */
    private static volatile WakeLock wakeLock;
    private static final Object monitor = new Object();

    static void acquire(Context context, boolean forceNewLock, String listenerClassName) {
        synchronized (monitor) {
            wakeLock = getOrCreateWakeLock(context);

            Logger.debug("MceSdkWakeLock", "Lock state on acquire request " + describeLock(wakeLock));

            // forceNewLock is true for a redelivered intent; in that case, as when the lock is
            // already held, nothing is acquired and only a warning is logged.
            if (forceNewLock || wakeLock == null || wakeLock.isHeld()) {
                Logger.warn("MceSdkWakeLock", "lock acquire request was made while lock is already held " + listenerClassName, new Exception("trace"));

            } else {
                if (checkRateLimit(context, listenerClassName)) {
                    // Same object as the field; when the rate limit refuses, the caller goes on
                    // without a lock.
                    WakeLock wakeLock = getOrCreateWakeLock(context);
                    if (!wakeLock.isHeld()) {
                        wakeLock.acquire();
                    }
                }
            }
        }
    }

    /**
     * @return whether acquiring the wake lock is allowed (the hourly limit was not reached)
     */
    private static boolean checkRateLimit(Context context, String listenerClassName) {

        long currentTimeMillis = System.currentTimeMillis();
        long lastTimeRangeStartMillis = PreferenceStore.getLong(context, "MCE_SDK_WAKELOCK_TIMERANGE_START", -1L);

        Logger.warn("MceSdkWakeLock", "Checking wakelock for " + listenerClassName, new Exception("trace"));
        Logger.debug("MceSdkWakeLock", "Check wakelock rate: now - " + DateUtils.toStringSafe(new Date(currentTimeMillis))
                + " , timerange start - " + DateUtils.toStringSafe(new Date(lastTimeRangeStartMillis)));

        // The window is fixed, not sliding: it restarts with the count at 0 when no start is
        // stored or on the first check more than 3600000 ms (one hour) after its start. If the
        // clock moves back, the difference is negative and the window is kept.
        if (lastTimeRangeStartMillis == -1L || (currentTimeMillis - lastTimeRangeStartMillis > 3600000L)) {

            //create a new time range
            Logger.debug("MceSdkWakeLock", "Creating a new timerange");

            PreferenceStore.putLong(context, "MCE_SDK_WAKELOCK_TIMERANGE_START", currentTimeMillis);
            PreferenceStore.putLong(context, "MCE_SDK_WAKELOCK_COUNT", 0L);
        }

        long currentWakelockCount = PreferenceStore.getLong(context, "MCE_SDK_WAKELOCK_COUNT", 0L);
        long maxWakelockCount = PreferenceStore.getLong(context, "MCE_SDK_MAX_WAKELOCK_COUNT_PER_HOUR", 60L);

        Logger.debug("MceSdkWakeLock", "Comparing counts: current - " + currentWakelockCount + " , max - " + maxWakelockCount);
        // Because of <=, the count can reach max + 1: with the default 60, checks at counts 0 to
        // 60 pass, the last of them stores 61, and the next check in the window fails. Only
        // passing checks raise the count.
        if (currentWakelockCount <= maxWakelockCount) {
            currentWakelockCount++;

            PreferenceStore.putLong(context, "MCE_SDK_WAKELOCK_COUNT", currentWakelockCount);
            Logger.debug("MceSdkWakeLock", "Updating wakelock count to " + currentWakelockCount);
            return true;
        }
        Logger.debug("MceSdkWakeLock", "Limit was reached.");
        return false;
    }

    /**
     * Double-checked: the unlocked read returns an existing lock, and the locked read keeps two
     * threads from both creating one. The monitor is reentrant, so acquire and release can call
     * this while holding it.
     */
    private static WakeLock getOrCreateWakeLock(Context ctx) {

        if (getWakeLock() != null) {
            return getWakeLock();
        }

        synchronized (monitor) {
            if (getWakeLock() != null) {
                return getWakeLock();
            }

            final PowerManager powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "co.ralbevio.mobile.push.WakefulIntentService");

            // Reference counted, so each acquire needs its own release; the isHeld checks in
            // acquire and release keep the count at zero or one.
            wakeLock.setReferenceCounted(true);

            return wakeLock;
        }

    }

    /**
     * describe the status of the lock for logging purposes
     */
    static String describeLock(WakeLock lock) {
        return lock == null
                ? "[NULL LOCK]"
                : ("[held: " + lock.isHeld() + ", " + lock.toString() + "]");
    }

    /**
     * Synchronized on the monitor, like acquire. It releases only when held, because releasing an
     * unheld reference-counted lock throws; an extra call is just logged.
     */
    static void release(Context context, String listenerClassName) {
        synchronized (monitor) {
            wakeLock = getOrCreateWakeLock(context);

            Logger.debug("MceSdkWakeLock", "Lock state on released request " + describeLock(wakeLock));

            if (wakeLock != null && wakeLock.isHeld()) {
                Logger.debug("MceSdkWakeLock", "Lock was released by " + listenerClassName);
                wakeLock.release();
            } else {
                Logger.debug("MceSdkWakeLock", "Lock release requested while lock is not held by " + listenerClassName);
            }
        }
    }

    private static WakeLock getWakeLock() {
        return wakeLock;
    }
}
