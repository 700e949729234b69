/*
 * Builds the session check task, pairing a new SessionTrackingIntentService listener with a new
 * SessionTrackingJob on each call.
 */
package app.alarm;

import co.ralbevio.mobile.push.sdk.session.SessionTrackingIntentService;
import co.ralbevio.mobile.push.sdk.session.SessionTrackingJob;

/**
 * The session check task that ServiceLauncher starts.
 */
public class SessionTrackingService {
    public static AlarmTask getAction() {
        return new AlarmTask(new SessionTrackingIntentService(), new SessionTrackingJob());
    }
}
