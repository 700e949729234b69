package mce;

import android.content.Context;

import app.mce.EventDispatcher;
import app.mce.MceApplication;
import app.mce.RegistrationState;
import co.ralbevio.mobile.push.sdk.registration.RegistrationClient;

/**
 * Gives the SDK object, and restarts or stops the SDK when the server asks for it.
 */
public class SdkController {

    public static EventDispatcher getInstance() {
        return EventDispatcher.getInstance();
    }

    // restart: registers anew
    private static void k(Context context) {
        MceApplication.restartSdk();
    }

    // stop: the SDK stays stopped until it is started again
    private static void m(Context context, boolean stopped) {
        RegistrationClient.setRegistrationState(context, RegistrationState.STOPPED);
        RegistrationClient.resetRegistration(context, stopped);
    }
}
