/*
 * Writes the database encryption settings to preferences under the keys inherited from
 * DatabaseEncryption, whose getters read them back; each setter stores one value.
 */
package geofence;

import android.content.Context;

import encryption.DatabaseEncryption;

/**
 * Stores the database encryption settings of the SDK configuration; DatabaseEncryption reads them.
 */
public class GeofenceConfig extends DatabaseEncryption {

    public static void setEncrypted(Context context, boolean encrypted) {
        putBoolean(context, ENCRYPTED, encrypted);
    }

    public static void setEncryptionProviderClassName(Context context, String className) {
        putString(context, PROVIDER, className);
    }

    public static void setKeyGeneratorClassName(Context context, String className) {
        putString(context, KEY_GENERATOR, className);
    }

    public static void setKeyRotationIntervalMillis(Context context, long millis) {
        // Stored as a long in milliseconds under KEY_ROTATION.
        putLong(context, KEY_ROTATION, millis);
    }
}
