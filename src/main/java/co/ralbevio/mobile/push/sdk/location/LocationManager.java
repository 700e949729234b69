package co.ralbevio.mobile.push.sdk.location;

import android.content.Context;
import android.location.Location;

import co.ralbevio.mobile.push.sdk.beacons.Beacon;
import co.ralbevio.mobile.push.sdk.beacons.MceBluetoothScanner;

import beacon.BeaconScanScheduler;

import app.mce.EventDispatcher;

import customgeofence.CustomGeofenceResolver;
import customgeofence.CustomGeofenceRule;
import customgeofence.CustomGeofenceStore;
import customgeofence.CustomGeofenceTrigger;

import geofence.GeofenceSource;
import geofence.GeofenceTrigger;
import geofence.SimpleGeofence;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import client.UserInfo;

import app.net.DateUtils;
import app.net.HttpHelper;
import app.net.Logger;

/**
 * Location manager for geofences
 *
 */
public abstract class LocationManager {

	private static final String LOC_MGR = "@Location.@Manager";
	private static final String LOC_TAG = "Loc";
	private static final String GEO_TAG = "Geo";

	private static final Object lock = new Object();

	public static class SearchResult {
		private LocationDatabase.LocationCursor cursor;
		private int radius;
		
		public SearchResult(LocationDatabase.LocationCursor cursor, int radius) {
			this.cursor = cursor;
			this.radius = radius;
		}
		
		public int getRadius() {
			return radius;
		}
		
		public LocationDatabase.LocationCursor getCursor() {
			return cursor;
		}
	}
	
	/**
	 * Bracketing search for a radius. It doubles the radius until it reaches max or a later step
	 * lowers it. After that it bisects between the last radius that gave too few results
	 * (lowerBound) and the last that gave too many (upperBound). For example, initial 1000 and max
	 * 5000 step up through 2000, 4000 and 5000.
	 */
	private static class RadiusSearch {
		private int current;
		private int lowerBound;
		private int upperBound;
		private int max;
		
		public RadiusSearch(int initial, int max) {
			this.current = initial;
			this.lowerBound = 0;
			// -1 means no radius has yet given too many results, so stepUp keeps doubling instead
			// of bisecting.
			this.upperBound = -1;
			this.max = max;
		}
		
		/**
		 * Moves halfway back toward lowerBound and makes the current radius the new upperBound.
		 * With lowerBound 2000 and current 4000 this returns 3000. It returns -1 once the gap is
		 * under 2, and then current is left unchanged.
		 */
		public int stepDown() {
			int step = (current-lowerBound)/2;
			// if the step is smaller than 2, we're done...
			if (current - lowerBound < 2) {
				return -1;
			} else {
				upperBound = current;
				current = current - step;
				return current;
			}
		}
		
		/**
		 * Makes the current radius the new lowerBound. It then doubles the radius, capped at max,
		 * or moves halfway up to upperBound once one exists. With lowerBound 3000 and upperBound
		 * 4000 this returns 3500. It returns -1 when current already equals max or the gap is
		 * under 2.
		 */
		public int stepUp() {
			// check if we reach max
			if (current == max) {
				return -1;				
			}
			lowerBound = current;
			if (upperBound == -1) {
				current *= 2;
				if (current > max) {
					current = max;
				}
			} else {
				if (upperBound- current < 2) {
					return -1;					
				} else {
					current = current + (upperBound-current)/2;					
				}
			}
			return current;
		}
	}
	
	private static String locationToString(Location loc) {
		StringBuilder sb = new StringBuilder();
		sb.append("lat = ").append(loc.getLatitude()).append(" lng = ").append(loc.getLongitude());
		sb.append(" provider = ").append(loc.getProvider());
		sb.append(" accuracy = ").append(loc.getAccuracy());
		return sb.toString();
	}


