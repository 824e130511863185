/*
 * Mutable latitude, longitude, altitude and speed holder that LocationPlugin fills from each
 * accepted fix and serializes with toJson for the event sink.
 */
package com.ralvifen.location.flutter_location;

public class Position {
    /**
     * The constructor overwrites these initial values; LocationPlugin resets with -1, -1, 0, 0,
     * and those -1 coordinates are what gets sent until a fix is accepted.
     */
    public double latitude = -1, longitude = -1, altitude = 0, speed = 0;
    public Position(double latitude, double longitude, double altitude, double speed) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.speed = speed;
    }
    public double getAltitude() {
        return altitude;
    }
    public double getLatitude() {
        return latitude;
    }
    public double getLongitude() {
        return longitude;
    }
    public double getSpeed() {
        return speed;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    /**
     * Doubles print in Java form, for example -999999 as "-999999.0".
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
