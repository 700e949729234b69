/*
 * Alarm listener for the phone-home work. handleAlarm phones home and then updates the timezone,
 * and getJobClass names PhoneHomeJob, which runs the same two calls as a scheduled job.
 */
package co.ralbevio.mobile.push.sdk.registration;

import android.content.Context;

import java.util.Map;

import alarm.ServiceAlarmListener;

/**
 * The phone-home alarm listener; its work runs as PhoneHomeJob.
 */
public class PhoneHomeIntentService extends ServiceAlarmListener {

    public PhoneHomeIntentService() {
        super("PhoneHomeIntentService");
    }

    @Override
    public Class getJobClass(Context context) {
        return PhoneHomeJob.class;
    }

    @Override
    public void handleAlarm(Context context, Map extra) {
        PhoneHomeManager.phoneHome(context);
        RegistrationManager.updateTimezone(context);
    }
}
