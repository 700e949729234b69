/*
 * Default handler for notification actions. handle turns a dial, url, custom or openApp action
 * into an Android intent and starts it when some activity accepts it. It then broadcasts the
 * action and, for types in the event table, may send a simpleNotification event, handing a failed
 * send to the retry sender. Unknown types only broadcast a not-registered notice.
 */
package app.notification;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.api.ActionHandler;
import app.api.Message;
import app.attribute.StringAttribute;
import app.mce.BroadcastAction;
import app.mce.EventDispatcher;
import app.mce.OperationResult;
import app.mce.ResultListener;
import app.net.Logger;
import event.Event;

public class MceNotificationAction implements ActionHandler
{
    /**
     * Pairs an event type with the attribute key that carries the action's value; instances exist
     * only in the static table.
     */
    public static class ActionType
    {
        public String eventType;
        public String valueKey;

        private ActionType( String eventType, String valueKey )
        {
            this.eventType = eventType;
            this.valueKey = valueKey;
        }
    }

    /**
     * Maps an action type to the event type it reports and the attribute key that carries its
     * value. "custom" has no entry, so a custom action reports no event.
     */
    private static Map actionTypes = new HashMap();


    public static ActionType getActionType( String action )
    {
        return ( ActionType )actionTypes.get( action );
    }


    static {
        actionTypes.put( "openApp", new ActionType( "appOpened", "payload" ) );
        actionTypes.put( "dial", new ActionType( "phoneNumberClicked", "phoneNumber" ));
        actionTypes.put( "url", new ActionType( "urlClicked", "url" ));
    }


    @Override
    public boolean canHandle( Context context, Message message, Bundle bundle )
    {
        return true;
    }


    private boolean canHandleIntent( Context context, Intent intent )
    {
        List activities = context.getPackageManager().queryIntentActivities( intent, PackageManager.MATCH_DEFAULT_ONLY );

        return ( activities.size() > 0 );
    }


    private void addSessionExtras( Intent intent )
    {
        Bundle headers = new Bundle();
        // The custom tabs session extra, even with a null binder, marks the view intent as a
        // custom tabs request for browsers that support it.
        headers.putBinder( "android.support.customtabs.extra.SESSION", null );

        intent.putExtras( headers );
    }


    @Override
    public void handle( Context context, String type, String name, String label, String mailingId, Map payload, boolean reportEvent )
    {
        Logger.info( "MceNotificationActionImpl", "Handle action: " + type );
        Intent intent = null;
        // The payload's value entry selects the target, and it must be non-null for dial.
        String value = ( String )payload.get( "value" );

        if ( "dial".equals( type ) )
        {
            // Dashes are removed before the tel: URI is built, so 555-0100 becomes tel:5550100.
            value = value.replaceAll( "-", "" );
            intent = new Intent( Intent.ACTION_DIAL );
            intent.setData( Uri.parse( "tel:" + value ) );
        }
        else if ( "url".equals( type ) )
        {
            intent = new Intent( Intent.ACTION_VIEW, Uri.parse( value ) );
            addSessionExtras( intent );

        }
        else if ( "custom".equals( type ) )
        {
            // For custom, the value is used as the intent's action string.
            intent = new Intent( value );
        }
        else if ( "openApp".equals( type ) )
        {
            intent = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );

            // Every payload entry is copied into the launch intent as a string extra.
            for ( Object o : payload.keySet() )
            {
                String key = ( String )o;
                String val = ( String )payload.get( key );

                intent.putExtra( key, val );
            }
            // The reported value becomes the whole payload as JSON text, for example
            // {"value":"x"}.
            value = new JSONObject( payload ).toString();
        }
        else
        {
            // Unknown types start nothing and send no event; only the type is broadcast.
            Logger.error( "MceNotificationActionImpl", "Unknown type in default SDK notification action: " + type );

            Bundle extras = new Bundle();
            extras.putString( "co.ralbevio.mobile.push.sdk.ACTION_TYPE", type );
            EventDispatcher.dispatch( context, BroadcastAction.ACTION_NOT_REGISTERED, extras, null );
            return;
        }

        if ( intent != null )
        {
            // If no activity accepts the intent by default, nothing is started, broadcast or
            // reported.
            if ( canHandleIntent( context, intent ) )
            {
                intent.addFlags( EventDispatcher.getInstance().getSettings().getDefaultFlags( context ) );

                // prepareLaunch runs before startActivity; the launch flags come from the
                // dispatcher's settings.
                EventDispatcher.prepareLaunch( context );
                context.startActivity( intent );

                ActionType actionType = ( ActionType) actionTypes.get( type );
                List attrs = new LinkedList();

                // The value attribute is added only for types in the table, under that type's key,
                // so url adds url=<address>.
                if ( value != null && actionType != null )
                {
                    attrs.add(new StringAttribute( actionType.valueKey, value ));
                }

                Date time = new Date();

                Bundle extras = new Bundle();

                // The broadcast carries the same time as the event, the push type simple, and the
                // action type and value.
                extras.putLong( "co.ralbevio.mobile.push.sdk.EVENT_TIME", time.getTime() );
                extras.putString( "co.ralbevio.mobile.push.sdk.PUSH_TYPE", "simple" );
                extras.putString( "co.ralbevio.mobile.push.sdk.ACTION_TYPE", type );
                extras.putString( "co.ralbevio.mobile.push.sdk.ACTION_VALUE", value );

                // The broadcast goes out on every successful launch. The event is sent only when
                // reportEvent is true and the type has an event.
                EventDispatcher.dispatch( context, BroadcastAction.NOTIFICATION_ACTION, extras, null );

                if ( reportEvent && actionType != null )
                {
                    Event event = new Event( "simpleNotification", actionType.eventType, time, attrs,
                                             label, mailingId );

                    // A failed send is passed to the retry sender with the original event, and
                    // success needs no further step.
                    EventDispatcher.getSender( false ).process( context, event, new ResultListener< Event >()
                     {
                         @Override
                         public void onSuccess( Event result, OperationResult operationResult )
                         {
                             handleSuccess( result, operationResult );
                         }


                         @Override
                         public void onFailure( Event data, OperationResult operationResult )
                         {
                             handleFailure( data, operationResult );
                         }


                         public void handleFailure( Event previous, OperationResult result )
                         {
                             EventDispatcher.getRetrySender().handle( context, previous );
                         }


                         public void handleSuccess( Event previous, OperationResult result )
                         {
                         }
                     } );
                }
            }
            else
            {
                Log.e( Logger.TAG, "No activity found to handle the notification notification." );
            }
        }
    }


    @Override
    public void onPrepare( Context context, JSONObject payload )
    {

    }


    @Override
    public boolean isAvailable( Context context )
    {
        return false;
    }
}
