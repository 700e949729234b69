/*
 * Turns geofence transition broadcasts from Play services into location events and app broadcasts.
 * onReceive reads the event, then looks up each triggering geofence's tracked state in the shared
 * GeofenceState instance. Only three cases change that state and go on: an enter while not
 * entered, an exit while entered, or a first dwell. Each such transition is buffered through
 * LocationEventsIntentService.sendLocationEvent and then dispatched to the app, with the geofence
 * as JSON, through EventDispatcher.
 */
package co.ralbevio.mobile.push.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import app.mce.BroadcastAction;
import app.mce.EventDispatcher;
import app.net.Logger;
import geo.GeofenceParser;
import locations.TrackedGeofence;

import org.json.JSONException;

/**
 * Receives the geofence transitions of the geofences GeofenceManager registered. Each transition
 * that changes a tracked geofence's state is recorded in GeofenceState, sent as a location event
 * and broadcast to the app; a repeated one (e.g. an exit already seen from a fix) is dropped.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "@Location.$Geofence.@Receiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		GeofencingEvent event = GeofencingEvent.fromIntent(intent);
		// fromIntent gives null when the intent carries no geofencing data, so such intents are
		// logged and dropped.
		if (event == null) {
			Logger.error(TAG, "Intent without a geofencing event: " + intent, "Loc", "Geo");
			return;
		}
		int transition = event.getGeofenceTransition();
		GeofenceState state = GeofenceState.getInstance(context);
		// One event can name several geofences; each continue below skips only the current one.
		for (Geofence triggering : event.getTriggeringGeofences()) {
			String requestId = triggering.getRequestId();
			TrackedGeofence geofence = state.getGeofence(requestId);
			String name;
			BroadcastAction action;
			if (geofence == null) {
				Logger.warn(TAG, "Transition " + transition + " of untracked geofence " + requestId, "Loc", "Geo");
				continue;
			} else if (transition == Geofence.GEOFENCE_TRANSITION_ENTER && !geofence.isEntered()) {
				// The state is written before the event is sent, so the same transition delivered
				// again falls into the final else branch.
				state.setGeofenceEntered(requestId, true);
				name = "enter";
				action = BroadcastAction.GEOFENCE_ENTRY;
			} else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT && geofence.isEntered()) {
				state.setGeofenceEntered(requestId, false);
				name = "exit";
				action = BroadcastAction.GEOFENCE_EXIT;
			} else if (transition == Geofence.GEOFENCE_TRANSITION_DWELL && !geofence.isDwelled()) {
				// Nothing in this method clears the dwelled flag, so dwell is reported at most
				// once per geofence here.
				state.setGeofenceDwelled(requestId);
				name = "dwell";
				action = BroadcastAction.GEOFENCE_DWELL;
			} else {
				Logger.debug(TAG, "Transition " + transition + " already reported for " + geofence, "Loc", "Geo");
				continue;
			}

			String type = "geofence";
			String id = requestId;
			// A custom_ prefix selects type custom and its 7 characters are removed, e.g.
			// custom_42 becomes type custom, id 42; any other id keeps its full text with type
			// geofence.
			if (id.startsWith("custom_")) {
				type = "custom";
				id = id.substring(7);
			}
			LocationEventsIntentService.sendLocationEvent(context, type, id, name);
			// A JSON failure skips only the app broadcast; the location event was already buffered
			// above.
			try {
				Bundle extras = new Bundle();
				extras.putString("co.ralbevio.mobile.push.sdk.GEOFENCE", GeofenceParser.toJson(geofence).toString());
				EventDispatcher.dispatch(context, action, extras, null);
			} catch (JSONException e) {
				Logger.error(TAG, "Failed to broadcast " + name + " of " + geofence, e, "Loc", "Geo");
			}
		}
	}
}
