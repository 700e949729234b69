package co.ralbevio.mobile.push.sdk.messaging;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;

import app.mce.BroadcastAction;
import app.mce.EventDispatcher;
import app.net.Logger;
import app.notification.AlertProcessor;
import co.ralbevio.mobile.push.sdk.registration.RegistrationIntentService;
import delivery.DeviceTokenStore;

/**
 * The SDK's messaging service for the fcm delivery channel. A custom channel's module hands its
 * messages and tokens to the same statics.
 */
public class MceFirebaseMessagingService extends FirebaseMessagingService
{
    private static final String TAG = "MceFirebaseMessagingService";

    @Override
    public void onMessageReceived( RemoteMessage message )
    {
        handleMessage( this, message.getData() );
    }


    @Override
    public void onNewToken( String token )
    {
        handleToken( this, token );
    }


    /**
     * A message with "alert" and "mce" (both JSON text) is shown and told to the app as
     * MESSAGE_RECEIVED; any other data goes to the app as ILLEGAL_MESSAGE_RECEIVED.
     */
    public static void handleMessage( Context context, Map< String, String > data )
    {
        Bundle bundle = new Bundle();
        for ( Map.Entry< String, String > entry : data.entrySet() )
        {
            bundle.putString( entry.getKey(), entry.getValue() );
        }

        if ( bundle.containsKey( "alert" ) && bundle.containsKey( "mce" ) )
        {
            try
            {
                AlertProcessor.processProviderBundle( context, bundle );
            }
            catch ( JSONException e )
            {
                Logger.error( TAG, "Failed to process message " + data, e );
            }
            EventDispatcher.dispatch( context, BroadcastAction.MESSAGE_RECEIVED, bundle, null );
        }
        else
        {
            Logger.debug( TAG, "Message without SDK data: " + data );
            Bundle intentExtras = new Bundle();
            intentExtras.putString( "co.ralbevio.mobile.push.sdk.INTENT_PACKAGE", context.getPackageName() );
            intentExtras.putString( "co.ralbevio.mobile.push.sdk.INTENT_ACTION", "com.google.firebase.MESSAGING_EVENT" );
            EventDispatcher.dispatch( context, BroadcastAction.ILLEGAL_MESSAGE_RECEIVED, bundle, intentExtras );
        }
    }


    /**
     * Keeps the channel's new token and registers it with the server.
     */
    public static void handleToken( Context context, String token )
    {
        Logger.debug( TAG, "New device token received" );
        synchronized ( EventDispatcher.LOCK )
        {
            DeviceTokenStore.setDeviceToken( context, token );
            RegistrationIntentService.start( context, RegistrationIntentService.Action.DELIVERY_CHANNEL_REGISTRATION );
        }
    }
}
