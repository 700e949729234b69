/*
 * Reports each received alert as a "push"/"received" event carrying three attributes (push state,
 * origin and receipt time) and tagged with the message's attribution and mailing ids.
 */
package app.notification;

import android.content.Context;

import app.attribute.DateAttribute;
import app.attribute.StringAttribute;
import app.mce.EventDispatcher;
import app.net.Logger;

import event.Event;

import app.api.Message;
import app.api.PushAttribution;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class ReportAlertAction implements PushAttribution.AlertListener {
    @Override
    public synchronized void onAlertReceived(final Context context, final Message message, final JSONObject alert, final boolean notificationsDisabled, final PushAttribution.AlertOrigin alertOrigin) {
        // Any exception, including one from a message without attribution, is logged and
        // swallowed, so alert processing continues.
        try {
            Logger.debug("ReportAlertAction", "Processing alert " + alert);
            // This timestamp becomes the event time; buildEvents takes its own, separate timestamp
            // for the "pushReceived" attribute.
            final Date date = new Date(System.currentTimeMillis());
            sendEvent(context, date, message, notificationsDisabled, alertOrigin);
        } catch (Exception e) {
            Logger.exception("ReportAlertAction", "Failed to create certification event", e);
        }
    }

    @Override
    public synchronized boolean onAlertHandled(final Context context, final Message push, final JSONObject alert, final PushAttribution.AlertOrigin alertOrigin) {
        // Returns false unconditionally, so this listener never reports an alert as handled.
        return false;
    }

    protected List buildEvents(final boolean notificationsDisabled, final PushAttribution.AlertOrigin alertOrigin) {
        final List attributes = new LinkedList<>();
        final Date date = new Date(System.currentTimeMillis());

        attributes.add(new StringAttribute("pushState", getPushState(notificationsDisabled)));
        attributes.add(new StringAttribute("pushOrigin", alertOrigin.name()));
        attributes.add(new DateAttribute("pushReceived", date));
        return attributes;
    }

    protected String getPushState(final boolean notificationsDisabled) {
        // Maps the disabled flag to "disabled", and otherwise to "displayed".
        return notificationsDisabled ? "disabled" : "displayed";
    }

    protected void sendEvent(final Context context, final Date date, final Message message, final boolean notificationsDisabled, final PushAttribution.AlertOrigin alertOrigin) {
        final List attributes = buildEvents(notificationsDisabled, alertOrigin);
        // The attribution and mailing ids are read from the message's attribution object, which
        // must be non-null here.
        final Event analytic = new Event("push", "received", date, attributes, message.getAttribution().getAttributionId(), message.getAttribution().getMailingId());
        Logger.debug("ReportAlertAction", "Sending push event: " + analytic);
        EventDispatcher.getEventsClient().sendEvent(context, analytic);
    }
}
