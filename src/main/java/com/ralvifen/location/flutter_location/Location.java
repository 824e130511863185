/*
 * Base contract LocationPlugin implements: streaming updates to an event sink, and a one-shot fix
 * using a context.
 */
package com.ralvifen.location.flutter_location;

import android.content.Context;

import io.flutter.plugin.common.EventChannel;

abstract public class Location {
    abstract public void getLocationUpdates(final EventChannel.EventSink eventSink);
    abstract public void getCurrentLocation(final EventChannel.EventSink eventSink, Context context);
}
