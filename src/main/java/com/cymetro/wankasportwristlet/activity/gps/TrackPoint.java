/*
 * Holds one track sample (coordinates, altitude, speed and satellite count), set once in the
 * constructor and exposed through getters.
 */
package com.cymetro.wankasportwristlet.activity.gps;

import com.baidu.mapapi.model.LatLng;

public class TrackPoint {

    private double latitude;
    private double longitude;
    private double altitude;
    private double speed;
    private int satellites;

    public TrackPoint(double latitude, double longitude, double altitude, double speed, int satellites) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.speed = speed;
        this.satellites = satellites;
    }

    /**
     * Only latitude and longitude carry into the map SDK's LatLng; the other readings stay here.
     */
    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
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

    public int getSatellites() {
        return satellites;
    }
}
