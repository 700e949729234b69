/*
 * Persists one JSON entry per job class name, holding its id, backoff intervals and index,
 * scheduled time and serialized parameters, plus a map from cleared ids to the time they were
 * cleared. Both maps are kept as strings in PreferenceStore, loaded lazily by getInstance, and
 * each change rewrites the whole string. Ids leave the registry through removeJob or replaceJobId
 * and are then recorded in the cleared map. isDuplicate checks that map and the in-memory set of
 * running ids, pruning cleared ids older than a day. All instance methods synchronize on the one
 * shared instance.
 */
package app.jobs;

import android.content.Context;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.net.DateUtils;
import app.net.Logger;
import serialization.ParameterSerializer;
import storage.PreferenceStore;

/**
 * Registry persisting the scheduled job entries and the ids of cleared jobs
 *
 */
public class JobRegistry {

    private final static String TAG = "MceJobRegistry";

    /**
     * Created eagerly; its maps stay null until the first load.
     */
    private static final JobRegistry instance = new JobRegistry();

    /**
     * Null until load; clearRegistry sets it back to null, after which most methods return false
     * or null until getInstance reloads it.
     */
    private JSONObject registry;
    private JSONObject clearedIds;

    // ids of the jobs currently running
    private static final Set liveJobs = new HashSet();

    private static final String REGISTRY_KEY = "mceJobRegistry";
    private static final String CLEARED_REGISTRY_KEY = "clearedIdsRegistry";

    private static final String ENTRY_ID = "id";
    private static final String ENTRY_BACKOFF = "backoff";
    private static final String ENTRY_BACKOFF_INDEX = "backoffIndex";
    private static final String ENTRY_SCHEDULED_TIME = "scheduledTime";
    private static final String ENTRY_SCHEDULED_TIME_TEXT = "scheduledTimeText";
    private static final String ENTRY_PARAMETERS_TEXT = "parameters";
    /**
     * Passed as the optString fallback, so a missing parameters key reads as null.
     */
    private static final String NO_PARAMETERS = null;

    /**
     * 86,400,000 ms.
     */
    private static final long ONE_DAY_MS = 1000 * 60 * 60 * 24;

    /**
     * Stored inside the cleared map next to the ids and holds the time of the first clearing;
     * being a time, it is pruned like an id once it is a day old.
     */
    private static final String CLEARED_ID_EARLIEST = "earliest";

    /**
     * Returns the singleton instance of the job registry, null on error
     */
    public static JobRegistry getInstance(Context context)  {
        // load reads storage only while registry is null, so later calls reuse the cached maps; a
        // parse failure returns null, which the manager's callers check.
        try {
            instance.load(context);
            return instance;
        } catch (Exception e) {
            Logger.errorWithException(TAG, "Failed to load job registry", e, "Task");
            return null;
        }
    }

    /**
     * A null backoff is stored as an empty array, and the parameters key is omitted entirely when
     * data is null.
     */
    private static JSONObject createEntry(String id, long [] backoff, int backoffIndex, long scheduledTime, Object data) throws JSONException {
        JSONObject entry = new JSONObject();
        entry.put(ENTRY_ID, id);

        JSONArray array = new JSONArray();
        if (backoff != null) {
            for (int i = 0; i < backoff.length; i++) {
                array.put(i, backoff[i]);
            }
        }
        entry.put(ENTRY_BACKOFF, array);
        entry.put(ENTRY_BACKOFF_INDEX, backoffIndex);
        entry.put(ENTRY_SCHEDULED_TIME, scheduledTime);
        entry.put(ENTRY_SCHEDULED_TIME_TEXT, DateUtils.toStringSafe(new Date(scheduledTime)));
        if (data != null) {
            // Parameters are kept as serialized JSON text and parsed back in getJobParameters.
            JSONObject param = new ParameterSerializer().serialize(data);
            entry.put(ENTRY_PARAMETERS_TEXT, param.toString());
        }
        return entry;

    }

