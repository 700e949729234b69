/*
 * Keeps the set of scheduled alarms as one JSON object in DatabaseConfig, so that alarms lost from
 * AlarmManager can be armed again. The object maps each listener class name to its interval and an
 * optional extra string. addListener and removeListener are called by scheduleAlarm and
 * cancelAlarm in the base class, and each does a read-modify-write of that object under one static
 * lock. setEnabled reads the object and arms each entry through the base class. When
 * DatabaseConfig holds no list, reading moves a list kept in an app-private file into
 * DatabaseConfig and then deletes the file.
 */
package alarm;

import android.content.Context;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.Logger;
import storage.DatabaseConfig;

public class AlarmScheduler extends AlarmSchedulerBase {

    /**
     * Static, so every instance serializes its read-modify-write of the stored list; two
     * concurrent adds could otherwise each read the old list, and one entry would be lost.
     */
    private static final Object listLock = new Object();
    /**
     * App-private file that readListeners falls back to when DatabaseConfig holds no list.
     */
    private static String listFileName = "runningAlarmList";
    private final Context context;

    public AlarmScheduler(Context ctx) {
        super(ctx, "AlarmScheduler");
        this.context = ctx;
    }

    /**
     * Drops the stored list; the next readListeners then falls back to the file and yields an
     * empty object when the file does not exist.
     */
    public static void clearListeners(Context ctx) {
        DatabaseConfig.setListeners(ctx, null);
    }

    /**
     * Returns the stored list, an empty object when neither DatabaseConfig nor the file has one,
     * or null on any other error; callers do nothing on null. Callers that change the list must
     * hold listLock.
     */
    private JSONObject readListeners() {
        JSONObject list;
        try {
            String listStr = DatabaseConfig.getListeners(context);
            if (listStr == null) {
                FileInputStream fis = context.openFileInput(listFileName);
                StringBuffer sb = new StringBuffer("");
                int i;
                while ((i = fis.read()) != -1) {
                    sb.append((char) i);
                }
                listStr = sb.toString();
                fis.close();
                // The copy is saved before the file is deleted, so later calls find the list in
                // DatabaseConfig and never read the file again.
                DatabaseConfig.setListeners(context, listStr);
                try {
                    context.deleteFile(listFileName);
                } catch (Exception e) {
                    Logger.error("AlarmScheduler", "---- Error clearing listener list ----", e);
                }
            }
            listStr = listStr == null ? "{}" : listStr;
            list = new JSONObject(listStr);
        } catch (FileNotFoundException ex) {
            list = new JSONObject();
            Logger.warn("AlarmScheduler", "---- Listeners list file does not exist yet. ----" + ex);
        } catch (Exception e) {
            // Any other failure, such as unparsable JSON, yields null, so callers leave the stored
            // list alone instead of overwriting it with an empty one.
            list = null;
            Logger.error("AlarmScheduler", "---- Error while reading listeners list. ----");
        }
        Logger.debug("AlarmScheduler", "Listeners list: " + list);
        return list;
    }

    /**
     * Replaces the whole stored list with this object's string form.
     */
    private void writeListeners(JSONObject listeners) {
        DatabaseConfig.setListeners(context, listeners.toString());
    }

    /**
     * Stores or replaces the entry for this name, e.g.
     * {"interval":900000,"extra":"{\"k\":\"v\"}"}; putOpt leaves out "extra" when it is null,
     * which setEnabled checks with has. A second call with the same name overwrites the first.
     */
    @Override
    protected void addListener(String listenerName, long intervalMillis, String extra) {
        synchronized (listLock) {
            JSONObject list = readListeners();
            if (list != null) {
                try {
                    JSONObject entry = new JSONObject();
                    entry.put("interval", intervalMillis);
                    entry.putOpt("extra", extra);
                    list.put(listenerName, entry);
                    writeListeners(list);
                } catch (JSONException e) {
                    Logger.error("AlarmScheduler", "Failed to store listener " + listenerName, e);
                }
            }
        }
    }

    /**
     * Arms the stored listeners' alarms again: all of them when enabled (after a boot, alarms are
     * gone), else only those that are not armed.
     */
    @Override
    public void setEnabled(boolean enabled) {
        JSONObject list;
        // Only the read is locked; arming runs on this snapshot outside the lock, so a concurrent
        // add or remove is seen only on the next call.
        synchronized (listLock) {
            list = readListeners();
        }
        if (list == null) {
            return;
        }
        Iterator<String> names = list.keys();
        while (names.hasNext()) {
            String name = names.next();
            JSONObject entry = list.optJSONObject(name);
            // Entries whose value is not a JSON object are skipped.
            if (entry != null && (enabled || !isArmed(name))) {
                Intent intent = new Intent();
                if (entry.has("extra")) {
                    intent.putExtra("alarmExtra", entry.optString("extra"));
                }
                // optLong yields 0 when the entry has no interval.
                arm(name, entry.optLong("interval"), intent);
            }
        }
    }

    /**
     * Removing a name that is not stored leaves the list unchanged, but it is still written back.
     */
    @Override
    protected void removeListener(String listenerName) {
        synchronized (listLock) {
            JSONObject list = readListeners();
            if (list != null) {
                list.remove(listenerName);
                writeListeners(list);
            }
        }
    }

    /**
     * Deletes only the fallback file, not the copy in DatabaseConfig; returns false when no file
     * was deleted.
     */
    public boolean clearListenerFile() {
        return context.deleteFile(listFileName);
    }

}
