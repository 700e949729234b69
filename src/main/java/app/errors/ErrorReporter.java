package app.errors;

import android.content.Context;

import app.net.Logger;

/**
 * Reports a failure of the SDK's own storage.
 */
public abstract class ErrorReporter {

    public static void report(Context context) {
        Logger.error("ErrorReporter", "SDK storage error in " + context.getPackageName(), "DB");
    }
}
