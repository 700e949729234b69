package geofence;

import geo.GeoLocation;

/**
 * A circular geofence location synced from the server.
 */
public class SimpleGeofence extends GeoLocation {

    public SimpleGeofence(String id, float latitude, float longitude, int radius, int dwell) {
        super(id, latitude, longitude, radius, dwell);
    }
}
