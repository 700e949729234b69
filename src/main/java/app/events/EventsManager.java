/*
 * Queues events in EventsDatabase and posts them to the events endpoint. addEvent inserts a row
 * and can send at once. sendAllEvents reads every row, posts them as one JSON object under the
 * events key and, on success, deletes the sent rows and completes any CallbackEventSender
 * callbacks. sendEvents posts events directly without touching the database. sendJson is the
 * shared step that checks registration, posts the JSON and decides success.
 */
package app.events;

import android.content.Context;
import android.os.Bundle;

import app.mce.BroadcastAction;
import app.mce.EventDispatcher;
import app.mce.OperationResult;
import app.net.HttpHelper;
import app.net.Logger;
import client.UserInfo;

import event.Event;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EventsManager {

    /**
     * add an event to the pending events database.
     *
     * @param context          context
     * @param event            the event to add
     * @param attemptImmediate attempt to send all pending events right after adding.
     * @return the result of the operation
     */
    public static OperationResult addEvent(Context context, Event event, boolean attemptImmediate) {
        // With attemptImmediate, the result is the sendAllEvents result, which covers every
        // pending row and not only this event; a failed insert returns failure before any send.
        try {
            Logger.debug("EventsManager", "Adding event | type: " + event.getType() + ", name = " + event.getName(), "Evt");
            EventsDatabase dataAccess = new EventsDatabase(context);
            dataAccess.insert(event);
            if (attemptImmediate) {
                return sendAllEvents(context);
            }
            return new OperationResult(true, null, null);

        } catch (IOException ioe) {
            return new OperationResult(false, null, ioe);
        }
    }

    /**
     * Wraps the rows as {"events": [...]}, the key that the broadcast in sendJson reads back.
     */
    private static JSONObject toEventsJson(ArrayList<EventsDatabase.DbEvent> eventsList) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(EventsEndpoints.EVENTS, EventJsonMapper.dbEventsToJsonArray(eventsList));
        return json;
    }

    /**
     * Send all pending events from the database
     *
     * @param context context
     * @return the result of the operation
     */
    public static OperationResult sendAllEvents(Context context) {
        try {
            Logger.debug("EventsManager", "Trying to send all events", "Evt");
            EventsDatabase dataAccess = new EventsDatabase(context);
            // getAll also records the last row id that deleteAll below relies on, which is why one
            // dataAccess instance is used for both calls.
            ArrayList<EventsDatabase.DbEvent> eventsList = (ArrayList<EventsDatabase.DbEvent>) dataAccess.getAll();
            if (eventsList != null && eventsList.size() > 0) {
                Logger.debug("EventsManager", "Found events: " + eventsList.size(), "Evt");
                try {
                    JSONObject json = toEventsJson(eventsList);
                    try {
                        OperationResult response = sendJson(context, json, true);
                        // Rows are deleted before callbacks complete; if deleteAll throws, the
                        // outer catch returns failure and no callback fires.
                        if (response.isSuccessful()) {
                            dataAccess.deleteAll();

                            // Only rows that came from CallbackEventSender carry a requestId, and
                            // completePending ignores ids that have no pending callback.
                            for(EventsDatabase.DbEvent event : eventsList) {
                                if(event.getRequestId() != null) {
                                    CallbackEventSender.completePending(event.getRequestId());
                                }
                            }


                        } else {
                            // On failure the rows stay in the database for the next attempt.
                            Logger.info("EventsManager", "Failed to send all events", "Evt");
                        }
                        return response;
                    } catch (IOException exception) {
                        Logger.warning("EventsManager", "Error while trying to send all events", exception, "Evt");
                        Logger.metric(Logger.MetricType.MCE_SEND_EVENTS, "failed", "Evt");
                        return new OperationResult(false, null, exception);
                    }
                } catch (JSONException exception) {
                    Logger.warning("EventsManager", "error in events Json", exception, "Evt");
                }
            } else {
                Logger.debug("EventsManager", "No events to send.", "Evt");
                return new OperationResult(true, null, null);
            }
        } catch (IOException exception) {
            return new OperationResult(false, null, exception);
        }
        return new OperationResult(true, null, null);
    }

    /**
     * Nothing is stored or deleted, no broadcast is sent and no callback is completed, though
     * toDbEvent still strips any correlation id. Exceptions propagate to the caller.
     */
    public static OperationResult sendEvents(final Context context, final List<Event> eventList) throws IOException, JSONException {
        Logger.debug("EventsManager", "Sending events: " + eventList, "Evt");
        ArrayList<EventsDatabase.DbEvent> dbEventList = new ArrayList<>();
        for (Event event : eventList) {
            dbEventList.add(EventsDatabase.toDbEvent(event));
        }
        JSONObject json = toEventsJson(dbEventList);
        return sendJson(context, json, false);
    }

    private static OperationResult sendJson(Context context, JSONObject json, boolean doBroadcast) throws IOException {
        UserInfo registrationInfo = EventDispatcher.getManager().getUserInfo(context);
        // An unregistered device gets a failure carrying neither a result nor an exception, and
        // sendAllEvents then keeps its rows.
        if (registrationInfo.getChannelId() == null || registrationInfo.getUserId() == null) {
            Logger.verbose("EventsManager", "Device not registered - not sending the following events json: " + json.toString(), "Evt");
            return new OperationResult(false, null, null);
        }

        Logger.verbose("EventsManager", "Sending the following events json: " + json.toString(), "Evt");
        HttpHelper.HttpResult result = HttpHelper.post(EventsEndpoints.urlBuilder.buildUrl(context), json.toString());
        int code = result.getCode();
        String body = result.getBody();
        // Success means HTTP 202 or 204, or any other code whose body is SUCCESS in any letter
        // case; for example, a 200 with body "success" counts, while a 200 with another body
        // doesn't.
        if (code == HttpURLConnection.HTTP_ACCEPTED || code == HttpURLConnection.HTTP_NO_CONTENT || body.equalsIgnoreCase("SUCCESS")) {
            Logger.verbose("EventsManager", "events sent successfully", "Evt");

            // Only sendAllEvents asks for the broadcast, which carries the events array as JSON
            // text under this extra key.
            if (doBroadcast) {
                try {
                    Bundle extras = new Bundle();
                    extras.putString("co.ralbevio.mobile.push.sdk.EVENTS", json.getJSONArray(EventsEndpoints.EVENTS).toString());
                    EventDispatcher.dispatch(context, BroadcastAction.SEND_EVENTS, extras, null);
                } catch (Exception e) {
                    Logger.warning("EventsManager", "Failed to broadcast send events event", e, "Evt");
                    // A broadcast error turns the result into a failure even though the post
                    // succeeded, so sendAllEvents keeps the rows and skips the callbacks.
                    return new OperationResult(false, result, e);
                }
            }
            return new OperationResult(true, result, null);
        }
        return new OperationResult(false, result, null);
    }


}
