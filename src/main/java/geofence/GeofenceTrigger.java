package geofence;

/**
 * Something found near a location that the SDK may track: a geofence, an iBeacon or a custom
 * geofence trigger.
 */
public interface GeofenceTrigger {

    String getId();

    float getLatitude();

    float getLongitude();
}