	/**
	 * The retrieve service is started even when locations were already enabled.
	 */
	public static void enableLocation(final Context context) {
		if (!LocationPreferences.isLocationsEnabled(context)) {
			Logger.debug(LOC_MGR, "Enabling location support", LOC_TAG, GEO_TAG);
			LocationPreferences.setLocationsEnabled(context, true);
		} else {
			Logger.debug(LOC_MGR, "Re-Enabling location support", LOC_TAG, GEO_TAG);
		}

		//Enable locations retrieve service
		LocationRetrieveService.start(context, false);
	}

	/**
	 * A single query with no radius adjustment. The given radius is returned unchanged.
	 */
	public static SearchResult searchNearby(Location loc, int radius, LocationDatabase db) {
		LocationDatabase.LocationCursor nearbyCursor = db.queryNearby(GeoUtils.getBoundingBox((float)loc.getLatitude(), (float)loc.getLongitude(), radius));
		return new SearchResult(nearbyCursor, radius);
	}
	
	private static JSONObject buildSyncRequest(Context ctx, Location location, int radius, Date lastSynced) throws JSONException {
		JSONObject data = new JSONObject();
		
		data.put("longitude", location.getLongitude());
		data.put("latitude", location.getLatitude());
		data.put("radius", radius);

		data.put("lastSynced", DateUtils.formatIso(lastSynced));
		
		return data;
	}

	/**
	 * Returns null when no stored location has the id.
	 */
	public static GeofenceSource findLocationById(final Context ctx, final String locationId) {
		LocationDatabase db = LocationDatabase.getInstance(ctx);
		LocationDatabase.LocationCursor cursor = db.queryById(locationId);
		if (cursor.getCount() > 0) {
			return cursor.current();
		} else {
			return null;
		}
	}

	public static List<GeofenceSource> getLocationsByIds(final Context ctx, final Set<String> ids) {
		List<GeofenceSource> result = new LinkedList<GeofenceSource>();

		Set<String> dbIds = new HashSet<String>();
		List<String> cglIds = new LinkedList<String>();
		// Ids with the "custom_" prefix are custom geofences, and the rest are looked up in the
		// location database.
		for (String id : ids) {
			if (id.startsWith("custom_")) {
				// Custom geofence ID. Trim the prefix and queue for lookup below
				String customId = id.substring(7);
				cglIds.add(customId);
			} else {
				dbIds.add(id);
			}
		}

		if (!dbIds.isEmpty()) {
			// Add results from the location DB, if we found any
			LocationDatabase db = LocationDatabase.getInstance(ctx);
			LocationDatabase.LocationCursor cursor = db.queryByIds(dbIds);
			if (cursor.getCount() > 0) {
				do {
					result.add(cursor.current());
				} while (cursor.moveToNext());
			}
		}

		if (!cglIds.isEmpty()) {
			// Custom geofences come from the custom geofence store; one without a source (the
			// place it resolved to) has no region and is left out.
			CustomGeofenceStore store = CustomGeofenceStore.getInstance(ctx);
			store.open();
			for (String id : cglIds) {
				CustomGeofenceTrigger trigger = store.find(id);
				if (trigger != null && trigger.getSource() != null) {
					result.add(trigger);
				}
			}
		}

		return result;
	}
	
