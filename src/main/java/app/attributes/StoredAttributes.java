/*
 * Records are keyed by attribute key and hold the attribute's JSON text. filterAttributes drops
 * attributes whose JSON text matches a stored record. filterAttributeKeys keeps only keys that are
 * stored, so deletions go out just for known keys. Both return null when nothing is left, and both
 * return the input unchanged if it cannot be parsed. One database helper is created on first use
 * and shared by all the static methods.
 */
package app.attributes;

import android.content.Context;

import app.attribute.AttributeBase;

import app.database.Database;
import app.database.DatabaseHelper;

import app.net.Logger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local record of the attributes the server accepted, used to leave out of outgoing requests the
 * attributes it already has.
 */
@Database(name = "mceStoredAttributes", tables = {StoredAttributes.AttributeRecord.class})
public abstract class StoredAttributes {
    // Created on the first getDatabase call and reused afterwards.
    private static StoredAttributeDatabase database;

    // Deletes the whole database through the helper, removing every stored record.
    public static void clear(Context context) {
        getDatabase(context).deleteDatabase();
    }

    // Example: with {"key":"a","type":"string","value":"x"} stored, a request for a=x and b=y
    // comes back with only b. If every attribute matches, null tells the caller nothing needs
    // sending. Other top-level fields of the document are kept.
    public static String filterAttributes(Context context, String attributes) {
        try {
            Logger.debug("StoredAttributeDatabase", "Filtering attributes: " + attributes, "Attr");
            JSONObject doc = new JSONObject(attributes);
            JSONArray attrs = doc.getJSONArray("attributes");
            List list = AttributeJson.parseAttributes(attrs);
            List filtered = new LinkedList();
            StoredAttributeDatabase db = StoredAttributes.getDatabase(context);
            Iterator iterator = list.iterator();

            while(iterator.hasNext()) {
                AttributeBase att = (AttributeBase)iterator.next();
                if (!db.containsAttribute(att)) {
                    filtered.add(att);
                }
            }

            if (!filtered.isEmpty()) {
                JSONArray filteredArray = AttributeJson.attributesToJson(filtered);
                doc.put("attributes", filteredArray);
                Logger.debug("StoredAttributeDatabase", "After filter: " + doc.toString(), "Attr");
                return doc.toString();
            } else {
                return null;
            }
        } catch (JSONException e) {
            // On any parse failure, including an unknown attribute type, the original text is
            // returned, so the caller sends everything unfiltered.
            Logger.error("StoredAttributeDatabase", "Failed to filter attributes: " + attributes, e, "Attr");
            return attributes;
        }
    }

    // Applies the opposite rule to filterAttributes: a key is kept only when a record for it
    // exists, and if no key remains, null is returned.
    public static String filterAttributeKeys(Context context, String attributes) {
        try {
            Logger.debug("StoredAttributeDatabase", "Filtering attributes keys: " + attributes, "Attr");
            JSONObject doc = new JSONObject(attributes);
            JSONArray keys = doc.getJSONArray("keys");
            StoredAttributes.StoredAttributeDatabase db = StoredAttributes.getDatabase(context);
            JSONArray filteredKeys = new JSONArray();

            for(int i = 0; i < keys.length(); ++i) {
                String key = keys.getString(i);
                if (db.containsKey(key)) {
                    filteredKeys.put(key);
                }
            }

            if (filteredKeys.length() > 0) {
                doc.put("keys", filteredKeys);
                Logger.debug("StoredAttributeDatabase", "After keys filter: " + doc.toString(), "Attr");
                return doc.toString();
            } else {
                return null;
            }
        } catch (JSONException e) {
            Logger.error("StoredAttributeDatabase", "Failed to filter attributes: " + attributes, e, "Attr");
            return attributes;
        }
    }

    public static StoredAttributes.StoredAttributeDatabase getDatabase(Context context) {
        if (database == null) {
            database = new StoredAttributes.StoredAttributeDatabase(context);
        }

        return database;
    }

    @Database.Table(name = "storedAttributes")
    public static class AttributeRecord {
        /**
         * The key column is the primary key, so the table holds at most one record per attribute
         * key.
         */
        @Database.Column(primaryKey = true)
        protected String key;
        /**
         * Holds the attribute as JSON text; containsAttribute compares against it and
         * getAttributes parses it back.
         */
        @Database.Column(name = "attributeJSON")
        protected String attributeJson;

        private AttributeRecord() {
        }

        public AttributeRecord(String key, String jsonAttribute) {
            this.key = key;
            this.attributeJson = jsonAttribute;
        }

        @Override
        public String toString() {
            return "StoredAttributeDatabase{" +
                    "key='" + key + '\'' +
                    ", attributeJSON='" + attributeJson + '\'' +
                    '}';
        }
    }

    public static class StoredAttributeDatabase extends DatabaseHelper {
        public StoredAttributeDatabase(Context context) {
            super(context, StoredAttributes.class);
        }

        public static final String[] columns = {"attributeJSON"};

        /**
         * True when the attribute is stored with the same type and value.
         */
        public boolean containsAttribute(AttributeBase attr) {
            try {
                // The comparison is by exact JSON text. A stored attribute with the same key but a
                // different type or value counts as absent, so it is sent again.
                List<AttributeRecord> records = getQuery().query("\"key\" = ?", attr.getKey());
                return !records.isEmpty() && AttributeJson.attributeToJson(attr).toString().equals(records.get(0).attributeJson);
            } catch (Throwable thrown) {
                // rethrow's return type lets this line be written as a throw, so the compiler sees
                // the method end here. The original exception, checked or not, propagates
                // unwrapped.
                throw rethrow(thrown);
            }
        }

        /**
         * The stored attributes as AttributeBase objects.
         */
        public List getAttributes() {
            try {
                List attributes = new LinkedList();
                // A null selection reads every record; if any record's JSON fails to parse, the
                // whole call throws.
                for (AttributeRecord record : getQuery().query(null)) {
                    attributes.add(AttributeJson.parseAttribute(new JSONObject(record.attributeJson)));
                }
                return attributes;
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }

        public void removeKey(String key) {
            getQuery().delete("\"key\" = ?", key);
        }

        /**
         * Keys are removed one at a time, in array order.
         */
        public void removeKeys(JSONArray keys) throws JSONException {
            for (int i = 0; i < keys.length(); i++) {
                removeKey(keys.getString(i));
            }
        }

        /**
         * A stored attribute with the same key is replaced.
         */
        public void storeAttributes(JSONArray array) {
            try {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject att = array.getJSONObject(i);
                    // Each element must have a key field, and the whole element's JSON text is
                    // stored as the record.
                    String key = att.getString(AttributeJson.AttributeField.key.name());
                    getQuery().insert(new AttributeRecord(key, att.toString()));
                }
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }

        public boolean containsKey(String key) {
            try {
                return !getQuery().query("\"key\" = ?", key).isEmpty();
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }

        public DatabaseQuery getQuery() {
            return (DatabaseQuery) getAccess(DatabaseQuery.class);
        }

        // Rethrows any throwable, checked ones included, without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    // Typed table access for AttributeRecord rows, which getQuery obtains through the helper's
    // getAccess.
    public static class DatabaseQuery extends DatabaseHelper.ClassAccess<AttributeRecord> {
        public DatabaseQuery(app.db.DatabaseHelper helper, Database.TableInfo tableInfo) {
            super(helper, tableInfo);
        }
    }
}
