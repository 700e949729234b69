package app.mce;

import android.content.Context;

import storage.DatabaseConfig;

/**
 * Keeps the settings of the configuration that parts of the SDK read from storage.
 */
public class SdkSettings {
    public static void apply(Context context, SdkConfiguration configuration) {
        DatabaseConfig.setSessionTrackingEnabled(context, configuration.isSessionsEnabled());
    }
}
