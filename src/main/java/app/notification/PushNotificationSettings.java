/*
 * Reads the push display settings from PreferenceStore, each with a fallback for a missing key.
 * Pattern settings are stored as comma-separated numbers and parsed into arrays.
 */
package app.notification;

import android.content.Context;
import android.content.Intent;

import storage.PreferenceStore;

import app.api.PushSettings;

public class PushNotificationSettings implements PushSettings {

    @Override
    public Integer getDefaultFlags(Context context) {
        // Without a stored value, activities launched from notifications start a new task and
        // clear those above the target.
        return PreferenceStore.getInt(context, "NOTIF_FLAGS", Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Override
    public Integer getSoundResource(Context context) {
        // -1 marks "no sound stored" and is turned into null.
        int soundResource = PreferenceStore.getInt(context, "NOTIF_SOUND", -1);
        if (soundResource != -1) {
            return soundResource;
        }
        return null;
    }

    @Override
    public boolean isVibrateEnabled(Context context) {
        return PreferenceStore.getBoolean(context, "VIBRATE_ENABLED", false);
    }

    @Override
    public boolean isLightsEnabled(Context context) {
        return PreferenceStore.getBoolean(context, "LIGHTS_ENABLED", false);
    }

    @Override
    public boolean isSoundEnabled(Context context) {
        return PreferenceStore.getBoolean(context, "SOUND_ENABLED", false);
    }


    @Override
    public void setGroupNotificationsByAttribution(Context context, boolean notificationsEnabled) {
        NotificationPreferences.setGroupByAttribution(context,notificationsEnabled);
    }

    @Override
    public int getLargeIconResource(Context context) {
       // -1 when unset; createBuilder treats any value of 0 or less as "use the small icon".
       return PreferenceStore.getInt(context, "NOTIF_LARGE_ICON", -1);
    }

    @Override
    public long[] getVibratePattern(Context context) {
        String vibratePattern = PreferenceStore.getString(context, "VIBRATE_PATTERN","");
        if ("".equals(vibratePattern)) {
            return null;
        }
        // "0,200,100" becomes {0, 200, 100}. Each entry is parsed as an int, so a blank,
        // non-numeric or out-of-range entry throws NumberFormatException.
        String[] pattern = vibratePattern.split(",");
        long[] vibratePatternArr = new long[pattern.length];
        for (int i = 0; i < pattern.length; i++) {
            vibratePatternArr[i] = Integer.parseInt(pattern[i]);
        }
        return vibratePatternArr;
    }

    @Override
    public int getIconResource(Context context) {
        return PreferenceStore.getInt(context, "NOTIF_ICON",
                android.R.drawable.sym_def_app_icon);
    }

    @Override
    public int[] getLightsPattern(Context context) {
            String lightsPattern = PreferenceStore.getString(context, "LIGHTS_PREF", "");
            if ("".equals(lightsPattern)) {
                return null;
            }

            // Parsed the same way as the vibrate pattern: an empty string gives null, and a
            // malformed entry throws NumberFormatException.
            String[] items = lightsPattern.split(",");
            int[] lightsPreferenceArr = new int[items.length];
            for (int i = 0; i < items.length; i++) {
                lightsPreferenceArr[i] = Integer.parseInt(items[i]);
            }
            return lightsPreferenceArr;
    }


}
