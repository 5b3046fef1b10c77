// Stand-in for Google Maps' com.google.android.gms.maps.model.Polyline (Maven Central serves no
// Play services): a line added to the map; nothing is drawn.
package com.google.android.gms.maps.model;

public final class Polyline {
    final PolylineOptions options;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }
}
