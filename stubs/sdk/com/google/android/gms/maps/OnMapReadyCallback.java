// Stand-in for Google Maps' com.google.android.gms.maps.OnMapReadyCallback (Maven Central serves no
// Play services).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
