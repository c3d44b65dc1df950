/*
 * Stand-in for Google Play services' LocationRequest: interval, minimum distance, granularity and
 * priority, which FusedLocationProviderClient turns into a platform LocationManager request.
 */
package com.google.android.gms.location;

import android.location.LocationManager;

public final class LocationRequest {
    private final long intervalMillis;
    private final float minUpdateDistanceMeters;
    private final int granularity;
    private final int priority;

    private LocationRequest(Builder builder) {
        intervalMillis = builder.intervalMillis;
        minUpdateDistanceMeters = builder.minUpdateDistanceMeters;
        granularity = builder.granularity;
        priority = builder.priority;
    }

    public long getIntervalMillis() { return intervalMillis; }

    public float getMinUpdateDistanceMeters() { return minUpdateDistanceMeters; }

    /** High accuracy and fine granularity need satellites; anything else takes the network's fixes. */
    String provider() {
        return priority == Priority.PRIORITY_HIGH_ACCURACY || granularity == Granularity.GRANULARITY_FINE
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    public static final class Builder {
        private final long intervalMillis;
        private float minUpdateDistanceMeters;
        private int granularity = Granularity.GRANULARITY_PERMISSION_LEVEL;
        private int priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY;

        public Builder(long intervalMillis) {
            this.intervalMillis = intervalMillis;
        }

        public Builder setGranularity(int granularity) {
            this.granularity = granularity;
            return this;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setMinUpdateDistanceMeters(float meters) {
            this.minUpdateDistanceMeters = meters;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(this);
        }
    }
}