	/**
	 * Widens or narrows the radius until the hit count lies between the min and max locations per
	 * search. It returns null when no reference area is stored. The reference area's radius is
	 * also the upper limit for the search.
	 */
	public static SearchResult searchLocations(final Context ctx, final Location location) {
		int radius = LocationPreferences.getLocationsSearchRadius(ctx);

		int minLocations = LocationPreferences.getMinLocationsPerSearch(ctx);
		int maxLocations = LocationPreferences.getMaxLocationsPerSearch(ctx);

		LocationDatabase db = LocationDatabase.getInstance(ctx);

		LocationPreferences.ReferenceArea area = LocationPreferences.loadReferenceArea(ctx);
		if (area == null) {
			Logger.info(LOC_MGR, "location prefs are not yet available");
			return null;
		}

		LocationDatabase.LocationCursor cursor = null;
		RadiusSearch radiusSearcher 
			= new RadiusSearch(radius, area.getRadius());
		
		Logger.verbose(LOC_MGR, "Starting search for  " + location.getLatitude() + ", " + location.getLongitude() + " with radius " + radius, LOC_TAG, GEO_TAG);
		do {			
			cursor = db.queryNearby(GeoUtils.getBoundingBox((float) location.getLatitude(), 
					(float) location.getLongitude(), radius));
			int amount = cursor.getCount();
			Logger.verbose(LOC_MGR, "Search iter: " + location.getLatitude() + ", " + location.getLongitude() + " with radius " + radius + 
					" and got " + amount + " results", LOC_TAG, GEO_TAG);
			if (amount < minLocations) {
				radius = radiusSearcher.stepUp();	
			} else if (amount > maxLocations) {
				radius = radiusSearcher.stepDown();
			} else { // within range
				Logger.verbose(LOC_MGR, "Searched " + location.getLatitude() + ", " + location.getLongitude() + " with radius " + radius + 
						" and got " + amount + " results", LOC_TAG, GEO_TAG);
				return new SearchResult(cursor, radius);
			}
		} while (radius != -1);
		
		radius = radiusSearcher.current;
		Logger.verbose(LOC_MGR, "Search radius got to -1. Returning search results with radius " + radius, LOC_TAG, GEO_TAG);
		
		return new SearchResult(cursor, radius);
	}

	/**
	 * Parse a JSON response from the server describing a single location. Depending on type, this is
	 * parsed as a simple geofence, a Beacon or a custom geofence.
	 *
	 * @param ctx
	 * @param jso
	 * @return the new entry, or null for an unknown type
	 * @throws org.json.JSONException
	 */
	private static GeofenceTrigger parseLocation(Context ctx, JSONObject jso) throws JSONException {
		// getString throws JSONException when locationId or type is missing, and that aborts the
		// whole sync.
		String locationId = jso.getString("locationId");
		String type = jso.getString("type");
		// A missing dwellTime and an explicit 0 both fall back to the default dwell time.
		int dwellTime = jso.optInt("dwellTime", LocationPreferences.getDefaultDwellTime(ctx));
		if (dwellTime == 0) {
			// dwelltime can't be 0
			dwellTime = LocationPreferences.getDefaultDwellTime(ctx);
		}

		if ("geofence".equals(type)) {
			float lng = (float) jso.getDouble("longitude");
			float lat = (float) jso.getDouble("latitude");
			int locationRadius = jso.getInt("radius");
			return new SimpleGeofence(locationId, lat, lng, locationRadius, dwellTime);

		} else if ("ibeacon".equals(type)) {
			float lng = (float) jso.getDouble("longitude");
			float lat = (float) jso.getDouble("latitude");
			String uuidStr = jso.getString("uuid");
			int major = jso.getInt("major");
			int minor = jso.getInt("minor");
			return new Beacon(locationId, uuidStr, major, minor, lat, lng, dwellTime);

		} else if ("custom".equals(type)) {
			int searchRadius = jso.getInt("radius");
			JSONArray rulesArray = jso.getJSONArray("rules");

			List<CustomGeofenceRule> ruleList = new LinkedList<CustomGeofenceRule>();
			for (int i = 0; i < rulesArray.length(); i++) {
				JSONObject item = rulesArray.getJSONObject(i);

				String attribute = item.getString("name");
				String operation = item.getString("operation");
				double value = item.getDouble("threshold");
				double accuracy = item.getDouble("delta");
				ruleList.add(new CustomGeofenceRule(locationId, attribute, value, operation, accuracy));
			}

			return new CustomGeofenceTrigger(locationId, searchRadius, dwellTime, null, ruleList);

		} else {
			// unknown geofence location type
			return null;
		}
	}

