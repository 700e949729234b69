/*
 * Static helpers over one private SharedPreferences file, always opened through the application
 * context, so any Context passed in reaches the same file. Each write opens an editor, changes one
 * key and commits synchronously, so the value is on disk when the call returns. The set* methods
 * only forward to the put* ones.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's persisted key-value settings: one SharedPreferences file for every part of the SDK.
 * The set* forms are the same as the put* forms.
 */
public class PreferenceStore {

    static final String PREFERENCES_NAME = "MCE_SDK_PREFERENCES";

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    /**
     * A null value removes the key.
     */
    public static void putString(Context context, String key, String value) {
        // commit blocks until the write is done; its boolean result is not checked.
        preferences(context).edit().putString(key, value).commit();
    }

    public static void setString(Context context, String key, String value) {
        putString(context, key, value);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).commit();
    }

    public static void setBoolean(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return preferences(context).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).commit();
    }

    public static long getLong(Context context, String key, long defaultValue) {
        // SharedPreferences.getLong throws ClassCastException when the key holds another type, for
        // example an int written by putInt.
        return preferences(context).getLong(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        preferences(context).edit().putLong(key, value).commit();
    }

    public static void setLong(Context context, String key, long value) {
        putLong(context, key, value);
    }

    public static void remove(Context context, String key) {
        // A missing key is not an error; afterwards every getter returns its default for it.
        preferences(context).edit().remove(key).commit();
    }
}
