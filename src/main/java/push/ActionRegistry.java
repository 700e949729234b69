package push;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.api.ActionHandler;
import app.notification.MceNotificationAction;

/**
 * Process-wide map from a notification action type to its handler. Plugins register their types;
 * every other type, the built-in openApp, dial, url and custom among them, is handled by the
 * default MceNotificationAction.
 */
public abstract class ActionRegistry
{
    private static final Map handlers = new HashMap();
    private static final ActionHandler defaultHandler = new MceNotificationAction();


    public static ActionHandler getActionHandler( Context context, String type )
    {
        synchronized ( handlers )
        {
            ActionHandler handler = ( ActionHandler )handlers.get( type );

            return handler != null ? handler : defaultHandler;
        }
    }


    public static void registerAction( Context context, String type, ActionHandler handler )
    {
        synchronized ( handlers )
        {
            handlers.put( type, handler );
        }
    }
}
