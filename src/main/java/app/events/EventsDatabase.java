/*
 * Stores pending events in a content provider table and reads them back for sending. toDbEvent
 * flattens an Event into strings and moves the CallbackEventSender correlation id into its own
 * field, and insert writes that row. getAll reads every row into DbEvent objects and remembers the
 * last id it saw. deleteAll uses that id as its upper bound, so both must be called on the same
 * instance, with getAll first. Failures in any provider call are logged, reported and rethrown as
 * IOException.
 */
package app.events;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.attribute.AttributeBase;
import app.errors.ErrorReporter;
import app.net.DateUtils;
import app.net.JsonPayloads;
import app.net.Logger;

import co.ralbevio.mobile.push.sdk.db.Provider;

import event.Event;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class EventsDatabase {
    private Context context;
    /**
     * Resolved once in the constructor; every query, insert and delete goes to this URI.
     */
    private final Uri eventsUri;
    // idcol of the last row getAll read; deleteAll removes the rows up to it.
    private String lastReadId;

    public EventsDatabase(Context context) {
        this.context = context;
        Provider.ProviderUri providerUri = new Provider.ProviderUri(context);
        this.eventsUri = providerUri.getUri();
    }

    /**
     * Example: an event whose attributes end with MCE_REQUEST_ID=abc gives a DbEvent with
     * requestId "abc" and attributes JSON without that entry; when the last attribute has another
     * key, requestId stays null.
     */
    public static DbEvent toDbEvent(Event event) throws JSONException {
        String timeStamp = DateUtils.formatIso(event.getTimestamp());
        String requestId = null;
        List<AttributeBase> attributes = event.getAttributes();

        //if an attribute has "MCE_REQUEST_ID" that means the CallbackEventSender sent the event and we need to make sure
        //the response is sent back so we need to store the callback

        //get last item, if empty or if not "MCE_REQUEST_ID" will be null
        if(attributes != null && !attributes.isEmpty()) {
            // Only the last attribute is checked; a correlation key at any other position stays
            // among the attributes, and requestId stays null.
            AttributeBase attribute  = attributes.get((attributes.size() - 1));
            if(attribute.getKey().equals(CallbackEventSender.CORRELATION_KEY)) {
                // The value goes into its own column, and the attribute is then removed from the
                // list getAttributes returned, before the JSON below is built.
                requestId = attribute.getValue().toString();
                //no need to keep this attribute in the db
                attributes.remove(attribute);
            }
        }

        JSONArray attJson = JsonPayloads.attributesArray(attributes);
        // A null array from attributesArray is stored as null text rather than as an empty array.
        String jsonStr = attJson != null ? attJson.toString() : null;
        return new DbEvent(event.getType(), event.getName(), timeStamp, jsonStr, event.getAttribution(), event.getMailingId(), requestId);
    }

    public void insert(Event event) throws IOException {
        try {
            DbEvent dbEvent = toDbEvent(event);
            ContentValues vals = new ContentValues();
            vals.put("type", dbEvent.getType());
            vals.put("name", dbEvent.getName());
            vals.put("timestamp", dbEvent.getTimestamp());
            vals.put("attributes", dbEvent.getAttributes());
            // Optional columns are put only when set and otherwise stay NULL; type, name,
            // timestamp and attributes are always put.
            if (dbEvent.getAttribution() != null)
                vals.put("attribution", dbEvent.getAttribution());
            if (dbEvent.getMailingId() != null)
                vals.put("mailingId", dbEvent.getMailingId());
            if (dbEvent.getRequestId() != null)
                vals.put("requestId", dbEvent.getRequestId());
            Logger.debug("EventsDataAccess", "Adding event to db: " + "type = " + event.getType() + ", name = " + event.getName() + ", timestamp = " + dbEvent.getTimestamp() + ", attribution = " + event.getAttribution() + ", mailingId = " + event.getMailingId() + " attributes json = " + dbEvent.getAttributes(), "Evt", "DB");
            // The row goes through the ContentResolver, so the provider assigns its idcol.
            context.getContentResolver().insert(this.eventsUri, vals);
            Logger.debug("EventsDataAccess", "Event added successfully to db", "Evt", "DB");
        } catch (Throwable e) {
            Logger.error("EventsDataAccess", "Event addition to db failed", e, "Evt", "DB");
            ErrorReporter.report(context);
            // addEvent turns this IOException into a failed OperationResult.
            throw new IOException(e);
        }
    }

    /**
     * Get all events from the database
     *
     * @return events
     */
    public ArrayList getAll() throws IOException {
        // Returns DbEvent rows in the provider's default order; returns null when the provider
        // gives no cursor.
        try {
            Logger.debug("EventsDataAccess", "Retrieving all events from db", "Evt", "DB");
            Cursor cursor
                    = context.getContentResolver().query(this.eventsUri, new String[]{"idcol", "type", "name", "timestamp", "attributes", "attribution", "mailingId", "requestId"}, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                ArrayList events = new ArrayList();
                // An empty cursor yields an empty list and leaves lastReadId as an earlier read
                // left it.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // lastReadId is overwritten on each row, so after the loop it holds the id of
                    // the last row in cursor order.
                    while (!cursor.isAfterLast()) {
                        // Column indexes follow the projection above; index 0, idcol, is kept for deleteAll.
                        lastReadId = cursor.getString(0);
                        events.add(new DbEvent(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7)));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                Logger.debug("EventsDataAccess", "All events were retrieved successfully from db: " + events.size(), "Evt", "DB");
                return events;
            }
            // sendAllEvents treats a null list the same as an empty one: nothing to send.
            return null;
        } catch (Throwable e) {
            Logger.warning("EventsDataAccess", "Retrieving all events from db failed", e, "Evt", "DB");
            ErrorReporter.report(context);
            throw new IOException(e);
        }
    }

    public void deleteAll() throws IOException {
        try {
            Logger.debug("EventsDataAccess", "Removing all events from db", "Evt", "DB");
            // Only the events getAll read are removed; ids grow, so ones added since then stay.
            context.getContentResolver().delete(this.eventsUri, "idcol <= ?", new String[]{lastReadId});
            Logger.debug("EventsDataAccess", "All events were removed successfully from db", "Evt", "DB");
        } catch (Throwable e) {
            Logger.warning("EventsDataAccess", "Removing all events from db failed", e, "Evt", "DB");
            ErrorReporter.report(context);
            throw new IOException(e);
        }
    }

    /**
     * Row form of an event with every field as text: the timestamp is ISO text and the attributes
     * are JSON array text. Since the constructor is private, only toDbEvent and getAll build
     * instances.
     */
    public static class DbEvent {

        protected String type;
        protected String name;
        protected String timestamp;
        protected String attributes;
        protected String attribution;
        protected String mailingId;
        protected String requestId;

        /**
         * Parameter order matches columns 1 to 7 of the getAll projection, which the cursor reads
         * by position.
         */
        private DbEvent(String type,
                        String name,
                        String timestamp,
                        String attributes,
                        String attribution,
                        String mailingId,
                        String requestId) {
            Logger.trace("EventsDataAccess", "new DB event created: type: " + type + ", name: " + name + ", attribution: " + attribution + ", mailingId: " + mailingId, "Evt", "DB");
            this.type = type;
            this.name = name;
            this.timestamp = timestamp;
            this.attributes = attributes;
            this.attribution = attribution;
            this.mailingId = mailingId;
            this.requestId = requestId;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public String getAttributes() {
            return attributes;
        }

        public String getAttribution() {
            return attribution;
        }

        public String getMailingId() {
            return mailingId;
        }

        /**
         * Pairs the event with a CallbackEventSender callback; null for events sent without one.
         */
        public String getRequestId() {
            return requestId;
        }

    }

}
