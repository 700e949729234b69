package device;

import app.jobs.DelayedJobTask;
import co.ralbevio.mobile.push.sdk.registration.PhoneHomeJob;

/**
 * The SDK's scheduled jobs.
 */
public class JobIds {
    public static DelayedJobTask getPhoneHomeJobId() {
        return new PhoneHomeJob();
    }
}
