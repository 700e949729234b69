package customgeofence;

import android.content.Context;
import android.location.Location;

import java.util.List;

/**
 * Finds the custom geofence triggers for a location. A trigger takes part in the tracked region
 * only once it has a source, a place its rules matched; the SDK carries no source of places, so
 * the stored definitions come back without one.
 */
public abstract class CustomGeofenceResolver {

    public static List<CustomGeofenceTrigger> findTriggers(Context context, Location location) {
        return CustomGeofenceStore.getInstance(context).open().loadGeofences();
    }
}
