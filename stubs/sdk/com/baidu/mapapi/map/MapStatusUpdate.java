// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapStatusUpdate (no registry serves the
// SDK): a change of the map status, made by MapStatusUpdateFactory.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {
    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;

    MapStatusUpdate(LatLng target, Float zoom, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    /** The status after this update; a bounds update centres on the bounds and keeps the zoom. */
    MapStatus applyTo(MapStatus status, float maxZoom) {
        MapStatus.Builder builder = new MapStatus.Builder(status);
        if (bounds != null) {
            builder.target(bounds.getCenter());
        }
        if (target != null) {
            builder.target(target);
        }
        if (zoom != null) {
            builder.zoom(Math.min(zoom, maxZoom));
        }
        return builder.build();
    }
}
