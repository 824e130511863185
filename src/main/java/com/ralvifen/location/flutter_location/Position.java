package com.ralvifen.location.flutter_location;

/**
 * Every field is static. All instances and every LocationPlugin share one set of values, and the
 * constructor overwrites them globally.
 */
public class Position {
    public static double latitude = -1, longitude = -1, altitude = 0, speed = 0;
    public Position(double latitude, double longitude, double altitude, double speed) {
        Position.latitude = latitude;
        Position.longitude = longitude;
        Position.altitude = altitude;
        Position.speed = speed;
    }
    public static double getAltitude() {
        return altitude;
    }
    public static double getLatitude() {
        return latitude;
    }
    public static double getLongitude() {
        return longitude;
    }
    public static double getSpeed() {
        return speed;
    }

    public static void setAltitude(double altitude) {
        Position.altitude = altitude;
    }

    public static void setLatitude(double latitude) {
        Position.latitude = latitude;
    }

    public static void setLongitude(double longitude) {
        Position.longitude = longitude;
    }

    public static void setSpeed(double speed) {
        Position.speed = speed;
    }

    /**
     * Reads the static fields, so output reflects the last write from any instance. Doubles print
     * in Java form, for example -999999 as "-999999.0".
     */
    public String toJson() {
        return "{" +
                "\"latitude\":" + latitude +
                ",\"longitude\":" + longitude +
                ",\"altitude\":" + altitude +
                ",\"speed\":" + speed +
                "}";
    }
}
