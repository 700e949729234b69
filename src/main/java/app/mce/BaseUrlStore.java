package app.mce;

import android.content.Context;

import storage.PreferenceStore;

/**
 * Holds the server base URL that every URL builder reads. It is kept in PreferenceStore, so a
 * process that starts for an alarm sees it before the SDK start applies the configuration.
 */
public class BaseUrlStore {

    private static final String BASE_URL = "mceBaseUrl";
    private static final BaseUrlStore instance = new BaseUrlStore();
    private static Context context;
    private static String serverUrl;

    public static BaseUrlStore getInstance() {
        return instance;
    }

    public static BaseUrlStore getConfig() {
        return instance;
    }

    /**
     * Reads the stored URL; called when the process starts.
     */
    public static synchronized void load(Context appContext) {
        context = appContext.getApplicationContext();
        if (serverUrl == null) {
            serverUrl = PreferenceStore.getString(context, BASE_URL, null);
        }
    }

    public synchronized void updateBaseUrl(String baseUrl) {
        serverUrl = baseUrl;
        if (context != null) {
            PreferenceStore.putString(context, BASE_URL, baseUrl);
        }
    }

    /**
     * @return the base URL, or null when none was set
     */
    public synchronized String getServerUrl() {
        return serverUrl;
    }
}