	private static void logTrimWarning(List<GeofenceTrigger> triggers, int maxAllowed) {
		int countGeofences = 0;
		int countBeacons = 0;
		int countCGL = 0;
		for (GeofenceTrigger trigger : triggers) {
			if (trigger instanceof SimpleGeofence) {
				countGeofences++;
			} else if (trigger instanceof CustomGeofenceTrigger) {
				countCGL++;
			}
		}
		// Everything that is neither a SimpleGeofence nor a CustomGeofenceTrigger is counted as
		// "other".
		countBeacons = triggers.size() - countGeofences - countCGL;

		Logger.alert(LOC_MGR, String.format(Locale.getDefault(),
				"trimListIfNeeded: list contains %d locations from search (%d geofences, %d custom, %d other), exceeding the max of %d allowed. Trimming to just the %d nearest locations.",
				triggers.size(), countGeofences, countCGL, countBeacons,
				maxAllowed, maxAllowed), LOC_TAG, GEO_TAG);
	}
	
	/**
	 * Sorts ascending, nearest first, by straight distance from the given location to each
	 * trigger's coordinates. Two Location objects are built on every comparison.
	 */
	private static void sortByDistance(final Location location, List<GeofenceTrigger> results) {

		// Sort by distance from the current reference point
		Collections.sort(results, new Comparator<GeofenceTrigger>() {
			public int compare(GeofenceTrigger l1, GeofenceTrigger l2) {
				Location r1 = new Location("");
				r1.setLatitude(l1.getLatitude());
				r1.setLongitude(l1.getLongitude());
				
				Location r2 = new Location("");
				r2.setLatitude(l2.getLatitude());
				r2.setLongitude(l2.getLongitude());
				return Float.compare(location.distanceTo(r1), location.distanceTo(r2));
			}
		});
	}

	/**
	 * Limit the found locations to the maximum allowed number, keeping the ones nearest to the
	 * given location.
	 *
	 * @param ctx
	 * @param location
	 * @param foundLocations
	 * @return
	 */
	private static List<GeofenceTrigger> filterRelevant(Context ctx, Location location, List<GeofenceTrigger> foundLocations) {
		int maxLocations = LocationPreferences.getMaxLocationsPerSearch(ctx);

		// Copied so the caller's list is never reordered. The returned subList is a view of this
		// copy.
		List<GeofenceTrigger> potentialRegion = new LinkedList<GeofenceTrigger>(foundLocations);
		// Only lists longer than the max are sorted and trimmed. Shorter lists keep the order they
		// were found in.
		if (potentialRegion.size() > maxLocations) {
			logTrimWarning(potentialRegion, maxLocations);
			sortByDistance(location, potentialRegion);
			return potentialRegion.subList(0, maxLocations);
		} else {
			return potentialRegion;
		}
	}

