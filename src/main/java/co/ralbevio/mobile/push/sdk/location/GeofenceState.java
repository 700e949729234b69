/*
 * Tracks each geofence's active, entered, dwelled and on-device state in a persisted list, indexed
 * by id in a map. The single instance loads the list from LocationPreferences once; each change
 * takes the static lock, updates list and map together and saves the list. normalize checks
 * entered geofences against a new position and sends exit events for those now outside their
 * radius, also dropping exited ones that are inactive. setGeofenceActive adds or removes tracking
 * and sends an exit event when a removed geofence was entered. Ids that begin with "custom_" are
 * reported as custom events with the prefix removed.
 */
package co.ralbevio.mobile.push.sdk.location;

import android.content.Context;
import android.location.Location;

import co.ralbevio.mobile.push.sdk.location.LocationPreferences.LocationsState;
import customgeofence.CustomGeofenceStore;
import customgeofence.CustomGeofenceTrigger;
import geo.GeoLocation;
import geofence.GeofenceSource;
import locations.TrackedGeofence;
import app.net.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GeofenceState {
	/**
	 * Held by every method that changes the tracked geofences; getInstance and getGeofence do not
	 * take it.
	 */
	public static final Object lock;

	static {
		lock = new Object();
	}

	private static GeofenceState instance;

	public Context context;
	public List<TrackedGeofence> geofences;
	/**
	 * Must hold exactly the elements of geofences, keyed by id. Each add and remove in this class
	 * touches both.
	 */
	public Map geofencesById; //Map<String, TrackedGeofence>

	private GeofenceState(Context context) {
		this.context = context;
		this.geofences = LocationPreferences.loadGeofenceStates(context);
		this.geofencesById = new HashMap(); //Map<String, TrackedGeofence>
		Iterator iterator = geofences.iterator();

		while (iterator.hasNext()) {
			TrackedGeofence geofence = (TrackedGeofence) iterator.next();
			geofencesById.put(geofence.getId(), geofence);
		}
		Logger.debug("@Location.$Geofence.@State", "Current geofences state: " + geofences, "Loc", "Geo");
	}

	/**
	 * The first caller's context is kept and the list is loaded only once, so later changes to the
	 * stored states are not read again.
	 */
	public static synchronized GeofenceState getInstance(Context context) {
		if (instance == null) {
			instance = new GeofenceState(context);
		}

		return instance;
	}

	private void save() {
		LocationPreferences.saveGeofenceStates(context, geofences);
	}

	public TrackedGeofence getGeofence(String id) {
		return (TrackedGeofence)geofencesById.get(id);
	}

	public void normalize(Location location) {
		synchronized (lock) {
			List toRemove = new LinkedList(); //List<TrackedGeofence>
			List exited = new LinkedList(); //List<TrackedGeofence>
			LocationsState locationState = LocationPreferences.loadLocationsState(this.context);
			Logger.debug("@Location.$Geofence.@State", "Normalize start: " + locationState + " , " + geofences, "Loc", "Geo");
			boolean wasUpdated = false;

			for (TrackedGeofence geofence : geofences) {
				// An inactive geofence whose id is in the stored active ids is switched back on
				// before the distance checks, so it is treated as active below.
				if (!geofence.isActive() && locationState.getActiveIds().contains(geofence.getId())) {
					geofence.setActive(true);
					Logger.debug("@Location.$Geofence.@State", "Reactivating geofence " + geofence, "Loc", "Geo");
					wasUpdated = true;
				}

				if (!geofence.isActive()) {
					if (geofence.isEntered()) {
						Location center = new Location("");
						center.setLatitude(geofence.getLatitude());
						center.setLongitude(geofence.getLongitude());
						// distanceTo gives meters, which are compared with the radius. With a
						// radius of 100, a position 150 m from the center counts as exited and one
						// at 80 m does not.
						if (center.distanceTo(location) > geofence.getRadius()) {
							Logger.debug("@Location.$Geofence.@State", "Entered geofence not active and exited " + geofence.getId(), "Loc", "Geo");
							exited.add(geofence);
							Logger.debug("@Location.$Geofence.@State", "Removing deactivated geofence " + geofence.getId(), "Loc", "Geo");
							// An inactive geofence is dropped only after an exit; one never
							// entered, or still inside, is kept. Removal waits until after the
							// loop, since removing inside the for-each would break its iteration.
							toRemove.add(geofence);
						}
					}
				} else if (geofence.isEntered()) {
					Location center = new Location("");
					center.setLatitude(geofence.getLatitude());
					center.setLongitude(geofence.getLongitude());
					if (center.distanceTo(location) > geofence.getRadius()) {
						Logger.debug("@Location.$Geofence.@State", "Entered geofence active and exited " + geofence.getId(), "Loc", "Geo");
						exited.add(geofence);
						// An active geofence stays tracked but returns to its not-entered state,
						// with an enter time of -1.
						geofence.setEntered(false);
						geofence.setDwelled(false);
						geofence.setEnterTime(-1L);
						wasUpdated = true;
					}
				}
			}

			if (!toRemove.isEmpty()) {
				Iterator iterator = toRemove.iterator();

				while (true) {
					if (!iterator.hasNext()) {
						wasUpdated = true;
						break;
					}

					GeoLocation removed = (TrackedGeofence) iterator.next();
					this.geofences.remove(removed);
					this.geofencesById.remove(removed.getId());
				}
			}

			if (!exited.isEmpty()) {
				Iterator iterator = exited.iterator();

				while (true) {
					if (!iterator.hasNext()) {
						break;
					}

					TrackedGeofence geofence = (TrackedGeofence) iterator.next();
					// "custom_" has seven characters, so substring(7) leaves the trigger id:
					// "custom_42" is sent as custom event "42".
					String eventType = "geofence";
					String id = geofence.getId();
					if (id.startsWith("custom_")) {
						eventType = "custom";
						id = id.substring(7);
					}
					LocationEventsIntentService.sendLocationEvent(this.context, eventType, id, "exit");
				}
			}

			// Saved only when a flag changed or a geofence was dropped.
			if (wasUpdated) {
				save();
			}

			Logger.debug("@Location.$Geofence.@State", "After normalize: " + geofences,
					"Loc", "Geo");
		}
	}

	public void setAllNotOnDevice() {
		synchronized (lock) {
			Iterator iterator = this.geofences.iterator();

			while (iterator.hasNext()) {
				TrackedGeofence geofence = (TrackedGeofence) iterator.next();
				geofence.setOnDevice(false);
			}

			Logger.debug("@Location.$Geofence.@State", "setAllNotOnDevice: " + this.geofences,
					"Loc", "Geo");
			// Saves even when nothing was tracked.
			this.save();
		}
	}

	public void setGeofenceActive(String id, boolean active, boolean onDevice) {
		synchronized (lock) {
			TrackedGeofence geofence = (TrackedGeofence) geofencesById.get(id);
			Logger.debug("@Location.$Geofence.@State", "Setting geofence active " + geofence + " (" + active + ")", "Loc", "Geo");
			if (active) {
				if (geofence == null) {
					if (id.startsWith("custom_")) {
						// Tracked under its prefixed id, around the place it resolved to; one
						// without a source has no region and stays untracked.
						CustomGeofenceTrigger trigger = CustomGeofenceStore.getInstance(this.context).open().find(id.substring(7));
						if (trigger == null || trigger.getSource() == null) {
							Logger.warn("@Location.$Geofence.@State", "No region for custom geofence " + id, "Loc", "Geo");
							return;
						}
						geofence = new TrackedGeofence(id, trigger.getLatitude(), trigger.getLongitude(), trigger.getRadius(), trigger.getDwellTime(), false, false, false);
						geofences.add(geofence);
						geofencesById.put(id, geofence);
					} else {
						// Plain ids are looked up as locations. The new entry starts with the same
						// flags as a custom one and is then set active below.
						GeofenceSource location = LocationManager.findLocationById(this.context, id);
						geofence = new TrackedGeofence(location.getId(), location.getLatitude(), location.getLongitude(), location.getRadius(), location.getDwellTime(), false, false, false);
						geofences.add(geofence);
						geofencesById.put(id, geofence);
					}
				}
				geofence.setActive(true);
				geofence.setOnDevice(onDevice);
				save();
			} else if (geofence != null) {
				geofences.remove(geofence);
				geofencesById.remove(id);
				save();
				if (geofence.isEntered()) {
					String eventType = "geofence";
					String geofenceId = geofence.getId();
					if (geofenceId.startsWith("custom_")) {
						eventType = "custom";
						geofenceId = geofenceId.substring(7);
					}
					LocationEventsIntentService.sendLocationEvent(this.context, eventType, geofenceId, "exit");
				}
			}
		}

	}

	/**
	 * Unknown ids are ignored; only a geofence that is already tracked is marked.
	 */
	public void setGeofenceDwelled(String id) {
		synchronized (lock) {
			TrackedGeofence geofence = (TrackedGeofence) geofencesById.get(id);
			Logger.debug("@Location.$Geofence.@State", "Setting geofence dwelled " + geofence, "Loc", "Geo");
			if (geofence != null) {
				geofence.setDwelled(true);
				save();
			}
		}

	}

	public void setGeofenceEntered(String id, boolean entered) {
		synchronized (lock) {
			TrackedGeofence geofence = (TrackedGeofence) geofencesById.get(id);
			Logger.debug("@Location.$Geofence.@State", "Setting geofence entered " + geofence + " (" + entered + ")", "Loc", "Geo");
			if (geofence != null) {
				geofence.setEntered(entered);
				// Entering stamps the current time in milliseconds and leaving stores -1. Dwelled
				// is reset both ways, so a dwell must follow a fresh entry.
				geofence.setEnterTime(entered ? System.currentTimeMillis() : -1L);
				geofence.setDwelled(false);
				save();
			}

		}
	}
}
