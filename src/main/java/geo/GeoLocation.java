package geo;

import geofence.GeofenceSource;

/**
 * A location the SDK reports to the application: an id, a centre, a radius in meters and a dwell
 * time in seconds.
 */
public class GeoLocation implements GeofenceSource {
    protected String id;
    protected float latitude;
    protected float longitude;
    protected int radius;
    protected int dwell;

    public GeoLocation(String id, float latitude, float longitude, int radius, int dwell) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.dwell = dwell;
    }

    public String getId() {
        return id;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public int getRadius() {
        return radius;
    }

    public int getDwell() {
        return dwell;
    }

    public int getDwellTime() {
        return dwell;
    }

    @Override
    public String toString() {
        return "GeoLocation{id='" + id + "', latitude=" + latitude + ", longitude=" + longitude + ", radius=" + radius + ", dwell=" + dwell + '}';
    }
}
