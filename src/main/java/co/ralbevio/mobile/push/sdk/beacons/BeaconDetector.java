/*
 * Receives Bluetooth scan callbacks and picks out iBeacon advertisements whose proximity UUID
 * matches the one stored by BeaconScanScheduler. Each match that also fits a configured tracked
 * location turns into enter, dwell and exit events, sent through LocationEventsIntentService and
 * as a broadcast carrying the beacon as JSON. onScanResult records what the current scan sees in
 * scannedBeacons and updates trackedBeacons, the set carried over from earlier scans and saved
 * back to BeaconScanScheduler. onScanEnded then reports exits and makes the current scan's set the
 * new tracked set.
 */
package co.ralbevio.mobile.push.sdk.beacons;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;

import co.ralbevio.mobile.push.sdk.location.LocationEventsIntentService;
import co.ralbevio.mobile.push.sdk.location.LocationManager;
import co.ralbevio.mobile.push.sdk.location.LocationPreferences;

import app.mce.EventDispatcher;
import app.mce.BroadcastAction;
import beacon.BeaconScanScheduler;
import app.net.Logger;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * Detect raw BLE advertisement data and decide if the Bluetooth device is an iBeacon or not.
 * If yes then an intent is generated and sent out.
 */

public class BeaconDetector implements MceBluetoothScanner.ScanListener {
    final private static char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
            'b', 'c', 'd', 'e', 'f'};

    private Context context;

    //tracked beacons that have been detected in the past
    private Set<TrackedBeacon> trackedBeacons;
    //beacons detected in the current scan
    private Set<TrackedBeacon> scannedBeacons;

    /**
     * The tracked set is restored from storage here because BeaconScanJob builds a new detector
     * for every scan, so detections pass from one scan to the next only through
     * BeaconScanScheduler.
     */
    public BeaconDetector(Context context) {
        this.context = context;
        this.trackedBeacons = BeaconScanScheduler.loadTrackedBeacons(context);
        this.scannedBeacons = new HashSet<>();
    }

    /**
     * Parses raw Bluetooth advertisement bytes to retrieve the Beacon details.
     */
    private TrackedBeacon parseBeacon(int offset, byte[] scanRecord, int rssi) {
        // Reads the record at the offset found by findIBeaconOffset: the UUID is bytes offset+4 to
        // offset+19, and major and minor are big-endian pairs at offset+20 and offset+22; for
        // example bytes 0x01, 0x02 give 1 * 256 + 2 = 258.
        int major = (scanRecord[offset + 20] & 0xff) * 0x100 + (scanRecord[offset + 21] & 0xff);
        int minor = (scanRecord[offset + 22] & 0xff) * 0x100 + (scanRecord[offset + 23] & 0xff);
        // Without a mask the byte keeps its sign, so 0xC5 becomes -59 rather than 197.
        int txPower = scanRecord[offset + 24]; // this one is signed
        byte[] proximityUuidBytes = new byte[16];
        System.arraycopy(scanRecord, offset + 4, proximityUuidBytes, 0, 16);
        String uuidString = toUuidString(proximityUuidBytes);
        return new TrackedBeacon(uuidString, major, minor, rssi, txPower, System.currentTimeMillis());
    }

    //precondition: scanRecord is not null
    private int findIBeaconOffset(byte[] scanRecord) {
        // Tries start positions 2 to 5 and accepts the first where the bytes at startByte+2 and
        // startByte+3 are 0x02 and 0x15; the length check ends the loop before parseBeacon could
        // read past offset+24, so a 27-byte record allows only start 2 and a 30-byte record allows
        // all four.
        for (int startByte = 2; startByte <= 5; startByte++) {
            if (scanRecord.length <= startByte + 24) {
                break;
            }
            if (((scanRecord[startByte + 2] & 0xff) == 0x02)
                    && ((scanRecord[startByte + 3] & 0xff) == 0x15)) {
                return startByte;
            }
        }
        return -1;
    }

    /**
     * A linear search that returns the stored instance, not the argument, because the caller needs
     * the element that holds the earlier detection time and dwell, which a contains check cannot
     * give.
     */
    private TrackedBeacon findTracked(TrackedBeacon beacon) {
        for (TrackedBeacon tracked : trackedBeacons) {
            if (tracked.equals(beacon)) return tracked;
        }
        return null;
    }

    private String toUuidString(byte[] bytes) {
        // Each byte becomes two lowercase hex digits, high nibble first, giving 32 characters that
        // are then split 8-4-4-4-12 with dashes into the 36-character UUID form.
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        String raw = new String(hexChars);
        return raw.substring(0, 8) + "-" + raw.substring(8, 12) + "-" + raw.substring(12, 16) + "-" +
                raw.substring(16, 20) + "-" + raw.substring(20, 32);
    }

    @Override
    public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // With locations disabled the callback returns at once, so no events fire and neither set
        // changes.
        if (!LocationPreferences.isLocationsEnabled(context))
            return;

        int startByte = findIBeaconOffset(scanRecord);
        if (startByte != -1) {
            TrackedBeacon beacon = parseBeacon(startByte, scanRecord, rssi);
            //don't track beacon with different proximity uuid
            String trackedProximityUuid = BeaconScanScheduler.getUuid(context);
            // Ignoring case lets a stored UUID written in upper case still match the lowercase
            // string from toUuidString.
            if (!beacon.getProximityUuid().equalsIgnoreCase(trackedProximityUuid)) return;
            Logger.v("@Location.@IBeacon.@Detector", "[qamark] iBeacons Detected: " + beacon, "Bcn");
            // First sighting in this scan: match it to a configured location, then decide between
            // an enter event and dwell timing; later sightings in the same scan go to the
            // simple-dwell branch below.
            if (!scannedBeacons.contains(beacon)) {
                List trackedGeofences = new LinkedList<>();
                // If the configured locations cannot be loaded, the list stays empty and the
                // beacon is treated as unconfigured.
                try {
                    trackedGeofences = LocationManager.getLocationsByIds(context, LocationPreferences.loadLocationsState(context).getTrackedIBeacons());
                } catch (Exception e) {
                    Logger.e("@Location.@IBeacon.@Detector", "Failed to get tracked beacons");
                }
                //match locations to beacon data
                int beaconIndex = trackedGeofences.indexOf(beacon);
                Beacon configured = null;
                if (beaconIndex >= 0) {
                    configured = (Beacon) trackedGeofences.get(beaconIndex);
                }
                // A beacon with no configured location is neither tracked nor added to
                // scannedBeacons, so it produces no events.
                if(configured != null) {
                    // Copies id, dwell and location so the events and the dwell check below use
                    // the configured values.
                    beacon.copyFrom(configured);
                    // Not seen in any earlier scan since its last exit, so this is an entry, and
                    // its detection time starts the dwell clock.
                    if (!trackedBeacons.contains(beacon)) {
                        Logger.d("@Location.@IBeacon.@Detector", "[qamark] New tracked IBeacon detected " + beacon + " [" + this + "]", "Bcn");
                        LocationEventsIntentService.sendLocationEvent(context, "ibeacon", beacon.getId(), "enter");
                        try {
                            Bundle extra = new Bundle();
                            extra.putString("co.ralbevio.mobile.push.sdk.IBEACON", BeaconJson.toJsonBeacon(beacon).toString());
                            EventDispatcher.sendBroadcast(context, BroadcastAction.IBEACON_ENTRY, extra, null);
                        } catch (JSONException ignore) {
                        }
                        trackedBeacons.add(beacon);
                        BeaconScanScheduler.saveTrackedBeacons(context, trackedBeacons);
                    } else {
                        TrackedBeacon trackedBeacon = findTracked(beacon);
                        if (trackedBeacon != null) {
                            // A first detection time of -1 means dwell was already reported for
                            // this stay, so no further dwell event is sent until the beacon exits
                            // and enters again.
                            if (trackedBeacon.getFirstDetectionTime() != -1) {
                                Logger.d("@Location.@IBeacon.@Detector", "[qamark] Previous detection of " + beacon + " is " + trackedBeacon, "Bcn");
                                // The interval runs from the stored first detection to now; with a
                                // dwell of 30 the threshold is 30000 ms, so an interval of 20000
                                // keeps waiting and one of 35000 fires the dwell event.
                                long interval = beacon.getFirstDetectionTime() - trackedBeacon.getFirstDetectionTime();
                                Logger.d("@Location.@IBeacon.@Detector", "[qamark] Previous detection interval is " + interval + "(dwell time in seconds is " + beacon.getDwell() * 1000 + ")", "Bcn");
                                if (interval < (beacon.getDwell() * 1000)) {
                                    Logger.d("@Location.@IBeacon.@Detector", "[qamark] Dwell not detected for " + beacon + " interval is " + interval + " dwell time is " + beacon.getDwell() * 1000, "Bcn");
                                    // Carrying the old start time onto the new beacon keeps the
                                    // clock running across scans instead of restarting it.
                                    beacon.setFirstDetectionTime(trackedBeacon.getFirstDetectionTime());
                                } else {
                                    Logger.d("@Location.@IBeacon.@Detector", "[qamark] Dwell detected for " + beacon, "Bcn");
                                    LocationEventsIntentService.sendLocationEvent(context, "ibeacon", beacon.getId(), "dwell");
                                    try {
                                        Bundle extra = new Bundle();
                                        extra.putString("co.ralbevio.mobile.push.sdk.IBEACON", BeaconJson.toJsonTrackedBeacon(trackedBeacon).toString());
                                        EventDispatcher.sendBroadcast(context, BroadcastAction.IBEACON_DWELL, extra, null);
                                    } catch (JSONException ignore) {
                                    }
                                    beacon.setFirstDetectionTime(-1);
                                }
                            } else {
                                beacon.setFirstDetectionTime(-1);
                            }
                            // save the latest info in case dwell is set back to -1
                            trackedBeacons.remove(trackedBeacon);
                            trackedBeacons.add(beacon);
                            BeaconScanScheduler.saveTrackedBeacons(context, trackedBeacons);
                        }
                    }
                    if (!scannedBeacons.contains(beacon)) {
                        scannedBeacons.add(beacon);
                        Logger.d("@Location.@IBeacon.@Detector", "Existing iBeacon Detected on scan: " + beacon + " [" + this + "]", "Bcn");
                    }
                }
            } else {
                //simple dwell
                TrackedBeacon trackedBeacon = findTracked(beacon);
                // Repeat sighting within the same scan: the parsed beacon never had copyFrom
                // applied, so dwell and id come from the tracked entry stored at the first
                // sighting, and on a dwell that entry's time is set to -1 in place, which leaves
                // its place in the set unchanged because hashing ignores detection fields.
                if (trackedBeacon != null && trackedBeacon.getFirstDetectionTime() != -1) {
                    Logger.d("@Location.@IBeacon.@Detector", "[qamark] Previous detection (in scan) of " + beacon + " is " + trackedBeacon, "Bcn");
                    long interval = beacon.getFirstDetectionTime() - trackedBeacon.getFirstDetectionTime();
                    Logger.d("@Location.@IBeacon.@Detector", "[qamark] Previous detection (in scan) interval is " + interval + "(dwell time in seconds is " + (trackedBeacon.getDwell() * 1000) + ")", "Bcn");
                    if (interval >= (trackedBeacon.getDwell() * 1000)) {
                        Logger.d("@Location.@IBeacon.@Detector", "[qamark] Dwell detected for " + beacon, "Bcn");
                        LocationEventsIntentService.sendLocationEvent(context, "ibeacon", trackedBeacon.getId(), "dwell");
                        try {
                            Bundle extra = new Bundle();
                            extra.putString("co.ralbevio.mobile.push.sdk.IBEACON", BeaconJson.toJsonTrackedBeacon(trackedBeacon).toString());
                            EventDispatcher.sendBroadcast(context, BroadcastAction.IBEACON_DWELL, extra, null);
                        } catch (JSONException ignore) {
                        }
                        trackedBeacon.setFirstDetectionTime(-1);
                        BeaconScanScheduler.saveTrackedBeacons(context, trackedBeacons);
                    } else {
                        Logger.d("@Location.@IBeacon.@Detector", "[qamark] Dwell not detected for " + beacon + " interval is " + interval + " dwell time is " + beacon.getDwell() * 1000, "Bcn");
                    }
                }
            }
        } else {
            Logger.v("@Location.@IBeacon.@Detector", "Not iBeacon data", "Bcn");
        }
    }

    @Override
    public void onScanEnded(boolean finished) {
        if (!LocationPreferences.isLocationsEnabled(context))
            return;

        Logger.d("@Location.@IBeacon.@Detector", "[qamark] IBeacon scan ended " + finished + " " + scannedBeacons + " [" + this + "]", "Bcn");
        // Only a scan that reports finished settles exits; otherwise both sets stay as they are.
        if (finished) {
            for (TrackedBeacon beacon : trackedBeacons) {
                // Tracked beacons not seen in this scan get an exit event, including ones whose
                // configured location is no longer listed, since those were never added to
                // scannedBeacons.
                if (!scannedBeacons.contains(beacon)) {
                    Logger.d("@Location.@IBeacon.@Detector", "[qamark] IBeacon removal detected " + beacon + " [" + this + "]", "Bcn");

                    LocationEventsIntentService.sendLocationEvent(context, "ibeacon", beacon.getId(), "exit");
                    try {
                        Bundle extra = new Bundle();
                        extra.putString("co.ralbevio.mobile.push.sdk.IBEACON", BeaconJson.toJsonBeacon(beacon).toString());
                        EventDispatcher.sendBroadcast(context, BroadcastAction.IBEACON_EXIT, extra, null);
                    } catch (JSONException e) {
                    }

                }
            }
            // The seen set replaces the tracked set whole, so exited beacons drop out and the next
            // sighting counts as a new entry.
            trackedBeacons = scannedBeacons;
            scannedBeacons = new HashSet<>();
            BeaconScanScheduler.saveTrackedBeacons(context, trackedBeacons);
        }
    }

    @Override
    public void onScanStarted() {
        if (!LocationPreferences.isLocationsEnabled(context))
            return;

        Logger.d("@Location.@IBeacon.@Detector", "[qamark] New IBeacon scan [" + this + "]", "Bcn");
        // This callback only loads and logs the tracked locations and the last scan's beacons; it
        // changes no state.
        List trackedGeofences = new LinkedList<>();
        Logger.d("@Location.@IBeacon.@Detector", "[qamark] Tracked UUID: " + BeaconScanScheduler.getUuid(context) + " [" + this + "]", "Bcn");
        try {
            trackedGeofences = LocationManager.getLocationsByIds(context, LocationPreferences.loadLocationsState(context).getTrackedIBeacons());
            Logger.d("@Location.@IBeacon.@Detector", "[qamark] Tracked iBeacons: " + trackedGeofences, "Bcn");
        } catch (Exception e) {
            Logger.w("@Location.@IBeacon.@Detector", "Failed to get tracked beacons", "Bcn");
        }
        Logger.d("@Location.@IBeacon.@Detector", "[qamark] Last scan iBeacons: " + trackedBeacons, "Bcn");
    }
}
