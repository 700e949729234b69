package app.api;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;

import org.json.JSONObject;

/**
 * Carries out a notification action of one type when its notification or button is tapped.
 */
public interface ActionHandler
{
    /**
     * False keeps a notification that carries this action from being shown.
     */
    boolean canHandle( Context context, Message message, Bundle bundle );

    void handle( Context context, String type, String name, String attribution, String mailingId, Map payload, boolean reportEvent );

    /**
     * Receives a plugin's initOptions.
     */
    void onPrepare( Context context, JSONObject options );

    boolean isAvailable( Context context );


    default boolean shouldDisplayNotification( Context context, Message message, Bundle bundle )
    {
        return canHandle( context, message, bundle );
    }


    default void init( Context context, JSONObject options )
    {
        onPrepare( context, options );
    }
}
