package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for Play services' geofencing client. It keeps the geofences each application added,
 * with their PendingIntent, as the platform does; fireTransition plays the platform's part of
 * reporting a transition to that PendingIntent.
 */
public class GeofencingClient {
    private static final Map<Context, Map<String, Registration>> registered = new WeakHashMap<Context, Map<String, Registration>>();

    private final Context context;

    private static final class Registration {
        final Geofence.Region geofence;
        final PendingIntent intent;

        Registration(Geofence.Region geofence, PendingIntent intent) {
            this.geofence = geofence;
            this.intent = intent;
        }
    }

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    private static Map<String, Registration> of(Context context) {
        Map<String, Registration> geofences = registered.get(context.getApplicationContext());
        if (geofences == null) {
            geofences = new LinkedHashMap<String, Registration>();
            registered.put(context.getApplicationContext(), geofences);
        }
        return geofences;
    }

    /**
     * Adds or replaces (by request id) the request's geofences.
     *
     * @throws SecurityException without the fine location permission
     */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Geofencing needs " + Manifest.permission.ACCESS_FINE_LOCATION);
        }
        synchronized (registered) {
            for (Geofence geofence : request.getGeofences()) {
                of(context).put(geofence.getRequestId(), new Registration((Geofence.Region) geofence, pendingIntent));
            }
        }
        TaskCompletionSource<Void> result = new TaskCompletionSource<Void>();
        result.setResult(null);
        return result.getTask();
    }

    /**
     * Unknown ids are ignored.
     */
    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (registered) {
            of(context).keySet().removeAll(requestIds);
        }
        TaskCompletionSource<Void> result = new TaskCompletionSource<Void>();
        result.setResult(null);
        return result.getTask();
    }

    /**
     * The request ids of the application's geofences.
     */
    public static List<String> getRegisteredIds(Context context) {
        synchronized (registered) {
            return new ArrayList<String>(of(context).keySet());
        }
    }

    /**
     * Reports a transition (Geofence.GEOFENCE_TRANSITION_*) of the given geofences: each PendingIntent gets the ids of its geofences that asked for that transition,
     * filled into its intent. Unknown ids are ignored.
     */
    public static void fireTransition(Context context, int transition, String... requestIds) throws PendingIntent.CanceledException {
        Map<PendingIntent, ArrayList<String>> byIntent = new LinkedHashMap<PendingIntent, ArrayList<String>>();
        synchronized (registered) {
            for (String id : requestIds) {
                Registration registration = of(context).get(id);
                if (registration != null && (registration.geofence.transitionTypes & transition) != 0) {
                    if (!byIntent.containsKey(registration.intent)) {
                        byIntent.put(registration.intent, new ArrayList<String>());
                    }
                    byIntent.get(registration.intent).add(id);
                }
            }
        }
        for (Map.Entry<PendingIntent, ArrayList<String>> entry : byIntent.entrySet()) {
            Intent fillIn = new Intent();
            fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
            fillIn.putStringArrayListExtra(GeofencingEvent.EXTRA_IDS, entry.getValue());
            entry.getKey().send(context, 0, fillIn);
        }
    }
}
