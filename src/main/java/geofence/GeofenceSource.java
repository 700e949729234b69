package geofence;

/**
 * A trigger with a circular region, which can be registered as a geofence. The dwell time is in
 * seconds.
 */
public interface GeofenceSource extends GeofenceTrigger {

    int getRadius();

    int getDwellTime();
}
