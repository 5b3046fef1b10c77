// Stand-in for Google Play services' com.google.android.gms.location.LocationServices (Maven
// Central serves no Play services): the fused location API hands on to Android's LocationManager
// (GPS and network for high accuracy, network otherwise, at the request's interval), so that a run
// or a test feeds positions through the system's location service. Updates end when the client
// disconnects.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

public class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                           final LocationListener listener) {
            final LocationManager locationManager = (LocationManager) client.getContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            final android.location.LocationListener systemListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            List<String> providers = locationManager.getAllProviders();
            if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                    && providers.contains(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0,
                        systemListener, Looper.getMainLooper());
            }
            if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, request.getInterval(), 0,
                        systemListener, Looper.getMainLooper());
            }
            client.addDisconnectAction(new Runnable() {
                @Override
                public void run() {
                    locationManager.removeUpdates(systemListener);
                }
            });
        }
    };
}
