// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate (Maven Central serves no Play
// services): a camera move, made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    /** The camera after this move; a bounds move centres on the bounds and keeps the zoom. */
    CameraPosition applyTo(CameraPosition position, float maxZoom) {
        LatLng newTarget = position.target;
        float newZoom = position.zoom;
        if (bounds != null) {
            newTarget = bounds.getCenter();
        }
        if (target != null) {
            newTarget = target;
        }
        if (zoom != null) {
            newZoom = Math.min(zoom, maxZoom);
        }
        return new CameraPosition(newTarget, newZoom, position.tilt, position.bearing);
    }
}
