/*
 * Checks that each result is the mean of the altitudes kept, and that a far outlier is answered
 * with that mean but not kept.
 */
package com.ralvifen.location.flutter_location;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AltitudeProcessorTest {

    @Test
    public void farValueIsRejectedOnceEnoughValuesAreHeld() {
        AltitudeProcessor processor = new AltitudeProcessor();
        assertEquals(100, processor.processAltitude(100), 0);
        // With one value held, 500 is kept: (100 + 500) / 2 = 300.
        assertEquals(300, processor.processAltitude(500), 0);
        for (double altitude : new double[] {102, 98, 101, 99}) {
            processor.processAltitude(altitude);
        }
        // Held are 100, 500, 102, 98, 101 and 99, summing 1000 over six.
        assertEquals(1000 / 6.0, processor.processAltitude(100000), 1e-9);
        // Seven values summing 1100: 100000 was never stored.
        assertEquals(1100 / 7.0, processor.processAltitude(100), 1e-9);
    }

    @Test
    public void farValueWhenTheHistoryIsFullStillGetsTheMean() {
        AltitudeProcessor processor = new AltitudeProcessor();
        for (int i = 0; i < 100; i++) {
            processor.processAltitude(100 + i % 2);
        }
        assertEquals(100.5, processor.processAltitude(100000), 1e-9);
    }
}
