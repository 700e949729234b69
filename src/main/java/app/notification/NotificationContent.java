/*
 * The alert processor fills this through package-private setters and consumers read it through the
 * PushAttribution getters; a field stays null unless the mce payload supplied it.
 */
package app.notification;

import java.util.List;

import app.api.PushAttribution;

/**
 * Attribution, mailing id, group and actions parsed from the mce payload of an alert.
 */
public class NotificationContent
        implements PushAttribution
{
    private String attribution;
    private String mailingId;
    private String group;
    /**
     * Holds action entries; it is null when the mce object had no actions array and may be empty
     * otherwise.
     */
    private List actions;


    NotificationContent()
    {
    }


    @Override
    public List getActions()
    {
        return actions;
    }


    @Override
    public String getAttribution()
    {
        return attribution;
    }


    @Override
    public String getMailingId()
    {
        return mailingId;
    }


    void setActions( List actions )
    {
        this.actions = actions;
    }


    void setAttribution( String attribution )
    {
        this.attribution = attribution;
    }


    void setGroup( String group )
    {
        this.group = group;
    }


    void setMailingId( String mailingId )
    {
        this.mailingId = mailingId;
    }


    @Override
    public String getGroup()
    {
        return group;
    }
}
