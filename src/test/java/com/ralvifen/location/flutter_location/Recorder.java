package com.ralvifen.location.flutter_location;

import java.util.ArrayList;
import java.util.List;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

/** The Dart side of a method call or an event stream: keeps what arrives, one line each. */
class Recorder implements MethodChannel.Result, EventChannel.EventSink {
    final List<String> events = new ArrayList<>();

    void record(String line) {
        events.add(line);
    }

    @Override
    public void success(Object result) {
        record(String.valueOf(result));
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        record("error " + errorCode);
    }

    @Override
    public void notImplemented() {
        record("notImplemented");
    }

    @Override
    public void endOfStream() {
        record("endOfStream");
    }
}
