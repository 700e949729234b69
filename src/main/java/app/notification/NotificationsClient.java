/*
 * Exposes the notification switches through the PushNotifications interface by delegating to
 * stored preferences, and hands out one shared settings object.
 */
package app.notification;

import android.content.Context;

import app.api.PushNotifications;
import app.api.PushSettings;
import app.net.Logger;

public class NotificationsClient
        implements PushNotifications
{
    /**
     * Created once when the class loads, so every client returns the same settings instance.
     */
    private static final PushSettings defaultPreferences = new PushNotificationSettings();


    @Override
    public boolean isDefaultEnabled( Context context )
    {
        return NotificationPreferences.isDefaultNotificationsEnabled( context );
    }


    @Override
    public void setDefaultEnabled( Context context, boolean enabled )
    {
        NotificationPreferences.setDefaultNotificationsEnabled( context, enabled );
        Logger.debug( "NotificationsClient", "Default notifications enabled was set to " + enabled );
    }


    @Override
    public PushSettings getSettings()
    {
        return defaultPreferences;
    }


    @Override
    public boolean isEnabled( Context context )
    {
        return NotificationPreferences.isNotificationsEnabled( context );
    }
}
