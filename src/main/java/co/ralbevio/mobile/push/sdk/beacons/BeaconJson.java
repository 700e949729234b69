/*
 * Converts beacons to and from org.json objects. GeofenceParser handles the shared geofence
 * fields, and the methods here add proximityUUID, major and minor, plus rssi, txPower and
 * firstDetectionTime for detections. Readers use the org.json get methods, so a missing key raises
 * JSONException. The array helpers apply the single-object methods to each element.
 */
package co.ralbevio.mobile.push.sdk.beacons;

import geo.GeofenceParser;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BeaconJson {
    // Detection fields.
    public static TrackedBeacon fromJsonTrackedBeacon(JSONObject obj) throws JSONException {
        TrackedBeacon beacon = new TrackedBeacon();
        fillBeaconFromJson(beacon, obj);

        final int rssi = obj.getInt("rssi");
        final int txPower = obj.getInt("txPower");
        final long firstDetectionTime = obj.getLong("firstDetectionTime");

        beacon.setRssi(rssi);
        beacon.setTxPower(txPower);
        beacon.setFirstDetectionTime(firstDetectionTime);

        return beacon;
    }

    public static JSONObject toJsonTrackedBeacon(TrackedBeacon beacon) throws JSONException {
        // Writes the plain beacon fields first and then adds the detection fields, the same keys
        // fromJsonTrackedBeacon reads back.
        JSONObject obj = toJsonBeacon(beacon);

        obj.put("rssi", beacon.getRssi());
        obj.put("txPower", beacon.getTxPower());
        obj.put("firstDetectionTime", beacon.getFirstDetectionTime());

        return obj;
    }

    // Beacon definition fields.
    public static Beacon fromJsonBeacon(JSONObject obj) throws JSONException {
        // Uses the package-private no-argument constructor and then overwrites its fields from
        // JSON.
        Beacon beacon = new Beacon();
        fillBeaconFromJson(beacon, obj);
        return beacon;
    }

    public static JSONObject toJsonBeacon(Beacon beacon) throws JSONException {
        JSONObject obj = GeofenceParser.toJson(beacon);

        obj.put("proximityUUID", beacon.getProximityUuid());
        obj.put("major", beacon.getMajor());
        obj.put("minor", beacon.getMinor());

        return obj;
    }

    // Utility methods
    public static Set<TrackedBeacon> fromJsonArray(org.json.JSONArray jsonArray) throws JSONException {
        // Entries equal by UUID, major and minor collapse in the set, and HashSet.add keeps the
        // first one read, so a later duplicate with other detection fields is discarded.
        Set<TrackedBeacon> beacons = new HashSet<TrackedBeacon>();
        for (int i = 0; i < jsonArray.length(); i++) {
            beacons.add(fromJsonTrackedBeacon(jsonArray.getJSONObject(i)));
        }
        return beacons;
    }

    public static org.json.JSONArray toJsonArray(Set<TrackedBeacon> beacons) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (TrackedBeacon beacon : beacons) {
            jsonArray.put(toJsonTrackedBeacon(beacon));
        }

        return jsonArray;
    }

    private static void fillBeaconFromJson(Beacon beacon, JSONObject obj) throws JSONException {
        GeofenceParser.fillFromJson(beacon, obj);

        String proximityUUID = obj.getString("proximityUUID");
        int major = obj.getInt("major");
        int minor = obj.getInt("minor");

        beacon.setProximityUuid(proximityUUID);
        beacon.setMajor(major);
        beacon.setMinor(minor);
    }
}
