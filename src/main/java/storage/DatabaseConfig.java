/*
 * Typed getters and setters over PreferenceStore, one key per setting, each falling back to a
 * default until start-up stores the configured value. The SDK configuration itself is kept as one
 * JSON string built by reflection. toJson walks the declared instance fields, writes enums by name
 * and scalars as they are, and writes any other object as nested JSON. loadConfiguration builds a
 * new configuration from the stored appKey, and fromJson then copies back every field the JSON
 * holds. Dates are kept as epoch milliseconds, and a missing key reads as null.
 */
package storage;

import android.content.Context;

import app.mce.SdkConfiguration;
import app.net.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;

/**
 * The SDK's own settings, each kept in PreferenceStore under one key.
 */
public class DatabaseConfig extends PreferenceStore {

    private static final String TAG = "DatabaseConfig";

    /**
     * These strings are the names the values are stored under. Renaming one leaves values already
     * written under the old name unread.
     */
    private static final String CONFIGURATION = "sdkConfiguration";
    private static final String NEXT_SERVICE_CHECK = "nextServiceCheckTime";
    private static final String EVENT_DELAY = "metricTimeIntervalMillis";
    private static final String DATABASE_IMPL = "databaseImplClassName";
    private static final String SESSION_TIMEOUT = "sessionTimeoutMillis";
    private static final String METRIC_SESSION_TIMEOUT = "metricSessionTimeoutMillis";
    private static final String FIRST_OPEN = "firstOpen";
    private static final String PHONE_HOME_FREQUENCY = "phoneHomeFrequencyHours";
    private static final String TIMEZONE_ID = "timezoneId";
    private static final String SESSIONS_ENABLED = "sessionsEnabled";
    private static final String SESSION_TRACKING_STARTED = "sessionTrackingStarted";
    private static final String SESSION_START = "sessionStartDate";
    private static final String BACKGROUND_TIME = "sessionBackgroundTime";
    private static final String SESSION_LAST_ACTIVITY = "sessionLastActivity";
    // The key that NotificationPreferences reads too.
    private static final String NOTIFICATIONS_ENABLED = "ENABLE_NOTIF";
    private static final String LISTENERS = "alarmListeners";

    /**
     * A null configuration removes the stored one.
     */
    public static void storeConfiguration(Context context, SdkConfiguration configuration) {
        try {
            // The configuration is written as JSON text. A null goes to putString as null, which
            // removes the key, so loadConfiguration then returns null. Any reflection or JSON
            // failure is only logged and leaves the earlier stored value in place.
            putString(context, CONFIGURATION, configuration == null ? null : toJson(configuration).toString());
        } catch (Exception e) {
            Logger.error(TAG, "Failed to store configuration", e);
        }
    }

    /**
     * @return the stored configuration, or null when none is stored
     */
    public static SdkConfiguration loadConfiguration(Context context) {
        String stored = getString(context, CONFIGURATION, null);
        if (stored == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(stored);
            // The constructor needs the appKey, so it is read first (null when absent). fromJson
            // then sets every stored field again from the same JSON.
            SdkConfiguration configuration = new SdkConfiguration(json.optString("appKey", null));
            fromJson(configuration, json);
            return configuration;
        } catch (Exception e) {
            Logger.error(TAG, "Failed to load configuration", e);
            // A stored string that cannot be parsed or applied reads as no configuration instead
            // of throwing.
            return null;
        }
    }

