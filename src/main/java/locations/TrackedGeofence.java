/*
 * Adds tracking state to a GeoLocation: flags for entered, dwelled, active and on device, plus an
 * enter time. The constructor sets the first three flags, while on device starts false and the
 * enter time starts at -1 until a setter changes them. The fields are plain mutable values with no
 * checks between them.
 */
package locations;

import geo.GeoLocation;

/**
 * A geofence of the tracked region with its state: entered, dwelled, active (part of the region)
 * and on device (registered with the platform). The enter time is -1 while outside.
 */
public class TrackedGeofence extends GeoLocation {
    private boolean entered;
    private boolean dwelled;
    private boolean active;
    private boolean onDevice;
    /**
     * -1 marks that no entry is recorded; it is a marker, not a timestamp.
     */
    private long enterTime = -1;

    public TrackedGeofence(String id, float latitude, float longitude, int radius, int dwellTime, boolean entered, boolean dwelled, boolean active) {
        super(id, latitude, longitude, radius, dwellTime);
        this.entered = entered;
        this.dwelled = dwelled;
        this.active = active;
    }

    public boolean isEntered() {
        return entered;
    }

    public void setEntered(boolean entered) {
        this.entered = entered;
    }

    public boolean isDwelled() {
        return dwelled;
    }

    public void setDwelled(boolean dwelled) {
        this.dwelled = dwelled;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isOnDevice() {
        return onDevice;
    }

    public void setOnDevice(boolean onDevice) {
        this.onDevice = onDevice;
    }

    public long getEnterTime() {
        return enterTime;
    }

    public void setEnterTime(long enterTime) {
        this.enterTime = enterTime;
    }

    @Override
    public String toString() {
        // Wraps the parent's text, so the id, centre, radius and dwell appear before the state
        // flags.
        return "TrackedGeofence{" + super.toString() + ", entered=" + entered + ", dwelled=" + dwelled + ", active=" + active + ", onDevice=" + onDevice + ", enterTime=" + enterTime + '}';
    }
}
