/*
 * Builds the phone-home task, pairing a new PhoneHomeIntentService listener with a new
 * PhoneHomeJob on each call.
 */
package app.alarm;

import co.ralbevio.mobile.push.sdk.registration.PhoneHomeIntentService;
import co.ralbevio.mobile.push.sdk.registration.PhoneHomeJob;

/**
 * The SDK tasks that ServiceLauncher starts.
 */
public class ServiceActions {
    public static AlarmTask getPhoneHomeAction() {
        return new AlarmTask(new PhoneHomeIntentService(), new PhoneHomeJob());
    }
}
