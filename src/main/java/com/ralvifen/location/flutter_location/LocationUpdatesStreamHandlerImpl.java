/*
 * Forwards the update stream's events to the shared LocationPlugin: a listen hands its sink to
 * getLocationUpdates and a cancel calls stopLocationUpdates. Unlike the current-location handler
 * it holds no context, since getLocationUpdates takes only the sink.
 */
package com.ralvifen.location.flutter_location;

import io.flutter.plugin.common.EventChannel;

/**
 * The "location_update" stream: listening starts continuous fixes, cancelling stops them.
 */
public class LocationUpdatesStreamHandlerImpl implements EventChannel.StreamHandler {
    private final LocationPlugin locationPlugin;

    public LocationUpdatesStreamHandlerImpl(LocationPlugin locationPlugin) {
        this.locationPlugin = locationPlugin;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        locationPlugin.getLocationUpdates(events);
    }

    @Override
    public void onCancel(Object arguments) {
        locationPlugin.stopLocationUpdates();
    }
}