    /**
     * earliest is written only when it is absent or zero; each call persists the whole cleared
     * map.
     */
    private synchronized void markCleared(Context context, String id) throws JSONException {
        long now = System.currentTimeMillis();
        long earliest = clearedIds.optLong(CLEARED_ID_EARLIEST);
        if (earliest == 0) {
            clearedIds.put(CLEARED_ID_EARLIEST, now);
        }
        clearedIds.put(id, now);
        saveClearedIds(context);
    }

    private synchronized void load(Context context) throws JSONException {
        if (registry == null) {
            // Both maps are parsed together, falling back to an empty object when nothing is
            // stored yet.
            registry = new JSONObject(PreferenceStore.getString(context, REGISTRY_KEY, "{}"));
            clearedIds = new JSONObject(PreferenceStore.getString(context, CLEARED_REGISTRY_KEY, "{}"));
        }
    }

    public synchronized boolean addJob(Context context, String className, String id, long[] backoff, int backoffIndex, long scheduledTime, Object data) {
        if (registry == null) {
            return false;
        }

        try {
            JSONObject entry = createEntry(id, backoff, backoffIndex, scheduledTime, data);
            // put replaces any entry already stored under the same class name.
            registry.put(className, entry);
            saveRegistry(context);
            return true;
        } catch (JSONException ex) {
            Logger.errorWithException(TAG, "Failed to create job entry", ex, "Task");
            return false;
        }
    }

    public synchronized boolean clearRegistry(Context context) {
        // Only the registry is reset; cleared ids stay in memory and in storage.
        PreferenceStore.putString(context, REGISTRY_KEY, "{}");
        registry = null;
        return true;
    }

    public synchronized boolean removeJob(Context context, String className) {
        if (registry == null) {
            return false;
        }
        try {
            JSONObject entry = registry.optJSONObject(className);
            // A missing entry returns false without touching the cleared ids.
            if (entry != null) {
                String id = entry.getString(ENTRY_ID);
                registry.remove(className);
                Logger.debug(TAG, "Removed registry entry " + className, "Task");
                saveRegistry(context);
                // The registry is saved before the id is recorded as cleared.
                markCleared(context, id);
                return true;
            } else {
                return false;
            }
        } catch (JSONException ex) {
            Logger.errorWithException(TAG, "Failed to clear entry " + className, ex, "Task");
            return false;
        }
    }

    /**
     * Returns -1 for an unloaded registry, a missing entry or a negative index, 0 when no array is
     * stored, and otherwise the interval at the index. With intervals [1000, 5000] and index 1 the
     * result is 5000; an index past the end, such as 0 on an empty array, throws and is caught as
     * -1.
     */
    public synchronized long getBackoff(String className) {
        if (registry == null) {
            return -1;
        }
        try {
            JSONObject entry = registry.optJSONObject(className);
            if (entry != null) {
                int currentBackoff = entry.optInt(ENTRY_BACKOFF_INDEX, -1);
                if (currentBackoff < 0) {
                    return -1;
                }
                JSONArray array = entry.optJSONArray(ENTRY_BACKOFF);
                if (array != null) {
                    return array.getLong(currentBackoff);
                } else {
                    return 0;
                }
            } else {
                return -1;
            }
        } catch (JSONException ex) {
            Logger.warning(TAG, "Failed to get job entry backoff", ex, "Task");
            return -1;
        }
    }

