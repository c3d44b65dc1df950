/*
 * Stand-in for Google Play services' LocationRequest: interval, minimum distance and priority,
 * which FusedLocationProviderClient turns into a platform LocationManager request.
 */
package com.google.android.gms.location;

import android.location.LocationManager;

public final class LocationRequest {
    private final long intervalMillis;
    private final float minUpdateDistanceMeters;
    private final int priority;

    private LocationRequest(Builder builder) {
        intervalMillis = builder.intervalMillis;
        minUpdateDistanceMeters = builder.minUpdateDistanceMeters;
        priority = builder.priority;
    }

    public long getIntervalMillis() { return intervalMillis; }

    public float getMinUpdateDistanceMeters() { return minUpdateDistanceMeters; }

    /** High accuracy takes the satellites' fixes; anything else the network's. */
    String provider() {
        return priority == Priority.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    public static final class Builder {
        private final long intervalMillis;
        private float minUpdateDistanceMeters;
        private int priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY;

        public Builder(long intervalMillis) {
            this.intervalMillis = intervalMillis;
        }

        /** The platform's providers deliver fixes at the granularity the permission allows, so it is not kept. */
        public Builder setGranularity(int granularity) {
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
