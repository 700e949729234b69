/*
 * Converts events between org.json objects and their domain or database forms. parseEvent and
 * parseEvents read JSON into Event objects, while eventToJson and dbEventToJson write JSON under
 * the same keys, taken from EventField, so both directions agree. The list and array helpers loop
 * over the single-event converters and return an empty JSONArray for null input, whereas
 * parseEvents returns null.
 */
package app.events;

import app.attribute.AttributeBase;
import app.attributes.AttributeJson;
import app.net.DateUtils;
import event.Event;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class EventJsonMapper {

    /**
     * Each constant's name() is used as a JSON key, so renaming a constant changes the keys
     * written and read.
     */
    public enum EventField {
        type, name, attribution, mailingId, timestamp, attributes
    }

    /**
     * type, name and timestamp are required: getString throws JSONException when any of them is
     * missing. attribution and mailingId use optString, so their absence doesn't throw, and a
     * missing attributes array reaches parseAttributes as null.
     */
    public static Event parseEvent(JSONObject event) throws JSONException {
        String type = event.getString(EventField.type.name());
        String name = event.getString(EventField.name.name());
        Date timeStamp = DateUtils.parseDate(event.getString(EventField.timestamp.name()));
        String attribution = event.optString(EventField.attribution.name());
        String mailingId = event.optString(EventField.mailingId.name());
        List<AttributeBase> attributes = AttributeJson.parseAttributes(event.optJSONArray(EventField.attributes.name()));

        return new Event(type, name, timeStamp, attributes, attribution, mailingId);
    }

    public static List<Event> parseEvents(JSONArray events) throws JSONException {
        if (events == null) {
            return null;
        }
        List<Event> result = new ArrayList<>(events.length());
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            result.add(parseEvent(event));
        }
        return result;
    }

    /**
     * Writes a stored row without turning it back into an Event. The timestamp is already ISO text
     * and is put as is, and requestId is never written, so it stays out of the payload.
     */
    public static JSONObject dbEventToJson(EventsDatabase.DbEvent event) throws JSONException {
        JSONObject eventObj = new JSONObject();
        eventObj.put(EventField.type.name(), event.getType());
        eventObj.put(EventField.name.name(), event.getName());
        eventObj.put(EventField.timestamp.name(), event.getTimestamp());
        // putOpt skips null values, so a missing attribution or mailingId leaves the key out
        // rather than writing null.
        eventObj.putOpt(EventField.attribution.name(), event.getAttribution());
        eventObj.putOpt(EventField.mailingId.name(), event.getMailingId());

        JSONArray attriObj = new JSONArray();
        // The stored attributes column holds JSON array text, which the JSONArray string
        // constructor parses; when the column is null, an empty array is written instead.
        if (event.getAttributes() != null) {
            attriObj = new JSONArray(event.getAttributes());
        }

        eventObj.putOpt(EventField.attributes.name(), attriObj);

        return eventObj;
    }

    public static JSONObject eventToJson(Event event) throws JSONException {
        JSONObject eventObj = new JSONObject();
        eventObj.put(EventField.type.name(), event.getType());
        eventObj.put(EventField.name.name(), event.getName());
        eventObj.put(EventField.timestamp.name(), DateUtils.formatIso(event.getTimestamp()));
        eventObj.putOpt(EventField.attribution.name(), event.getAttribution());
        eventObj.putOpt(EventField.mailingId.name(), event.getMailingId());

        JSONArray attriObj = new JSONArray();
        if (event.getAttributes() != null) {
            attriObj = AttributeJson.attributesToJson(event.getAttributes());
        }

        eventObj.putOpt(EventField.attributes.name(), attriObj);

        return eventObj;
    }

    public static JSONArray eventsToJsonArray(List<Event> events) throws JSONException {
        if (events == null) {
            return new JSONArray();
        }
        JSONArray arr = new JSONArray();
        for (Event event : events) {
            arr.put(eventToJson(event));
        }
        return arr;
    }

    public static JSONArray eventArrayToJsonArray(Event events[]) throws JSONException {
        if (events == null) {
            return new JSONArray();
        }
        JSONArray arr = new JSONArray();
        for (Event event : events) {
            arr.put(eventToJson(event));
        }
        return arr;
    }

    public static JSONArray dbEventsToJsonArray(List<EventsDatabase.DbEvent> events) throws JSONException {
        if (events == null) {
            return new JSONArray();
        }
        JSONArray arr = new JSONArray();
        for (EventsDatabase.DbEvent event : events) {
            arr.put(dbEventToJson(event));
        }
        return arr;
    }
}