	/**
	 * Search for locations near the given location, store the relevant ones as the tracked region,
	 * update the bluetooth scanner state and request a geofence update.
	 *
	 * Returns the search radius that was applied.
	 *
	 * @param ctx
	 * @param location
	 * @return
	 */
	public static int registerNearbyLocations(Context ctx, Location location) {
		// Holds GeofenceManager.updateLock while the region is rebuilt, saved and re-registered.
		// syncLocations calls this while already holding the same lock, which Java allows because
		// the lock is re-entrant.
		synchronized(GeofenceManager.updateLock) {	
			if (location == null) {
				Logger.warn(LOC_MGR, "registerNearbyLocations received a null location", LOC_TAG, GEO_TAG);
				// 0 is returned as the radius when no location is given, and nothing is changed.
				return 0;
			}
			
			Logger.verbose(LOC_MGR, "registerNearbyLocations: was called with location: " + LocationManager.locationToString(location), LOC_TAG, GEO_TAG);

			LocationPreferences.LocationsState prefs = LocationPreferences.loadLocationsState(ctx);

			SearchResult searchResults = LocationManager.searchLocations(ctx, location);
			if (searchResults == null) {
				// No reference area yet: nothing is changed, as for a null location.
				return 0;
			}
			LocationDatabase.LocationCursor cursor = searchResults.getCursor();

			List<GeofenceTrigger> potentialRegion = new LinkedList<GeofenceTrigger>();
			if (cursor.getCount() > 0) {
				do {
					potentialRegion.add(cursor.current());
				} while (cursor.moveToNext());
			}

			// Also add the custom geofence triggers found for this location that have a source
			List<CustomGeofenceTrigger> cglResults = CustomGeofenceResolver.findTriggers(ctx, location);
			for (CustomGeofenceTrigger trigger : cglResults) {
				// Custom triggers without a source are left out of the tracked region.
				if (trigger.getSource() != null) {
					potentialRegion.add(trigger);
				}
			}

			List<GeofenceTrigger> regionForStorage = filterRelevant(ctx, location, potentialRegion);

			Logger.verbose(LOC_MGR, "[qamark] Relevant locations for " + location + " are: " + regionForStorage + ". search radius is " + searchResults.getRadius(), LOC_TAG, GEO_TAG);

			prefs.updateRegion(ctx, location, searchResults.getRadius(), regionForStorage);

			LocationPreferences.saveLocationsState(ctx, prefs);

			// Enable Bluetooth scanning as necessary
			if (prefs.getTrackedIBeacons().isEmpty() && BeaconScanScheduler.isEnabled(ctx)) {
				Logger.verbose(LOC_MGR, "No iBeacons in relevant locations. Disabling bluetooth scanner", LOC_TAG, GEO_TAG);
				BeaconScanScheduler.setEnabled(ctx, false);
			}

			else if (!prefs.getTrackedIBeacons().isEmpty() && !BeaconScanScheduler.isEnabled(ctx)) {
				Logger.verbose(LOC_MGR, "Found iBeacons in relevant locations. Enabling bluetooth scanner", LOC_TAG, GEO_TAG);
				BeaconScanScheduler.setEnabled(ctx, true);

				// Checked again because setEnabled may not have taken effect. The scanner is
				// started only if it did.
				if (BeaconScanScheduler.isEnabled(ctx)) {
					MceBluetoothScanner.start(ctx);
				}
			}

			// Now re-register the geofence region with the system
			GeofenceManager.getInstance(ctx).requestGeofenceUpdate();

			return searchResults.getRadius();
		} // end synchronised
	}

