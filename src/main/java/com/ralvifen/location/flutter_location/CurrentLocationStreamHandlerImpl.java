/*
 * Forwards stream events to the shared LocationPlugin: each listen hands the new sink and the
 * context given at construction to getCurrentLocation, and a cancel calls stopLocationUpdates, the
 * same call the update stream's cancel makes.
 */
package com.ralvifen.location.flutter_location;

import android.content.Context;

import io.flutter.plugin.common.EventChannel;

/**
 * The "location_current" stream: listening asks for one current fix.
 */
public class CurrentLocationStreamHandlerImpl implements EventChannel.StreamHandler {
    private final LocationPlugin locationPlugin;
    private final Context context;

    public CurrentLocationStreamHandlerImpl(LocationPlugin locationPlugin, Context context) {
        this.locationPlugin = locationPlugin;
        this.context = context;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        locationPlugin.getCurrentLocation(events, context);
    }

    @Override
    public void onCancel(Object arguments) {
        locationPlugin.stopLocationUpdates();
    }
}
