package encryption;

import android.content.Context;

import storage.PreferenceStore;

/**
 * The database encryption settings, stored at start-up through geofence.GeofenceConfig under the
 * keys below.
 */
public class DatabaseEncryption extends PreferenceStore {

    protected static final String ENCRYPTED = "dbEncrypted";
    protected static final String PROVIDER = "dbEncryptionProvider";
    protected static final String KEY_GENERATOR = "dbKeyGenerator";
    protected static final String KEY_ROTATION = "dbKeyRotationIntervalMillis";

    public static boolean isEnabled(Context context) {
        return getBoolean(context, ENCRYPTED, false);
    }

    /**
     * @return the encryption provider class name, null until stored
     */
    public static String getProvider(Context context) {
        return getString(context, PROVIDER, null);
    }

    /**
     * @return the key generator class name, null until stored
     */
    public static String getKeyGenerator(Context context) {
        return getString(context, KEY_GENERATOR, null);
    }
}
