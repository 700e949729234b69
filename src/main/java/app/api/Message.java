package app.api;

/**
 * A push alert as the SDK shows it. The second group of names are the forms the notification code
 * reads; each is the same value as its first-group counterpart.
 */
public interface Message
{
    String getMessage();

    long[] getVibratePattern();

    PushAttribution getContent();

    /**
     * URL of the large icon image; "" when the alert has none.
     */
    String getIcon();

    String getSubject();

    boolean isVibrate();

    Integer getSound();

    NotificationAction getAction();

    int getNumber();

    String getType();

    ExpandableType getExpandable();

    boolean isHighPriority();

    int[] getLightsPattern();

    boolean isLights();

    boolean isSensitive();


    default String getTitle()
    {
        return getSubject();
    }


    default String getText()
    {
        return getMessage();
    }


    default boolean isVibrateEnabled()
    {
        return isVibrate();
    }


    default boolean isLightsEnabled()
    {
        return isLights();
    }


    default boolean isSecret()
    {
        return isSensitive();
    }


    default PushAttribution getAttribution()
    {
        return getContent();
    }


    default String getLargeIconUrl()
    {
        return getIcon();
    }
}
