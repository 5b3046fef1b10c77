// Stand-in for the Baidu location SDK's com.baidu.location.BDLocation (no registry serves the
// SDK): one fix, made by the stand-in LocationClient from an Android Location.
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

public class BDLocation {
    /** A fix from the GPS. */
    public static final int TypeGpsLocation = 61;
    /** A fix from the network (cell or Wi-Fi). */
    public static final int TypeNetWorkLocation = 161;

    private final int locType;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final float direction;
    private final float speed;
    private final int satelliteNumber;

    /**
     * The Android fix as Baidu reports it: the type from the provider, the radius from the
     * accuracy, the speed in km/h, the satellites from the "satellites" extra of a GPS fix.
     * Coordinates are passed on as they are (no bd09ll offset).
     */
    BDLocation(Location location) {
        locType = LocationManager.GPS_PROVIDER.equals(location.getProvider())
                ? TypeGpsLocation : TypeNetWorkLocation;
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        radius = location.getAccuracy();
        direction = location.getBearing();
        speed = location.getSpeed() * 3.6f;
        Bundle extras = location.getExtras();
        satelliteNumber = extras != null ? extras.getInt("satellites", 0) : 0;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public float getDirection() {
        return direction;
    }

    /** The speed in km/h. */
    public float getSpeed() {
        return speed;
    }

    public int getSatelliteNumber() {
        return satelliteNumber;
    }
}
