/*
 * Process-wide map from action type string to alert listener, which the alert processor reads
 * while building alert content.
 */
package app.notification;

import java.util.HashMap;
import java.util.Map;

import app.api.PushAttribution;

public abstract class ActionRegistry {
    private static final Map actions = new HashMap();

    public static PushAttribution.AlertListener find( String actionType )
    {
        synchronized ( actions )
        {
            return  ( PushAttribution.AlertListener )actions.get( actionType );
        }
    }


    public static void register( String actionType, PushAttribution.AlertListener action )
    {
        synchronized ( actions )
        {
            // Registering the same type again replaces the earlier listener.
            actions.put( actionType, action );
        }
    }

}
