package app.event;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import app.attribute.AttributeOps;

import geo.GeoLocation;

import java.util.Date;
import java.util.List;

import app.api.Message;

/**
 * Receives the broadcast notifications of the SDK
 *
 */
public interface EventHandler
{
    /**
     * SDK registration notification
     *
     * @param ctx   event context
     */
    void sdkRegistered(Context ctx);

    /**
     * Messaging service registered notification
     *
     * @param ctx   event context
     */
    void deliveryChannelRegistered(Context ctx);

    /**
     * SDK Registration was changed.
     * @param ctx   event context
     */
    void sdkRegistrationChanged(Context ctx);

    /**
     * SDK Registration was updated.
     *
     * @param ctx   event context
     */
    void sdkRegistrationUpdated(Context ctx);

    /**
     * Notification of possible error
     *
     * @param ctx       event context
     * @param errorId   registration error description
     */
    void onSdkError(Context ctx, String errorId);

    /**
     * Session start notification
     *
     * @param ctx           event context
     * @param startTime     defines when the session was started
     */
    void sessionStart(Context ctx, Date startTime);

    /**
     * Session end notification
     *
     * @param ctx           event context
     * @param endTime       defines when the session was ended
     * @param sessionTime   defines the duration of the session
     */
    void sessionEnd(Context ctx, Date endTime , long sessionTime);

    /**
     * Notification action
     *
     * @param ctx           event context
     * @param eventTime     defines when the action happened
     * @param pushType      defines the type of the push
     * @param actionType    defines the action type
     * @param actionValue   defines the value according to the action type
     */
    void notificationAction(Context ctx, Date eventTime, String pushType, String actionType,
                            String actionValue);

    /**
     * Notification of action that was not yet registered
     *
     * @param ctx           event context
     * @param actionType    the type of the action to check
     */
    void actionNotYetRegistered(Context ctx, String actionType);

    /**
     * notification of action that is not registered.
     *
     * @param ctx           event context
     * @param actionType    the type of the action to check
     */
    void actionNotRegistered(Context ctx, String actionType);

    /**
     * Notification of attributes operations
     *
     * @param ctx           event context
     * @param ops           attribute operation to handle
     */
    void onAttributesOperation(Context ctx, AttributeOps ops);

    /**
     * Notification of events registered on the device that are sent to the server
     *
     * @param ctx       event context
     * @param events    list of events to handle
     */
    void onSendEvents(Context ctx, List events);

    /**
     * Notification of geo-fence/iBeacon transitions
     *
     * @param ctx           event context
     * @param geofence      geo-fence descriptor that was transitioned
     * @param regionType    geo-fence region type it can be {@link RegionType#ibeacon} or {@link RegionType#geofence}
     * @param action        action that happened
     */
    void onRegionEvent(Context ctx, GeoLocation geofence, RegionType regionType,
                       TransitionType action);

    /**
     * Notification of location update
     *
     * @param ctx       event context
     * @param location  the updated location, or null when none was sent
     */
    void locationUpdate(Context ctx, Location location);

    /**
     * Push notification that is received by the SDK
     *
     * @param context 			Contains context information.
     * @param message 			Contains the push notification to display.
     * @param extrasBundle 			Contains the extras delivered with message.
     */
    void onMessageReceived(Context context, Message message, Bundle extrasBundle);

    /**
     * Notify of illegal message received
     *
     * @param context 	 Contains context information.
     * @param messageIntent 			the intent of the illegal message received
     *                                   (contains the message itself)
     */
    void onIllegalMessage(Context context, Intent messageIntent);

    /**
     * Handle Inbox Update Notification intent
     *
     * @param context   Contains context information.
     */
    void inboxCountUpdate(Context context);

    /**
     * Default Event handler for receiving intents
     *
     * @param context           Contains context information.
     * @param intent            received intent
     */
    void onOtherIntent(Context context,Intent intent);

    /**
     * Types of geo-fences
     */
    public static enum RegionType
    {
        /**
         * The dispatcher passes geofence for the GEOFENCE_ENTRY, GEOFENCE_EXIT and GEOFENCE_DWELL
         * broadcasts and ibeacon for the IBEACON_ENTRY, IBEACON_EXIT and IBEACON_DWELL ones. No
         * other broadcast produces a region event. The constant names are lower case and are used
         * as they stand, so renaming one changes its name() string.
         */
        geofence,ibeacon
    }

    /**
     * Types of transitions
     */
    public static enum TransitionType
    {
        /**
         * The names map one to one from the broadcast suffixes: _ENTRY gives enter, _EXIT gives
         * exit and _DWELL gives dwell. The same three values are used for both geofence and
         * ibeacon regions.
         */
        enter,exit,dwell
    }
}
