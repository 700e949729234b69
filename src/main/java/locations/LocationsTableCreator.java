package locations;

import app.db.SupportDatabase;

/**
 * The locations table of the SDK database: the geofences and iBeacons synced from the server, one
 * row per location id, each with the bounding box that nearby searches compare against.
 */
public class LocationsTableCreator {

    public static final String TABLE = "locations";

    /**
     * "If not exists" allows repeated calls. Type is "geofence" or "ibeacon"; uuid, major and minor
     * are set for iBeacons only.
     */
    public void create(SupportDatabase database) {
        database.execSQL("create table if not exists " + TABLE + " ("
                + "id text primary key, "
                + "type text not null, "
                + "lat real not null, "
                + "lng real not null, "
                + "radius integer not null, "
                + "dwellTime integer, "
                + "uuid text, "
                + "major integer, "
                + "minor integer, "
                + "minLat real not null, "
                + "minLng real not null, "
                + "maxLat real not null, "
                + "maxLng real not null);");
    }
}
