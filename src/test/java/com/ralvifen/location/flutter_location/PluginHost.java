/*
 * Gives each test a fresh messenger and plugin, attached before the test body with all three
 * providers on, and helpers to call methods, listen on streams and feed fixes, each collecting
 * replies in a Recorder. Fixes and events move only when the main looper runs, so listen and feed
 * advance it, and tests call idle to step the clock.
 */
package com.ralvifen.location.flutter_location;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

/** The tests' Flutter host: attaches a new plugin through the stand-in engine, as the engine does. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginHost {
    /**
     * JUnit makes a new instance per test, so each test has its own messenger and plugin.
     */
    final BinaryMessenger messenger = new BinaryMessenger();
    final FlutterLocationPlugin plugin = new FlutterLocationPlugin();
    Application application;
    FlutterPlugin.FlutterPluginBinding binding;
    ShadowLocationManager locationManager;

    @Before
    public void attach() {
        application = RuntimeEnvironment.getApplication();
        locationManager = shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE));
        // Every provider starts on; tests narrow this with providers() before listening or
        // sending.
        providers(true, true, true);
        binding = new FlutterPlugin.FlutterPluginBinding(application, messenger);
        plugin.onAttachedToEngine(binding);
    }

    /** One fix in Berlin, and the event that the plugin sends for it. */
    static final String BERLIN = "{\"latitude\":52.52,\"longitude\":13.405,\"altitude\":34.0,\"speed\":1.5}";

    static android.location.Location berlin(String provider) {
        return ExampleHost.fix(provider, 52.52, 13.405, 34, 1.5f);
    }

    void providers(boolean gps, boolean network, boolean passive) {
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
        locationManager.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, passive);
    }

    Recorder send(String method, Object arguments) {
        Recorder result = new Recorder();
        messenger.send("flutter_location", new MethodCall(method, arguments), result);
        return result;
    }

    Recorder listen(String channel) {
        Recorder events = new Recorder();
        messenger.listen(channel, null, events);
        // Runs work already due so events caused by the listen are recorded before returning,
        // without moving the clock.
        idle(0);
        return events;
    }

    /** Feeds a fix, then lets a second pass: the plugin asks for one update a second at most. */
    void feed(android.location.Location location) {
        locationManager.simulateLocation(location);
        idle(1000);
    }

    static void idle(long millis) {
        // Advances the shadow clock by millis and runs each task due meanwhile; idle(0) only runs
        // what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
