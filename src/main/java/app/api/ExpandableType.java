package app.api;

/**
 * Expandable part of an alert: big text, big picture or a custom layout, with up to three buttons.
 */
public interface ExpandableType
{
    String getImage();

    NotificationAction[] getActions();

    String getText();

    ExpandableKind getType();

    String getValue();
}
