package com.ralvifen.location.flutter_location;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public class AltitudeProcessor {
    private static final int MAX_DATA_POINTS = 100;
    private static final double OUTLIER_THRESHOLD = 2.0; // Having difference 2 standart deviation is considered as outlier

    private DescriptiveStatistics stats = new DescriptiveStatistics();

    private void clearStatistics() {
        stats.clear();
    }

    /**
     * Scores the new value against a copy of the statistics that includes it, so it can never
     * exceed (n-1)/sqrt(n) for n values. With 5 values that is 1.79 and with 6 it is 2.04, so
     * nothing is rejected until at least 5 values are stored. Once 100 values are held the history
     * is cleared before the next accepted value; a rejected value leaves it in place.
     */
    private boolean isOutlier(double altitude) {
        // Score the new value against the statistics that include it
        DescriptiveStatistics withValue = stats.copy();
        withValue.addValue(altitude);
        double zScore = Math.abs((altitude - withValue.getMean()) / withValue.getStandardDeviation());

        if (stats.getN() >= MAX_DATA_POINTS && zScore < OUTLIER_THRESHOLD) {
            clearStatistics();
        }

        return zScore >= OUTLIER_THRESHOLD;
    }

    public double processAltitude(double altitude) {
        if (stats.getN() == 0 || !isOutlier(altitude)) {
            stats.addValue(altitude);
        } else {
            // A rejected value is not recorded; the caller gets the unchanged mean.
            return stats.getMean();
        }
        return stats.getMean();
    }
}
