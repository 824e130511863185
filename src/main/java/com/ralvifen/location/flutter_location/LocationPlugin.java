/*
 * Produces device positions for a Flutter event sink by combining Google Play services, Huawei HMS
 * (only on Huawei devices where HMS reports available) and the Android LocationManager. Every
 * incoming fix goes through handleNewLocation, which updates the shared position via
 * updatePosition, smoothing altitude with an AltitudeProcessor, and emits position.toJson.
 * getCurrentLocation runs a one-shot lookup on all sources at once, with network, gps, passive
 * fallback, a shared resultSent flag and a 10 second timeout. getLocationUpdates registers
 * continuous 1 second updates. Both begin with stopLocationUpdates and a position reset.
 */
package com.ralvifen.location.flutter_location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.huawei.hms.api.HuaweiApiAvailability;

import io.flutter.plugin.common.EventChannel;

import java.util.concurrent.atomic.AtomicBoolean;

public class LocationPlugin extends Location {
    private static final String TAG = "LocationPlugin";

    // Configurable constants
    private static final long PROVIDER_TIMEOUT_MS = 30000; // 30 seconds
    /**
     * After this delay getCurrentLocation emits LOCATION_TIMEOUT unless some source already
     * produced an accepted fix.
     */
    private static final long LOCATION_TIMEOUT_MS = 10000; // 10 seconds total for current location
    /**
     * Degrees on either axis: going from latitude 52.1000 to 52.1015 (difference 0.0015) counts as
     * a move, to 52.1005 (0.0005) does not.
     */
    private static final double LOCATION_CHANGE_THRESHOLD = 0.001;

    private Context context;
    /**
     * Refreshed from the LocationManager on every checkLocationService call; the provider
     * fallbacks read gps_enabled and passive_enabled to decide where to go next.
     */
    private boolean gps_enabled;
    private boolean network_enabled;
    private boolean passive_enabled;

    private LocationManager locationManager = null;
    /**
     * Kept from the last getCurrentLocation or getLocationUpdates call so getLocationCurrent and
     * startLocationUpdates can rerun without a new sink.
     */
    private EventChannel.EventSink eventSink;
    private FusedLocationProviderClient gmsFusedLocationClient = null;
    private com.huawei.hms.location.FusedLocationProviderClient hmsFusedLocationClient = null;

    /**
     * Held so stopLocationUpdates can unregister them; each is set back to null once removed.
     */
    private LocationCallback gmsLocationCallback;
    private com.huawei.hms.location.LocationCallback hmsLocationCallback;
    /**
     * locationListenerUpdate serves continuous GPS and network updates; locationListenerCurrent
     * serves the single update used below Android R.
     */
    private LocationListener locationListenerUpdate;
    private LocationListener locationListenerCurrent;

    /**
     * Shared by every source and rewritten on each accepted fix; the -1, -1 reset state is also
     * what is emitted when a fix is null or rejected.
     */
    private Position position = new Position(-1, -1, 0, 0);
    /**
     * Advanced from "network" to "gps" to "passive" by the fallbacks; each current-location
     * request starts again from "network".
     */
    private String provider = "network";

    /**
     * Created once and never replaced, so its altitude history spans every request made through
     * this instance, even though position is reset.
     */
    private AltitudeProcessor altitudeProcessor = new AltitudeProcessor();

    /**
     * Both start at 0.0 and return to it whenever position is reset, so the first fix after that
     * away from (0, 0) always counts as a significant change.
     */
    private double lastLatitude, lastLongitude;

    public LocationPlugin(Context context) {
        this.context = context;
    }

    private void checkLocationManager() {
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
    }

    private void checkgmsFusedLocationClient() {
        if (gmsFusedLocationClient == null) {
            gmsFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        }
    }

    private void checkhmsFusedLocationClient() {
        if (hmsFusedLocationClient == null) {
            hmsFusedLocationClient = com.huawei.hms.location.LocationServices.getFusedLocationProviderClient(context);
        }
    }

