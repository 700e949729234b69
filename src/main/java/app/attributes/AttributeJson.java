/*
 * Converts attributes between JSON objects with type, key and value fields and AttributeBase
 * objects. parseAttribute picks the attribute class from the type text. attributeToJson writes the
 * same three fields back and turns dates into epoch milliseconds, so its output, when read again,
 * takes the numeric date branch. The list helpers apply these one element at a time and keep the
 * order.
 */
package app.attributes;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.attribute.AttributeBase;
import app.attribute.BooleanAttribute;
import app.attribute.DateAttribute;
import app.attribute.NumberAttribute;
import app.attribute.StringAttribute;

import app.net.DateUtils;

public abstract class AttributeJson {
    /**
     * Key and type are required; if either is missing, JSONException is thrown before any type is
     * checked.
     */
    public static AttributeBase parseAttribute(JSONObject object) throws JSONException {
        String key = object.getString(AttributeField.key.name());
        String type = object.getString(AttributeField.type.name());

        if ("string".equals(type)) {
            // Because optString is used, a string attribute with no value field still parses. The
            // boolean branch differs: getBoolean throws when the value is missing.
            return new StringAttribute(key, object.optString(AttributeField.value.name()));
        } else if ("boolean".equals(type)) {
            return new BooleanAttribute(key, object.getBoolean(AttributeField.value.name()));
        } else {
            if ("number".equals(type)) {
                Object valueObj = null;
                if (object.has(AttributeField.value.name())) {
                    String value = String.valueOf(object.get(AttributeField.value.name()));
                    // The number class depends on the value's text: 3 becomes a Long and 3.5 a
                    // Double. With no value field, the attribute is built with a null number.
                    if (value.indexOf('.') >= 0) {
                        valueObj = Double.parseDouble(value);
                    } else {
                        valueObj = Long.parseLong(value);
                    }
                }
                return new NumberAttribute(key, (Number) valueObj);
            } else if ("date".equals(type)) {
                Object valObj = object.get(AttributeField.value.name());
                Long dateValue;
                // A date arrives either as text for DateUtils or as epoch milliseconds, which is
                // the form attributeToJson writes.
                if (valObj instanceof String) {
                    try {
                        dateValue = DateUtils.parseDate(String.valueOf(valObj)).getTime();
                    } catch (Exception e) {
                        // Any date parse failure is reported as JSONException, so callers handle
                        // only one exception type.
                        throw new JSONException("Failed to parse date " + valObj + " "
                                + e.getMessage());
                    }
                } else {
                    dateValue = (Long) valObj;
                }

                return new DateAttribute(key, new Date((dateValue.longValue())));

            } else {
                throw new JSONException("Unknown attribute type: " + type);
            }
        }
    }

    /**
     * A null array gives null rather than an empty list, and one bad element aborts the whole
     * parse.
     */
    public static List parseAttributes(JSONArray attrObject) throws JSONException {
        if (attrObject == null) {
            return null;
        }

        List attributeArray = new ArrayList(attrObject.length());
        for (int i = 0; i < attrObject.length(); i++) {
            attributeArray.add(parseAttribute(attrObject.getJSONObject(i)));
        }
        return attributeArray;
    }

    public static JSONObject attributeToJson(AttributeBase att) throws JSONException {
        JSONObject json = new JSONObject();

        json.put(AttributeField.type.name(), att.getType());
        json.put(AttributeField.key.name(), att.getKey());
        // A null value leaves the value field out entirely.
        if (att.getValue() != null) {
            json.put(AttributeField.value.name(), toJsonValue(att.getValue()));
        }

        return  json;
    }

    public static JSONArray attributesToJson(List attributes) throws JSONException {
        JSONArray json;
        // Null input gives an empty array, not null, unlike parseAttributes.
        if (attributes == null) {
            json = new JSONArray();
        } else {
            json = new JSONArray();
            Iterator iterator = attributes.iterator();
            while (iterator.hasNext()) {
                json.put(attributeToJson((AttributeBase) iterator.next()));
            }
        }
        return json;
    }

    private static Object toJsonValue(Object attv) {
        if (attv instanceof Date) {
            return  Long.valueOf(((Date) attv).getTime());
        }
        return attv;
    }

    /**
     * The constant names are used directly as JSON field names through name().
     */
    public enum AttributeField {
        type, key, value
    }

}
