package app.backoff;

import android.content.Context;

import storage.PreferenceStore;

/**
 * A pause the server asked for (Retry-After), kept in PreferenceStore under the given key.
 */
public class BackoffManager {

    private final Context context;
    private final String key;

    public BackoffManager(Context context, String key) {
        this.context = context.getApplicationContext();
        this.key = key;
    }

    /**
     * @param seconds the pause from now, as Retry-After gives it
     */
    public void setBackoff(long seconds) {
        PreferenceStore.putLong(context, key, System.currentTimeMillis() + seconds * 1000L);
    }

    public void cancel() {
        PreferenceStore.remove(context, key);
    }

    public boolean isBackingOff() {
        return System.currentTimeMillis() < PreferenceStore.getLong(context, key, 0L);
    }
}
