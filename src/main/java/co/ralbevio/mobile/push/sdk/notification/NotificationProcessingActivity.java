/*
 * A notification tap opens this activity, which has no UI. onCreate reads the action type, name,
 * attribution, mailing id and payload from the intent extras. It cancels the notification if the
 * intent asks for that, hands everything to the handler ActionRegistry returns for the type, and
 * then finishes.
 */
package co.ralbevio.mobile.push.sdk.notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import app.net.Logger;
import push.ActionRegistry;

/**
 * Opened by a tap on a notification or one of its buttons (no UI): runs the handler of the action
 * the intent names, with the action's payload, and closes.
 */
public class NotificationProcessingActivity extends Activity
{
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        try
        {
            Bundle extras = getIntent().getExtras();
            String type = extras.getString( "MCE.notif.type" );
            Map payload = new HashMap();
            Bundle payloadBundle = extras.getBundle( "MCE.payload" );

            if ( payloadBundle != null )
            {
                for ( String key : payloadBundle.keySet() )
                {
                    // Payload values are read as strings; a value that is not a String goes into
                    // the map as null.
                    payload.put( key, payloadBundle.getString( key ) );
                }
            }

            // The notification with id mce.notif.id is removed from the shade only when the intent
            // sets mce.notif.cancel.
            if ( extras.getBoolean( "mce.notif.cancel", false ) )
            {
                ( ( NotificationManager )getSystemService( Context.NOTIFICATION_SERVICE ) ).cancel( extras.getInt( "mce.notif.id" ) );
            }

            ActionRegistry.getActionHandler( this, type ).handle( this, type, extras.getString( "MCE.notif.name" ),
                    extras.getString( "MCE.attribution" ), extras.getString( "MCE.mailingId" ), payload, true );
        }
        catch ( Exception e )
        {
            // Any failure is logged, such as missing extras or a handler that throws, so a bad
            // intent never crashes the tap.
            Logger.error( "NotificationProcessingActivity", "Failed to handle notification action", e );
        }
        // finish runs in every case, so the activity never stays open.
        finish();
    }
}
