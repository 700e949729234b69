/*
 * Persists the location feature's settings and state in the PreferenceStore under fixed string
 * keys, with structured values stored as JSON text. LocationsState tracks geofence ids through
 * pending add and remove queues and a current batch, and records each change in GeofenceState.
 * removeGeofences acts only on that batch, so markToRemoveAsCurrent must come first. EventBuffer
 * groups stored location events by their locationId attribute, prunes enter/exit runs before
 * handing them out, and writes the list back on each add or clear. The load methods fall back to
 * empty or fresh values when the stored text is absent or fails to parse.
 */
package co.ralbevio.mobile.push.sdk.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import client.UserInfo;
import app.events.EventJsonMapper;
import app.mce.SdkConfiguration;
import app.attribute.AttributeBase;
import app.mce.EventDispatcher;
import app.net.DateUtils;
import app.net.Logger;
import beacon.BeaconScanScheduler;
import event.Event;
import locations.TrackedGeofence;
import geofence.SimpleGeofence;
import geofence.GeofenceTrigger;
import customgeofence.CustomGeofenceTrigger;
import storage.PreferenceStore;
import endpoints.UrlBuilder;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LocationPreferences extends PreferenceStore {

    /**
     * The static block fills this once with the GPS provider name, then the network provider name.
     */
    public static final JSONArray LOCATION_PROVIDERS = new JSONArray();

    static {
        LOCATION_PROVIDERS.put(LocationManager.GPS_PROVIDER);
        LOCATION_PROVIDERS.put(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Pairs a location with a second "real" location, a radius and the time of the last sync,
     * stored through GeoUtils.referenceAreaToJson and jsonToReferenceArea. An instance built by
     * jsonToReferenceArea has both locations null or both set. Only lastSynched can change after
     * construction.
     */
    public static class ReferenceArea {

        private Location location;
        private Location realLocation;
        private int radius;
        private Date lastSynched;

        public ReferenceArea(Location aLocation, Location aRealLocation, int aRadius, Date aLastSynched) {
            location = aLocation;
            realLocation = aRealLocation;
            radius = aRadius;
            lastSynched = aLastSynched;
        }

        public Date getLastSynched() {
            return lastSynched;
        }

        public Location getLocation() {
            return location;
        }

        public int getRadius() {
            return radius;
        }

        public Location getRealLocation() {
            return realLocation;
        }

        public void setLastSynched (Date date){
            this.lastSynched = date;
        }

        @Override
        public String toString() {
            return "ReferenceArea{" +
                    "location=" + location +
                    ", realLocation=" + realLocation +
                    ", radius=" + radius +
                    ", lastSynched=" + DateUtils.toStringSafe(lastSynched) +
                    '}';
        }
    }

    /**
     * Holds the region's location and radius, plus string id sets that act as work queues.
     * activeIds holds registered geofences, toAddIds and toRemoveIds hold pending work,
     * currentTaskIds holds the batch in progress, and trackedIBeacons holds non-geofence triggers.
     * radius stays -1 until fromJson or updateRegion sets it.
     */
    public static class LocationsState {

        private Location location = null;
        private int radius = -1;
        private boolean active = false;

        private Set activeIds = new HashSet();
        private Set toAddIds = new HashSet();
        private Set toRemoveIds = new HashSet();
        private Set currentTaskIds = new HashSet();
        private Set trackedIBeacons = new HashSet();

        private GeofenceState geofenceState;

        public LocationsState(Context context) {
            super();
            // Obtained once per state; addGeofences and removeGeofences record each id's active
            // flag here.
            geofenceState = GeofenceState.getInstance(context);
        }

        /**
         * Copies toAddIds, so ids queued afterwards do not join the batch already in progress.
         */
        public void markToAddAsCurrent (){
            currentTaskIds = new HashSet(toAddIds);
        }

        /**
         * The same snapshot for removals; removeGeofences reads only this copy.
         */
        public void markToRemoveAsCurrent() {
            currentTaskIds = new HashSet(toRemoveIds);
        }

        /**
         * Adds into the existing sets rather than replacing them, so it expects a freshly built
         * state, as loadLocationsState supplies. Coordinates are read as strings, matching toJson.
         * "radius" and all five arrays are required; a missing one throws JSONException after the
         * earlier fields are already filled.
         */
        void fromJson(JSONObject o) throws JSONException {
            if (o.has("latitude")) {
                location = new Location("");
                location.setLatitude(Float.parseFloat(o.getString("latitude")));
                location.setLongitude(Float.parseFloat(o.getString("longitude")));
            }
            radius = o.getInt("radius");
            active = o.optBoolean("active", false);

            JSONArray a = o.getJSONArray("activeIds");
            for (int i = 0; i < a.length(); i++) {
                activeIds.add(a.getString(i));
            }
            a = o.getJSONArray("toAddIds");
            for (int i = 0; i < a.length(); i++) {
                toAddIds.add(a.getString(i));
            }
            a = o.getJSONArray("toRemoveIds");
            for (int i = 0; i < a.length(); i++) {
                toRemoveIds.add(a.getString(i));
            }
            a = o.getJSONArray("currentTaskIds");
            for (int i = 0; i < a.length(); i++) {
                currentTaskIds.add(a.getString(i));
            }
            a = o.getJSONArray("trackedIBeacons");
            for (int i = 0; i < a.length(); i++) {
                trackedIBeacons.add(a.getString(i));
            }
        }

        /**
         * Records a finished registration: each id moves from toAddIds to activeIds and is flagged
         * active in GeofenceState with the given onDevice value. currentTaskIds is cleared even
         * when geofenceIds is null, and a JSONException while building the log text is ignored.
         */
        public void addGeofences(String[] geofenceIds, boolean onDevice) {
            if (geofenceIds != null) {
                for (int i = 0; i < geofenceIds.length; i++) {
                    String id = geofenceIds[i];
                    activeIds.add(id);
                    toAddIds.remove(id);
                    geofenceState.setGeofenceActive(id, true, onDevice);
                }
            }
            currentTaskIds.clear();
            try {
                Logger.log("LocationsState", "After geofences add state is: " + toJson());
            } catch (JSONException e) {
            }
        }

        /**
         * Drops each id in currentTaskIds from activeIds and toRemoveIds and flags it inactive and
         * off device. Because it reads only currentTaskIds, calling it after markToAddAsCurrent
         * would deactivate the add batch instead.
         */
        public void removeGeofences() {
            for (String id : (Set<String>) currentTaskIds) {
                activeIds.remove(id);
                toRemoveIds.remove(id);
                geofenceState.setGeofenceActive(id, false, false);
            }
            currentTaskIds.clear();
            try {
                Logger.log("LocationsState", "After geofences remove state is: " + toJson());
            } catch (JSONException e) {
            }
        }

        //
        // Getters / Setters
        //

        public Set getActiveIds() {
            // The getters return the live sets, not copies, so a caller's changes alter this state
            // and what toJson writes.
            return activeIds;
        }

        public Set getCurrentTaskIds() {
            return currentTaskIds;
        }

        public Set getToAddIds() {
            return toAddIds;
        }

        public Set getToRemoveIds() {
            return toRemoveIds;
        }

        public Location getLocation() {
            return location;
        }

        public int getRadius() {
            return radius;
        }

        public Set getTrackedIBeacons() {
            return trackedIBeacons;
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        /**
         * For each trigger whose id is in activeIds (with the "custom_" prefix for
         * CustomGeofenceTrigger), it flags the id active again and queues it in toAddIds, leaving
         * it in activeIds. The onDevice flag comes from the tracked geofence, or is false when
         * none is tracked. Triggers that are not active are skipped.
         */
        public void reAddGeofences(Context context, List triggers) {
            for (GeofenceTrigger t : (List<GeofenceTrigger>) triggers) {
                String triggerID = t.getId();
                if (t instanceof CustomGeofenceTrigger) {
                    triggerID = "custom_" + triggerID;
                }
                if (activeIds.contains(triggerID)) {
                    GeofenceState geofenceState = GeofenceState.getInstance(context);
                    TrackedGeofence fence = geofenceState.getGeofence(triggerID);
                    geofenceState.setGeofenceActive(triggerID, true, fence != null && fence.isOnDevice());
                    toAddIds.add(triggerID);
                }
            }
        }

        public void clearCurrentTasks() {
            currentTaskIds.clear();
        }

        /**
         * Coordinates are written as strings, and only when a location is set, so a state without
         * a location reads back through fromJson with location null.
         */
        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            if (location != null) {
                o.put("latitude", String.valueOf(location.getLatitude()));
                o.put("longitude", String.valueOf(location.getLongitude()));
            }

            o.put("radius", radius);
            o.put("active", active);
            o.put("activeIds", new JSONArray(activeIds));
            o.put("toAddIds", new JSONArray(toAddIds));
            o.put("toRemoveIds", new JSONArray(toRemoveIds));
            o.put("currentTaskIds", new JSONArray(currentTaskIds));
            o.put("trackedIBeacons", new JSONArray(trackedIBeacons));

            return o;
        }

        /**
         * Recomputes the work queues for a new region. SimpleGeofence and CustomGeofenceTrigger
         * triggers are queued to add unless they are already active and not known to be off
         * device. Every other trigger (a Beacon) is tracked as an iBeacon.
         */
        public void updateRegion(Context context, Location location, int radius, List triggers) {
            // The beacon set is rebuilt on every call, while toAddIds and toRemoveIds keep entries
            // queued by earlier calls.
            trackedIBeacons.clear();

            // Collects every geofence id seen in this call, so the pass over activeIds below can
            // tell which active ids have left the region.
            Set geofenceIds = new HashSet();

            this.location = location;
            this.radius = radius;

            for (GeofenceTrigger t : (List<GeofenceTrigger>) triggers) {
                if (t instanceof SimpleGeofence || t instanceof CustomGeofenceTrigger) {
                    String triggerID = t.getId();
                    if (t instanceof CustomGeofenceTrigger) {
                        triggerID = "custom_" + triggerID;
                    }
                    geofenceIds.add(triggerID);
                    TrackedGeofence geofence = GeofenceState.getInstance(context).getGeofence(triggerID);
                    if (activeIds.contains(triggerID) && (geofence == null || geofence.isOnDevice())) {
                        // If it is active on device for sure,
                        // or if we can't be sure (yet) we ignore this geofence and don't
                        // add it to current or future geofences.
                        Logger.log("LocationsState", "Geofence add queue: ignoring already active - " + triggerID);
                    } else {
                        Logger.log("LocationsState", "Geofence add queue: +" + triggerID);
                        GeofenceState geofenceState = GeofenceState.getInstance(context);
                        TrackedGeofence fence = geofenceState.getGeofence(triggerID);
                        // onDevice comes from the tracked geofence and is false when none is
                        // tracked yet.
                        geofenceState.setGeofenceActive(triggerID, true, fence != null && fence.isOnDevice());
                        toAddIds.add(triggerID);
                    }
                } else {
                    // Any other trigger type is kept by its plain id, without a prefix.
                    trackedIBeacons.add(t.getId());
                }
            }

            // Example: activeIds {a, b} with triggers [a] queues b in toRemoveIds. An id that is
            // still listed but whose tracked geofence is off device goes to toAddIds; the first
            // loop has already queued it, and the set ignores the duplicate.
            for (Object o : activeIds) {
                String triggerID = (String) o;
                if (!geofenceIds.contains(triggerID)) {
                    toRemoveIds.add(triggerID);
                } else {
                    TrackedGeofence geofence = GeofenceState.getInstance(context).getGeofence(triggerID);
                    if (geofence != null && !geofence.isOnDevice()) {
                        toAddIds.add(triggerID);
                    }
                }
            }
        }
    }

    /**
     * events is the flat list that gets persisted; eventsById indexes the same Event objects by
     * locationId, so pruning can remove an event from both. Loaded events without a locationId
     * stay in events but are never grouped or pruned.
     */
    public static class EventBuffer {

        private List events;
        private Map eventsById;

        public EventBuffer(List aEvents) {
            events = aEvents;
            eventsById = new HashMap();

            Iterator iterator = events.iterator();
            while (iterator.hasNext()) {
                Event event = (Event) iterator.next();
                String id = getLocationId(event);
                if (id != null) {
                    getOrCreateEvents(id).add(event);
                }
            }
        }

        private List getOrCreateEvents(String id) {
            List events = (List) eventsById.get(id);
            if (events == null) {
                events = new LinkedList();
                eventsById.put(id, events);
            }
            return events;
        }

        /**
         * Returns the value of the first attribute keyed "locationId", cast to String. It returns
         * null when there are no attributes or no such key.
         */
        private String getLocationId(Event event) {

            List attributes = event.getAttributes();

            if (attributes != null) {
                Iterator iterator = attributes.iterator();
                while (iterator.hasNext()) {
                    AttributeBase attribute = (AttributeBase) iterator.next();
                    if ("locationId".equals(attribute.getKey())) {
                        return (String) attribute.getValue();
                    }
                }
            }

            return null;
        }

        private boolean isEnter(Event event) {
            return "enter".equals(event.getName());
        }

        private boolean isExit(Event event) {
            return "exit".equals(event.getName());
        }

        /**
         * Trims one location's enter/exit history in place, removing each dropped event from both
         * this group and events. A group with exactly one enter and one exit is left unchanged.
         * Removal is by position, so events with other names inside a removed range are dropped
         * too.
         */
        private void pruneDuplicateEvents(List events) {
            // First of all, let's split those events based on which ones are enter / exit

            List enterIndices = new LinkedList();
            List exitIndices = new LinkedList();
            for (int i = 0; i < events.size(); i++) {
                Event event = (Event) events.get(i);
                if (isEnter(event)) {
                    enterIndices.add(i);
                } else if (isExit(event)) {
                    exitIndices.add(i);
                }
            }

            Logger.logCategorized("LocationPreferences", "Events entries / exits indices: " + enterIndices + ", " + exitIndices, "Loc", "Evt");

            if (exitIndices.isEmpty() || enterIndices.isEmpty()) {
                // We need to wait until we get enters and exits for the given
                // location in order to have something to work with
                return;
            }

            if (enterIndices.size() > 1 || exitIndices.size() > 1) {
                Logger.logCategorized("LocationPreferences", "Detected multiple entries / exits", "Loc", "Evt");

                int lastExit = (Integer) exitIndices.get(exitIndices.size() - 1);
                int lastEnter = (Integer) enterIndices.get(enterIndices.size() - 1);
                int firstExit = (Integer) exitIndices.get(0);

                // Enter is last. Example with more enters: [enter, exit, enter] has lastEnter 2,
                // so the first two events go, leaving [enter].
                if (lastEnter > lastExit) {
                    if (enterIndices.size() > exitIndices.size()) {
                        // We have more entries then exits
                        for (int i = 0; i < lastEnter; i++) {
                            Event event = (Event) events.remove(0);
                            Logger.logCategorized("LocationPreferences", "Discarding event before last enter: " + event, "Loc", "Evt");
                            this.events.remove(event);
                        }
                    } else {
                        // Entries are last, so remove the events after the
                        // first exit and before the last enter.
                        for (int i = firstExit + 1, j = firstExit + 1; i < lastEnter; i++) {
                            // j stays fixed because each removal shifts the rest left. Example:
                            // [exit, enter, exit, enter] has firstExit 0 and lastEnter 3, so two
                            // events go from index 1, leaving [exit, enter].
                            Event event = (Event) events.remove(j);
                            Logger.logCategorized("LocationPreferences", "Discarding event after first exit and before last enter: " + event, "Loc", "Evt");
                            this.events.remove(event);
                        }
                    }
                } else {
                    // Exit is last. With more exits, everything before the last exit goes, e.g.
                    // [exit, enter, exit] and [enter, exit, exit] leave [exit].
                    if (exitIndices.size() > enterIndices.size()) {
                        for (int i = 0; i < lastExit; i++) {
                            Event event = (Event) events.remove(0);
                            Logger.logCategorized("LocationPreferences", "Discarding event before last exit: " + event, "Loc", "Evt");
                            this.events.remove(event);
                        }
                    } else {
                        // Reached when an exit is last and exits do not outnumber enters. [enter,
                        // exit, enter, exit] and [enter, enter, exit] both lose every event for
                        // that id.
                        this.events.removeAll(events);
                        Logger.logCategorized("LocationPreferences", "Discarding all events: " + events, "Loc", "Evt");
                        events.clear();
                    }
                }
            }
        }

        /**
         * Events without a locationId are dropped here, neither buffered nor saved. Each accepted
         * event rewrites the whole list to preferences.
         */
        public void addEvent(Context context, Event event) {
            String id = getLocationId(event);
            if (id != null) {
                getOrCreateEvents(id).add(event);
                events.add(event);
                saveLocationEvents(context, events);
            }
        }

        /**
         * Also writes the empty list, so a later loadLocationEvents returns nothing.
         */
        public void clear(Context context) {
            events.clear();
            eventsById.clear();
            saveLocationEvents(context, events);
        }

        /**
         * Prunes each group, then returns the live events list, which still includes ungrouped
         * events. The pruned list is not saved here; it reaches preferences only on the next
         * addEvent or clear.
         */
        public List getPendingEvents() {

            Iterator iterator = eventsById.keySet().iterator();
            while (iterator.hasNext()) {
                String id = (String) iterator.next();
                List events = (List) eventsById.get(id);
                Logger.logCategorized("LocationPreferences", "Pending events for id " + id + " are " + events, "Loc", "Evt");
                if (events != null) {
                    pruneDuplicateEvents(events);
                }
            }

            return events;
        }
    }

    static class LocationUrlBuilder extends UrlBuilder {

        final String getLocationUrl(Context context) {
            return buildLocationUrl(UrlBuilder.getBaseUrl(), context);
        }

        /**
         * The uuid from BeaconScanScheduler is added as a query only when it is non-null. The
         * query string, possibly empty, is passed as the last segment to buildUrl, after the app,
         * user and channel ids.
         */
        final String buildLocationUrl(String baseUrl, Context context) {
            UserInfo userInfo = EventDispatcher.getInstance().getUserInfo(context);
            String uuid = BeaconScanScheduler.getUuid(context);
            String queryParams = "";
            if (uuid != null) {
                queryParams += "?uuid=" + uuid;
            }
            return buildUrl(baseUrl, "dla", "1.0", "apps", EventDispatcher.getInstance().getAppId(context), "users", userInfo.getUserId(), "channels", userInfo.getChannelId(), "locations", queryParams);
        }
    }

    static final LocationUrlBuilder urlBuilder = new LocationUrlBuilder();

    /**
     * Built from the stored events by the first getEventBuffer call and kept in this static field.
     * A direct saveLocationEvents call does not refresh it.
     */
    private static EventBuffer eventBuffer = null;

    static long getSyncInterval(Context context) {
        return getLong(context, "SYNC_INTERVAL", 15 * 60 * 1000);
    }

    /**
     * Default 10. Stored values above 100 are capped when read, e.g. 250 reads as 100;
     * setMaxLocationsPerSearch stores the value unchanged.
     */
    static int getMaxLocationsPerSearch(Context context) {
        return Math.min(getInt(context, "MAX_LOCATIONS_PER_SEARCH", 10), 100);
    }

    /**
     * Default 1; unlike the maximum, it is not clamped.
     */
    static int getMinLocationsPerSearch(Context context) {
        return getInt(context, "MIN_LOCATIONS_PER_SEARCH", 1);
    }

    static int getRefAreaRadius(Context context) {
        return getInt(context, "REF_AREA_RADIUS", 100000);
    }

    public static boolean isLocationsEnabled(Context context) {
        return getBoolean(context, "ENABLE_LOCATIONS", false);
    }

    public static boolean isLocationRequested(Context context) {
        return getBoolean(context, "LOCATION_REQUESTED", false);
    }

    /**
     * A null state is saved as a fresh one: no location, radius -1 and all sets empty. If toJson
     * throws, nothing is written.
     */
    public static void saveLocationsState(Context context, LocationsState state) {
        if (state == null) {
            state = new LocationsState(context);
        }
        try {
            putString(context, "CURRENT_LOCATIONS_STATE", state.toJson().toString());
        } catch (JSONException e) {
        }
    }

    /**
     * A null ref stores null under the key instead of JSON. A JSONException while serializing
     * leaves the previous value in place.
     */
    public static void saveReferenceArea(Context context, ReferenceArea ref) {
        Logger.log("LocationPreferences", "Setting current reference area to " + ref);
        if (ref == null) {
            putString(context, "CURRENT_REF_AREA", null);
        } else {
            try {
                putString(context, "CURRENT_REF_AREA", GeoUtils.referenceAreaToJson(ref).toString());
            } catch (JSONException e) {
            }
        }
    }

    public static void setLocationsEnabled(Context context, boolean enable) {
        putBoolean(context, "ENABLE_LOCATIONS", enable);
    }

    /**
     * On a serialization error the old value stays. Each save also reads and parses the list back
     * just to log it.
     */
    public static void saveGeofenceStates(Context context, List geofences) {
        try {
            putString(context, "geofence_states", geofencesToJson(geofences).toString());
        } catch (JSONException e) {
        }
        Logger.logCategorized("LocationPreferences", "After geofence state save state is: " + loadGeofenceStates(context), "Loc", "Geo");
    }

    /**
     * As with geofences, a JSON error keeps the old value, and the logging reload parses the
     * events again.
     */
    public static void saveLocationEvents(Context context, List events) {
        try {
            JSONArray eventsJSON = EventJsonMapper.eventsToJsonArray(events);
            putString(context, "location_events", eventsJSON.toString());
        } catch (JSONException e) {
        }
        Logger.logCategorized("LocationPreferences", "After save location events are : " + loadLocationEvents(context), "Loc", "Geo");
    }

    public static void setLocationRequested(Context context, boolean locationRequested) {
        putBoolean(context, "LOCATION_REQUESTED", locationRequested);
    }

    public static void setLocationResponsiveness(Context context, long timeInMillis) {
        putLong(context, "LOCATION_RESPONSIVENESS", timeInMillis);
    }

    static int getLocationsSearchRadius(Context context) {
        return getInt(context, "LOCATIONS_SEARCH_RADIUS", 2000);
    }

    public static void setLocationsSearchRadius(Context context, int searchRadiusInMeters) {
        putInt(context, "LOCATIONS_SEARCH_RADIUS", searchRadiusInMeters);
    }

    public static void setMaxLocationsPerSearch(Context context, int max) {
        putInt(context, "MAX_LOCATIONS_PER_SEARCH", max);
    }

    public static void setMinLocationsPerSearch(Context context, int min) {
        putInt(context, "MIN_LOCATIONS_PER_SEARCH", min);
    }

    public static void setRefAreaRadius(Context context, int radius) {
        putInt(context, "REF_AREA_RADIUS", radius);
    }

    public static void setSyncInterval(Context context, long interval) {
        // Values below 5 * 60 * 1000 = 300000 are raised to it, e.g. 60000 is stored as 300000.
        // The read default is 900000.
        interval = Math.max(5 * 60 * 1000, interval);
        putLong(context, "SYNC_INTERVAL", interval);
    }

    /**
     * Keeps the location request settings of the SDK configuration for
     * LocationBroadcastReceiver.requestLocationUpdates, which requests location updates with them.
     */
    public static void setRequestConfiguration(Context context, SdkConfiguration.LocationConfiguration.RequestConfiguration configuration) {
        putLong(context, "REQUEST_INTERVAL", configuration.getInterval());
        putLong(context, "REQUEST_FASTEST_INTERVAL", configuration.getFastestInterval());
        putInt(context, "REQUEST_SMALLEST_DISPLACEMENT", configuration.getSmallestDisplacement());
        putInt(context, "REQUEST_PRIORITY", configuration.getPriority());
    }

    /**
     * The stored request settings; the configuration's defaults for those never set.
     */
    static SdkConfiguration.LocationConfiguration.RequestConfiguration getRequestConfiguration(Context context) {
        SdkConfiguration.LocationConfiguration.RequestConfiguration configuration = new SdkConfiguration.LocationConfiguration.RequestConfiguration();
        configuration.setInterval(getLong(context, "REQUEST_INTERVAL", configuration.getInterval()));
        configuration.setFastestInterval(getLong(context, "REQUEST_FASTEST_INTERVAL", configuration.getFastestInterval()));
        configuration.setSmallestDisplacement(getInt(context, "REQUEST_SMALLEST_DISPLACEMENT", configuration.getSmallestDisplacement()));
        configuration.setPriority(getInt(context, "REQUEST_PRIORITY", configuration.getPriority()));
        return configuration;
    }

    /**
     * id, lat, lng, radius, dwellTime, entered, dwelled and active are required. When absent,
     * onDevice defaults to the active value and enterTime to -1. Coordinates are narrowed to
     * float.
     */
    static TrackedGeofence jsonToGeofence(JSONObject json) throws JSONException {
        String id = json.getString("id");
        float lat = (float) json.getDouble("lat");
        float lon = (float) json.getDouble("lng");
        int radius = json.getInt("radius");
        int dwell = json.getInt("dwellTime");
        boolean entered = json.getBoolean("entered");
        boolean dwelled = json.getBoolean("dwelled");
        boolean active = json.getBoolean("active");
        TrackedGeofence result = new TrackedGeofence(id, lat, lon, radius, dwell, entered, dwelled, active);
        result.setOnDevice(json.optBoolean("onDevice", active));
        result.setEnterTime(json.optLong("enterTime", -1));
        return result;
    }

    /**
     * Writes every key that jsonToGeofence reads, so both optional keys are present in data saved
     * here.
     */
    static JSONObject geofenceToJson(TrackedGeofence g) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", g.getId());
        json.put("lat", g.getLatitude());
        json.put("lng", g.getLongitude());
        json.put("radius", g.getRadius());
        json.put("dwellTime", g.getDwellTime());
        json.put("entered", g.isEntered());
        json.put("dwelled", g.isDwelled());
        json.put("active", g.isActive());
        json.put("onDevice", g.isOnDevice());
        json.put("enterTime", g.getEnterTime());
        return json;
    }

    /**
     * One malformed element throws for the whole array, and loadGeofenceStates then returns an
     * empty list.
     */
    static List parseGeofences(JSONArray json) throws JSONException {
        List geofences = new LinkedList();
        for (int i = 0; i < json.length(); i++) {
            JSONObject js = json.getJSONObject(i);
            geofences.add(jsonToGeofence(js));
        }
        return geofences;
    }

    static JSONArray geofencesToJson(List geofences) throws JSONException {
        JSONArray json = new JSONArray();
        if (geofences != null) {
            for (Iterator it = geofences.iterator(); it.hasNext();) {
                TrackedGeofence g = (TrackedGeofence) it.next();
                JSONObject js = geofenceToJson(g);
                json.put(js);
            }
        }
        return json;
    }

    /**
     * Returns a new state on every call. If parsing fails partway, it keeps whatever fromJson
     * filled before the error.
     */
    public static LocationsState loadLocationsState(Context context) {
        LocationsState state = new LocationsState(context);
        String json = getString(context, "CURRENT_LOCATIONS_STATE", null);
        if (json != null) {
            try {
                state.fromJson(new JSONObject(json));
            } catch (JSONException e) {
            }
        }

        return state;
    }

    /**
     * Null when nothing is stored or the text does not parse.
     */
    static ReferenceArea loadReferenceArea(Context context) {
        String json = getString(context, "CURRENT_REF_AREA", null);
        if (json == null) {
            return null;
        }

        try {
            return GeoUtils.jsonToReferenceArea(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public static int getDefaultDwellTime(Context context) {
        return getInt(context, "defaultDwellTime", 60);
    }

    /**
     * With nothing stored, the default "[]" gives an empty list.
     */
    public static List loadGeofenceStates(Context context) {
        List result;
        try {
            JSONArray json = new JSONArray(getString(context, "geofence_states", "[]"));
            result = parseGeofences(json);
        } catch (JSONException e) {
            result = new LinkedList();
        }

        return result;
    }

    /**
     * Any failure yields an empty list, including the stored default "{}", which is not a JSON
     * array.
     */
    public static List loadLocationEvents(Context context) {
        List result = new LinkedList();

        try {
            JSONArray array = new JSONArray(getString(context, "location_events", "{}"));
            result = EventJsonMapper.parseEvents(array);
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Loads the stored events only on the first call; later calls return the same buffer.
     */
    public static EventBuffer getEventBuffer(Context context) {
        if (eventBuffer == null) {
            eventBuffer = new EventBuffer(loadLocationEvents(context));
        }
        return eventBuffer;
    }
}
