/*
 * Defines an iBeacon location: the geofence data of GeoLocation plus a proximity UUID, a major
 * value and a minor value. Equality and hashing use only these three values, and the UUID is
 * compared without regard to case. A detected beacon therefore matches its configured location
 * whatever their other fields hold.
 */
package co.ralbevio.mobile.push.sdk.beacons;

import geo.GeoLocation;

/**
 * An iBeacon location, identified by its proximity UUID, major and minor values.
 */
public class Beacon extends GeoLocation {
    protected String proximityUuid;
    protected int major;
    protected int minor;

    /**
     * Package-private so BeaconJson can create an empty instance and then fill every field from
     * JSON.
     */
    Beacon() {
        super(null, 0.0F, 0.0F, 1000, -1);
    }

    public Beacon(String proximityUUID, int major, int minor) {
        super(null, 0.0F, 0.0F, 0, -1);
        this.proximityUuid = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    public Beacon(String id, String proximityUUID, int major, int minor, float latitude, float longitude, int dwell) {
        super(id, latitude, longitude, 1000, dwell);
        this.proximityUuid = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Any Beacon passes this test, including a TrackedBeacon, so a TrackedBeacon and a plain
        // Beacon with the same UUID, major and minor are equal; BeaconDetector relies on this to
        // find a detected beacon in the configured location list.
        if ((o == null) || ((getClass() != o.getClass()) && !(o instanceof Beacon))) return false;
        Beacon beacon = (Beacon) o;
        if (major != beacon.major) return false;
        if (minor != beacon.minor) return false;
        return proximityUuid.equalsIgnoreCase(beacon.proximityUuid);
    }

    @Override
    public int hashCode() {
        // Upper-casing keeps the hash in line with the case-insensitive equals, so "abc" and "ABC"
        // hash alike.
        int hashCode =  this.proximityUuid.toUpperCase().hashCode();
        hashCode = 31 * hashCode + major;
        hashCode = 31 * hashCode + minor;
        return hashCode;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    void setMajor(int major) {
        this.major = major;
    }

    void setMinor(int minor) {
        this.minor = minor;
    }

    void setProximityUuid(String proximityUuid) {
        this.proximityUuid = proximityUuid;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("IBeacon{");
        sb.append("proximityUUID='").append(proximityUuid).append('\'');
        sb.append(", major=").append(major);
        sb.append(", minor=").append(minor);
        sb.append(", location=").append(super.toString());
        sb.append('}');
        return sb.toString();
    }
}
