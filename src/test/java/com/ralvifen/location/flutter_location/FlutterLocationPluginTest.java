/*
 * Covers the flutter_location method channel through PluginHost: the service check, setAccuracy,
 * unknown methods and detaching.
 */
package com.ralvifen.location.flutter_location;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

public class FlutterLocationPluginTest extends PluginHost {

    @Test
    public void isLocationServiceEnabledAnswersWhetherAnyProviderIsOn() {
        // Passive alone counts: gps and network are off and the answer is still true.
        providers(false, false, true);
        assertEquals(List.of("true"), send("isLocationServiceEnabled", null).events);
        providers(false, false, false);
        assertEquals(List.of("false"), send("isLocationServiceEnabled", null).events);
    }

    @Test
    public void setAccuracyStoresItsInteger() {
        send("setAccuracy", 2);
        // Read through the class, so the accuracy is static state shared by every plugin instance.
        assertEquals(2, FlutterLocationPlugin.criteriaAccuracy);
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        assertEquals(List.of("notImplemented"), send("getAltitude", null).events);
    }

    @Test
    public void detachingClearsTheMethodHandler() {
        plugin.onDetachedFromEngine(binding);
        // The messenger answers notImplemented for a channel with no handler, which is what this
        // relies on.
        assertEquals(List.of("notImplemented"), send("isLocationServiceEnabled", null).events);
    }
}
