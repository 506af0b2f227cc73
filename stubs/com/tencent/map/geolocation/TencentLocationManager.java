// Stand-in for the Tencent location SDK (com.tencent.map.geolocation). The SDK served on Maven
// Central (TencentLocationSdk-openplatform 7.2.8) fails the JVM's bytecode verifier, needs its own
// Android-only native library and Tencent's location server, and gave no fix under Robolectric.
// This one reports the device's position from Android's LocationManager (GPS and network
// providers: the last known fix, then each update) and names the place with android.location.Geocoder.
// Positions are passed on in the provider's own coordinates (WGS-84) whatever the coordinate type.
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TencentLocationManager {
    public static final int COORDINATE_TYPE_GCJ02 = 1;

    /** requestLocationUpdates and onLocationChanged: no provider is enabled. */
    private static final int ERROR_NO_PROVIDER = 1;
    /** requestLocationUpdates and onLocationChanged: the app may not read the location. */
    private static final int ERROR_NO_PERMISSION = 2;
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private static TencentLocationManager instance;

    private final Context context;
    private final LocationManager locationManager;
    private final Geocoder geocoder;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<TencentLocationListener, LocationListener> listeners = new HashMap<>();

    private TencentLocationManager(Context context) {
        this.context = context.getApplicationContext();
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        geocoder = new Geocoder(this.context);
    }

    /** One per application (a new application, as in each Robolectric test, gets a new one). */
    public static synchronized TencentLocationManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new TencentLocationManager(context);
        }
        return instance;
    }

    /** The stand-in passes positions on as the provider gives them. */
    /**
     * The Geocoder that names places for this stand-in and for the TencentSearch stand-in (a test
     * sets its answers through Robolectric's ShadowGeocoder).
     */
    public Geocoder getGeocoder() {
        return geocoder;
    }

    public void setCoordinateType(int coordinateType) {
    }

    /**
     * Reports the last known fix at once (posted to the main thread), then each update of the GPS
     * and network providers at most every interval. Answers 0, or the error also reported to the
     * listener when no provider is enabled or the location permission is missing.
     */
    public int requestLocationUpdates(final TencentLocationRequest request, final TencentLocationListener listener) {
        removeUpdates(listener);
        LocationListener updates = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(toTencentLocation(location, request), TencentLocation.ERROR_OK, "OK");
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
        Location last = null;
        boolean enabled = false;
        try {
            for (String provider : PROVIDERS) {
                if (locationManager.getAllProviders().contains(provider)) {
                    locationManager.requestLocationUpdates(provider, request.interval, 0, updates, Looper.getMainLooper());
                    enabled |= locationManager.isProviderEnabled(provider);
                    Location known = locationManager.getLastKnownLocation(provider);
                    if (known != null && (last == null || known.getTime() > last.getTime())) {
                        last = known;
                    }
                }
            }
        } catch (SecurityException e) {
            locationManager.removeUpdates(updates);
            return fail(listener, ERROR_NO_PERMISSION, "no location permission");
        }
        listeners.put(listener, updates);
        if (last != null) {
            final Location fix = last;
            final LocationListener registered = updates;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Not after removeUpdates, nor after a newer request from the same listener.
                    if (listeners.get(listener) == registered) {
                        registered.onLocationChanged(fix);
                    }
                }
            });
        } else if (!enabled) {
            return fail(listener, ERROR_NO_PROVIDER, "no location provider enabled");
        }
        return 0;
    }

    public void removeUpdates(TencentLocationListener listener) {
        LocationListener updates = listeners.remove(listener);
        if (updates != null) {
            locationManager.removeUpdates(updates);
        }
    }

    private int fail(final TencentLocationListener listener, final int error, final String reason) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLocationChanged(new TencentLocation(0, 0), error, reason);
            }
        });
        return error;
    }

    private TencentLocation toTencentLocation(Location fix, TencentLocationRequest request) {
        TencentLocation location = new TencentLocation(fix.getLatitude(), fix.getLongitude());
        if (request.requestLevel < TencentLocationRequest.REQUEST_LEVEL_ADMIN_AREA || !Geocoder.isPresent()) {
            return location;
        }
        try {
            List<Address> found = geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            if (found != null && !found.isEmpty()) {
                Address address = found.get(0);
                location.province = orUnknown(address.getAdminArea());
                location.city = orUnknown(address.getLocality() != null ? address.getLocality() : address.getSubAdminArea());
                location.district = orUnknown(address.getSubLocality());
                // Android's Address has no township or village field.
                location.town = "";
                location.village = "";
                location.streetNo = orUnknown(address.getThoroughfare() == null ? address.getSubThoroughfare()
                        : address.getThoroughfare() + (address.getSubThoroughfare() == null ? "" : address.getSubThoroughfare()));
            }
        } catch (IOException e) {
            // No geocoder answer: the parts stay unknown.
        }
        return location;
    }

    private static String orUnknown(String part) {
        return part != null ? part : TencentLocation.UNKNOWN;
    }
}
