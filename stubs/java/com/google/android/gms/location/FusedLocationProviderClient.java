package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for Play services' fused location provider. It keeps each application's location
 * requests (by PendingIntent) and last fix; deliverLocation plays the device's part of reporting
 * a new fix, sent to every request whose smallest displacement it exceeds.
 */
public class FusedLocationProviderClient {
    private static final Map<Context, Map<PendingIntent, Request>> requests = new WeakHashMap<Context, Map<PendingIntent, Request>>();
    private static final Map<Context, Location> lastLocations = new WeakHashMap<Context, Location>();

    private final Context context;

    private static final class Request {
        final LocationRequest request;
        Location lastSent;

        Request(LocationRequest request) {
            this.request = request;
        }
    }

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    private static Map<PendingIntent, Request> of(Context context) {
        Map<PendingIntent, Request> own = requests.get(context.getApplicationContext());
        if (own == null) {
            own = new LinkedHashMap<PendingIntent, Request>();
            requests.put(context.getApplicationContext(), own);
        }
        return own;
    }

    private void checkPermission() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Location updates need a location permission");
        }
    }

    /**
     * Replaces an earlier request with the same PendingIntent.
     *
     * @throws SecurityException without a location permission
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent pendingIntent) {
        checkPermission();
        synchronized (requests) {
            of(context).put(pendingIntent, new Request(request));
        }
        TaskCompletionSource<Void> result = new TaskCompletionSource<Void>();
        result.setResult(null);
        return result.getTask();
    }

    /**
     * Completes with the last delivered fix, null if there is none yet.
     */
    public Task<Location> getLastLocation() {
        checkPermission();
        TaskCompletionSource<Location> result = new TaskCompletionSource<Location>();
        synchronized (requests) {
            result.setResult(lastLocations.get(context));
        }
        return result.getTask();
    }

    /**
     * A new fix of the device: it becomes the last location and is filled into the PendingIntent
     * of every request it moved at least the smallest displacement from the fix last sent there.
     */
    public static void deliverLocation(Context context, Location location) throws PendingIntent.CanceledException {
        Map<PendingIntent, Request> targets = new LinkedHashMap<PendingIntent, Request>();
        synchronized (requests) {
            lastLocations.put(context.getApplicationContext(), location);
            for (Map.Entry<PendingIntent, Request> entry : of(context).entrySet()) {
                Request request = entry.getValue();
                if (request.lastSent == null || request.lastSent.distanceTo(location) >= request.request.getSmallestDisplacement()) {
                    request.lastSent = location;
                    targets.put(entry.getKey(), request);
                }
            }
        }
        for (PendingIntent pendingIntent : targets.keySet()) {
            ArrayList<Location> locations = new ArrayList<Location>();
            locations.add(location);
            Intent fillIn = new Intent();
            fillIn.putParcelableArrayListExtra(LocationResult.EXTRA_LOCATIONS, locations);
            pendingIntent.send(context, 0, fillIn);
        }
    }
}
