/*
 * On each alarm, running in the receiver, this checks locations when they are enabled and checks
 * the notification status. It then starts this listener class through WakefulIntentService with
 * the extra map. When the service handles that intent, handleListenerIntent passes the map on to
 * the subclass's handleAlarm with the application context.
 */
package alarm;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

import app.notification.NotificationUtility;

public abstract class ServiceAlarmListener extends WakefulIntentService implements AlarmListener {


    public ServiceAlarmListener(String name) {
        super(name);

    }

    public void onAlarm(Context context, Map extra) {

        if (co.ralbevio.mobile.push.sdk.location.LocationPreferences.isLocationsEnabled(context)) {
            co.ralbevio.mobile.push.sdk.location.LocationManager.verifyLocations(context, true);
        }

        NotificationUtility.checkNotificationStatus(context);

        WakefulIntentService.scheduleListener(context, this.getClass(), extra);

    }

    protected void handleListenerIntent(Intent intent, Map extra) {

        handleAlarm(getApplicationContext(), extra);

    }

    public abstract void handleAlarm(Context context, Map extra);

}
