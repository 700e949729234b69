/*
 * Computes points a given distance and bearing from a center on a spherical Earth, and converts
 * locations and reference areas to and from JSON. fuzzLocation and getBoundingBox both turn meters
 * into an angle and pass it, with a bearing, through the private destination-point helpers, which
 * take radians and return degrees. The JSON methods come in pairs, each reader parsing the keys
 * and value forms its writer emits. BoundingBox carries the result of getBoundingBox.
 */
package co.ralbevio.mobile.push.sdk.location;

import android.location.Location;

import co.ralbevio.mobile.push.sdk.location.LocationPreferences.ReferenceArea;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GeoUtils {

    /**
     * Moves loc by exactly distance meters in a bearing drawn uniformly from [0, 2π), so the
     * output lies on a circle around the input, not inside it. Example: distance 1000 gives 1000 /
     * 6372797.6 ≈ 0.000157 radians, about 0.009 degrees of arc. The result has only latitude and
     * longitude, under provider "fuzz".
     */
    public static Location fuzzLocation(Location loc, int distance) {
        double distRadians;
        float centralAngle;
        float toRadians = (float) (Math.PI / 180);

        distRadians = (double) distance / 6372797.6;
        centralAngle = (float) (Math.random() * 2 * Math.PI);

        float locLatRadians = (float)(loc.getLatitude() * toRadians);
        float locLongRadians = (float)(loc.getLongitude() * toRadians);

        Location result = new Location("fuzz");
        result.setLatitude(destinationLatitudeDegrees(locLatRadians, distRadians, centralAngle));
        result.setLongitude(destinationLongitudeDegrees(locLatRadians, locLongRadians, distRadians, centralAngle));

        return result;
    }

    private static float destinationLatitudeDegrees(float fromLatRadians, double distRadians, float centralAngle) {
        return destinationLatitudeRadians(fromLatRadians, distRadians, centralAngle) * (float) (180 / Math.PI);
    }

    /**
     * Destination latitude asin(sin φ1·cos δ + cos φ1·sin δ·cos θ), with θ the bearing from north.
     * Bearing 0 gives φ1 + δ and bearing π gives φ1 − δ, the north and south edges used by
     * getBoundingBox.
     */
    private static float destinationLatitudeRadians(float fromLatRadians, double distRadians, float centralAngle) {
        return (float)Math.asin(Math.sin(fromLatRadians) * Math.cos(distRadians) + Math.cos(fromLatRadians) * Math.sin(distRadians) * Math.cos(centralAngle));
    }

    private static float destinationLongitudeDegrees(float fromLatRadians, float fromLongRadians, double distRadians, float centralAngle) {
        return destinationLongitudeRadians(fromLatRadians, fromLongRadians, distRadians, centralAngle) * (float) (180 / Math.PI);
    }

    /**
     * Recomputes the destination latitude from the same inputs, then adds the atan2 offset to the
     * start longitude. For short distances, bearing π/2 gives a positive offset and 3π/2 a
     * negative one.
     */
    private static float destinationLongitudeRadians(float fromLatRadians, float fromLongRadians, double distRadians, float centralAngle) {
        float destLatRad = destinationLatitudeRadians(fromLatRadians, distRadians, centralAngle);
        return (float)(fromLongRadians + Math.atan2(Math.sin(centralAngle) * Math.sin(distRadians) * Math.cos(fromLatRadians), Math.cos(distRadians) - Math.sin(fromLatRadians) * Math.sin(destLatRad)));
    }

    /**
     * Returns the box spanned by the four points radius meters due north, south, east and west of
     * the center.
     */
    public static BoundingBox getBoundingBox(float latDegrees, float longDegrees, int radius) {

        double distRadians;
        double toRadians = Math.PI/180;

        // Earth radius in meters is 6372797.6
        distRadians = (double) radius / 6372797.6;

        float latRadians = latDegrees * (float) toRadians;
        float longRadians = longDegrees * (float) toRadians;

        // Bearing π/2 is due east and 3π/2 due west. min/max order each pair, so the box comes
        // out the same either way. For radius 2000, the north and south edges lie about 0.018
        // degrees of latitude from the center.
        float northLat = destinationLatitudeDegrees(latRadians, distRadians, 0);
        float southLat = destinationLatitudeDegrees(latRadians, distRadians, (float) Math.PI);
        float eastLong = destinationLongitudeDegrees(latRadians, longRadians, distRadians, (float) (Math.PI / 2));
        float westLong = destinationLongitudeDegrees(latRadians, longRadians, distRadians, (float) (Math.PI * 1.5));

        // BoundingBox takes minimum latitude, minimum longitude, maximum latitude and maximum
        // longitude, in that order.
        return new BoundingBox(Math.min(northLat, southLat), Math.min(eastLong, westLong), Math.max(northLat, southLat), Math.max(eastLong, westLong));
    }

    /**
     * Returns null when there is no "latitude" key, which is what locationToJson writes for a null
     * Location. Once latitude is present every other key is required, and accuracy, bearing and
     * speed must be numeric strings, or Float.parseFloat throws NumberFormatException.
     */
    public static Location jsonToLocation(JSONObject json) throws JSONException {
        Location result = null;
        if (json.has("latitude")) {
            result = new Location(json.getString("provider"));
            result.setLatitude(json.getDouble("latitude"));
            result.setLongitude(json.getDouble("longitude"));
            result.setAccuracy(Float.parseFloat(json.getString("accuracy")));
            result.setBearing(Float.parseFloat(json.getString("bearing")));
            result.setSpeed(Float.parseFloat(json.getString("speed")));
            result.setAltitude(json.getDouble("altitude"));
        }
        return result;
    }

    /**
     * Latitude, longitude and altitude go in as numbers, but accuracy, bearing and speed as
     * strings. A null location gives an empty object.
     */
    public static JSONObject locationToJson(Location location) throws JSONException {
        JSONObject o = new JSONObject();
        if (location != null) {
            o.put("latitude", location.getLatitude());
            o.put("longitude", location.getLongitude());
            o.put("provider", location.getProvider());
            o.put("accuracy", String.valueOf(location.getAccuracy()));
            o.put("bearing", String.valueOf(location.getBearing()));
            o.put("speed", String.valueOf(location.getSpeed()));
            o.put("altitude", location.getAltitude());
        }
        return o;
    }

    /**
     * A missing "lastSynched" gives a Date at epoch millisecond 0, never null. Without "latitude"
     * both locations stay null; with it, all four coordinate strings are required and are narrowed
     * to float. "radius" is always required.
     */
    public static ReferenceArea jsonToReferenceArea(JSONObject json) throws JSONException {
        Location location = null;
        Location realLocation = null;
        long lastSynchTime = json.optLong("lastSynched", 0);
        if (json.has("latitude")) {
            float lat = Float.parseFloat(json.getString("latitude"));
            float lng = Float.parseFloat(json.getString("longitude"));
            float realLat = Float.parseFloat(json.getString("realLatitude"));
            float realLng = Float.parseFloat(json.getString("realLongitude"));
            location = new Location("");
            location.setLatitude(lat);
            location.setLongitude(lng);

            realLocation = new Location("");
            realLocation.setLatitude(realLat);
            realLocation.setLongitude(realLng);
        }

        int radius = json.getInt("radius");
        return new ReferenceArea(location, realLocation, radius, new Date(lastSynchTime));
    }

    /**
     * Omits "lastSynched" for a null date. It writes the coordinates of both locations as strings
     * only when a location is set; radius is always written.
     */
    public static JSONObject referenceAreaToJson(ReferenceArea ref) throws JSONException {
        JSONObject json = new JSONObject();
        if (ref.getLastSynched() != null) {
            json.put("lastSynched", ref.getLastSynched().getTime());
        }
        if (ref.getLocation() != null) {
            json.put("latitude", String.valueOf(ref.getLocation().getLatitude()));
            json.put("longitude", String.valueOf(ref.getLocation().getLongitude()));
            json.put("realLatitude", String.valueOf(ref.getRealLocation().getLatitude()));
            json.put("realLongitude", String.valueOf(ref.getRealLocation().getLongitude()));
        }
        json.put("radius", ref.getRadius());
        return json;
    }

    /**
     * Degree bounds produced by getBoundingBox; only the constructor sets the fields.
     */
    public static class BoundingBox {
        private float minLat;
        private float minLng;
        private float maxLat;
        private float maxLng;

        public BoundingBox(float minLat, float minLng, float maxLat, float maxLng) {
            this.minLat = minLat;
            this.minLng = minLng;
            this.maxLat = maxLat;
            this.maxLng = maxLng;
        }

        public float getMaxLat() {
            return maxLat;
        }

        public float getMaxLng() {
            return maxLng;
        }

        public float getMinLat() {
            return minLat;
        }

        public float getMinLng() {
            return minLng;
        }
    }
}