	/**
	 * Request the locations for the reference area from the server, store them and update the
	 * tracked region as necessary.
	 *
	 * @param ctx
	 * @param area
	 * @param loc
	 * @throws Exception
	 */
	@SneakyThrows
	public static void syncLocations(final Context ctx, LocationPreferences.ReferenceArea area, final Location loc) {
		// Taken before GeofenceManager.updateLock further down. Code that needs both locks should
		// take them in this order.
		synchronized(lock) {
			UserInfo ui = EventDispatcher.getInstance().getUserInfo(ctx);
			if (ui.getDeviceId() == null || ui.getUserId() == null) {
				Logger.notice(LOC_MGR, "Device not registered - not getting geofences", LOC_TAG, GEO_TAG);
				throw new Exception("Not Registered");
			}

			Logger.trace(LOC_MGR, "Last synched for sync request: " + DateUtils.toStringSafe(area.getLastSynched()));
			JSONObject json = buildSyncRequest(ctx, area.getLocation(), area.getRadius(), area.getLastSynched());
			Logger.verbose(LOC_MGR, "Sending the following location json: " + json.toString(), LOC_TAG, GEO_TAG);

			String locationUrl = LocationPreferences.urlBuilder.getLocationUrl(ctx);
			Logger.verbose(LOC_MGR, "Locations sync using url: " + locationUrl + " and payload: " + json, LOC_TAG, GEO_TAG);
			HttpHelper.HttpResult response = HttpHelper.post(locationUrl, json.toString());
			// A body of "SUCCESS" counts as success even for other status codes.
			if (response.getCode() == 200 || response.getCode() == 202 || response.getCode() == 204 ||
					response.getBody().equalsIgnoreCase("SUCCESS")) {
				List<GeofenceSource> newTriggers = new LinkedList<GeofenceSource>();

				// Parse the response JSON up-front, to see if a significant change has occurred
				String bodyStr = response.getBody();
				JSONObject responseJson = new JSONObject(bodyStr);
				String lastSync = responseJson.getString("lastSynced");
				Date newLastSynched = DateUtils.parseDate(lastSync);
				Logger.debug(LOC_MGR, "Checking for cached data: " + area.getLastSynched() + ", " + newLastSynched + " (" + lastSync + ")", LOC_TAG, GEO_TAG);
				
				// An unchanged lastSynced timestamp means the server data is unchanged. The method
				// returns before saveReferenceArea, so the stored area is left as it was.
				if (area.getLastSynched() != null && area.getLastSynched().getTime() == newLastSynched.getTime()) {
					// we got the same last synced time, so the same data
					Logger.debug(LOC_MGR, "Got cached location results. Aborting...", LOC_TAG, GEO_TAG);
					return;
				}

				LocationDatabase db = LocationDatabase.getInstance(ctx);

				// Apply deletions, if the server returned any
				JSONArray deletedLocationIds = responseJson.optJSONArray("deletedLocationIds");
				if (deletedLocationIds != null) {
					Logger.debug(LOC_MGR, "Deleting locations: " + deletedLocationIds, LOC_TAG, GEO_TAG);

					for (int i = 0; i < deletedLocationIds.length(); i++) {
						db.deleteById(deletedLocationIds.getString(i));
					}
				}

				// Store the received geofences and beacons
				JSONArray locationsArray = responseJson.getJSONArray("locations");
				for (int i = 0; i < locationsArray.length(); i++) {
					GeofenceTrigger trigger = parseLocation(ctx, locationsArray.getJSONObject(i));

					if (trigger != null) {
						GeofenceSource source;
						if (trigger instanceof SimpleGeofence) {
							SimpleGeofence geofence = (SimpleGeofence) trigger;
							source = geofence;
							db.insertGeofence(geofence, GeoUtils.getBoundingBox(source.getLatitude(), source.getLongitude(), source.getRadius()));
						} else if (trigger instanceof Beacon) {
							Beacon beacon = (Beacon) trigger;
							source = beacon;
							db.insertBeacon(beacon, GeoUtils.getBoundingBox(source.getLatitude(), source.getLongitude(), source.getRadius()));
						} else if (trigger instanceof CustomGeofenceTrigger) {
							source = (CustomGeofenceTrigger) trigger;
							CustomGeofenceStore.getInstance(ctx).open().save((CustomGeofenceTrigger) trigger);
						} else {
							continue;
						}
						newTriggers.add(source);
					}
				}

				Logger.trace(LOC_MGR, "Last synched from server payload: " + DateUtils.toStringSafe(newLastSynched));
				// This changes only the in-memory area. It is persisted by saveReferenceArea at
				// the end, so a failure before that point leaves the old lastSynched stored and
				// the next verify retries the sync.
				area.setLastSynched(newLastSynched);

				Logger.debug(LOC_MGR, "Locations received " + responseJson + " - new last synched: " + lastSync, LOC_TAG, GEO_TAG);

				synchronized(GeofenceManager.updateLock) {
					LocationPreferences.LocationsState state = LocationPreferences.loadLocationsState(ctx);

					// A stored location means a tracked region already exists. It is merged with
					// the new data here, and the else branch does a full registerNearbyLocations
					// around the real location instead.
					if (state.getLocation() != null) {
						Logger.verbose(LOC_MGR, "Location updates are operational", LOC_TAG, GEO_TAG);

						List<GeofenceTrigger> activeNewTriggers = new LinkedList<GeofenceTrigger>();

						// Custom geofence triggers found for the device location that have a source
						List<CustomGeofenceTrigger> cglResults = CustomGeofenceResolver.findTriggers(ctx, loc);
						for (CustomGeofenceTrigger trigger : cglResults) {
							if (trigger.getSource() != null) {
								activeNewTriggers.add(trigger);
							}
						}

						// The stored region is only searched when the sync brought new geofences
						// or beacons. Otherwise only the custom triggers are considered.
						if (!newTriggers.isEmpty()) {
							state.reAddGeofences(ctx, newTriggers);

							// Also search the stored locations around the current reference point
							SearchResult activeResults = searchNearby(state.getLocation(), state.getRadius(), db);
							LocationDatabase.LocationCursor activeCursor = activeResults.getCursor();
							if (activeCursor.getCount() > 0) {
								do {
									activeNewTriggers.add(activeCursor.current());
								} while (activeCursor.moveToNext());
							}
						}

						// With nothing to add, the saved region is left unchanged but a geofence
						// update is still requested.
						if (!activeNewTriggers.isEmpty()) {
							List<GeofenceTrigger> regionForStorage = filterRelevant(ctx, loc, activeNewTriggers);

							Logger.verbose(LOC_MGR, "[qamark] Relevant locations for " + state.getLocation() + " are: " + regionForStorage, LOC_TAG, GEO_TAG);
							state.updateRegion(ctx, state.getLocation(), state.getRadius(), regionForStorage);
							LocationPreferences.saveLocationsState(ctx, state);
						}

						// Now re-register the geofence region with the system
						GeofenceManager.getInstance(ctx).requestGeofenceUpdate();
					} else {
						Logger.verbose(LOC_MGR, "Updating current geofences with new location", LOC_TAG, GEO_TAG);
						registerNearbyLocations(ctx, area.getRealLocation());
						LocationRetrieveService.start(ctx, false);
					}
				} // end synchronised block
			} else {
				// server call failed
				throw new Exception("Server call failed "+response.getCode()+", "+response.getBody()+" , "+response.getMessage());
			}

			LocationPreferences.saveReferenceArea(ctx, area);
		} // end main method synchronised block
	}

