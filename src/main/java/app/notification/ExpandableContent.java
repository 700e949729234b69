/*
 * Value holder for an alert's expandable section: its kind, its value and up to three parsed
 * actions, plus text and image that the alert processor sets only for the custom kind.
 */
package app.notification;

import app.api.ExpandableKind;
import app.api.ExpandableType;
import app.api.NotificationAction;

public class ExpandableContent implements ExpandableType {
    private ExpandableKind type;
    private String value;
    /**
     * Null when the expandable JSON has neither expandable-actions nor actions.
     */
    private NotificationAction[] actions;
    /**
     * Text and image stay null unless setTextAndImage is called.
     */
    private String text = null;
    private String image = null;

    ExpandableContent( ExpandableKind type, String value, NotificationAction[] actions )
    {
        this.type = type;
        this.value = value;
        this.actions = actions;
    }


    @Override
    public String getImage()
    {
        return image;
    }

    @Override
    public NotificationAction[] getActions()
    {
        return actions;
    }


    @Override
    public String getText()
    {
        return text;
    }


    public void setTextAndImage( String text, String image )
    {
        this.text = text;
        this.image = image;
    }


    @Override
    public ExpandableKind getType()
    {
        return type;
    }


    @Override
    public String getValue()
    {
        return value;
    }
}