    /**
     * Reports entries whose scheduled time is positive and already past. An entry without a
     * scheduled time throws, and the whole call then returns null.
     */
    public synchronized List getExpiredJobs() {
        if (registry == null) {
            return null;
        }

        long now = System.currentTimeMillis();
        Logger.verbose(TAG, "Checking expired jobs");
        try {
            List expiredJobs = new LinkedList();
            Iterator jobIterator = registry.keys();
            while (jobIterator.hasNext()) {
                String job = (String) jobIterator.next();
                JSONObject jobData = registry.getJSONObject(job);
                long scheduledTime = jobData.getLong(ENTRY_SCHEDULED_TIME);
                if (scheduledTime > 0 && scheduledTime < now) {
                    Logger.debug(TAG, "Found expired job " + job + " (" + DateUtils.toStringSafe(new Date(scheduledTime)), "Task");
                    expiredJobs.add(job);
                }
            }
            return expiredJobs;
        } catch (JSONException ex) {
            Logger.errorWithException(TAG, "Failed to find expired jobs", ex, "Task");
            return null;
        }
    }

    public synchronized String getJobId(String className) {
        try {
            if (registry == null) {
                return null;
            }
            JSONObject entry = registry.optJSONObject(className);
            if (entry != null) {
                return entry.getString(ENTRY_ID);
            } else {
                return null;
            }
        } catch (JSONException ex) {
            Logger.errorWithException(TAG, "Failed to get job entry id", ex, "Task");
            return null;
        }
    }