	/**
	 * If location support is enabled and the last sync is older than the sync interval, sync the
	 * locations with the server. With inBackground set, this is done on a new thread.
	 *
	 * @param ctx
	 * @param inBackground
	 */
	public static void verifyLocations(final Context ctx, boolean inBackground) {
		// Throwable is caught so that failures only get logged. These include an unregistered
		// device, a failed server call and bad JSON.
		try {
			// if geofences are disabled, there is nothing to do
			if (!LocationPreferences.isLocationsEnabled(ctx)) {
				return;
			}

			// launch everything from a background thread
			if (inBackground) {
				Logger.debug(LOC_MGR, "Starting location verification tasks thread", LOC_TAG);
				final Thread thread = new Thread() {
					@Override
					public void run() {
						Logger.debug(LOC_MGR, "Performing location verification tasks in a thread", LOC_TAG);
						// The new thread re-enters with inBackground false, so the actual work
						// runs only once.
						verifyLocations(ctx, false);
					}
				};
				thread.start();

			} else {
				LocationEventsIntentService.start(ctx, null);
				
				// if enough time has passed, request new geofences
				LocationPreferences.ReferenceArea area = LocationPreferences.loadReferenceArea(ctx);
				Logger.verbose(LOC_MGR, "Location verify task: refArea = " + area, LOC_TAG);
				if (area != null) {
					long now = System.currentTimeMillis();
					// A sync happens only when strictly more than the sync interval has passed
					// since the last one, or when the user or channel ids changed
					// (MCE_CAN_SYNC_OVERRIDE, cleared once synced).
					boolean syncOverride = LocationPreferences.getBoolean(ctx, "MCE_CAN_SYNC_OVERRIDE", false);
					if (syncOverride || now - area.getLastSynched().getTime() > LocationPreferences.getSyncInterval(ctx)) {
						LocationPreferences.LocationsState state = LocationPreferences.loadLocationsState(ctx);
						// The sync also needs the tracked location, which may be null.
						if (state != null) {
							Logger.verbose(LOC_MGR, "Location verify task: sync location: " + state.getLocation() + ",  " + area.getRadius() + ", " + DateUtils.formatIso(area.getLastSynched()), LOC_TAG);
							syncLocations(ctx, area, state.getLocation());
							if (syncOverride) {
								LocationPreferences.putBoolean(ctx, "MCE_CAN_SYNC_OVERRIDE", false);
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			Logger.error(LOC_MGR, "Failed to perform location location tasks verification", e, LOC_TAG);
		}
	}

}
