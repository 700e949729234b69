/*
 * Stores and reads the geofences and iBeacons in the SDK database's locations table. Both insert
 * methods build their rows through values, which writes the location's centre, radius, dwell time
 * and bounding box corners; beacons add uuid, major and minor. Every query goes through query,
 * which wraps the result in a LocationCursor. That cursor reads all matching rows into memory and
 * closes the database cursor. It turns ibeacon rows into Beacon and every other row into
 * SimpleGeofence. getInstance builds a new instance on each call, which holds only the application
 * context.
 */
package co.ralbevio.mobile.push.sdk.location;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import co.ralbevio.mobile.push.sdk.beacons.Beacon;
import co.ralbevio.mobile.push.sdk.db.DbAdapter;

import app.db.QueryExecutor;
import geofence.GeofenceSource;
import geofence.SimpleGeofence;
import locations.LocationsTableCreator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The geofences and iBeacons synced from the server, in the locations table of the SDK database.
 * Each row keeps the bounding box of its location, which nearby searches compare against.
 */
public class LocationDatabase {

    private final Context context;

    private LocationDatabase(Context context) {
        // Keeping the application context means the instance never holds on to the activity or
        // service that created it.
        this.context = context.getApplicationContext();
    }

    public static LocationDatabase getInstance(Context context) {
        return new LocationDatabase(context);
    }

    private QueryExecutor table() {
        // The database source is fetched again on every call rather than kept in a field.
        return DbAdapter.getDatabase(context).getDatabaseSource();
    }

    private LocationCursor query(String selection, String[] args) {
        return new LocationCursor(table().query(LocationsTableCreator.TABLE, null, selection, args, null));
    }

    public LocationCursor queryById(String id) {
        return query("id = ?", new String[]{id});
    }

    public LocationCursor queryByIds(Set<String> ids) {
        // One placeholder is added per id, so three ids give "id in (?, ?, ?)" with the ids bound
        // in the set's iteration order.
        StringBuilder selection = new StringBuilder("id in (");
        for (int i = 0; i < ids.size(); i++) {
            selection.append(i == 0 ? "?" : ", ?");
        }
        return query(selection.append(")").toString(), ids.toArray(new String[0]));
    }

    /**
     * The locations whose bounding box overlaps the given one.
     */
    public LocationCursor queryNearby(GeoUtils.BoundingBox box) {
        // Two boxes overlap when, on each axis, each box's minimum is not past the other's
        // maximum. So the stored minLat is compared with the query's maxLat, and the stored maxLat
        // with the query's minLat, and likewise for longitude. Boxes that only touch at an edge
        // also match.
        return query("minLat <= ? and maxLat >= ? and minLng <= ? and maxLng >= ?", new String[]{
                String.valueOf(box.getMaxLat()), String.valueOf(box.getMinLat()),
                String.valueOf(box.getMaxLng()), String.valueOf(box.getMinLng())});
    }

    public void deleteById(String id) {
        table().delete(LocationsTableCreator.TABLE, "id = ?", new String[]{id});
    }

    /**
     * The type column written here is what LocationCursor later uses to pick Beacon or
     * SimpleGeofence.
     */
    private static ContentValues values(String type, GeofenceSource location, GeoUtils.BoundingBox box) {
        ContentValues values = new ContentValues();
        values.put("id", location.getId());
        values.put("type", type);
        values.put("lat", location.getLatitude());
        values.put("lng", location.getLongitude());
        values.put("radius", location.getRadius());
        values.put("dwellTime", location.getDwellTime());
        values.put("minLat", box.getMinLat());
        values.put("minLng", box.getMinLng());
        values.put("maxLat", box.getMaxLat());
        values.put("maxLng", box.getMaxLng());
        return values;
    }

    /**
     * Replaces a stored location with the same id.
     */
    public void insertGeofence(SimpleGeofence geofence, GeoUtils.BoundingBox box) {
        table().insert(LocationsTableCreator.TABLE, values("geofence", geofence, box));
    }

    public void insertBeacon(Beacon beacon, GeoUtils.BoundingBox box) {
        // Beacon rows also fill the shared columns, radius included, from the beacon's
        // GeofenceSource getters.
        ContentValues values = values("ibeacon", beacon, box);
        values.put("uuid", beacon.getProximityUuid());
        values.put("major", beacon.getMajor());
        values.put("minor", beacon.getMinor());
        table().insert(LocationsTableCreator.TABLE, values);
    }

    /**
     * The rows of a query, read at once (the database cursor is closed), positioned on the first.
     */
    public static class LocationCursor {
        /**
         * Rows are read eagerly so the constructor can close the database cursor.
         */
        private final List<GeofenceSource> rows = new ArrayList<GeofenceSource>();
        /**
         * The cursor starts on the first row; with no rows, current() throws
         * IndexOutOfBoundsException from List.get, so callers check getCount first.
         */
        private int position = 0;

        LocationCursor(Cursor cursor) {
            try {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                    float lat = cursor.getFloat(cursor.getColumnIndexOrThrow("lat"));
                    float lng = cursor.getFloat(cursor.getColumnIndexOrThrow("lng"));
                    int dwell = cursor.getInt(cursor.getColumnIndexOrThrow("dwellTime"));
                    // Any type other than ibeacon becomes a SimpleGeofence; beacons are rebuilt
                    // without reading the radius column.
                    if ("ibeacon".equals(cursor.getString(cursor.getColumnIndexOrThrow("type")))) {
                        rows.add(new Beacon(id, cursor.getString(cursor.getColumnIndexOrThrow("uuid")),
                                cursor.getInt(cursor.getColumnIndexOrThrow("major")),
                                cursor.getInt(cursor.getColumnIndexOrThrow("minor")), lat, lng, dwell));
                    } else {
                        rows.add(new SimpleGeofence(id, lat, lng, cursor.getInt(cursor.getColumnIndexOrThrow("radius")), dwell));
                    }
                }
            } finally {
                // The cursor is closed even when getColumnIndexOrThrow throws for a missing
                // column.
                cursor.close();
            }
        }

        public int getCount() {
            return rows.size();
        }

        public GeofenceSource current() {
            return rows.get(position);
        }

        public boolean moveToNext() {
            // Unlike an Android cursor, which starts before the first row, this one starts on it.
            // moveToNext returns false at the last row without moving, so a loop reads current()
            // before calling it.
            if (position + 1 >= rows.size()) {
                return false;
            }
            position++;
            return true;
        }
    }
}
