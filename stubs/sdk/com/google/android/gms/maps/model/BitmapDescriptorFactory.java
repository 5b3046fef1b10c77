// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptorFactory (Maven
// Central serves no Play services).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
