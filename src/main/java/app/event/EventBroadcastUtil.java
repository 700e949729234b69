/*
 * Routes the SDK's notifier broadcasts to an EventHandler implementation. dispatch first sends any
 * intent whose action is not the notifier action to onOtherIntent. For notifier intents it reads
 * the FEEDBACK_KEY extra as a BroadcastAction name, takes the event data from the nested
 * BUNDLE_EXTRAS bundle, and turns it into typed arguments such as Date, Message, GeoLocation,
 * Location and AttributeOps before calling the matching handler method. AttributesOperationRequest
 * is the AttributeOps value built for attribute events. Each exception is logged, so no failure
 * reaches the broadcast caller.
 */
package app.event;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import app.attribute.AttributeOps;
import app.attributes.AttributeJson;
import app.mce.BroadcastAction;
import client.SdkClient;
import app.events.EventJsonMapper;
import app.net.Logger;
import app.notification.AlertProcessor;

import co.ralbevio.mobile.push.sdk.beacons.BeaconJson;
import co.ralbevio.mobile.push.sdk.location.GeoUtils;

import geo.GeofenceParser;
import geo.GeoLocation;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.Message;

/**
 * Utility class that dispatches broadcast notification to concrete event handler
 *
 */
public abstract class EventBroadcastUtil {
    /**
     * dispatch a broadcast notification to the appropriate {@link EventHandler} implementation
     *
     * @param context   event context
     * @param intent    event received
     * @param handler   event handler class ({@link EventHandler} implementation)
     */
    public static void dispatch(Context context, Intent intent, EventHandler handler) {
        // The outer try catches every Throwable, including a null action that fails at the equals
        // check below. In that case neither onOtherIntent nor any other handler method is called.
        try {
            Logger.debug("EventBroadcastUtil", "broadcast received: notification = " + intent.getAction(), "BrdCst");

            //filter out other
            if (!intent.getAction().equals("co.ralbevio.mobile.push.sdk.NOTIFIER")) {
            	// Every intent that is not a notifier broadcast goes to onOtherIntent unchanged,
            	// and dispatch does no further parsing.
            	handler.onOtherIntent(context,intent);
                return;
            }

            // FEEDBACK_KEY holds the name of a BroadcastAction constant. A notifier intent without
            // it is dropped without a handler call or a warning.
            String feedBackKey = intent.getStringExtra("FEEDBACK_KEY");
            if (feedBackKey == null) {
                return;
            }

            // This one nested bundle holds the event data for every case below; the top-level
            // extras only carry routing keys and the error id.
            final Bundle extrasBundle
                    = intent.getBundleExtra("co.ralbevio.mobile.push.sdk.BUNDLE_EXTRAS");
            try {
                // An unknown name makes valueOf throw IllegalArgumentException, which is caught
                // and logged further down. So the default branch is reached only for constants
                // that have no case here.
                BroadcastAction action = BroadcastAction.valueOf(feedBackKey);

                Logger.verbose("EventBroadcastUtil", "broadcast action is: " + action);


                switch (action) {
                    case MESSAGE_RECEIVED:
                        Logger.debug("EventBroadcastUtil", "Broadcast receiver received a notification", "BrdCst");
                        try {
                            // The message is built from the full bundle before "alert" and "mce"
                            // are removed. The handler then receives only the remaining extras,
                            // but this removal changes the intent's own bundle as well.
                            final Message message = AlertProcessor.buildAlertFromBundle(context,extrasBundle );
                            extrasBundle.remove("alert");
                            extrasBundle.remove("mce");
                            handler.onMessageReceived(context, message, extrasBundle);
                        } catch (JSONException e) {
                            // A message that fails to parse is logged and skipped, and
                            // onMessageReceived is not called for it.
                            Logger.error("EventBroadcastUtil", "Failed to parse messaging service message",e, "BrdCst","Notif");
                        }
                        break;
                    case SDK_REGISTERED:
                        Logger.debug("EventBroadcastUtil", "Broadcast receiver received an sdk registration event", "BrdCst", "SdLfck","SdReg");
                        handler.sdkRegistered(context);
                        break;
                    case DELIVERY_CHANNEL_REGISTERED:
                        Logger.debug("EventBroadcastUtil", "Broadcast receiver received messaging service registration event", "BrdCst", "MsgSvc","SdMsgReg");
                        handler.deliveryChannelRegistered(context);
                        break;
                    case SDK_REGISTRATION_CHANGED:
                        Logger.debug("EventBroadcastUtil", "Broadcast receiver received a sdk registration changed event", "BrdCst","SdLfck","SdReg");
                        handler.sdkRegistrationChanged(context);
                        break;
                    case SDK_REGISTRATION_UPDATED:
                        Logger.debug("EventBroadcastUtil", "Broadcast receiver received a sdk registration updated event", "BrdCst","SdLfck","SdReg");
                        handler.sdkRegistrationUpdated(context);
                        break;
                    case SDK_ERROR:
                        Logger.debug("EventBroadcastUtil", "Broadcast receiver received a registration error", "BrdCst");
                        // Unlike the other cases, the error id is read from the intent's top-level
                        // extras, not from the nested bundle.
                        handler.onSdkError(context, intent.getStringExtra("co.ralbevio.mobile.push.sdk.ERROR_ID_EXTRA"));
                        break;
                    case SESSION_START:
                        Logger.debug("EventBroadcastUtil", "Broadcast receiver received a session start event", "BrdCst","SdLfck","SdAct");
                        // Bundle.getLong returns 0 for a missing key, so a missing event time
                        // becomes the epoch date, not an error.
                        handler.sessionStart(context, new Date(extrasBundle.getLong("co.ralbevio.mobile.push.sdk.EVENT_TIME")));
                        break;
                    case SESSION_END:
                        Logger.debug("EventBroadcastUtil", "Broadcast receiver received a session end event", "BrdCst","SdLfck","SdAct");
                        // The session length is passed as the raw long from the bundle and is 0 if
                        // the key is missing.
                        handler.sessionEnd(context, new Date(extrasBundle.getLong("co.ralbevio.mobile.push.sdk.EVENT_TIME")),extrasBundle.getLong("co.ralbevio.mobile.push.sdk.SESSION_LENGTH"));
                        break;
                    case NOTIFICATION_ACTION: {
                        Logger.debug("EventBroadcastUtil", "Broadcast receiver received a notification event", "BrdCst","Notif");
                        handler.notificationAction(context,
                                new Date(extrasBundle.getLong("co.ralbevio.mobile.push.sdk.EVENT_TIME")),
                                extrasBundle.getString("co.ralbevio.mobile.push.sdk.PUSH_TYPE"),
                                extrasBundle.getString("co.ralbevio.mobile.push.sdk.ACTION_TYPE"),
                                extrasBundle.getString("co.ralbevio.mobile.push.sdk.ACTION_VALUE")
                        );
                        break;
                    }
                    case ATTRIBUTES_OPERATION: {
                        Logger.debug("EventBroadcastUtil", "Broadcast receiver received a attributes operation event", "BrdCst","Attr");
                        // An operation name that is not in the enum throws
                        // IllegalArgumentException, which the catch for unknown notifications
                        // logs.
                        AttributeOps.Operation operationType =
                                AttributeOps.Operation.valueOf(extrasBundle.getString("co.ralbevio.mobile.push.sdk.OPERATION_TYPE"));
                        AttributesOperationRequest attributesOperation;
                        // Only one of attributes or keys is filled, depending on the operation.
                        // For an update, the ATTRIBUTES JSON array gives the attribute list and
                        // keys stays null; for a delete, the ATTRIBUTE_KEYS array gives the keys
                        // and attributes stays null.
                        switch (operationType) {
                            case updateAttributes:
                                List attrs = AttributeJson.parseAttributes(new JSONArray(extrasBundle.getString("co.ralbevio.mobile.push.sdk.ATTRIBUTES")));
                                attributesOperation = new AttributesOperationRequest(operationType, attrs, null);
                                break;
                            case deleteAttributes:
                                List keys = SdkClient.AttributeKeysParser.parseKeys(new JSONArray(extrasBundle.getString("co.ralbevio.mobile.push.sdk.ATTRIBUTE_KEYS")));
                                attributesOperation = new AttributesOperationRequest(operationType, null, keys);
                                break;
                            default:
                                // Any other operation returns from dispatch without calling the
                                // handler.
                                return;
                        }
                        handler.onAttributesOperation(context, attributesOperation);
                        break;
                    }
                    case SEND_EVENTS: {
                        Logger.debug("EventBroadcastUtil", "Broadcast receiver received a send events event", "BrdCst","Evt");
                        // The EVENTS extra is a JSON array string, and the mapper turns it into
                        // the list the handler receives. A malformed array ends in the
                        // JSONException catch, and onSendEvents is not called.
                        handler.onSendEvents(context, EventJsonMapper.parseEvents(new JSONArray(extrasBundle.getString("co.ralbevio.mobile.push.sdk.EVENTS"))));
                        break;
                    }
                    case ILLEGAL_MESSAGE_RECEIVED: {
                        Logger.debug("EventBroadcastUtil", "Broadcast receiver received an illegal notification event", "BrdCst","Notif");
                        // The target package and action are read before the routing extras are
                        // removed, because the removal erases them.
                        String packageName = intent.getStringExtra("co.ralbevio.mobile.push.sdk.INTENT_PACKAGE");
                        String intentAction = intent.getStringExtra("co.ralbevio.mobile.push.sdk.INTENT_ACTION");
                        // Removing the SDK's routing extras and then copying the nested bundle's
                        // entries to the top level lets the handler receive the intent with the
                        // original message extras, aimed at the stored package and action. The
                        // caller's intent object itself is changed.
                        intent.removeExtra("co.ralbevio.mobile.push.sdk.INTENT_PACKAGE");
                        intent.removeExtra("co.ralbevio.mobile.push.sdk.INTENT_ACTION");
                        intent.removeExtra("FEEDBACK_KEY");
                        intent.removeExtra("co.ralbevio.mobile.push.sdk.BUNDLE_EXTRAS");
                        intent.setPackage(packageName);
                        intent.setAction(intentAction);
                        intent.putExtras(extrasBundle);
                        handler.onIllegalMessage(context, intent);
                        break;
                    }
                    case GEOFENCE_ENTRY: {
                        Logger.debug("EventBroadcastUtil", "Broadcast receiver received a geofence entry event", "BrdCst","Loc","Geo");
                        // The GEOFENCE extra is a JSON object string. The three geofence cases
                        // differ only in the TransitionType they pass.
                        GeoLocation gv = GeofenceParser.fromJson(new JSONObject(extrasBundle.getString("co.ralbevio.mobile.push.sdk.GEOFENCE")));
                        handler.onRegionEvent(context, gv, EventHandler.RegionType.geofence, EventHandler.TransitionType.enter);
                        break;
                    }
                    case GEOFENCE_EXIT: {
                        Logger.debug("EventBroadcastUtil", "Broadcast receiver received a geofence exit event", "BrdCst","Loc","Geo");
                        GeoLocation gv = GeofenceParser.fromJson(new JSONObject(extrasBundle.getString("co.ralbevio.mobile.push.sdk.GEOFENCE")));
                        handler.onRegionEvent(context, gv, EventHandler.RegionType.geofence, EventHandler.TransitionType.exit);
                        break;
                    }
                    case GEOFENCE_DWELL: {
                        Logger.debug("EventBroadcastUtil", "Broadcast receiver received a geofence dwell event", "BrdCst","Loc","Geo");
                        GeoLocation gv = GeofenceParser.fromJson(new JSONObject(extrasBundle.getString("co.ralbevio.mobile.push.sdk.GEOFENCE")));
                        handler.onRegionEvent(context, gv, EventHandler.RegionType.geofence, EventHandler.TransitionType.dwell);
                        break;
                    }
                    // This case has no braces, so gv, declared here, stays in scope for the two
                    // beacon cases below, which assign it before use. Adding braces here would
                    // break those cases. The geofence cases can reuse the name gv because each one
                    // is in its own block.
                    case IBEACON_ENTRY:
                        Logger.debug("EventBroadcastUtil", "Broadcast receiver received a beacon entry event", "BrdCst","Loc","Bcn");
                        // Beacons arrive as JSON under the IBEACON key and reach the handler as a
                        // GeoLocation with RegionType ibeacon.
                        GeoLocation gv = BeaconJson.fromJsonBeacon(new JSONObject(extrasBundle.getString("co.ralbevio.mobile.push.sdk.IBEACON")));
                        handler.onRegionEvent(context, gv, EventHandler.RegionType.ibeacon, EventHandler.TransitionType.enter);
                        break;
                    case IBEACON_EXIT:
                        Logger.debug("EventBroadcastUtil", "Broadcast receiver received a beacon exit event", "BrdCst","Loc","Bcn");
                        gv = BeaconJson.fromJsonBeacon(new JSONObject(extrasBundle.getString("co.ralbevio.mobile.push.sdk.IBEACON")));
                        handler.onRegionEvent(context, gv, EventHandler.RegionType.ibeacon, EventHandler.TransitionType.exit);
                        break;
                    case IBEACON_DWELL:
                        Logger.debug("EventBroadcastUtil", "Broadcast receiver received a beacon dwell event", "BrdCst","Loc","Bcn");
                        gv = BeaconJson.fromJsonBeacon(new JSONObject(extrasBundle.getString("co.ralbevio.mobile.push.sdk.IBEACON")));
                        handler.onRegionEvent(context, gv, EventHandler.RegionType.ibeacon, EventHandler.TransitionType.dwell);
                        break;
                    case LOCATION_UPDATE: {
                        Logger.debug("EventBroadcastUtil", "Broadcast receiver received a location update event", "BrdCst","Loc");
                        // A missing LOCATION key gives the handler a null location, not an
                        // exception. A present but malformed value ends in the JSONException
                        // catch.
                        Location location = extrasBundle.containsKey("co.ralbevio.mobile.push.sdk.LOCATION") ? GeoUtils.jsonToLocation(new JSONObject(extrasBundle.getString("co.ralbevio.mobile.push.sdk.LOCATION"))) : null;
                        handler.locationUpdate(context,location);
                        break;
                    }
                    case ACTION_NOT_REGISTERED: {
                        // The action type is null if the bundle does not contain ACTION_TYPE. This
                        // case and the two below log nothing before calling the handler.
                        handler.actionNotRegistered(context,
                                extrasBundle.getString("co.ralbevio.mobile.push.sdk.ACTION_TYPE"));
                        break;
                    }
                    case ACTION_NOT_YET_REGISTERED: {
                        handler.actionNotYetRegistered(context,
                                extrasBundle.getString("co.ralbevio.mobile.push.sdk.ACTION_TYPE"));
                        break;
                    }
                    case INBOX_COUNT_UPDATE: {
                        handler.inboxCountUpdate(context);
                        break;
                    }

                    // Reached only for BroadcastAction constants without a case above. Such
                    // broadcasts are logged as a warning and otherwise ignored.
                    default:
                        Logger.warn("EventBroadcastUtil", "Unknown broadcast notification: " + feedBackKey, "BrdCst");
                }
            } catch (IllegalArgumentException e) {
                // Covers unknown FEEDBACK_KEY names and unknown attribute operation names, since
                // both come from enum valueOf.
                Logger.error("EventBroadcastUtil", "Unknown broadcast notification: " + feedBackKey,e, "BrdCst");
            } catch (JSONException e) {
                // JSON errors from any case except message parsing end here. Message parsing
                // handles its own JSONException.
                Logger.error("EventBroadcastUtil", "Failed to parse json: " + feedBackKey, e, "BrdCst");
            } catch (Exception e) {
                // the date parser throws its ParseException undeclared
                Logger.error("EventBroadcastUtil", "Failed to parse json: " + feedBackKey, e, "BrdCst");
            }
        } catch (Throwable th) {
            // The last guard, so that even Errors thrown by handler code are logged and never
            // reach the caller.
            Logger.error("EventBroadcastUtil", "Failed recieve broadcast", th, "BrdCst");
        }
    }

    /**
     * The AttributeOps value given to onAttributesOperation. It is built only in dispatch, and the
     * two lists always come from the JSON parsed there, one of them null.
     */
    private static class AttributesOperationRequest implements AttributeOps {
        private Operation operationType;
        /**
         * Attribute list for update operations, or null for deletes.
         */
        private List attributes;
        /**
         * Attribute keys for delete operations, or null for updates.
         */
        private List keys;

        private AttributesOperationRequest(Operation operationType, List attributes,List keys)
        {
            this.attributes = attributes;
            this.keys = keys;
            this.operationType = operationType;
        }

        @Override
        public Operation getOperationType() {
            return operationType;
        }

        @Override
        public List getAttributes() {
            // Returns the stored list itself, which is null when the operation is
            // deleteAttributes.
            return attributes;
        }

        @Override
        public List getKeys() {
            // Returns the stored list itself, which is null when the operation is
            // updateAttributes.
            return keys;
        }
    }
}
