package customgeofence;

import geofence.GeofenceSource;

import java.util.List;

/**
 * A custom geofence from the server: rules and a search radius, and no place of its own. Once a
 * source (the place it resolved to) is set, it is registered as a geofence around that source.
 */
public class CustomGeofenceTrigger implements GeofenceSource {
    private final String id;
    private final int searchRadius;
    private final int dwellTime;
    private final GeofenceSource source;
    private final List<CustomGeofenceRule> rules;

    public CustomGeofenceTrigger(String id, int searchRadius, int dwellTime, GeofenceSource source, List<CustomGeofenceRule> rules) {
        this.id = id;
        this.searchRadius = searchRadius;
        this.dwellTime = dwellTime;
        this.source = source;
        this.rules = rules;
    }

    public String getId() {
        return id;
    }

    public GeofenceSource getSource() {
        return source;
    }

    public int getSearchRadius() {
        return searchRadius;
    }

    public List<CustomGeofenceRule> getRules() {
        return rules;
    }

    public float getLatitude() {
        return source.getLatitude();
    }

    public float getLongitude() {
        return source.getLongitude();
    }

    public int getRadius() {
        return source.getRadius();
    }

    public int getDwellTime() {
        return dwellTime;
    }

    @Override
    public String toString() {
        return "CustomGeofenceTrigger{id='" + id + "', searchRadius=" + searchRadius + ", dwellTime=" + dwellTime + ", source=" + source + ", rules=" + rules.size() + '}';
    }
}
