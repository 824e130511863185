/*
 * Unlike PluginHost, it makes the method call and both listens before any fix exists, then
 * simulates two fixes that one looper drain delivers together, and ends by counting the gps
 * requests still registered after stopLocationUpdates. Its static fix builder makes every fix that
 * PluginHost and LocationUpdatesTest feed.
 */
package com.ralvifen.location.flutter_location;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

/**
 * The example: plays the Flutter host's part under Robolectric. It attaches the plugin, asks over
 * the method channel, listens on both event channels and feeds two fixes, printing what comes back.
 * Run it with: mvn -q test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() {
        Application application = RuntimeEnvironment.getApplication();
        BinaryMessenger messenger = new BinaryMessenger();
        new FlutterLocationPlugin().onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(application, messenger));

        // Switches and fixes go through the shadow of the application's LocationManager, and the
        // application is the context handed to the plugin in the binding.
        ShadowLocationManager locationManager = shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        messenger.send("flutter_location", new MethodCall("isLocationServiceEnabled", null), printing("isLocationServiceEnabled"));
        messenger.listen("location_update", null, printing("location_update"));
        messenger.listen("location_current", null, printing("location_current"));

        // Simulated fixes only reach listeners when the main looper runs, so both land during the
        // idle below.
        locationManager.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 52.5200, 13.4050, 34, 1.5f));
        locationManager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 52.5230, 13.4110, 41, 2.0f));
        // idle runs what is due without advancing the clock, unlike PluginHost.feed, which moves
        // it 1000 ms per fix.
        shadowOf(Looper.getMainLooper()).idle();

        messenger.send("flutter_location", new MethodCall("stopLocationUpdates", null), printing("stopLocationUpdates"));
        System.out.println("stopLocationUpdates: gps listeners left: "
                + locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    /**
     * Setting altitude and speed through their setters also marks them present; tests clear that
     * with removeAltitude and removeSpeed.
     */
    static android.location.Location fix(String provider, double latitude, double longitude, double altitude, float speed) {
        android.location.Location location = new android.location.Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setAccuracy(5);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Prints each answer and event as the Dart side would receive it. */
    private static Recorder printing(String channel) {
        // Overrides only record, so Recorder's callbacks keep their text, such as error
        // LOCATION_TIMEOUT, but print it instead of storing it.
        return new Recorder() {
            @Override
            void record(String line) {
                System.out.println(channel + ": " + line);
            }
        };
    }
}
