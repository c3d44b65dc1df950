/* Stand-in for Google Play services' LocationResult: one delivery of a fix. */
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {
    private final Location location;

    private LocationResult(Location location) {
        this.location = location;
    }

    public static LocationResult create(Location location) {
        return new LocationResult(location);
    }

    public Location getLastLocation() {
        return location;
    }
}