    /**
     * Emits a JSON position on every call: the updated one for a valid fix, otherwise the current
     * position unchanged, which is the -1, -1 reset state if nothing was accepted yet. The return
     * value tells callers whether the fix was accepted.
     */
    private boolean handleNewLocation(final EventChannel.EventSink eventSink, android.location.Location location) {
        if (location != null && isValidLocation(location)) {
            updatePosition(location);
            eventSink.success(position.toJson());
            return true;
        }
        eventSink.success(position.toJson());
        return false;
    }

    /**
     * Creates the Google fused client before checking, so the client exists even when Play
     * services report anything other than SUCCESS.
     */
    private boolean isGmsAvailable() {
        checkgmsFusedLocationClient();
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        return googleApiAvailability.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Only consulted on devices whose manufacturer lowercases to "huawei"; the HMS client is
     * created there and a result code of 0 counts as available. Elsewhere it returns false without
     * touching HMS.
     */
    private boolean isHmsAvailable() {
        boolean hmsAvailable = false;
        String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();
        if ("huawei".equals(manufacturer)) {
            checkhmsFusedLocationClient();
            // Check if HMS Core is available
            HuaweiApiAvailability huaweiApiAvailability = HuaweiApiAvailability.getInstance();
            int hmsResult = huaweiApiAvailability.isHuaweiMobileServicesAvailable(context);
            if (hmsResult == 0) {
                hmsAvailable = true;
            }
        }
        return hmsAvailable;
    }

    /**
     * True when latitude or longitude differs from the point of the last altitude update by more
     * than the threshold; a difference of exactly 0.001 does not count.
     */
    private boolean isLocationChangeSignificant(double latitude, double longitude) {
        return (Math.abs(lastLatitude - latitude) > LOCATION_CHANGE_THRESHOLD
                || Math.abs(lastLongitude - longitude) > LOCATION_CHANGE_THRESHOLD);
    }

    /**
     * Rejects a fix whose latitude or longitude is exactly -1, the value the reset position uses;
     * any other coordinates, including 0, pass.
     */
    private boolean isValidLocation(android.location.Location location) {
        return location.getLatitude() != -1 && location.getLongitude() != -1;
    }

    /**
     * Marks resultSent only for an accepted fix, so a rejected one still lets later callbacks
     * deliver a result.
     */
    private void processAndSendLocation(android.location.Location location, EventChannel.EventSink eventSink,
                                        AtomicBoolean resultSent) {
        if (handleNewLocation(eventSink, location)) {
            resultSent.set(true);
        }
    }

    /**
     * Registers a high-accuracy Google request every 1000 ms, never faster than 500 ms, on the
     * main looper; each location in a delivered batch is emitted separately. The callback is
     * stored so stopLocationUpdates can remove it.
     */
    private void startGmsContinuousUpdates(EventChannel.EventSink eventSink) {
        LocationRequest request = new LocationRequest()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(1000)
                .setFastestInterval(500);

        gmsLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                for (android.location.Location location : locationResult.getLocations()) {
                    handleNewLocation(eventSink, location);
                }
            }
        };

