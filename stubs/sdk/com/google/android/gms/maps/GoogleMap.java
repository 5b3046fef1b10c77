// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (Maven Central serves no Play
// services): it keeps the camera, the my-location state and the shapes the app adds, draws
// nothing, and calls the loaded callback once its MapView has been laid out. A snapshot is the
// view as drawn. With a LocationSource set, the source is activated while my-location is enabled
// and its positions go to the my-location listener.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    /** The largest zoom level of the Google map. */
    private static final float MAX_ZOOM_LEVEL = 21f;

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Object> shapes = new ArrayList<>();
    private CameraPosition camera;
    private boolean myLocationEnabled;
    private LocationSource locationSource;
    private OnMyLocationChangeListener myLocationChangeListener;
    private Location myLocation;
    private boolean laidOut;
    private boolean loaded;
    private OnMapLoadedCallback loadedCallback;
    boolean resumed;

    private final LocationSource.OnLocationChangedListener sourceListener = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
            if (myLocationChangeListener != null) {
                myLocationChangeListener.onMyLocationChange(location);
            }
        }
    };

    GoogleMap(MapView view, CameraPosition initialCamera) {
        this.view = view;
        this.camera = initialCamera != null ? initialCamera : new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    }

    void onViewLaidOut() {
        if (!laidOut) {
            laidOut = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loaded = true;
                    if (loadedCallback != null) {
                        loadedCallback.onMapLoaded();
                    }
                }
            });
        }
    }

    void save(Bundle outState) {
        outState.putDouble("map_camera_lat", camera.target.latitude);
        outState.putDouble("map_camera_lng", camera.target.longitude);
        outState.putFloat("map_camera_zoom", camera.zoom);
    }

    void restore(Bundle savedState) {
        if (savedState != null && savedState.containsKey("map_camera_zoom")) {
            camera = new CameraPosition(new LatLng(savedState.getDouble("map_camera_lat"),
                    savedState.getDouble("map_camera_lng")), savedState.getFloat("map_camera_zoom"), 0, 0);
        }
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
        if (loaded && callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadedCallback.onMapLoaded();
                }
            });
        }
    }

    public void snapshot(final SnapshotReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                        Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    /**
     * Moves the camera at once, as moveCamera does, unlike Google Maps, which animates the camera
     * to the new position.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.applyTo(camera, getMaxZoomLevel());
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * No location permission is checked here, unlike Google Maps, which throws a SecurityException
     * without one. With no LocationSource set, no position ever arrives, whereas Google Maps then
     * uses its own location provider.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) {
            return;
        }
        myLocationEnabled = enabled;
        if (locationSource != null) {
            if (enabled) {
                locationSource.activate(sourceListener);
            } else {
                locationSource.deactivate();
            }
        }
    }

    public void setLocationSource(LocationSource source) {
        if (locationSource != null && myLocationEnabled) {
            locationSource.deactivate();
        }
        locationSource = source;
        if (source != null && myLocationEnabled) {
            source.activate(sourceListener);
        }
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void clear() {
        shapes.clear();
    }

    /**
     * Always 21 in this stub, unlike Google Maps, where the maximum depends on the camera's
     * position and the map type.
     */
    public float getMaxZoomLevel() {
        return MAX_ZOOM_LEVEL;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        shapes.add(polyline);
        return polyline;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        shapes.add(marker);
        return marker;
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }
}
