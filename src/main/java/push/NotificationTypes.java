/*
 * Holds a process-wide map from type name to a plugin's notification type object; registering a
 * name again replaces it, and unknown names give null.
 */
package push;

import java.util.HashMap;
import java.util.Map;

/**
 * The notification types that plugins register, by name.
 */
public abstract class NotificationTypes
{
    private static final Map<String, Object> types = new HashMap<String, Object>();

    public static synchronized void registerNotificationType( String type, Object notificationType )
    {
        types.put( type, notificationType );
    }

    public static synchronized Object getNotificationType( String type )
    {
        return types.get( type );
    }
}
