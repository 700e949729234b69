/*
 * Turns incoming alert JSON into a Message and runs it through the registered alert listeners
 * before and after the notification is posted. Provider bundles and sync messages both end in
 * processAlert, which calls buildAlert. buildAlert combines the alert object with attribution,
 * grouping and listener entries from the separate mce object, and fills any missing sound,
 * vibration and light values from the dispatcher's settings. Listeners are called in two passes:
 * onAlertHandled can stop an alert, and onAlertReceived is told the send result. All members are
 * static and keep no state.
 */
package app.notification;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.ExpandableKind;
import app.api.ExpandableType;
import app.api.Message;
import app.api.NotificationAction;
import app.api.PushAttribution;
import app.api.PushSettings;
import app.mce.EventDispatcher;
import app.net.Logger;

public abstract class AlertProcessor
{

    /**
     * The type key is required, and the name key is required only when nameOptional is false; a
     * missing name becomes optString's empty string. Every other key is copied as a string extra,
     * so {"type":"url","value":"x","n":5} gives extras value="x" and n="5".
     */
    public static NotificationAction parseAction( JSONObject actionJson, boolean nameOptional ) throws JSONException
    {
        String type = actionJson.getString( "type" );

        if ( type == null )
        {
            throw new JSONException( "Missing notification type in action" );
        }

        String name = actionJson.optString( "name" );

        if ( !nameOptional && !actionJson.has( "name" ) )
        {
            throw new JSONException( "Missing notification name in action" );
        }

        Iterator actionIter = actionJson.keys();
        Map attrs = new HashMap();

        while ( actionIter.hasNext() )
        {
            String key = ( String )actionIter.next();

            // type and name have their own fields, so they are left out of the extras.
            if ( !"type".equals( key ) && !"name".equals( key ) )
            {
                String value = actionJson.get( key ).toString();

                attrs.put( key, value );
            }
        }

        return new AlertAction( type, name, attrs );
    }


    /**
     * The type must name an ExpandableKind constant. valueOf throws IllegalArgumentException for
     * any other name, and that is rethrown as a JSONException so callers see only one failure
     * type. Actions come from expandable-actions when present, otherwise from actions, otherwise
     * they stay null.
     */
    private static ExpandableType parseExpandable( JSONObject expandableObj ) throws JSONException
    {
        ExpandableKind kind;

        try
        {
            kind = ExpandableKind.valueOf( expandableObj.getString( "type" ) );

            String value = expandableObj.optString( "value" );
            NotificationAction[] actions = null;

            if ( expandableObj.has( "expandable-actions" ) )
            {
                actions = parseActions( expandableObj, "expandable-actions" );
            }
            else if ( expandableObj.has( "actions" ) )
            {
                actions = parseActions( expandableObj, "actions" );
            }

            ExpandableContent expandableContent = new ExpandableContent( kind, value, actions );

            // Only the custom kind keeps text and image; for other kinds both stay null.
            if ( kind == ExpandableKind.custom )
            {
                expandableContent.setTextAndImage( expandableObj.optString( "text", null ),
                                                    expandableObj.optString( "image", null ) );
            }

            return expandableContent;
        }
        catch ( IllegalArgumentException e )
        {
            throw new JSONException( "Illegal expandable type: " + expandableObj.getString( "type" ) );
        }
    }

    private static NotificationAction[] parseActions( JSONObject expandableObj, String key ) throws JSONException {
        JSONArray actionsArray = expandableObj.getJSONArray( key );
        // At most three actions are parsed, so five entries give an array of length 3 and the last
        // two are never read.
        int length = Math.min( actionsArray.length(), 3 );
        NotificationAction[] actions = new NotificationAction[ length ];

        for( int i = 0; i < length; i++ )
        {
            // Unlike the top-level notification action, each expandable action must have a name.
            actions[ i ] = parseAction( actionsArray.getJSONObject( i ), false );
        }
        return actions;
    }


