/*
 * Adapts the Google Maps SDK to MapPresenter. The GoogleMap arrives later in onMapReady, so
 * googleMap is null until then. During that time setLocationTracking only stores its flags for
 * onMapReady to apply, while clear, drawRoute and drawPointMarker do nothing or return empty
 * lists. The presenter registers itself as the map's LocationSource, so fixes passed to
 * updateMyLocation are pushed into the map's location layer. Camera moves are dropped until
 * onMapLoaded has set the inherited mapLoaded flag.
 */
package com.cymetro.wankasportwristlet.activity.gps.map;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;

import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.activity.gps.TrackPoint;
import com.cymetro.wankasportwristlet.util.DensityUtil;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMapPresenter extends MapPresenter.BaseMapPresenter implements GoogleMap.OnMapLoadedCallback,
        GoogleMap.OnMyLocationChangeListener, LocationSource, OnMapReadyCallback {

    private MapView mapView;
    private GoogleMap googleMap;
    /**
     * Both flags start true, and onMapReady applies whatever values setLocationTracking last
     * stored.
     */
    private boolean followLocation = true;
    private boolean locationEnabled = true;
    /**
     * Kept so that turning follow on can recentre the camera on the most recent fix.
     */
    private Location lastLocation;
    /**
     * The listener the map hands over through activate; it is null until the location layer has
     * been activated.
     */
    private LocationSource.OnLocationChangedListener locationSource;


    public GoogleMapPresenter(MapView mapView) {
        this.mapView = mapView;
        // This only requests the map, so googleMap is not yet set when the constructor returns.
        this.mapView.getMapAsync(this);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void takeSnapshot(final SnapshotCallback callback) {
        googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                callback.onSnapshotReady(bitmap);
            }
        });
    }


    @Override
    public void updateMyLocation(Location location) {
        // Stored before the null check, so a null call also forgets the previous fix. A non-null
        // fix is passed to the location layer, and when following is on the camera animates to it
        // without changing the zoom.
        lastLocation = location;
        if (location != null) {
            if (locationSource != null) {
                locationSource.onLocationChanged(location);
            }
            if (googleMap != null && followLocation) {
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
            }
        }
    }

    @Override
    public void setLocationTracking(boolean enable, boolean follow) {
        // The flags are recorded first so that a call made before the map is ready still takes
        // effect in onMapReady.
        locationEnabled = enable;
        followLocation = follow;
        if (googleMap != null) {
            applyLocationTracking(enable, follow);
        }
    }

    private void applyLocationTracking(boolean enable, boolean follow) {
        // The layer is toggled only when the requested state differs from the current one. When it
        // turns on, this presenter becomes the location source and change listener, and the
        // built-in my-location button is hidden.
        if (enable != googleMap.isMyLocationEnabled()) {
            googleMap.setMyLocationEnabled(enable);
            if (googleMap.isMyLocationEnabled()) {
                googleMap.setLocationSource(this);
                googleMap.setOnMyLocationChangeListener(this);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            }
        }
        // Replaying the last fix recentres the camera at once instead of waiting for the next
        // update. With no stored fix, nothing moves.
        if (follow) {
            updateMyLocation(lastLocation);
        }
    }

    @Override
    public void clear() {
        if (googleMap != null) {
            googleMap.clear();
        }
    }

    @Override
    public void zoomToPoint(TrackPoint initPoint, int zoom, boolean animated) {
        LatLng latLng = new LatLng(initPoint.getLatitude(), initPoint.getLongitude());
        // Integer.MAX_VALUE is the same sentinel as in the Baidu presenter and selects the map's
        // maximum zoom.
        float level = zoom == Integer.MAX_VALUE ? googleMap.getMaxZoomLevel() : zoom;
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, level);
        moveCamera(update, animated);
    }

    @Override
    public void zoomToBounds(List<TrackPoint> points, boolean animated) {
        // 对地图进行缩放
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (TrackPoint point : points) {
            builder.include(new LatLng(point.getLatitude(), point.getLongitude()));
        }
        LatLngBounds bounds = builder.build();
        // The 50dp padding is converted to pixels so the outermost points stay clear of the view's
        // edges.
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, DensityUtil.dpToPx(50.0F));
        moveCamera(update, animated);
    }

    private void moveCamera(CameraUpdate update, boolean animated) {
        // Updates issued before the map exists or has finished loading are discarded, not queued.
        if (googleMap != null && isMapLoaded()) {
            if (animated) {
                googleMap.animateCamera(update);
            } else {
                googleMap.moveCamera(update);
            }
        }
    }

    @Override
    public List<Object> drawRoute(int color, List<TrackPoint> points) {
        List<Object> overlays = new ArrayList<>();
        if (googleMap != null) {
            List<LatLng> googlePoints = new ArrayList<>();
            for (TrackPoint point : points) {
                googlePoints.add(new LatLng(point.getLatitude(), point.getLongitude()));
            }
            overlays.add(googleMap
                    .addPolyline(new PolylineOptions()
                            .addAll(googlePoints)
                            .color(color)
                            .width(6.0F)
                            .zIndex(5.0F))
            );

            overlays.add(googleMap
                    .addPolyline(new PolylineOptions()
                            .addAll(googlePoints)
                            .color(TrackRenderer.colorWhite)
                            .width(12.0F)
                            .zIndex(4.0F))
            );
        }
        return overlays;
    }

    @Override
    public List<Object> drawPointMarker(TrackPoint point, PointType pointType) {
        List<Object> overlays = new ArrayList<>();
        if (googleMap != null) {
            int drawableRes = 0;
            // Each point type has its own drawable. The icon is anchored at its centre so it sits
            // on the coordinate.
            switch (pointType) {
                case START:
                    drawableRes = R.drawable.ico_start;
                    break;
                case MIDDLE:
                    drawableRes = R.drawable.ico_middle;
                    break;
                case END:
                    drawableRes = R.drawable.ico_end;
                    break;
            }
            overlays.add(googleMap.addMarker(
                    new MarkerOptions()
                            .position(new LatLng(point.getLatitude(), point.getLongitude()))
                            .icon(BitmapDescriptorFactory.fromResource(drawableRes))
                            .anchor(0.5F, 0.5F))
            );
        }
        return overlays;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mapView.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        mapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        try {
            // A failure here is only printed, so the listener registration and location tracking
            // below still run.
            MapsInitializer.initialize(mapView.getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        googleMap.setOnMapLoadedCallback(this);
        // Applies the flags stored by any setLocationTracking call made while the map was still
        // pending.
        applyLocationTracking(locationEnabled, followLocation);
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener locationSource) {
        // Saving this listener is what lets updateMyLocation push fixes into the map's location
        // layer.
        this.locationSource = locationSource;
        LogHelper.life();
    }

    @Override
    public void deactivate() {
        // The saved listener is kept, so updateMyLocation still pushes fixes to it after this
        // call.
        LogHelper.life();
    }

    @Override
    public void onMyLocationChange(Location location) {
        // Only logs; following the location is driven from updateMyLocation.
        LogHelper.life();
    }

    @Override
    public void onMapLoaded() {
        // Sets the flag that moveCamera and moveToPoints check, then notifies the listener if one
        // is registered.
        mapLoaded = true;
        if (mapLoadedListener != null) {
            mapLoadedListener.onLoaded();
        }
    }
}
