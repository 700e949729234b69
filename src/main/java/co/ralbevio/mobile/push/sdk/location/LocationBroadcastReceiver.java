package co.ralbevio.mobile.push.sdk.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import app.mce.BroadcastAction;
import app.mce.EventDispatcher;
import app.mce.SdkConfiguration;
import app.net.Logger;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

/**
 * Receives the device's location updates and feeds each fix to the location support.
 */
public class LocationBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "@Location.@Receiver";

	/**
	 * Maps a configured priority name (HIGH_ACCURACY, BALANCED_POWER_ACCURACY, LOW_POWER or
	 * NO_POWER, in any case, optionally with a PRIORITY_ prefix) to the location request priority.
	 * Returns -1 for a missing, empty or unknown name, which keeps the request's default priority.
	 */
	public static int parsePriority(String name) {
		String priority = name == null ? "" : name.toUpperCase(Locale.US);
		if (priority.startsWith("PRIORITY_")) {
			priority = priority.substring(9);
		}
		switch (priority) {
			case "HIGH_ACCURACY":
				return LocationRequest.PRIORITY_HIGH_ACCURACY;
			case "BALANCED_POWER_ACCURACY":
				return LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
			case "LOW_POWER":
				return LocationRequest.PRIORITY_LOW_POWER;
			case "NO_POWER":
				return LocationRequest.PRIORITY_NO_POWER;
			default:
				return -1;
		}
	}

	/**
	 * Starts location updates to this receiver with the request settings kept by
	 * LocationPreferences.setRequestConfiguration. A new request replaces the previous one.
	 */
	public static void requestLocationUpdates(Context context) {
		SdkConfiguration.LocationConfiguration.RequestConfiguration configuration = LocationPreferences.getRequestConfiguration(context);
		LocationRequest request = LocationRequest.create().setInterval(configuration.getInterval())
				.setFastestInterval(configuration.getFastestInterval())
				.setSmallestDisplacement(configuration.getSmallestDisplacement());
		if (configuration.getPriority() != -1) {
			request.setPriority(configuration.getPriority());
		}
		// Mutable: the platform fills the fixes into it.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, LocationBroadcastReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		try {
			LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(request, pendingIntent);
			LocationPreferences.setLocationRequested(context, true);
			Logger.debug(TAG, "Requested location updates: " + request, "Loc");
		} catch (SecurityException e) {
			Logger.error(TAG, "Location updates not permitted", e, "Loc");
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		LocationResult result = LocationResult.extractResult(intent);
		Location location = result != null ? result.getLastLocation() : null;
		if (location == null) {
			Logger.warn(TAG, "Location update without a location: " + intent, "Loc");
			return;
		}
		onLocation(context, location);
	}

	/**
	 * A new fix: exits seen from it are reported, the tracked region moves around it and the app
	 * gets a LOCATION_UPDATE broadcast. Without a reference area, or once the fix is more than half
	 * the area's radius from where it was made, a new area is made around the fix (its centre, as
	 * the server sees it, moved by a tenth of the radius) and synced; the sync then builds the
	 * region.
	 */
	static void onLocation(Context context, Location location) {
		Logger.debug(TAG, "New location " + location, "Loc");
		GeofenceState.getInstance(context).normalize(location);

		LocationPreferences.ReferenceArea area = LocationPreferences.loadReferenceArea(context);
		if (area == null || area.getRealLocation() == null || area.getRealLocation().distanceTo(location) > area.getRadius() / 2) {
			int radius = LocationPreferences.getRefAreaRadius(context);
			LocationPreferences.saveReferenceArea(context, new LocationPreferences.ReferenceArea(GeoUtils.fuzzLocation(location, radius / 10), location, radius, new Date(0)));
			LocationManager.verifyLocations(context, true);
		} else {
			LocationManager.registerNearbyLocations(context, location);
		}

		try {
			Bundle extras = new Bundle();
			extras.putString("co.ralbevio.mobile.push.sdk.LOCATION", GeoUtils.locationToJson(location).toString());
			EventDispatcher.dispatch(context, BroadcastAction.LOCATION_UPDATE, extras, null);
		} catch (JSONException e) {
			Logger.error(TAG, "Failed to broadcast location " + location, e, "Loc");
		}
	}
}
