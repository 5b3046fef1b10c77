// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker (Maven Central serves no Play
// services): a marker added to the map; nothing is drawn.
package com.google.android.gms.maps.model;

public final class Marker {
    final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }
}
