/*
 * Receives the alarm broadcasts and the boot broadcast, and routes each alarm to a listener
 * instance looked up by class name in a fixed static registry. It first drops the broadcast when
 * no server URL is configured, unless the listener name has the testing prefix. A boot broadcast
 * arms all stored alarms again through AlarmScheduler. Any other broadcast records the time in
 * SharedPreferences, decodes the optional JSON extra into a map and calls the listener's onAlarm.
 */
package alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;

import co.ralbevio.mobile.push.sdk.attributes.AttributesQueueConsumer;
import co.ralbevio.mobile.push.sdk.events.EventsAlarmListener;
import co.ralbevio.mobile.push.sdk.location.LocationEventsIntentService;
import co.ralbevio.mobile.push.sdk.location.LocationSyncAlarmListener;
import co.ralbevio.mobile.push.sdk.registration.PhoneHomeIntentService;
import co.ralbevio.mobile.push.sdk.registration.RegistrationIntentService;
import co.ralbevio.mobile.push.sdk.session.SessionTrackingIntentService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.mce.BaseUrlStore;
import app.net.Logger;

/**
 * The static registry below is shared by every subclass and by the scheduler and service code that
 * look listeners up.
 */
public abstract class BaseAlarmReceiver extends BroadcastReceiver {

    // listener instances by class name, as passed in the "listenerName" extra
    private static final Map listenersByName = new HashMap();

    static {
        // One shared instance per listener class, keyed by class name; for any name outside these
        // seven, getListener returns null, so such alarms are neither armed nor dispatched.
        listenersByName.put(EventsAlarmListener.class.getName(), new EventsAlarmListener());

        listenersByName.put(AttributesQueueConsumer.class.getName(), new AttributesQueueConsumer());

        listenersByName.put(LocationEventsIntentService.class.getName(), new LocationEventsIntentService());

        listenersByName.put(LocationSyncAlarmListener.class.getName(), new LocationSyncAlarmListener());

        listenersByName.put(PhoneHomeIntentService.class.getName(), new PhoneHomeIntentService());

        listenersByName.put(RegistrationIntentService.class.getName(), new RegistrationIntentService());

        listenersByName.put(SessionTrackingIntentService.class.getName(), new SessionTrackingIntentService());
    }

    /**
     * Clears the preferences file that onReceive writes last-alarm times to; commit writes
     * synchronously.
     */
    public static void clearWakefulPreferences(Context context) {
        SharedPreferences pref = context.getSharedPreferences("co.ralbevio.mobile.push.WakefulIntentService", Context.MODE_PRIVATE);
        pref.edit().clear().commit();
    }

    /**
     * Returns the registered instance, or null for a null or unknown name; a NoClassDefFoundError
     * during lookup also yields null.
     */
    public static AlarmListener getListener(String listenerName) {
        try {
            if (listenerName != null) {
                AlarmListener alarmListener = (AlarmListener) listenersByName.get(listenerName);
                Logger.debug("BaseAlarmReceiver", "Found listener: " + alarmListener + " for " + listenerName);
                return alarmListener;
            } else {
                Logger.error("BaseAlarmReceiver", "listenerName is null");
            }
        } catch (NoClassDefFoundError e) {

        }

        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {


        if (intent == null) {
            return;
        }

        String listenerName = null;
        Bundle extras = intent.getExtras();
        // The name is read only when the intent carries extras; otherwise it stays null.
        if (extras != null) {
            listenerName = intent.getStringExtra("listenerName");
        }

        // A null name does not count as testing, so a boot broadcast is also dropped while no
        // server URL is set, and stored alarms are then not armed again.
        if ((listenerName == null || !listenerName.startsWith("co.ralbevio.mobile.push.sdk.testing"))
                && BaseUrlStore.getConfig().getServerUrl() == null) {
            Logger.debug("BaseAlarmReceiver", "Server url not configured. Quiting alarm");
            return;
        }

        String action = intent.getAction();

        Logger.debug("BaseAlarmReceiver", "got intent");
        Logger.debug("BaseAlarmReceiver", intent.getExtras() != null ? "extras: " + intent.getExtras().keySet() : "extras: null");


        if (action != null) {
            // AlarmManager alarms do not survive a reboot, so all stored ones are armed again; the
            // boot intent names no listener to call, hence the return.
            if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                Logger.logEvent(Logger.LogEvent.DEVICE_BOOT_COMPLETE, "");
                AlarmScheduler as = new AlarmScheduler(context);
                as.setEnabled(true);
                return;
            }
        }

        // Throwable is caught so that a failing listener cannot crash the receiver.
        try {
            AlarmListener alarmListener = getListener(listenerName);
            if (alarmListener != null) {
                Map extra = null;
                // stores when the listener was called last
                SharedPreferences pref = context.getSharedPreferences("co.ralbevio.mobile.push.WakefulIntentService", Context.MODE_PRIVATE);
                Editor prefEdit = pref.edit();
                // The key is the class name plus "_lastAlarm" and the value is wall-clock ms; it
                // is written before onAlarm runs, so the attempt is recorded even if the listener
                // then fails.
                prefEdit.putLong(alarmListener.getClass().getName() + "_lastAlarm", System.currentTimeMillis());
                prefEdit.commit();

                if (intent.hasExtra("alarmExtra")) {
                    try {

                        // Parses the string set by scheduleAlarm or setEnabled, e.g. {"a":"1"}
                        // becomes a map with a=1; if the string cannot be parsed, extra stays
                        // null.
                        JSONObject obj = new JSONObject(intent.getStringExtra("alarmExtra"));
                        Iterator<String> itr = obj.keys();
                        extra = new HashMap();
                        while (itr.hasNext()) {
                            String key = itr.next();
                            extra.put(key, obj.getString(key));
                        }
                    } catch (JSONException e1) {
                        Logger.error("BaseAlarmReceiver", "Error occured while reading alarm extra from the alarm intent.", e1);

                    }
                }
                Logger.debug("BaseAlarmReceiver", "Alarm called " + alarmListener +
                        " " + intent.getStringExtra("alarmExtra"));
                // extra is null when the intent had no alarmExtra or it could not be parsed.
                alarmListener.onAlarm(context, extra);
            }
        } catch (Throwable e) {
            Logger.error("BaseAlarmReceiver", "Unexpected error", e);
        }
    }
}
