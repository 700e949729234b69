package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' GeofencingEvent: the transition that GeofencingClient.fireTransition
 * filled into a geofencing PendingIntent.
 */
public class GeofencingEvent {
    static final String EXTRA_TRANSITION = "gms.geofencing.transition";
    static final String EXTRA_IDS = "gms.geofencing.ids";

    private final int transition;
    private final List<Geofence> geofences;

    private GeofencingEvent(int transition, List<Geofence> geofences) {
        this.transition = transition;
        this.geofences = geofences;
    }

    /**
     * @return null when the intent carries no transition (e.g. it reached the receiver through an
     * immutable PendingIntent, which takes no fill-in)
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_TRANSITION)) {
            return null;
        }
        List<Geofence> geofences = new ArrayList<Geofence>();
        for (String id : intent.getStringArrayListExtra(EXTRA_IDS)) {
            geofences.add(new Geofence.Builder().setRequestId(id).build());
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1), geofences);
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return geofences;
    }
}
