package app.attributes;

import android.content.Context;

import app.attribute.AttributeBase;

import app.database.DatabaseHelper;

import app.net.Logger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local record of attributes, used to trim outgoing requests to entries the database reports.
 */
public abstract class StoredAttributes {
    private static StoredAttributeDatabase database;

    public static void clear(Context context) {
        getDatabase(context).deleteDatabase();
    }

    /**
     * Returns the rewritten document, or null when no attribute remains. On malformed JSON the
     * input comes back unfiltered, so the request is still sent.
     */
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
                if (db.containsAttribute(att)) {
                    filtered.add(att);
                }
            }

            if (!filtered.isEmpty()) {
                JSONArray filteredArray = AttributeJson.attributesToJson(filtered);
                // Other top-level fields are kept; only the attributes array is replaced.
                doc.put("attributes", filteredArray);
                Logger.debug("StoredAttributeDatabase", "After filter: " + doc.toString(), "Attr");
                return doc.toString();
            } else {
                return null;
            }
        } catch (JSONException e) {
            Logger.error("StoredAttributeDatabase", "Failed to filter attributes: " + attributes, e, "Attr");
            return attributes;
        }
    }

    /**
     * Example: keys ["a","b"] with only "a" stored gives {"keys":["a"]}. With none stored the
     * result is null, and malformed JSON returns the input.
     */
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

    /**
     * Created on first use and then shared; the first caller's context builds it.
     */
    public static StoredAttributes.StoredAttributeDatabase getDatabase(Context context) {
        if (database == null) {
            database = new StoredAttributes.StoredAttributeDatabase(context);
        }

        return database;
    }

    /**
     * Pairs an attribute key with its serialized JSON form.
     */
    public static class AttributeRecord {
        protected String key;
        protected String attributeJson;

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

        public boolean containsAttribute(AttributeBase attr) {
            getQuery();
            attr.getKey();
            throw null;
        }

        public List getAttributes() {
            getQuery();
            throw null;
        }

        public void removeKey(String key) {
            getQuery();
            new AttributeRecord(key, null);
            throw null;
        }

        public void removeKeys(JSONArray keys) throws JSONException {
            for (int i = 0; i < keys.length(); i++) {
                removeKey(keys.getString(i));
            }
        }

        public void storeAttributes(JSONArray array) {
            try {
                getQuery();
                if (array.length() > 0) {
                    JSONObject att = array.getJSONObject(0);
                    String key = att.getString(AttributeJson.AttributeField.key.name());
                    new AttributeRecord(key, att.toString());
                    containsKey(key);
                    throw null;
                }
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }

        public boolean containsKey(String key) {
            getQuery();
            throw null;
        }

        // Requests query access; no query object is handed back.
        public DatabaseQuery getQuery() {
            getAccess(DatabaseQuery.class);
            return null;
        }

        // Rethrows any throwable, checked ones included, without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    public abstract static class DatabaseQuery extends DatabaseHelper.ClassAccess {
    }
}
