/*
 * Static accessors over the preference store for the notification switches, the
 * group-by-attribution flag, the channel id, the certified-alert record and per-type custom
 * layouts. Most values have a getter and a setter over one key, each read with a fixed default.
 */
package app.notification;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.Logger;
import storage.PreferenceStore;

abstract class NotificationPreferences
        extends PreferenceStore
{

    static void setDefaultNotificationsEnabled( Context context, boolean enable )
    {
        PreferenceStore.setBoolean( context, "ENABLE_SDK_DEF_NOTIF", enable );
    }


    static void setGroupByAttribution( Context context, boolean enable )
    {
        PreferenceStore.setBoolean( context, "GROUP_BY_ATTRIBUTION", enable );
    }


    static String getCertifiedAlerts( Context context )
    {
        // Defaults to the text of an empty JSON object, so the first load by the certification
        // listener yields an empty set.
        return PreferenceStore.getString( context, "CERTIFIED_ALERTS", "{}" );
    }


    static NotificationUtility.CustomLayoutInfo getCustomLayout( Context context, String messageType )
    {
        try
        {
            // Layouts are stored per message type, so type promo reads the key
            // customNotifLayout.promo.
            String key = "customNotifLayout." + messageType;
            String layoutJson = PreferenceStore.getString( context, key, null );

                if ( layoutJson == null )
                {
                    return null;
                }
                else
                {
                    // Stored text that fails as JSON or is rejected by fromJson yields null after
                    // logging, instead of throwing.
                    return NotificationUtility.CustomLayoutInfo.fromJson( new JSONObject( layoutJson ) );
                }
        }
        catch ( JSONException e )
        {
            Logger.error( "NotificationPreferences", "Failed to re-create custom layout " + messageType, e );
            return null;
        }
    }


    static String getChannelId( Context context )
    {
        return PreferenceStore.getString( context, "NOTIFICATION_CHANNEL_ID", null );
    }


    static void setChannelId( Context context, String channelId )
    {
        PreferenceStore.setString( context, "NOTIFICATION_CHANNEL_ID", channelId );
    }


    static boolean isDefaultNotificationsEnabled( Context context )
    {
        // Default notifications stay on until set otherwise.
        return PreferenceStore.getBoolean( context , "ENABLE_SDK_DEF_NOTIF", true );
    }


    static boolean isGroupByAttribution( Context context )
    {
        // Grouping by attribution is off unless enabled.
        return PreferenceStore.getBoolean( context , "GROUP_BY_ATTRIBUTION", false );
    }


    static boolean isNotificationsEnabled( Context context )
    {
        // This switch has no setter here and defaults to on.
        return PreferenceStore.getBoolean( context, "ENABLE_NOTIF", true );
    }


    static void setCertifiedAlerts( Context context, String certifiedAlerts )
    {
        PreferenceStore.setString( context, "CERTIFIED_ALERTS", certifiedAlerts );
    }
}
