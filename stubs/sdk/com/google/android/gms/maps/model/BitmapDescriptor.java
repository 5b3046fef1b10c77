// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor (Maven Central
// serves no Play services): an icon for a marker, by its drawable resource.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
