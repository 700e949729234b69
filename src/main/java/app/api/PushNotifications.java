package app.api;

import android.content.Context;

/**
 * The notifications part of the SDK's API.
 */
public interface PushNotifications
{
    boolean isDefaultEnabled( Context context );

    void setDefaultEnabled( Context context, boolean enabled );

    PushSettings getSettings();

    boolean isEnabled( Context context );
}
