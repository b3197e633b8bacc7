// Stand-in for Google Play services' FusedLocationProviderApi: hands the work on to Android's own LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers through Android's LocationManager on one enabled provider, unlike the real fused
 * provider, which blends GPS, Wi-Fi and cell sources. Each listener is mapped to its forwarding
 * Android listener so that removeLocationUpdates can unsubscribe it.
 */
public final class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

    FusedLocationProviderApi() {
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last-known fix over the enabled providers, or null when none has one (or no permission). */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = manager(client);
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            try {
                Location loc = lm.getLastKnownLocation(provider);
                if (loc != null && (best == null || loc.getTime() > best.getTime()))
                    best = loc;
            } catch (SecurityException e) {
                return null;
            }
        }
        return best;
    }

    /**
     * Subscribes on the main looper to one enabled provider: the network one first for balanced
     * power, GPS first otherwise. Nothing is subscribed when no provider is enabled.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager lm = manager(client);
        List<String> enabled = lm.getProviders(true);
        String first = request.getPriority() == LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        String provider = enabled.contains(first) ? first : enabled.isEmpty() ? null : enabled.get(0);
        if (provider == null)
            return;
        removeLocationUpdates(client, listener);
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // The fastest interval serves as the minimum time between fixes, and getInterval is
        // ignored, whereas the real API delivers fixes at about the requested interval.
        lm.requestLocationUpdates(provider, request.getFastestInterval(), 0f, forward, Looper.getMainLooper());
        mListeners.put(listener, forward);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = mListeners.remove(listener);
        if (forward != null)
            manager(client).removeUpdates(forward);
    }
}
