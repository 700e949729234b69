package app.api;

import java.util.Set;

/**
 * An action of an alert: its type, its button name and its other fields as string extras.
 */
public interface NotificationAction
{
    Set getKeys();

    String getExtra( String key );

    String getName();

    String getType();


    default Set getPayloadKeys()
    {
        return getKeys();
    }


    default String getPayloadValue( String key )
    {
        return getExtra( key );
    }
}