    private static PushAttribution buildContent( Context context, JSONObject mcePayload ) throws JSONException
    {
        NotificationContent content = new NotificationContent();
        Logger.debug( "AlertProcessor", "MCE payload json: " + mcePayload);
        String attribution = mcePayload.optString( "attribution");

        // Whitespace alone counts as no attribution.
        if ( attribution != null && attribution.trim().length() > 0 )
        {
            content.setAttribution( attribution );
        }

        String mailingId = mcePayload.optString( "mailingId" );

        Logger.info("AlertProcessor", "Searching for mailingId in message payload: " + mcePayload + " and found " + mailingId);
        if ( mailingId != null && mailingId.trim().length() > 0 )
        {
            Logger.info("AlertProcessor", "Setting payload mailingId to: " + mailingId);
            content.setMailingId( mailingId );
        }

        String group = mcePayload.optString( "group");

        if ( group != null && !group.isEmpty() )
        {
            content.setGroup(group);
        }
        else if ( attribution != null && NotificationPreferences.isGroupByAttribution( context ) )
        {
            content.setGroup( attribution );
        }

        JSONArray actions = mcePayload.optJSONArray( "actions" );

        if ( actions != null )
        {
            List alertActions = new LinkedList();

            for ( int i = 0; i < actions.length(); i++ )
            {
                JSONObject actionJson = actions.getJSONObject( i );
                // Only types that have a registered listener become entries, and the others are
                // dropped. An entry without a type throws, which fails the whole build.
                PushAttribution.AlertListener alertAction = ActionRegistry.find( actionJson.getString( "type" ) );

                if ( alertAction != null )
                {
                    alertActions.add( new PushAttribution.ActionEntry( alertAction, actionJson ) );
                }
            }
            // The list is set only when an actions array exists and may be empty; without the
            // array the actions stay null.
            content.setActions( alertActions );
        }
        return content;
    }


    public static Message buildAlertFromBundle( Context context, Bundle notificationData ) throws JSONException
    {
        // The bundle must hold the alert and the mce object as JSON strings.
        return buildAlert( context, new JSONObject( notificationData.getString( "alert" ) ),
                           new JSONObject( notificationData.getString( "mce" ) ) );
    }


    /**
     * Builds the Message without showing it. Values missing from the alert fall back to push
     * settings or fixed defaults: sensitive and highPriority to false, badge to -1.
     */
    public static Message buildAlert( Context context, JSONObject alertJson, JSONObject mcePayload ) throws JSONException
    {
        Logger.debug( "AlertProcessor", "Notification details: " + alertJson );

        PushAttribution content = buildContent( context, mcePayload );
        PushSettings settings = EventDispatcher.getInstance().getSettings();

        ExpandableType expandable = null;

        if ( alertJson.has( "expandable" ) )
        {
            expandable = parseExpandable( alertJson.getJSONObject( "expandable" ) );
        }

        String key = "notification-action";
        NotificationAction action = null;

        // notification-action is preferred over action, and with neither key the alert has no
        // action; the chosen object may lack a name.
        if ( !alertJson.has( "notification-action" ) )
        {
            key = "action";

            if ( !alertJson.has( key ) )
            {
                key = null;
            }
        }

        if ( key != null )
        {
            action = parseAction( alertJson.getJSONObject( key ), true );
        }

        String subject = alertJson.optString( "subject" );
        String message = alertJson.optString( "message" );
        String icon = alertJson.optString( "icon" );

        // The alert's own flag overrides the settings value only when the key is present.
        boolean soundEnabled = alertJson.optBoolean( "soundEnabled", settings.isSoundEnabled(context));
        Integer sound = settings.getSoundResource(context);
        String soundRes = alertJson.optString( "sound", null );

        if ( soundRes != null )
        {
            // getIdentifier returns 0 when no raw resource has that name, and in that case the
            // settings sound is kept.
            int res = context.getResources().getIdentifier(
                    soundRes, "raw", context.getPackageName() );

            if ( res > 0 )
            {
                sound = res;
            }
        }

        boolean vibrate = alertJson.optBoolean( "vibrate", settings.isVibrateEnabled( context ) );
        long[]  vibratePattern = settings.getVibratePattern(context);
        JSONArray vibratePatternArray = alertJson.optJSONArray( "vibratePattern" );

        // A pattern in the alert replaces the settings pattern entirely.
        if ( vibratePatternArray != null )
        {
            vibratePattern = new long[vibratePatternArray.length()];

            for ( int i = 0; i < vibratePatternArray.length(); i++ )
            {
                vibratePattern[i] = vibratePatternArray.getLong( i );
            }
        }

        boolean lights = alertJson.optBoolean( "lights", settings.isLightsEnabled( context ) );
        int[] lightsPattern = settings.getLightsPattern(context);

        // Light values are read from the key lightsPreferences.
        JSONArray lightsArray = alertJson.optJSONArray( "lightsPreferences" );

        if ( lightsArray != null )
        {
            lightsPattern = new int[lightsArray.length()];

            for ( int i = 0; i < lightsArray.length(); i++ )
            {
                lightsPattern[i] = lightsArray.getInt( i );
            }
        }

        boolean sensitive = alertJson.optBoolean( "sensitive", false );
        boolean highPriority = alertJson.optBoolean( "highPriority", false );
        int badge = alertJson.optInt( "badge", -1 );
        String type = alertJson.optString( "type", null );
        String payload = alertJson.optString( "payload", null );

        return new AlertNotification( type, payload, action, subject, message, icon, expandable, sensitive, highPriority,
                                                    soundEnabled, sound, vibrate, vibratePattern, lights, lightsPattern, badge, content );
    }

