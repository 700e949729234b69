package com.google.android.gms.location;

/**
 * Stand-in for Play services' Geofence: a circular region with the transitions it reports.
 */
public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;

    String getRequestId();

    final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;
        private int loiteringDelay;
        private long expirationDuration;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelayMs) {
            this.loiteringDelay = loiteringDelayMs;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        /**
         * Only a missing request id is rejected here. The library's build also throws
         * IllegalArgumentException when no transition types or no circular region were set.
         */
        public Geofence build() {
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            return new Region(requestId, latitude, longitude, radius, transitionTypes, loiteringDelay, expirationDuration);
        }
    }

    /** The built geofence; the stand-in's clients read its fields. */
    final class Region implements Geofence {
        final String requestId;
        final double latitude;
        final double longitude;
        final float radius;
        final int transitionTypes;
        final int loiteringDelay;
        final long expirationDuration;

        Region(String requestId, double latitude, double longitude, float radius, int transitionTypes, int loiteringDelay, long expirationDuration) {
            this.requestId = requestId;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.transitionTypes = transitionTypes;
            this.loiteringDelay = loiteringDelay;
            this.expirationDuration = expirationDuration;
        }

        public String getRequestId() {
            return requestId;
        }

        @Override
        public String toString() {
            return "Geofence[" + requestId + " " + latitude + "," + longitude + " r=" + radius + " transitions=" + transitionTypes + " loitering=" + loiteringDelay + "]";
        }
    }
}
