package co.ralbevio.mobile.push.sdk.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import app.net.Logger;

/**
 * Retrieves the device location for the location support: requests location updates if they were
 * never requested, and hands the last known fix to LocationBroadcastReceiver. Both calls to the
 * location provider complete asynchronously, so it needs no service of its own.
 */
public abstract class LocationRetrieveService {

	/**
	 * @param force request location updates even if they were requested before
	 */
	public static void start(final Context context, boolean force) {
		if (force || !LocationPreferences.isLocationRequested(context)) {
			LocationBroadcastReceiver.requestLocationUpdates(context);
		}
		try {
			LocationServices.getFusedLocationProviderClient(context).getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
				@Override
				public void onSuccess(Location location) {
					if (location != null) {
						LocationBroadcastReceiver.onLocation(context, location);
					}
				}
			});
		} catch (SecurityException e) {
			Logger.error("LocationRetrieveService", "Location not permitted", e, "Loc");
		}
	}
}
