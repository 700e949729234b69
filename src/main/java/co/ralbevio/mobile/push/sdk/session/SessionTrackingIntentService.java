/*
 * Ends a stored session when an alarm fires: the alarm listener base calls handleAlarm, which runs
 * runSessionCheck, and getJobClass gives SessionTrackingJob as the job class.
 */
package co.ralbevio.mobile.push.sdk.session;

import android.content.Context;

import java.util.Map;

import alarm.ServiceAlarmListener;

/**
 * Ends a session that timed out in the background; its work runs as SessionTrackingJob.
 */
public class SessionTrackingIntentService extends ServiceAlarmListener {

    public SessionTrackingIntentService() {
        super("SessionTrackingIntentService");
    }

    public static void runSessionCheck(Context context) {
        SessionManager.Session session = SessionManager.restoreSession(context);
        // Only a restored session with an end date is ended; a session whose end date is null is
        // left alone.
        if (session.getEndDate() != null) {
            SessionManager.endSession(context, session, null);
        }
    }

    @Override
    public Class getJobClass(Context context) {
        return SessionTrackingJob.class;
    }

    @Override
    public void handleAlarm(Context context, Map extra) {
        runSessionCheck(context);
    }
}
