/*
 * Keeps the platform geofence registrations in line with the pending add and remove lists stored
 * in LocationsState. requestGeofenceUpdate sets the active flag and starts performGeofenceUpdate,
 * which registers the pending additions or, when none remain, removes the deprecated ones. Each
 * success callback saves its result and calls performGeofenceUpdate again, so the loop runs until
 * both lists are empty and then clears the active flag. A failure records the ids, clears the
 * current tasks and clears the flag, which stops the loop until the next request. Every load and
 * save of the stored state happens under updateLock, which the callbacks also take.
 */
package co.ralbevio.mobile.push.sdk.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import co.ralbevio.mobile.push.sdk.location.LocationPreferences.LocationsState;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import customgeofence.CustomGeofenceTrigger;
import geofence.GeofenceSource;
import app.net.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class GeofenceManager {
	/**
	 * Taken around every load, change and save of LocationsState in this class. The callbacks
	 * reenter it through performGeofenceUpdate.
	 */
	public static final Object updateLock = new Object();
	private static final Object instanceLock = new Object();

	/**
	 * Volatile, so the unlocked read in getInstance sees a fully built instance once another
	 * thread has set it.
	 */
	private static volatile GeofenceManager instance;

	private Context context;
	private GeofencingClient geofencingClient;

	protected GeofenceManager(final Context context) {
		this.context = context;
		// One update pass starts on a new thread as soon as the instance exists. It picks up any
		// pending work stored earlier, whether or not the active flag is set.
		geofencingClient = LocationServices.getGeofencingClient(context);
		(new Thread(new Runnable() {
			public void run() {
				Logger.verbose("@Location.$Geofence.@Manager", "performGeofenceUpdate in thread", "Loc", "Geo");
				GeofenceManager.this.performGeofenceUpdate();
			}
		})).start();
	}

	private void addGeofences(List triggers) {
		try {
			List geofences = new ArrayList(triggers.size());
			Iterator triggerIterator = triggers.iterator();

			while (triggerIterator.hasNext()) {
				GeofenceSource trigger = (GeofenceSource) triggerIterator.next();
				Logger.verbose("@Location.$Geofence.@Manager", "[qamark] addNewGeofences: added geofence trigger for: " + trigger, "Loc", "Geo");
				String requestId = trigger.getId();
				// Custom triggers get a "custom_" request id prefix, so their events can be told
				// apart from location geofences. GeofenceState strips those seven characters
				// again.
				if (trigger instanceof CustomGeofenceTrigger) {
					requestId = "custom_" + requestId;
				}

				// Transition types 7 combines enter (1), exit (2) and dwell (4). Dwell time is in
				// seconds, so 30 becomes a 30000 ms loitering delay. The expiry of 31536000000 ms
				// is 365 days.
				Geofence geofence = (new Geofence.Builder()).setCircularRegion(trigger.getLatitude(), trigger.getLongitude(), trigger.getRadius()).setRequestId(requestId).setTransitionTypes(7).setLoiteringDelay(trigger.getDwellTime() * 1000).setExpirationDuration(31536000000L).build();
				geofences.add(geofence);
			}

			GeofencingRequest.Builder requestBuilder = new GeofencingRequest.Builder();
			requestBuilder.addGeofences(geofences);
			// A device already inside a region gets an enter right away.
			requestBuilder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
			Intent intent = new Intent(this.context, GeofenceBroadcastReceiver.class);
			// Request code 0 with FLAG_UPDATE_CURRENT makes every batch share one PendingIntent to
			// the receiver. It is mutable: the platform fills the transition into it.
			final PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
			final String[] requestIds = new String[geofences.size()];
			int index = 0;

			Geofence added;
			// Copies the request ids in batch order; these ids, not the triggers, are what the
			// success and failure callbacks record.
			for (Iterator iterator = geofences.iterator(); iterator.hasNext(); requestIds[index++] = added.getRequestId()) {
				added = (Geofence) iterator.next();
			}

			try {

				// The listeners run later. Each takes updateLock, so they wait while an update
				// pass still holds it.
				geofencingClient.addGeofences(requestBuilder.build(), pendingIntent).addOnSuccessListener(new OnSuccessListener<Void>() {
					@Override
					public void onSuccess(Void result) {
						GeofenceManager.this.onAddGeofencesSucceeded(requestIds);
					}
				}).addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						Logger.errorWithException("@Location.$Geofence.@Manager", "Failed add reason", e, "Loc", "Geo");
						GeofenceManager.this.onAddGeofencesFailed(requestIds);
					}
				});
			} catch (SecurityException e) {
				// A SecurityException, like any other throwable here, ends in the outer catch,
				// which logs it and clears the active flag.
				throw e;
			}
		} catch (Throwable t) {

			Logger.errorWithException("@Location.$Geofence.@Manager", "unexpected error while building geofences triggers", t, "Loc", "Geo");
			// Only the active flag is cleared; the lists stay as last saved, so the next
			// requestGeofenceUpdate can start the loop again.
			resetGeofenceState();
		}
	}

	private void resetGeofenceState() {
		synchronized (updateLock) {
			clearDeprecatedState();
		}
	}

	/**
	 * Double-checked: the unlocked read skips locking once the instance exists, and the second
	 * check under instanceLock keeps two threads from each building one. The context of the first
	 * caller is the one kept.
	 */
	public static GeofenceManager getInstance(Context context) {
		GeofenceManager current = getInstanceOrNull();
		if (current != null) {
			return current;
		} else {
			synchronized (instanceLock) {
				if (getInstanceOrNull() == null) {
					instance = new GeofenceManager(context);
				}

				return getInstanceOrNull();
			}
		}
	}

	private static GeofenceManager getInstanceOrNull() {
		return instance;
	}

	/**
	 * The failed ids are recorded with false and the current tasks are cleared, and both are saved
	 * before resetGeofenceState, which loads the state again. Saving first means the reset sees
	 * the recorded failure and only turns off the active flag.
	 */
	private void onAddGeofencesFailed(String[] ids) {
		synchronized (updateLock) {
			LocationsState locationsState = LocationPreferences.loadLocationsState(this.context);
			locationsState.addGeofences(ids, false);
			Logger.error("@Location.$Geofence.@Manager", "Adding geofences failed -> " + Arrays.asList(ids), "Loc", "Geo");
			locationsState.clearCurrentTasks();
			LocationPreferences.saveLocationsState(this.context, locationsState);
			resetGeofenceState();
		}
	}

	/**
	 * Handled like an add failure: the ids go through addGeofences with false, the current tasks
	 * are cleared and the loop stops.
	 */
	private void onRemoveGeofencesFailed(String[] ids) {
		synchronized (updateLock) {
			LocationsState locationsState = LocationPreferences.loadLocationsState(this.context);
			locationsState.addGeofences(ids, false);
			Logger.error("@Location.$Geofence.@Manager", "Removing deprecated geofences failed -> " + locationsState.getCurrentTaskIds(), "Loc", "Geo");
			locationsState.clearCurrentTasks();
			LocationPreferences.saveLocationsState(this.context, locationsState);
			resetGeofenceState();
		}
	}

	/**
	 * The ids are recorded with true and saved. performGeofenceUpdate then runs again inside the
	 * same lock to take the next batch or finish.
	 */
	private void onAddGeofencesSucceeded(String[] ids) {
		synchronized (updateLock) {
			LocationsState state = LocationPreferences.loadLocationsState(this.context);
			state.addGeofences(ids, true);
			Logger.debug("@Location.$Geofence.@Manager", "onAddGeofencesResult: adding geofences succeeded: " + Arrays.asList(ids), "Loc", "Geo");
			LocationPreferences.saveLocationsState(this.context, state);
			this.performGeofenceUpdate();
		}
	}

	/**
	 * The ids are not read here; the state's removeGeofences() applies the removal before the next
	 * pass.
	 */
	private void onRemoveGeofencesSucceeded(String[] ids) {
		synchronized (updateLock) {
			LocationsState state = LocationPreferences.loadLocationsState(this.context);
			state.removeGeofences();
			Logger.debug("@Location.$Geofence.@Manager", "onRemoveGeofencesByRequestIdsResult: removing deprecated geofences succeeded: " + state.getCurrentTaskIds(), "Loc", "Geo");
			LocationPreferences.saveLocationsState(this.context, state);
			this.performGeofenceUpdate();
		}
	}

	private boolean performGeofenceUpdate() {
		Logger.verbose("@Location.$Geofence.@Manager", "performGeofenceUpdate", "Loc", "Geo");
		synchronized (updateLock) {
			Logger.verbose("@Location.$Geofence.@Manager", "performGeofenceUpdate in sync", "Loc", "Geo");
			LocationsState state = LocationPreferences.loadLocationsState(this.context);
			// Additions come first, and removals run only once no ids wait to be added. With
			// neither list holding ids, the active flag is cleared and false is returned.
			if (state.getToAddIds().isEmpty()) {
				Logger.verbose("@Location.$Geofence.@Manager", "performGeofenceUpdate - thread: no geofences found", "Loc", "Geo");
				if (state.getToRemoveIds().isEmpty()) {
					Logger.debug("@Location.$Geofence.@Manager", "performGeofenceUpdate - thread: no deprecated geofences found - disconnecting", "Loc", "Geo");
					resetGeofenceState();
					return false;
				} else {
					Logger.verbose("@Location.$Geofence.@Manager", "performGeofenceUpdate - thread: found deprecated geofences - removing all deprecated geofences", "Loc", "Geo");
					state.markToRemoveAsCurrent();
					// Removal by resolved locations is tried first. A false result, from fewer
					// resolved locations than ids or from an exception, falls back to removing by
					// the stored ids.
					if (!this.removeGeofences(LocationManager.getLocationsByIds(this.context, state.getToRemoveIds()), state.getToRemoveIds().size())) {
						LinkedList geofenceIds = new LinkedList();
						geofenceIds.addAll(state.getToRemoveIds());
						if (!geofenceIds.isEmpty()) {
							this.removeGeofencesByIds(geofenceIds);
						} else {
							state.clearCurrentTasks();
						}
					}

					// Saved while updateLock is still held, so a callback for this request, which
					// must take the lock, cannot load the state before this save.
					LocationPreferences.saveLocationsState(this.context, state);
					return true;
				}
			} else {
				state.markToAddAsCurrent();
				// Saved before the batch, so a failure's reset of the active flag is not overwritten.
				LocationPreferences.saveLocationsState(this.context, state);
				this.addGeofences(LocationManager.getLocationsByIds(this.context, state.getToAddIds()));
				return true;
			}
		}
	}

	private boolean removeGeofences(List list, int expected) {
		try {
			Logger.verbose("@Location.$Geofence.@Manager", "removeGeofences: removing geofence trigger for: " + list, "Loc", "Geo");
			// For example, if three ids are to be removed and only two resolve, the two request
			// ids fall short of the expected 3 and false is returned.
			ArrayList requestIds = new ArrayList(list.size());
			Iterator iterator = list.iterator();

			while (iterator.hasNext()) {
				GeofenceSource location = (GeofenceSource) iterator.next();
				// Request ids are rebuilt with the same "custom_" rule used when adding, so they
				// match the registered ones.
				requestIds.add(location instanceof CustomGeofenceTrigger ? "custom_" + location.getId() : location.getId());
			}

			// An empty or partial list returns false so the caller falls back to removing by raw
			// ids.
			if (!requestIds.isEmpty() && requestIds.size() == expected) {
				final String[] idArray = (String[])requestIds.toArray(new String[requestIds.size()]);
				geofencingClient.removeGeofences(requestIds).addOnSuccessListener(new OnSuccessListener<Void>() {
					@Override
					public void onSuccess(Void result) {
						GeofenceManager.this.onRemoveGeofencesSucceeded(idArray);
					}
				}).addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						Logger.errorWithException("@Location.$Geofence.@Manager", "Failed remove reason", e, "Loc", "Geo");
						GeofenceManager.this.onRemoveGeofencesFailed(idArray);
					}
				});



				return true;
			} else {
				Logger.debug("@Location.$Geofence.@Manager", "Some or all gefences for delete were not found - deleting by ids", "Loc", "Geo");
				return false;
			}
		} catch (Exception e) {
			Logger.errorWithException("@Location.$Geofence.@Manager", "Error during remove geofences", e, "Loc", "Geo");
			return false;
		}

	}

	/**
	 * Removes geofences by their request ids.
	 * @param ids List<String> - a list of IDs to remove
	 * Used when not all stored geofences could be resolved for removal.
	 */
	private void removeGeofencesByIds(List ids) {
		// An exception here is only logged; the active flag and the saved state are left
		// unchanged.
		try {
			Logger.verbose("@Location.$Geofence.@Manager", "removeGeofences: removing geofence trigger for ids: " + ids, "Loc", "Geo");
			final String[] idList = (String[]) ids.toArray(new String[ids.size()]);
			geofencingClient.removeGeofences(ids).addOnSuccessListener(new OnSuccessListener<Void>() {
				@Override
				public void onSuccess(Void result) {
					GeofenceManager.this.onRemoveGeofencesSucceeded(idList);
				}
			}).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					Logger.errorWithException("@Location.$Geofence.@Manager", "Failed remove reason", e, "Loc", "Geo");
					GeofenceManager.this.onRemoveGeofencesFailed(idList);
				}
			});


		} catch (Exception e) {
			Logger.errorWithException("@Location.$Geofence.@Manager", "Error during remove geofences by ids", e, "Loc", "Geo");
		}


	}


	/**
	 * Only the active flag is turned off. Callers already hold updateLock.
	 */
	private void clearDeprecatedState() {
		LocationsState locationsState = LocationPreferences.loadLocationsState(this.context);
		locationsState.setActive(false);
		LocationPreferences.saveLocationsState(this.context, locationsState);
	}

	/**
	 * Starts the loop only when it is not already running and there is work. For example, with the
	 * flag off and two ids to add, the flag is set and saved and one pass registers both; a call
	 * made before the loop ends finds the flag set and returns.
	 */
	public void requestGeofenceUpdate() {
		synchronized (updateLock) {
			LocationsState locationsState = LocationPreferences.loadLocationsState(this.context);
			if (!locationsState.isActive() && (!locationsState.getToAddIds().isEmpty() || !locationsState.getToRemoveIds().isEmpty())) {
				locationsState.setActive(true);
				LocationPreferences.saveLocationsState(this.context, locationsState);
				this.performGeofenceUpdate();
			}
		}
	}
}
