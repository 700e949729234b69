/*
 * Declares getters for the icon, large icon, sound, flags, vibration and lights an alert gets,
 * plus one setter that turns grouping by attribution on or off; every method takes a Context.
 */
package app.api;

import android.content.Context;

/**
 * Notification settings the SDK applies to every alert.
 */
public interface PushSettings
{
    Integer getDefaultFlags( Context context );

    Integer getSoundResource( Context context );

    boolean isVibrateEnabled( Context context );

    boolean isLightsEnabled( Context context );

    boolean isSoundEnabled( Context context );

    void setGroupNotificationsByAttribution( Context context, boolean groupByAttribution );

    int getLargeIconResource( Context context );

    long[] getVibratePattern( Context context );

    int getIconResource( Context context );

    int[] getLightsPattern( Context context );
}