        gmsFusedLocationClient.requestLocationUpdates(
                request,
                gmsLocationCallback,
                Looper.getMainLooper()
        );
    }

    /**
     * Huawei counterpart of the Google request above with the same intervals; only called after
     * isHmsAvailable has created hmsFusedLocationClient.
     */
    private void startHmsContinuousUpdates(EventChannel.EventSink eventSink) {
        com.huawei.hms.location.LocationRequest request = new com.huawei.hms.location.LocationRequest()
                .setPriority(com.huawei.hms.location.LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(1000)
                .setFastestInterval(500);

        hmsLocationCallback = new com.huawei.hms.location.LocationCallback() {
            @Override
            public void onLocationResult(@NonNull com.huawei.hms.location.LocationResult locationResult) {
                for (android.location.Location location : locationResult.getLocations()) {
                    handleNewLocation(eventSink, location);
                }
            }
        };

        hmsFusedLocationClient.requestLocationUpdates(
                request,
                hmsLocationCallback,
                Looper.getMainLooper()
        );
    }

    /**
     * Asks the given provider for updates every 1000 ms with no minimum distance, delivered on the
     * main looper to locationListenerUpdate, which must be set first. A missing permission is only
     * logged, so the other provider can still start.
     */
    private void startProviderWithWatchdog(String providerName) {
        try {
            locationManager.requestLocationUpdates(
                    providerName,
                    1000,
                    0,
                    locationListenerUpdate,
                    Looper.getMainLooper()
            );

        } catch (SecurityException e) {
            Log.e(TAG, "Permission denied for provider: " + providerName);
        }
    }

    /**
     * Builds one listener and registers it for both GPS and network, so fixes from either reach
     * handleNewLocation and can interleave on the sink with Google or Huawei fixes.
     */
    private void startSystemContinuousUpdates(EventChannel.EventSink eventSink) {
        locationListenerUpdate = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull android.location.Location location) {
               handleNewLocation(eventSink, location);
            }

            @Override
            public void onProviderDisabled(@NonNull String provider) {
                System.out.println("Provider disabled: " + provider);
            }
        };

        startProviderWithWatchdog(LocationManager.GPS_PROVIDER);
        startProviderWithWatchdog(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Next step after getLocation found neither a fresh nor a last-known fix. From network it
     * tries gps, else passive, and sends nothing if neither is enabled; from gps or passive it
     * ends with LOCATION_UNAVAILABLE unless a fix was already accepted.
     */
    private void tryFallbackProviders(EventChannel.EventSink eventSink,
                                      Context context, String currentProvider, AtomicBoolean resultSent) {
        if (currentProvider.equals("network")) {
            // Try GPS as fallback
            if (gps_enabled) {
                getLocation(eventSink, context, "gps", resultSent);
            } else if (passive_enabled) {
                // Last resort: passive provider
                getLocation(eventSink, context, "passive", resultSent);
            }
        } else {
            if (!resultSent.get()) {
                eventSink.error("LOCATION_UNAVAILABLE", "Location unavailable", null);
            }
        }
    }

    /**
     * Writes this instance's position. Altitude -999999 marks "unknown": no altitude, a negative
     * altitude, or exactly 0 with accuracy worse than 15 m.
     */
    private void updatePosition(android.location.Location location) {
        position.setLatitude(location.getLatitude());
        position.setLongitude(location.getLongitude());
        if (location.hasAltitude()) {
            double altitude = location.getAltitude();
            float accuracy = location.getAccuracy();
            // For example, altitude 0 with 20 m accuracy is marked unknown, while 0 with 10 m
            // accuracy is processed normally.
            if ((altitude == 0 && accuracy > 15) || (altitude < 0)) {
                position.setAltitude(-999999);
            } else {
                // Altitude is recomputed only after a significant move; otherwise the previous
                // value is kept.
                if (isLocationChangeSignificant(position.getLatitude(), position.getLongitude())) {
                    lastLatitude = position.getLatitude();
                    lastLongitude = position.getLongitude();
                    // processAltitude returns the mean of its stored readings, so the emitted
                    // altitude is smoothed rather than raw; an outlier leaves the mean unchanged.
                    position.setAltitude(altitudeProcessor.processAltitude(altitude));
                }
            }
        } else {
            position.setAltitude(-999999);
        }
        // Speed is made non-negative; -1 means the fix carried none.
        position.setSpeed(location.hasSpeed() ? Math.abs(location.getSpeed()) : -1);
    }

    /**
     * Reads each provider's enabled setting into the three flags, creating the LocationManager
     * first if needed.
     */
    private void updateProviderStatus() {
        checkLocationManager();
        gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        passive_enabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
    }

    /**
     * True when at least one of gps, network or passive is enabled; the flags stay set for the
     * fallback logic.
     */
    public boolean checkLocationService() {
        updateProviderStatus();
        return gps_enabled || network_enabled || passive_enabled;
    }

    /**
     * One-shot request that starts Google, Huawei and LocationManager lookups together; the first
     * accepted fix marks resultSent, and any source may still emit its own result.
     */
    public void getCurrentLocation(final EventChannel.EventSink eventSink, Context context) {
        // Clears this instance's continuous registrations first, then stores sink and context for
        // getLocationCurrent.
        stopLocationUpdates();
        this.eventSink = eventSink;
        this.context = context;
        if (!checkLocationService()) {
            eventSink.error("LOCATION_DISABLED", "Location information is turned off", null);
            return;
        }
        // Reset before any callback runs so rejected fixes emit the -1, -1 placeholder and the
        // first valid fix counts as a move.
        position = new Position(-1, -1, 0, 0);
        lastLatitude = lastLongitude = 0;
        provider = "network";

        // Shared by all sources, the fallbacks and the timeout; set by an accepted fix, the
        // timeout or a permission error.
        AtomicBoolean resultSent = new AtomicBoolean(false); // Shared flag

        try {
            // The Google result is not filtered by resultSent, so it emits even if another source
            // answered first; a failure is only logged.
            if (isGmsAvailable()) {
                gmsFusedLocationClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, null)
                        .addOnSuccessListener(location -> {
                            if (handleNewLocation(eventSink, location)) {
                                resultSent.set(true);
                                stopLocationUpdates();
                            }
                        })
                        .addOnFailureListener(e -> {
                            if (!resultSent.get()) {
                                Log.e(TAG, "GMS location failed: " + e.getMessage());
                            }
                        });
            }
            if (isHmsAvailable()) {

                com.huawei.hms.location.LocationRequest request = new com.huawei.hms.location.LocationRequest()
                        .setPriority(com.huawei.hms.location.LocationRequest.PRIORITY_HIGH_ACCURACY)
                        .setInterval(0)
                        .setNumUpdates(1);

                // getLastLocation can yield a cached fix or null; a null or rejected fix emits the
                // placeholder and leaves resultSent unset.
                hmsFusedLocationClient.getLastLocation()
                        .addOnSuccessListener(location -> {
                            if (handleNewLocation(eventSink, location)) {
                                resultSent.set(true);
                                stopLocationUpdates();
                            }
                        });
            }

            checkLocationManager();

            // On Android R and later the fallbacks go through getLocation; earlier versions retry
            // with requestSingleUpdate on the same listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                locationManager.getCurrentLocation(
                        provider,
                        null,
                        context.getMainExecutor(),
                        location -> {
                            if (handleNewLocation(eventSink, location)) {
                                resultSent.set(true);
                                stopLocationUpdates();
                            } else {
                                // Moves the provider field on; the next request resets it.
                                if (provider.equals("network") && gps_enabled) {
                                    provider = "gps";
                                    getLocation(eventSink, context, provider, resultSent);
                                } else if (provider.equals("gps") && passive_enabled) {
                                    provider = "passive";
                                    getLocation(eventSink, context, provider, resultSent);
                                }
                            }
                        }
                );
            } else {
                // On an accepted fix the listener removes itself; otherwise it re-requests one
                // update from gps, then passive, depending on the enabled flags, and stops once
                // passive has also failed.
                locationListenerCurrent = new LocationListener() {
                    @Override
                    public void onLocationChanged(@NonNull android.location.Location location) {
                        if (handleNewLocation(eventSink, location)) {
                            resultSent.set(true);
                            locationManager.removeUpdates(locationListenerCurrent);
                        } else {
                            if (provider.equals("network") && gps_enabled) {
                                provider = "gps";
                                locationManager.requestSingleUpdate(provider, locationListenerCurrent, null);
                            } else if (provider.equals("gps") && passive_enabled) {
                                provider = "passive";
                                locationManager.requestSingleUpdate(provider, locationListenerCurrent, null);
                            }
                        }
                    }

                    @Override
                    public void onStatusChanged(@NonNull String provider, int status, @NonNull Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(@NonNull String provider) {
                    }

                    @Override
                    public void onProviderDisabled(@NonNull String provider) {
                    }
                };

                // With a null looper, requestSingleUpdate delivers callbacks on the calling
                // thread.
                locationManager.requestSingleUpdate(
                        provider,
                        locationListenerCurrent,
                        null
                );
            }

            // Ten seconds later, if nothing was accepted, marks the request done, clears
            // continuous registrations and reports LOCATION_TIMEOUT; later getLocation callbacks
            // then do nothing.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (!resultSent.get()) {
                        resultSent.set(true);
                        stopLocationUpdates();
                        eventSink.error("LOCATION_TIMEOUT", "Could not get location within 10 seconds", null);
                    }
            }, LOCATION_TIMEOUT_MS);

        } catch (SecurityException e) {
            // Catches only permission errors thrown while registering; the error is sent once.
            if (!resultSent.get()) {
                resultSent.set(true);
                eventSink.error("LOCATION_PERMISSION_DENIED", "Location permission denied", null);
            }
        }
    }

    /**
     * Fallback lookup on one named provider, sharing the caller's resultSent. Each call resets
     * position and the altitude baseline again before asking.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    public void getLocation(final EventChannel.EventSink eventSink, Context context, String provider,
                            AtomicBoolean resultSent) {
        // checkLocationService also creates locationManager if it was missing, which the request
        // below needs.
        if (!checkLocationService()) {
            eventSink.error("LOCATION_DISABLED", "Location information is turned off", null);
            return;
        }
        position = new Position(-1, -1, 0, 0);
        lastLatitude = lastLongitude = 0;

        try {
            // Try to get a single fresh location
            locationManager.getCurrentLocation(
                    provider,
                    null,
                    context.getMainExecutor(),
                    location -> {
                        // Ignores callbacks once the request has an accepted fix or has timed out.
                        if (!resultSent.get()) {
                            // A null fresh fix falls back to the provider's last known location,
                            // then to the next provider; a rejected non-null fix emits the
                            // placeholder and stops here.
                            if (location != null) {
                                processAndSendLocation(location, eventSink, resultSent);
                            } else {
                                // Try last known, otherwise fall back to another provider
                                android.location.Location lastKnownLocation =
                                        locationManager.getLastKnownLocation(provider);
                                if (lastKnownLocation != null) {
                                    processAndSendLocation(lastKnownLocation, eventSink, resultSent);
                                } else if (!resultSent.get()) {
                                    tryFallbackProviders(eventSink, context, provider, resultSent);
                                }
                            }
                        }
                    }
            );
        } catch (SecurityException e) {
            // Unlike getCurrentLocation this reports PERMISSION_DENIED and does not set
            // resultSent, so the timeout can still fire afterward.
            eventSink.error("PERMISSION_DENIED", "Location permission denied", null);
        }
    }

    /**
     * Does nothing until getCurrentLocation has stored a sink and context.
     */
    public void getLocationCurrent(){
        if(eventSink != null && context != null){
            getCurrentLocation(eventSink, context);
        }
    }

    /**
     * Clears earlier registrations so listeners are not stacked, resets position, then starts
     * Google and Huawei updates when available and always the GPS and network providers.
     */
    public void getLocationUpdates(final EventChannel.EventSink eventSink) {
        stopLocationUpdates();
        this.eventSink = eventSink;
        position = new Position(-1, -1, 0, 0);
        lastLatitude = lastLongitude = 0;

        if (!checkLocationService()) {
            eventSink.error("LOCATION_DISABLED", "Location information is turned off", null);
            return;
        }

        try {
            if (isGmsAvailable()) {
                startGmsContinuousUpdates(eventSink);
            }
            if (isHmsAvailable()) {
                startHmsContinuousUpdates(eventSink);
            }
            checkLocationManager();
            startSystemContinuousUpdates(eventSink);
        } catch (SecurityException e) {
            eventSink.error("PERMISSION_DENIED", "Location permission denied", null);
        }
    }

    /**
     * Does nothing until getLocationUpdates has stored a sink.
     */
    public void startLocationUpdates() {
        if (eventSink != null) {
            getLocationUpdates(eventSink);
        }
    }

    /**
     * Removes only continuous registrations; the pre-R single-update listener and pending one-shot
     * lookups are not cancelled here.
     */
    public void stopLocationUpdates() {
        if (gmsLocationCallback != null && gmsFusedLocationClient != null) {
            gmsFusedLocationClient.removeLocationUpdates(gmsLocationCallback);
            gmsLocationCallback = null;
        }
        // The Huawei callback is only removed on Huawei devices, matching where isHmsAvailable can
        // create it.
        if ("huawei".equals(android.os.Build.MANUFACTURER.toLowerCase())) {
            if (hmsLocationCallback != null && hmsFusedLocationClient != null) {
                hmsFusedLocationClient.removeLocationUpdates(hmsLocationCallback);
                hmsLocationCallback = null;
            }
        }
        if (locationListenerUpdate != null && locationManager != null) {
            locationManager.removeUpdates(locationListenerUpdate);
            locationListenerUpdate = null;
        }
    }
}
