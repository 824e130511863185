/*
 * Connects the Flutter side to two independent LocationPlugin instances: one serves one-shot
 * current-location requests over the "location_current" event channel, the other serves continuous
 * updates over "location_update". Method calls on "flutter_location" start work on those
 * instances, and positions and errors travel back through the event sink each instance has stored.
 * getLocationCurrent and startLocationUpdates do nothing until their instance holds a sink.
 */
package com.ralvifen.location.flutter_location;

import android.content.Context;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** FlutterLocationPlugin */
public class FlutterLocationPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    private MethodChannel channel;
    private Context context;
    private EventChannel locationUpdateChannel = null;
    private EventChannel currentLocationChannel = null;
    /**
     * Static, so the value set by setAccuracy is shared by every plugin instance in the process.
     */
    public static int criteriaAccuracy;

    private LocationUpdatesStreamHandlerImpl locationUpdateStreamHandler = null;
    private CurrentLocationStreamHandlerImpl currentLocationStreamHandler = null;

    /**
     * Separate instances keep the one-shot and continuous flows from sharing position, provider
     * and listener state; stopping one does not touch the other's registrations.
     */
    private LocationPlugin locationCurrentPlugin;
    private LocationPlugin locationUpdatePlugin;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        context = flutterPluginBinding.getApplicationContext();
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_location");
        locationCurrentPlugin = new LocationPlugin(flutterPluginBinding.getApplicationContext());
        locationUpdatePlugin = new LocationPlugin(flutterPluginBinding.getApplicationContext());

        locationUpdateChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "location_update");
        locationUpdateStreamHandler = new LocationUpdatesStreamHandlerImpl(locationUpdatePlugin);
        locationUpdateChannel.setStreamHandler(locationUpdateStreamHandler);

        currentLocationChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "location_current");
        currentLocationStreamHandler = new CurrentLocationStreamHandlerImpl(locationCurrentPlugin, this.context);
        currentLocationChannel.setStreamHandler(currentLocationStreamHandler);

        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Only "isLocationServiceEnabled" answers with a value. The other calls complete with null
        // and report over the event channels.
        if (call.method.equals("isLocationServiceEnabled")) {
            // Refreshes the gps, network and passive enabled flags and answers true if any of them
            // is on.
            result.success(locationCurrentPlugin.checkLocationService());
        } else if(call.method.equals("setAccuracy")){
            // The argument must arrive as a boxed Integer for this cast to unbox.
            criteriaAccuracy = (int) call.arguments;
            result.success(null);
        } else if(call.method.equals("getLocationCurrent")){
            // Reruns a current-location request with the sink and context the instance already
            // holds; without them nothing happens.
            locationCurrentPlugin.getLocationCurrent();
            result.success(null);
        } else if(call.method.equals("startLocationUpdates")){
            // Restarts continuous updates on the stored sink, or does nothing if none is stored.
            locationUpdatePlugin.startLocationUpdates();
            result.success(null);
        } else if(call.method.equals("stopLocationUpdates")){
            locationUpdatePlugin.stopLocationUpdates();
            result.success(null);
        }
        else {
            result.notImplemented();
        }
    }
}
