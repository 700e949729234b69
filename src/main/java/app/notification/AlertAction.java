/*
 * Value holder for one parsed notification action: its type, its name, and a map of extra
 * attributes that the alert processor fills from an action JSON object.
 */
package app.notification;

import java.util.Map;
import java.util.Set;

import app.api.NotificationAction;

public class AlertAction implements NotificationAction
{
    protected String type;
    protected String name;
    protected Map extras;


    public AlertAction( String type, String name, Map extras )
    {
        this.type = type;
        this.name = name;
        this.extras = extras;
    }


    @Override
    public Set getKeys()
    {
        return extras.keySet();
    }


    @Override
    public String getExtra( String key )
    {
        // Values are cast to String, which holds for maps built by the alert processor because it
        // stores every extra through toString.
        return ( String )extras.get( key );
    }


    @Override
    public String getName()
    {
        return name;
    }


    @Override
    public String getType()
    {
        return type;
    }
}
