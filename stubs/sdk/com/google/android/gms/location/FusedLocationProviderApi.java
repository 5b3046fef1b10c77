// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi
// (Maven Central serves no Play services).
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);
}
