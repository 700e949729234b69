/*
 * Carries one built alert: its display text, icon, expandable section, sound, vibration, light and
 * priority settings, badge count, and the attribution content taken from the mce payload. The
 * alert processor sets every field through the package-private constructor. No method in the class
 * changes a field after construction, so the getters only read values back.
 */
package app.notification;

import app.api.ExpandableType;
import app.api.Message;
import app.api.NotificationAction;
import app.api.PushAttribution;

public class AlertNotification
        implements Message
{
    private String type;
    private String payload;
    private NotificationAction action;
    private String subject;
    private String message;
    private String icon;
    private ExpandableType expandable;
    private boolean sensitive;
    private boolean highPriority;
    private boolean soundEnabled;
    /**
     * Raw resource id: the processor starts from the settings sound and switches to a raw resource
     * named in the alert when the app has one.
     */
    private Integer sound;
    private boolean vibrate;
    /**
     * Either the settings default or a pattern read from the alert JSON; the getter returns this
     * same array.
     */
    private long[] vibratePattern;
    private boolean lights;
    private int[] lightsPattern;
    /**
     * The processor passes -1 here when the alert JSON has no badge.
     */
    private int badge;
    private PushAttribution content;


    AlertNotification( String type, String payload, NotificationAction action, String subject, String message, String icon, ExpandableType expandable,
                boolean sensitive, boolean highPriority, boolean soundEnabled, Integer sound, boolean vibrate, long[] vibratePattern, boolean lights,
                int[] lightsPattern, int badge, PushAttribution content )
    {
        this.type = type;
        this.payload = payload;
        this.action = action;
        this.subject = subject;
        this.message = message;
        this.icon = icon;
        this.expandable = expandable;
        this.sensitive = sensitive;
        this.highPriority = highPriority;
        this.soundEnabled = soundEnabled;
        this.sound = sound;
        this.vibrate = vibrate;
        this.vibratePattern = vibratePattern;
        this.lights = lights;
        this.lightsPattern = lightsPattern;
        this.badge = badge;
        this.content = content;
    }


    @Override
    public String getMessage()
    {
        return message;
    }


    @Override
    public long[] getVibratePattern()
    {
        return vibratePattern;
    }


    @Override
    public PushAttribution getContent()
    {
        return content;
    }


    @Override
    public String getIcon()
    {
        return icon;
    }


    @Override
    public String getSubject()
    {
        return subject;
    }


    @Override
    public boolean isVibrate()
    {
        return vibrate;
    }


    @Override
    public Integer getSound()
    {
        return sound;
    }


    @Override
    public NotificationAction getAction()
    {
        return action;
    }


    @Override
    public int getNumber()
    {
        // The badge count is exposed through the interface's number accessor.
        return badge;
    }


    @Override
    public String getType()
    {
        return type;
    }


    @Override
    public ExpandableType getExpandable()
    {
        return expandable;
    }


    @Override
    public boolean isHighPriority()
    {
        return highPriority;
    }


    @Override
    public int[] getLightsPattern()
    {
        return lightsPattern;
    }


    @Override
    public boolean isLights()
    {
        return lights;
    }


    @Override
    public boolean isSensitive()
    {
        return sensitive;
    }
}
