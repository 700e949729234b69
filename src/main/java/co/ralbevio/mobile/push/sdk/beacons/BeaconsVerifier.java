package co.ralbevio.mobile.push.sdk.beacons;

import android.content.Context;

import co.ralbevio.mobile.push.sdk.location.LocationPreferences;

import beacon.BeaconScanScheduler;

/**
 * Makes sure the scan chain runs while the tracked region holds iBeacons: starts it, or restarts
 * it when it stopped long ago (BeaconScanJob.startBluetoothScanning).
 */
public class BeaconsVerifier {
    public static void verify(Context context) {
        if (LocationPreferences.isLocationsEnabled(context)
                && !LocationPreferences.loadLocationsState(context).getTrackedIBeacons().isEmpty()
                && BeaconScanScheduler.isEnabled(context)) {
            BeaconScanJob.startBluetoothScanning(context);
        }
    }
}
