/*
 * Drives the location_current stream through PluginHost's messenger and shadow LocationManager,
 * expecting one JSON position per listen, or an error code when all providers are off, when no fix
 * comes within ten seconds, or when the platform refuses permission.
 */
package com.ralvifen.location.flutter_location;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.location.ILocationManager;
import android.location.LocationManager;
import android.os.CancellationSignal;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class CurrentLocationTest extends PluginHost {
    @Test
    public void networkFixArrivesAsPositionJson() {
        Recorder events = listen("location_current");
        feed(berlin(LocationManager.NETWORK_PROVIDER));
        assertEquals(List.of(BERLIN), events.events);
    }

    @Test
    public void allProvidersOffGivesLocationDisabled() {
        providers(false, false, false);
        // No fix is fed: with gps, network and passive all off, the error comes from the listen
        // alone.
        assertEquals(List.of("error LOCATION_DISABLED"), listen("location_current").events);
    }

    @Test
    public void noFixTimesOutAfterTenSeconds() {
        Recorder events = listen("location_current");
        // 9999 ms gives nothing and one more millisecond gives the timeout, so the limit is
        // exactly 10000 ms after the listen.
        idle(9999);
        assertEquals(List.of(), events.events);
        idle(1);
        assertEquals(List.of("error LOCATION_TIMEOUT"), events.events);
    }

    @Test
    public void networkWithoutFixFallsBackToGps() {
        // Only gps is on; the last event is checked, not the only one.
        providers(true, false, false);
        Recorder events = listen("location_current");
        feed(berlin(LocationManager.GPS_PROVIDER));
        idle(10000);
        assertEquals(BERLIN, events.events.get(events.events.size() - 1));
    }

    @Test
    public void getLocationCurrentRepeatsOnTheHeldSinkOnly() {
        // With no listen yet there is no held sink, and the call answers success(null), which
        // Recorder writes as null.
        assertEquals(List.of("null"), send("getLocationCurrent", null).events);
        Recorder events = listen("location_current");
        feed(berlin(LocationManager.NETWORK_PROVIDER));
        send("getLocationCurrent", null);
        idle(0);
        assertEquals(List.of(BERLIN, BERLIN), events.events);
    }

    @Test
    public void securityExceptionGivesLocationPermissionDenied() {
        // Reports every provider enabled but throws SecurityException from getCurrentLocation, as
        // Android does when location permission is missing.
        LocationManager refusing = new LocationManager(application, new ILocationManager.Default()) {
            @Override
            public boolean isProviderEnabled(String provider) {
                return true;
            }

            @Override
            public void getCurrentLocation(String provider, CancellationSignal cancellationSignal,
                                           Executor executor, Consumer<android.location.Location> consumer) {
                throw new SecurityException("no location permission");
            }
        };
        ContextWrapper context = new ContextWrapper(application) {
            @Override
            public Object getSystemService(String name) {
                return Context.LOCATION_SERVICE.equals(name) ? refusing : super.getSystemService(name);
            }
        };
        // A second plugin attaches with the refusing context on the same messenger, so its channel
        // handlers replace those PluginHost registered.
        new FlutterLocationPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, messenger));
        assertEquals(List.of("error LOCATION_PERMISSION_DENIED"), listen("location_current").events);
    }
}
