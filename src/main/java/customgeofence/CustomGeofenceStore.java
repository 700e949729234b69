/*
 * Keeps custom geofence definitions as a JSON array in one preference string, mirrored in a map
 * keyed by id in insertion order. open() rebuilds the map from the stored string, loadGeofences
 * and find read the map, and save puts one trigger in the map and writes the whole map back.
 * getInstance alone loads nothing, so open() must run before the map is read. Every instance
 * method synchronizes on the one shared instance.
 */
package customgeofence;

import android.content.Context;

import storage.PreferenceStore;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.net.Logger;

/**
 * The custom geofences synced from the server, by id, kept in the SDK preferences. Sources are not
 * stored: they belong to a resolution, not to the definition.
 */
public class CustomGeofenceStore {
    private static final String KEY = "custom_geofences";
    private static CustomGeofenceStore instance;

    private final Context context;
    private final Map<String, CustomGeofenceTrigger> triggers = new LinkedHashMap<String, CustomGeofenceTrigger>();

    private CustomGeofenceStore(Context context) {
        // Keeps the application context rather than the caller's, since the single instance lives
        // for the whole process.
        this.context = context.getApplicationContext();
    }

    public static synchronized CustomGeofenceStore getInstance(Context context) {
        if (instance == null) {
            instance = new CustomGeofenceStore(context);
        }
        return instance;
    }

    /**
     * Reloads the stored definitions.
     */
    public synchronized CustomGeofenceStore open() {
        // Clearing first drops ids no longer stored; if parsing fails partway, the map keeps only
        // the entries read before the failure.
        triggers.clear();
        try {
            JSONArray array = new JSONArray(PreferenceStore.getString(context, KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                String id = o.getString("id");
                JSONArray rulesJson = o.getJSONArray("rules");
                List<CustomGeofenceRule> rules = new LinkedList<CustomGeofenceRule>();
                for (int j = 0; j < rulesJson.length(); j++) {
                    JSONObject r = rulesJson.getJSONObject(j);
                    // Each rule carries its geofence's id, and the stored key "name" becomes the
                    // rule's attribute.
                    rules.add(new CustomGeofenceRule(id, r.getString("name"), r.getDouble("threshold"), r.getString("operation"), r.getDouble("delta")));
                }
                // The source is null because sources are not stored; a repeated id replaces the
                // earlier entry but keeps its first position in the map.
                triggers.put(id, new CustomGeofenceTrigger(id, o.getInt("radius"), o.getInt("dwellTime"), null, rules));
            }
        } catch (JSONException e) {
            Logger.error("CustomGeofenceStore", "Failed to read custom geofences", e);
        }
        return this;
    }

    public synchronized List<CustomGeofenceTrigger> loadGeofences() {
        // Returns a copy, so callers can change the list without touching the map.
        return new LinkedList<CustomGeofenceTrigger>(triggers.values());
    }

    public synchronized CustomGeofenceTrigger find(String id) {
        return triggers.get(id);
    }

    /**
     * Adds the definition, replacing one with the same id.
     */
    public synchronized void save(CustomGeofenceTrigger trigger) throws JSONException {
        triggers.put(trigger.getId(), trigger);
        JSONArray array = new JSONArray();
        for (CustomGeofenceTrigger t : triggers.values()) {
            JSONArray rules = new JSONArray();
            for (CustomGeofenceRule rule : t.getRules()) {
                rules.put(new JSONObject().put("name", rule.getAttribute()).put("threshold", rule.getThreshold())
                        .put("operation", rule.getOperation()).put("delta", rule.getDelta()));
            }
            array.put(new JSONObject().put("id", t.getId()).put("radius", t.getSearchRadius())
                    .put("dwellTime", t.getDwellTime()).put("rules", rules));
        }
        PreferenceStore.putString(context, KEY, array.toString());
    }
}