    public synchronized Object getJobParameters(String className) {
        if (registry == null) {
            return null;
        }
        try {
            JSONObject entry = registry.optJSONObject(className);
            if (entry != null) {
                // A missing or empty parameters text returns null; otherwise the text is turned
                // back into an object by ParameterSerializer.
                String jsonString = entry.optString(ENTRY_PARAMETERS_TEXT, NO_PARAMETERS);
                if (jsonString != null && jsonString.length() > 0) {
                    Logger.debug(TAG, "Extracting parameters from registry: " + jsonString, "Task");
                    Object object = new ParameterSerializer().deserialize(new JSONObject(jsonString));
                    Logger.debug(TAG, "Parameters are " + object, "Task");
                    return object;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } catch (JSONException ex) {
            Logger.errorWithException(TAG, "Failed to get job entry parameters", ex, "Task");
            return null;
        }
    }

    public synchronized boolean increaseJobBackoff(Context context, String className) {
        if (registry == null) {
            return false;
        }
        try {
            JSONObject entry;
            // getJSONObject throws for an unknown class name, which is caught and returns false.
            entry = registry.getJSONObject(className);
            String old = entry.toString();
            int currentBackoff = entry.getInt(ENTRY_BACKOFF_INDEX);
            JSONArray array = entry.getJSONArray(ENTRY_BACKOFF);
            // At the last interval the index is left unchanged and true is still returned: with
            // three intervals, index 2 stays 2.
            if (currentBackoff < array.length() - 1) {
                entry.put(ENTRY_BACKOFF_INDEX, currentBackoff + 1);
                Logger.debug(TAG, "Increase backoff. Updated entry for " + className + ": " + entry + " from " + old, "Task");
                saveRegistry(context);
                return true;
            } else {
                return true;
            }
        } catch (JSONException ex) {
            Logger.errorWithException(TAG, "Failed to increase job entry backoff", ex, "Task");
            return false;
        }
    }

    private synchronized void saveRegistry(Context context) {
        Logger.debug(TAG, "Saving registry: " + registry, "Task");
        PreferenceStore.putString(context, REGISTRY_KEY, registry.toString());
    }

    private synchronized void saveClearedIds(Context context) {
        PreferenceStore.putString(context, CLEARED_REGISTRY_KEY, clearedIds.toString());
    }

    public synchronized boolean replaceJobId(Context context, String className, String newId) {
        if (registry == null) {
            return false;
        }
        try {
            // An unknown class name throws and returns false, which stops restartJob from
            // scheduling.
            JSONObject entry = registry.getJSONObject(className);
            String old = entry.toString();
            String oldId = entry.getString(ENTRY_ID);
            entry.put(ENTRY_ID, newId);
            Logger.debug(TAG, "Replacing id. Updated entry for " + className + ": " + entry + " from " + old, "Task");
            saveRegistry(context);
            // The old id is recorded as cleared only after the new id has been saved.
            markCleared(context, oldId);
            return true;
        } catch (JSONException ex) {
            Logger.errorWithException(TAG, "Failed to replace entry id", ex, "Task");
            return false;
        }
    }

    /**
     * Moves an entry to another class name, replacing any entry stored under that name.
     */
    public synchronized boolean renameJob(Context context, String className, String newClassName) {
        // A missing source name returns false without changing anything.
        if (registry == null || !registry.has(className)) {
            return false;
        }
        try {
            registry.put(newClassName, registry.remove(className));
            saveRegistry(context);
            return true;
        } catch (JSONException ex) {
            Logger.errorWithException(TAG, "Failed to rename entry " + className, ex, "Task");
            return false;
        }
    }

    public synchronized boolean setScheduledTime(Context context, String className, long scheduledTime) {
        if (registry == null) {
            return false;
        }

        try {
            JSONObject entry = registry.getJSONObject(className);
            String old = entry.toString();
            entry.put(ENTRY_SCHEDULED_TIME, scheduledTime);
            // The readable text is updated together with the numeric time so the two stay in step.
            entry.put(ENTRY_SCHEDULED_TIME_TEXT, DateUtils.toStringSafe(new Date(scheduledTime)));
            Logger.debug(TAG, "Set scheduled time. Updated entry for " + className + ": " + entry + " from " + old, "Task");
            saveRegistry(context);
            return true;
        } catch (JSONException ex) {
            Logger.errorWithException(TAG, "Failed to set scheduled time", ex, "Task");
            return false;
        }
    }

    /**
     *
     * @return true if found id, false otherwise
     */
    public synchronized boolean isDuplicate(Context context, String id) {
        long earliest = clearedIds.optLong(CLEARED_ID_EARLIEST);
        long now = System.currentTimeMillis();

        Logger.debug(TAG, "isDuplicated " + earliest + " , " + now + " -> " + clearedIds, "Task");
        //
        // clean up old cleared ids
        //
        if (earliest > 0) {
            // Pruning runs only once the earliest recorded clearing is at least a day old; each
            // entry cleared a day or more ago is then removed, the earliest key included. Example:
            // earliest and id A at 0, id B at 50,000,000; at now 86,400,000, A and earliest go and
            // B stays.
            if (now - earliest >= ONE_DAY_MS) {
                Iterator keys = clearedIds.keys();
                // Ids are collected first and removed afterwards, so the key iterator is not used
                // while the map changes.
                List clearedIdList = new LinkedList();
                while (keys.hasNext()) {
                    String clearedId = (String) keys.next();
                    long time = clearedIds.optLong(clearedId);
                    if (time > 0) {
                        if (now - time >= ONE_DAY_MS) {
                            Logger.debug(TAG, "Clearing id: " + clearedId, "Task");
                            clearedIdList.add(clearedId);
                        }
                    }
                }
                if (!clearedIdList.isEmpty()) {
                    for (Iterator iterator = clearedIdList.iterator(); iterator.hasNext(); ) {
                        String clearedId = (String) iterator.next();
                        clearedIds.remove(clearedId);
                    }
                    saveClearedIds(context);
                }
            }
        }
        Logger.debug(TAG, "isDuplicated " + id + " final: " + clearedIds + " , " + liveJobs, "Task");

        // True when the id was cleared and not yet pruned, or belongs to a job that is running
        // now.
        return clearedIds.has(id) || liveJobs.contains(id);
    }

    /**
     * liveJobs is a static in-memory set, so running ids are not persisted across process
     * restarts.
     */
    public synchronized void onJobFinished(String id) {
        liveJobs.remove(id);
        Logger.debug(TAG, "Live jobs after finish " + id + ": " + liveJobs, "Task");
    }

    public synchronized void onJobStarted(String id) {
        liveJobs.add(id);
        Logger.debug(TAG, "Live jobs after start " + id + ": " + liveJobs, "Task");
    }
}
