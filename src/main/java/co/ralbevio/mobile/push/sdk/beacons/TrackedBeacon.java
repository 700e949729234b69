/*
 * Extends Beacon with the data of one sighting: signal strength, transmit power and the time that
 * starts dwell timing. Equality is inherited, so these fields never make two sightings of the same
 * beacon differ.
 */
package co.ralbevio.mobile.push.sdk.beacons;

import java.util.Date;

/**
 * Tracks a beacon detection.
 */
public class TrackedBeacon extends Beacon {
    /**
     * BeaconDetector stores -1 here once dwell has been reported for the current stay.
     */
    protected long firstDetectionTime;
    protected int rssi;
    protected int txPower;

    public TrackedBeacon(String proximityUUID, int major, int minor, int rssi, int txPower, long firstDetectionTime) {
        super(proximityUUID, major, minor);
        this.rssi = rssi;
        this.txPower = txPower;
        this.firstDetectionTime = firstDetectionTime;
    }

    public TrackedBeacon() {
        super();
    }

    public long getFirstDetectionTime() {
        return firstDetectionTime;
    }

    public int getRssi() {
        return rssi;
    }

    public int getTxPower() {
        return txPower;
    }

    public void setFirstDetectionTime(long firstDetectionTime) {
        this.firstDetectionTime = firstDetectionTime;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public String toString() {
        return super.toString() + " first detection time: " + new Date(firstDetectionTime);
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    //Copies the location fields of the given beacon
    void copyFrom(Beacon beacon) {
        // UUID, major, minor and the detection fields are left alone, so equality and the sighting
        // data stay unchanged.
        this.latitude = beacon.getLatitude();
        this.longitude = beacon.getLongitude();
        this.radius = beacon.getRadius();
        this.dwell = beacon.getDwell();
        this.id = beacon.getId();
    }
}
