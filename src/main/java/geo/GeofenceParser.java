/*
 * Converts a GeoLocation to and from a JSON object with id, latitude, longitude, radius and dwell.
 * fromJson builds a blank location and lets fillFromJson set every field.
 */
package geo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON form of a GeoLocation, as carried by the GEOFENCE and IBEACON broadcast extras. A null id
 * is left out.
 */
public abstract class GeofenceParser {

    public static JSONObject toJson(GeoLocation location) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", location.id);
        // Coordinates are widened to double for JSON and narrowed back to float when read.
        json.put("latitude", (double) location.latitude);
        json.put("longitude", (double) location.longitude);
        json.put("radius", location.radius);
        json.put("dwell", location.dwell);
        return json;
    }

    public static void fillFromJson(GeoLocation location, JSONObject json) throws JSONException {
        // A missing id reads back as null, matching toJson, where a null id adds no key.
        location.id = json.has("id") ? json.getString("id") : null;
        location.latitude = (float) json.getDouble("latitude");
        location.longitude = (float) json.getDouble("longitude");
        location.radius = json.getInt("radius");
        location.dwell = json.getInt("dwell");
    }

    public static GeoLocation fromJson(JSONObject json) throws JSONException {
        GeoLocation location = new GeoLocation(null, 0, 0, 0, 0);
        fillFromJson(location, json);
        return location;
    }
}
