/*
 * Drives the location_update stream with simulated fixes and checks the JSON it carries: averaged
 * altitude, marker values for altitude and speed, a resend for a fix at (-1, -1), and start, stop
 * and cancel. It also runs both streams on a device made to look like Huawei with the HMS package
 * installed.
 */
package com.ralvifen.location.flutter_location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

public class LocationUpdatesTest extends PluginHost {
    @Test
    public void gpsAndNetworkFixesArriveAsJson() {
        Recorder events = listen("location_update");
        feed(berlin(LocationManager.GPS_PROVIDER));
        feed(ExampleHost.fix(LocationManager.NETWORK_PROVIDER, 48.85, 2.35, 40, 2f));
        // 37.0 is the mean of 34 and this fix's 40: altitudes are averaged across fixes from both
        // providers.
        assertEquals(List.of(BERLIN, "{\"latitude\":48.85,\"longitude\":2.35,\"altitude\":37.0,\"speed\":2.0}"),
                events.events);
    }

    @Test
    public void unknownOrImplausibleAltitudeAndSpeedAreMarked() {
        Recorder events = listen("location_update");
        android.location.Location noAltitude = berlin(LocationManager.GPS_PROVIDER);
        // With altitude and speed removed, the event carries -999999.0 and -1.0.
        noAltitude.removeAltitude();
        noAltitude.removeSpeed();
        feed(noAltitude);
        // Altitude -5 is also marked -999999.0, while speed -2 comes out as 2.0.
        feed(ExampleHost.fix(LocationManager.GPS_PROVIDER, 52.52, 13.405, -5, -2f));
        android.location.Location zeroAltitude = ExampleHost.fix(LocationManager.GPS_PROVIDER, 52.52, 13.405, 0, 1.5f);
        zeroAltitude.setAccuracy(20);
        feed(zeroAltitude);
        assertEquals(List.of(
                "{\"latitude\":52.52,\"longitude\":13.405,\"altitude\":-999999.0,\"speed\":-1.0}",
                "{\"latitude\":52.52,\"longitude\":13.405,\"altitude\":-999999.0,\"speed\":2.0}",
                "{\"latitude\":52.52,\"longitude\":13.405,\"altitude\":-999999.0,\"speed\":1.5}"), events.events);
    }

    @Test
    public void fixAtMinusOneResendsThePreviousPosition() {
        Recorder events = listen("location_update");
        feed(berlin(LocationManager.GPS_PROVIDER));
        feed(ExampleHost.fix(LocationManager.GPS_PROVIDER, -1, -1, 10, 3f));
        assertEquals(List.of(BERLIN, BERLIN), events.events);
    }

    @Test
    public void currentLocationRequestLeavesTheStreamsPositionAlone() {
        Recorder events = listen("location_update");
        feed(berlin(LocationManager.GPS_PROVIDER));
        // Listening for a current fix in between leaves the update stream's next event unchanged.
        listen("location_current");
        feed(berlin(LocationManager.GPS_PROVIDER));
        assertEquals(List.of(BERLIN, BERLIN), events.events);
    }

    @Test
    public void stopStartAndCancelControlTheUpdates() {
        Recorder events = listen("location_update");
        // Stop via the method channel silences the stream, start resumes it on the same sink, and
        // cancelling the stream ends it again.
        send("stopLocationUpdates", null);
        feed(berlin(LocationManager.GPS_PROVIDER));
        assertEquals(List.of(), events.events);
        send("startLocationUpdates", null);
        feed(berlin(LocationManager.GPS_PROVIDER));
        assertEquals(List.of(BERLIN), events.events);
        messenger.cancel("location_update", null);
        feed(berlin(LocationManager.GPS_PROVIDER));
        assertEquals(List.of(BERLIN), events.events);
    }

    @Test
    public void huaweiDeviceGetsTheHmsSource() {
        ShadowBuild.setManufacturer("HUAWEI");
        PackageInfo hmsCore = new PackageInfo();
        hmsCore.packageName = "com.huawei.hwid";
        // The installed com.huawei.hwid package is what this setup's HMS availability check looks
        // for.
        shadowOf(application.getPackageManager()).installPackage(hmsCore);
        // Fed before any listen, so the current-location answer below can only come from a fix
        // already recorded.
        feed(berlin(LocationManager.GPS_PROVIDER));

        assertEquals(List.of(BERLIN), listen("location_current").events);

        Recorder events = listen("location_update");
        // The HMS client used here registers on the gps provider, so both listens' requests count
        // here.
        assertEquals(2, locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).size());
        feed(berlin(LocationManager.GPS_PROVIDER));
        assertEquals(List.of(BERLIN, BERLIN), events.events);
        send("stopLocationUpdates", null);
        assertEquals(0, locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }
}