    // Every field of the configuration and of its nested groups, by field name.
    private static JSONObject toJson(Object object) throws JSONException, IllegalAccessException {
        JSONObject json = new JSONObject();
        // getDeclaredFields sees only the class's own fields, not inherited ones. Static fields
        // and synthetic ones, such as an inner object's reference to its outer object, are
        // skipped, so neither constants nor back references are written.
        for (Field field : object.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            // setAccessible is needed to read private fields.
            field.setAccessible(true);
            Object value = field.get(object);
            if (value instanceof Enum) {
                // An enum is stored by its constant name, which fromJson passes to Enum.valueOf.
                json.put(field.getName(), ((Enum) value).name());
            } else if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
                json.put(field.getName(), value == null ? JSONObject.NULL : value);
            } else {
                // Any other object, such as a nested configuration group, becomes a nested JSON
                // object of its own fields.
                json.put(field.getName(), toJson(value));
            }
        }
        return json;
    }

    private static void fromJson(Object object, JSONObject json) throws JSONException, IllegalAccessException {
        for (Field field : object.getClass().getDeclaredFields()) {
            // A field absent from the JSON keeps the value the object already has. A string stored
            // before a field existed therefore loads with that field's default.
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || !json.has(field.getName())) {
                continue;
            }
            field.setAccessible(true);
            Class<?> type = field.getType();
            String name = field.getName();
            // toJson writes JSON null only for null reference fields, so here such a field is set
            // back to null.
            if (json.isNull(name)) {
                field.set(object, null);
            } else if (type == String.class) {
                field.set(object, json.getString(name));
            } else if (type == int.class) {
                // Only String, int, long, boolean and enum fields are read as values. Any other
                // type falls through to the nested-group branch.
                field.setInt(object, json.getInt(name));
            } else if (type == long.class) {
                field.setLong(object, json.getLong(name));
            } else if (type == boolean.class) {
                field.setBoolean(object, json.getBoolean(name));
            } else if (type.isEnum()) {
                field.set(object, Enum.valueOf((Class<Enum>) type, json.getString(name)));
            } else {
                // A nested group is filled in place through the object already in the field. The
                // configuration's constructor must therefore have created that object, or getClass
                // on null throws.
                fromJson(field.get(object), json.getJSONObject(name));
            }
        }
    }

    public static long getNextServiceCheckTime(Context context) {
        // 0 when no time has been stored.
        return getLong(context, NEXT_SERVICE_CHECK, 0L);
    }

    public static void setNextServiceCheckTime(Context context, long time) {
        putLong(context, NEXT_SERVICE_CHECK, time);
    }

    public static void setMetricTimeIntervalMillis(Context context, long millis) {
        putLong(context, EVENT_DELAY, millis);
    }

    /**
     * The events interval in ms; 3 minutes until start-up stores the configured one.
     */
    public static long getEventDelay(Context context) {
        // 3 * 60 * 1000 = 180000 ms.
        return getLong(context, EVENT_DELAY, 3 * 60 * 1000L);
    }

    public static void setDatabaseImplClassName(Context context, String className) {
        putString(context, DATABASE_IMPL, className);
    }

    /**
     * The configuration's default (SQLite) until start-up stores the configured one.
     */
    public static String getDatabaseImplClassName(Context context) {
        // The default is read from a newly built DatabaseConfiguration, so it follows whatever
        // that class sets.
        return getString(context, DATABASE_IMPL, new SdkConfiguration.DatabaseConfiguration().getDatabaseImplClassName());
    }

    public static void setDatabaseConfiguration(Context context, SdkConfiguration.DatabaseConfiguration configuration) {
        // Only the implementation class name is taken from the database configuration.
        setDatabaseImplClassName(context, configuration.getDatabaseImplClassName());
    }

    public static void setSessionTimeoutMillis(Context context, long millis) {
        putLong(context, SESSION_TIMEOUT, millis);
    }

    /**
     * In ms; 20 minutes until start-up stores the configured one.
     */
    public static long getSessionTimeout(Context context) {
        // 20 * 60 * 1000 = 1200000 ms.
        return getLong(context, SESSION_TIMEOUT, 20 * 60 * 1000L);
    }

    public static void setMetricSessionTimeoutMillis(Context context, long millis) {
        putLong(context, METRIC_SESSION_TIMEOUT, millis);
    }

    public static void setFirstOpenFlag(Context context, boolean firstOpen) {
        putBoolean(context, FIRST_OPEN, firstOpen);
    }

    /**
     * In hours; 0 until the server gives one.
     */
    public static long getPhoneHomeFrequency(Context context) {
        return getLong(context, PHONE_HOME_FREQUENCY, 0L);
    }

    public static void setPhoneHomeFrequency(Context context, long hours) {
        putLong(context, PHONE_HOME_FREQUENCY, hours);
    }

    public static String getTimezoneId(Context context) {
        return getString(context, TIMEZONE_ID, null);
    }

    public static void setTimezoneId(Context context, String timezoneId) {
        putString(context, TIMEZONE_ID, timezoneId);
    }

    /**
     * The sessionsEnabled setting of the configuration.
     */
    public static boolean isSessionTrackingEnabled(Context context) {
        // True when nothing has been stored.
        return getBoolean(context, SESSIONS_ENABLED, true);
    }

    public static void setSessionTrackingEnabled(Context context, boolean enabled) {
        putBoolean(context, SESSIONS_ENABLED, enabled);
    }

    /**
     * True until the session tracking service has been started.
     */
    public static boolean isSessionTrackingAllowed(Context context) {
        // The stored "started" flag is inverted: storing true makes this return false.
        return !getBoolean(context, SESSION_TRACKING_STARTED, false);
    }

    public static void setSessionTracking(Context context, boolean started) {
        putBoolean(context, SESSION_TRACKING_STARTED, started);
    }

    public static Date getSessionStartDate(Context context) {
        return getDate(context, SESSION_START);
    }

    public static void setSessionStartDate(Context context, Date date) {
        setDate(context, SESSION_START, date);
    }

    public static Date getBackgroundTime(Context context) {
        return getDate(context, BACKGROUND_TIME);
    }

    public static void setBackgroundTime(Context context, Date date) {
        setDate(context, BACKGROUND_TIME, date);
    }

    public static void setSessionLastActivity(Context context, Date date) {
        setDate(context, SESSION_LAST_ACTIVITY, date);
    }

    private static Date getDate(Context context, String key) {
        // -1 is the default for a missing key. Because the test is time < 0, any stored negative
        // time also reads as null.
        long time = getLong(context, key, -1L);
        return time < 0 ? null : new Date(time);
    }

    // A null date removes the key.
    private static void setDate(Context context, String key, Date date) {
        if (date == null) {
            remove(context, key);
        } else {
            putLong(context, key, date.getTime());
        }
    }

    public static boolean isNotificationsEnabled(Context context) {
        // Notifications count as enabled until false is stored under the key shared with
        // NotificationPreferences.
        return getBoolean(context, NOTIFICATIONS_ENABLED, true);
    }

    public static void setNotificationsEnabled(Context context, boolean enabled) {
        putBoolean(context, NOTIFICATIONS_ENABLED, enabled);
    }

    public static String getListeners(Context context) {
        return getString(context, LISTENERS, null);
    }

    /**
     * A null list removes the stored one.
     */
    public static void setListeners(Context context, String listeners) {
        putString(context, LISTENERS, listeners);
    }
}
