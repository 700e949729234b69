package com.google.android.gms.location;

import android.content.Context;

/** Stand-in for Play services' entry point to the location APIs. */
public class LocationServices {

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context);
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
