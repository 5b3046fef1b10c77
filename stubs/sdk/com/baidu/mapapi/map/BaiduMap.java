// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.BaiduMap (no registry serves the SDK): it
// keeps the map status, the my-location state and the overlays the app sets, draws nothing, and
// calls the loaded callback once its MapView has been laid out. A snapshot is the view as drawn.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    /** The largest zoom level of the Baidu map. */
    private static final float MAX_ZOOM_LEVEL = 21f;

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Overlay> overlays = new ArrayList<>();
    private MapStatus mapStatus;
    private MyLocationData locationData;
    private MyLocationConfiguration locationConfiguration;
    private boolean myLocationEnabled;
    private boolean laidOut;
    private boolean loaded;
    private OnMapLoadedCallback loadedCallback;
    boolean resumed;

    BaiduMap(MapView view, MapStatus initialStatus) {
        this.view = view;
        this.mapStatus = initialStatus != null ? initialStatus : new MapStatus.Builder().build();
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

    public final void snapshot(final SnapshotReadyCallback callback) {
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

    public final void setMyLocationData(MyLocationData data) {
        locationData = data;
        if (myLocationEnabled && locationConfiguration != null
                && locationConfiguration.locationMode == MyLocationConfiguration.LocationMode.FOLLOWING) {
            mapStatus = new MapStatus.Builder(mapStatus).target(new com.baidu.mapapi.model.LatLng(data.latitude, data.longitude)).build();
        }
    }

    public final void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public final void setMyLocationConfigeration(MyLocationConfiguration configuration) {
        locationConfiguration = configuration;
    }

    public final void clear() {
        for (Overlay overlay : overlays) {
            overlay.removed = true;
        }
        overlays.clear();
    }

    public final void animateMapStatus(MapStatusUpdate update) {
        // The new status takes effect at once, with no animation, unlike the Baidu SDK, which
        // moves the map to it over time.
        setMapStatus(update);
    }

    public final void setMapStatus(MapStatusUpdate update) {
        mapStatus = update.applyTo(mapStatus, getMaxZoomLevel());
    }

    public final float getMaxZoomLevel() {
        return MAX_ZOOM_LEVEL;
    }

    public final Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = new Overlay(options);
        overlays.add(overlay);
        return overlay;
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }
}
