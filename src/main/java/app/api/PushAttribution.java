package app.api;

import android.content.Context;

import java.util.List;

import org.json.JSONObject;

/**
 * Attribution, mailing id, group and listener entries of an alert's mce payload.
 */
public interface PushAttribution
{
    /**
     * PushAttribution.ActionEntry items, or null when the payload has no actions.
     */
    List getActions();

    String getAttribution();

    String getMailingId();

    String getGroup();


    default String getAttributionId()
    {
        return getAttribution();
    }


    /**
     * Where an alert came from; the constant's name is reported as pushOrigin.
     */
    enum AlertOrigin
    {
        provider,
        sync
    }


    /**
     * Listener for an mce action type, registered in app.notification.ActionRegistry.
     */
    interface AlertListener
    {
        /**
         * Called after display; intercepted is true when the alert was not shown.
         */
        void onAlertReceived( Context context, Message message, JSONObject payload, boolean intercepted, AlertOrigin origin );

        /**
         * Called before display; true stops the alert.
         */
        boolean onAlertHandled( Context context, Message message, JSONObject payload, AlertOrigin origin );
    }


    /**
     * A listener with the mce action JSON it was found for.
     */
    class ActionEntry
    {
        private final AlertListener listener;
        private final JSONObject payload;


        public ActionEntry( AlertListener listener, JSONObject payload )
        {
            this.listener = listener;
            this.payload = payload;
        }


        public AlertListener getListener()
        {
            return listener;
        }


        public JSONObject getPayload()
        {
            return payload;
        }
    }
}
