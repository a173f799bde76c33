/*
 * Picks the newest last-known fix across the enabled providers and hands it to a caller-supplied
 * callback on the calling thread; no new location updates are requested.
 */
package it.taldalor.utility;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Hands the device's last known location to a callback: the most recent one among the enabled
 * providers, or null when there is none (no provider, no fix yet, or no location permission).
 */
public class LocationHandler {

    private static final String TAG = "LocationHandler";

    public abstract static class LocationResult {
        public abstract void gotLocation(Location location);
    }

    public LocationHandler() {
    }

    public void getLocation(Context context, LocationResult result) {
        Location best = null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            try {
                // getProviders(true) lists only enabled providers, and the strict greater-than
                // keeps the earlier provider when two fixes share a timestamp.
                for (String provider : manager.getProviders(true)) {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                }
            } catch (SecurityException e) {
                DSLog.d(TAG, "No location permission");
                // A permission failure drops any fix already picked from an earlier provider, so
                // the callback gets null.
                best = null;
            }
        }
        // Reached on every path, even with no LocationManager, so the callback runs exactly once
        // per call.
        result.gotLocation(best);
    }
}
