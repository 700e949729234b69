/*
 * Each call creates a new PhoneHomeJob and returns it as a DelayedJobTask.
 */
package device;

import app.jobs.DelayedJobTask;
import co.ralbevio.mobile.push.sdk.registration.PhoneHomeJob;

/**
 * The SDK's scheduled jobs.
 */
public class ScheduledJobs {
    public static DelayedJobTask getPhoneHomeJob() {
        return new PhoneHomeJob();
    }
}
