/*
 * Keeps iBeacon scan settings and scan state as static getters and setters over PreferenceStore,
 * each pair sharing one preference key, so a getter returns what its setter last stored or a
 * built-in default. Enabling is refused while no proximity UUID is stored, so setUuid has to run
 * before setEnabled(true). Durations and intervals are written from int milliseconds but read back
 * as long. The tracked beacon set is stored as one JSON array string converted by BeaconJson, and
 * JSON failures are logged, not thrown.
 */
package beacon;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.beacons.BeaconJson;
import co.ralbevio.mobile.push.sdk.beacons.TrackedBeacon;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import app.net.Logger;
import storage.PreferenceStore;

/**
 * iBeacon scan settings and state, kept in the SDK preferences: whether scanning is on, the
 * proximity UUID scanned for, scan durations and intervals in milliseconds, the current scan task
 * id, the next scan time and the beacons seen by the last scans.
 */
public class BeaconScanScheduler {
    private static final String TAG = "@Location.@IBeacon.@Scheduler";

    /**
     * Each key below is shared by one getter and its setter; renaming a key stops the getter from
     * finding values stored under the old name.
     */
    private static final String ENABLED = "IBEACON_SCAN_ENABLED";
    private static final String UUID = "IBEACON_UUID";
    private static final String FOREGROUND_SCAN_DURATION = "IBEACON_FOREGROUND_SCAN_DURATION";
    private static final String FOREGROUND_SCAN_INTERVAL = "IBEACON_FOREGROUND_SCAN_INTERVAL";
    private static final String BACKGROUND_SCAN_DURATION = "IBEACON_BACKGROUND_SCAN_DURATION";
    private static final String BACKGROUND_SCAN_INTERVAL = "IBEACON_BACKGROUND_SCAN_INTERVAL";
    private static final String SCAN_TASK_ID = "IBEACON_SCAN_TASK_ID";
    private static final String NEXT_SCAN_TIME = "IBEACON_NEXT_SCAN_TIME";
    private static final String TRACKED_BEACONS = "IBEACON_TRACKED_BEACONS";

    public static boolean isEnabled(Context context) {
        return PreferenceStore.getBoolean(context, ENABLED, false);
    }

    /**
     * Scanning is not switched on while no proximity UUID is set: the detector only reports
     * beacons with that UUID.
     */
    public static void setEnabled(Context context, boolean enabled) {
        // The check only applies when enabling, so disabling always goes through; on the early
        // return the stored flag keeps its previous value.
        if (enabled && getUuid(context) == null) {
            Logger.w(TAG, "No iBeacon UUID configured. Bluetooth scanning stays off", "Bcn");
            return;
        }
        PreferenceStore.putBoolean(context, ENABLED, enabled);
    }

    public static String getUuid(Context context) {
        // Null means no UUID was ever stored, which is the case setEnabled checks for.
        return PreferenceStore.getString(context, UUID, null);
    }

    public static void setUuid(Context context, String uuid) {
        // Storing a UUID does not switch scanning on; setEnabled(true) still has to be called.
        PreferenceStore.putString(context, UUID, uuid);
    }

    public static long getForegroundScanDuration(Context context) {
        // The default of 5000 ms gives a 5 second scan while in the foreground.
        return PreferenceStore.getLong(context, FOREGROUND_SCAN_DURATION, 5000L);
    }

    /**
     * The int is widened to long, so the largest storable value is 2147483647 ms, about 24.8 days;
     * the same holds for the other int setters.
     */
    public static void setForegroundScanDuration(Context context, int millis) {
        PreferenceStore.putLong(context, FOREGROUND_SCAN_DURATION, millis);
    }

    public static long getForegroundScanInterval(Context context) {
        // The default foreground interval is 30000 ms, 30 seconds.
        return PreferenceStore.getLong(context, FOREGROUND_SCAN_INTERVAL, 30000L);
    }

    public static void setForegroundScanInterval(Context context, int millis) {
        PreferenceStore.putLong(context, FOREGROUND_SCAN_INTERVAL, millis);
    }

    public static long getBackgroundScanDuration(Context context) {
        // The default background scan lasts 30000 ms, six times the foreground default of 5000 ms.
        return PreferenceStore.getLong(context, BACKGROUND_SCAN_DURATION, 30000L);
    }

    public static void setBackgroundScanDuration(Context context, int millis) {
        PreferenceStore.putLong(context, BACKGROUND_SCAN_DURATION, millis);
    }

    public static long getBackgroundScanInterval(Context context) {
        // The default background interval is 300000 ms, 5 minutes, ten times the foreground
        // default.
        return PreferenceStore.getLong(context, BACKGROUND_SCAN_INTERVAL, 300000L);
    }

    public static void setBackgroundScanInterval(Context context, int millis) {
        PreferenceStore.putLong(context, BACKGROUND_SCAN_INTERVAL, millis);
    }

    public static String getScanTaskId(Context context) {
        // Null when no scan task id has been stored.
        return PreferenceStore.getString(context, SCAN_TASK_ID, null);
    }

    public static void setScanTaskId(Context context, String taskId) {
        PreferenceStore.putString(context, SCAN_TASK_ID, taskId);
    }

    public static long getNextScanTime(Context context) {
        // 0 when no next scan time has been stored.
        return PreferenceStore.getLong(context, NEXT_SCAN_TIME, 0L);
    }

    public static void setNextScanTime(Context context, long time) {
        PreferenceStore.putLong(context, NEXT_SCAN_TIME, time);
    }

    /**
     * Unreadable storage gives an empty set, so every beacon seen next counts as new.
     */
    public static Set<TrackedBeacon> loadTrackedBeacons(Context context) {
        try {
            // The "[]" default makes a missing entry parse as an empty array, so only a malformed
            // stored string reaches the catch.
            return BeaconJson.fromJsonArray(new JSONArray(PreferenceStore.getString(context, TRACKED_BEACONS, "[]")));
        } catch (JSONException e) {
            Logger.errorWithException(TAG, "Failed to load tracked iBeacons", e, "Bcn");
            return new HashSet<TrackedBeacon>();
        }
    }

    public static void saveTrackedBeacons(Context context, Set<TrackedBeacon> beacons) {
        try {
            // The whole set replaces the stored string; if conversion throws, nothing is written
            // and the previously stored set stays.
            PreferenceStore.putString(context, TRACKED_BEACONS, BeaconJson.toJsonArray(beacons).toString());
        } catch (JSONException e) {
            Logger.errorWithException(TAG, "Failed to save tracked iBeacons", e, "Bcn");
        }
    }
}