    /**
     * @param context Context to use for processing
     * @param notificationData Bundle holding the alert and mce json
     * @throws JSONException if there is a problem with the given data
     */
    public static void processProviderBundle( Context context , Bundle notificationData ) throws JSONException {
        // Listeners receive provider as the origin of this alert.
        processAlert( context, new JSONObject( notificationData.getString( "alert" ) ),
                      new JSONObject( notificationData.getString( "mce" ) ), PushAttribution.AlertOrigin.provider  );
    }


    /**
     * The alert is either a nested JSON string under alert or the message's own flattened keys. A
     * missing or malformed mce string throws back to the batch caller.
     */
    public static void processSyncMessage( Context context, JSONObject message ) throws JSONException
    {
        JSONObject alert;

        if ( message.has( "alert" ) )
        {
            alert = new JSONObject( message.getString( "alert" ) );
        }
        else
        {
            alert = normalizeAlertJson( message );
        }
        processAlert( context, alert, new JSONObject( message.getString( "mce" ) ), PushAttribution.AlertOrigin.sync );
    }


    /**
     * Entries are asked in list order, and the first one returning true stops processing: later
     * entries are not asked and nothing is sent or reported. Otherwise the notification is sent
     * and every entry is told the result. Any exception is logged here and not rethrown.
     */
    static void processAlert( Context context, final JSONObject alert, final JSONObject mce,
                              PushAttribution.AlertOrigin origin)
    {
        try
        {
            Message message = buildAlert( context, alert, mce );
            // Content is always present on a built alert, but its action list is null when the mce
            // object had no actions array.
            List actions = message.getContent().getActions();

            if ( actions != null )
            {
                for ( Object o : actions )
                {
                    PushAttribution.ActionEntry entry = ( PushAttribution.ActionEntry )o;

                    if ( entry.getListener().onAlertHandled( context, message, entry.getPayload(), origin ) )
                    {
                        Logger.debug( "AlertProcessor", "Alert action " + entry.getListener() + " prevented alert processing" );
                        return;
                    }
                }
            }
            boolean sent = NotificationUtility.sendNotification( context, message, alert, mce );

            if ( actions != null )
            {
                for ( Object action : actions )
                {
                    PushAttribution.ActionEntry entry = ( PushAttribution.ActionEntry )action;
                    // Listeners see intercepted as true whenever sendNotification returned false.
                    entry.getListener().onAlertReceived( context, message, entry.getPayload(), !sent, origin );
                }
            }
        }
        catch ( Exception e )
        {
            Logger.error( "AlertProcessor", "Failed processing alert " + alert + ", " + mce, e );
        }
    }


    /**
     * Copies every key except mce, and renames action to notification-action so that buildAlert's
     * preferred key finds it. A key that fails to copy is logged and skipped; for example, an
     * action value that is not an object is dropped while the other keys are still copied.
     */
    private static JSONObject normalizeAlertJson( JSONObject message )
    {
        Iterator iter = message.keys();

        JSONObject alert = new JSONObject();

        while ( iter.hasNext() )
        {
            String key = ( String )iter.next();

            try
            {
                switch ( key )
                {
                    case "action":
                        alert.put( "notification-action", message.getJSONObject( key ) );
                        break;
                    case "mce":
                        //the mce payload is not copied into the alert
                        break;
                    default:
                        alert.put( key, message.get( key ) );
                }
            }
            catch ( JSONException e )
            {
                Logger.warning( "AlertProcessor", "Failed to parse alert for key: " + key, e );
            }
        }
        return alert;
    }
}
