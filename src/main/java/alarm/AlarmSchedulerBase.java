/*
 * Arms repeating AlarmManager alarms that broadcast to AlarmReceiver with the listener's class
 * name, and leaves storing them to subclasses through addListener and removeListener. There is one
 * PendingIntent per listener class, because its request code is the hash of the class name. Arming
 * again therefore replaces the earlier alarm and its extras, and cancelAlarm and isArmed rebuild
 * an equal intent to find it. scheduleAlarm arms and then stores, and cancelAlarm cancels and then
 * removes.
 */
package alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Map;

import org.json.JSONObject;

import co.ralbevio.mobile.push.sdk.wi.AlarmReceiver;

public abstract class AlarmSchedulerBase {

    private final Context context;
    private final String tag;

    AlarmSchedulerBase(Context context, String tag) {
        super();
        this.context = context;
        this.tag = tag;
    }

    /**
     * PendingIntents match on request code and on the intent's component and package, not its
     * extras, so cancel and isArmed find this one again; FLAG_UPDATE_CURRENT writes new extras
     * into an existing one.
     */
    private PendingIntent createPendingIntent(AlarmListener listener, Intent intent) {

        intent.setClass(context, AlarmReceiver.class);

        // BaseAlarmReceiver.onReceive reads this extra to pick the listener to call.
        intent.putExtra("listenerName", listener.getClass().getName());

        intent.setPackage(context.getPackageName());

        return PendingIntent.getBroadcast(context,
                listener.getClass().getName().hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    }

    /**
     * Cancels the alarm and drops its stored entry, so a later setEnabled does not arm it again;
     * no extras are needed, since matching ignores them.
     */
    public void cancelAlarm(Context context, AlarmListener listener) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent pi = createPendingIntent(listener, new Intent());
        am.cancel(pi);
        removeListener(listener.getClass().getName());
    }

    /**
     * Arms a repeating alarm that calls the listener every interval, and keeps it in the stored
     * listener list so that setEnabled can arm it again.
     *
     * @param extra handed to the listener's onAlarm; may be null
     */
    public void scheduleAlarm(AlarmListener listener, long intervalMillis, Map<String, String> extra) {
        Intent intent = new Intent();
        if (extra != null) {
            // The map travels as one JSON string, e.g. {a=1} becomes {"a":"1"}, which the receiver
            // parses back into a map.
            intent.putExtra("alarmExtra", new JSONObject(extra).toString());
        }
        arm(listener.getClass().getName(), intervalMillis, intent);
        // The extra is read back from the intent, so the stored string is the one the alarm
        // carries, or null when no map was given.
        addListener(listener.getClass().getName(), intervalMillis, intent.getStringExtra("alarmExtra"));
    }

    /**
     * Does nothing when the name is not in BaseAlarmReceiver's registry, because the pending
     * intent is built from a listener instance.
     */
    void arm(String listenerName, long intervalMillis, Intent intent) {
        AlarmListener listener = BaseAlarmReceiver.getListener(listenerName);
        if (listener == null) {
            return;
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Elapsed-realtime wakeup alarm, first due one interval from now; e.g. 900000 ms fires
        // about 15 minutes later and then about every 15 minutes, with the exact times left to the
        // system.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMillis,
                intervalMillis, createPendingIntent(listener, intent));
    }

    /**
     * True when a pending intent already exists with this name's hash as request code and an
     * AlarmReceiver intent; FLAG_NO_CREATE makes getBroadcast return null instead of creating one.
     * The name must be the listener class name, as createPendingIntent uses it.
     */
    boolean isArmed(String listenerName) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, listenerName.hashCode(), intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null;
    }

    /**
     * No-op here; AlarmScheduler overrides it to arm the stored alarms.
     */
    public void setEnabled(boolean enabled) {
    }

    /**
     * Called by scheduleAlarm after arming, with the JSON extra string or null.
     */
    protected abstract void addListener(String listenerName, long intervalMillis, String extra);

    protected abstract void removeListener(String listenerName);

}
