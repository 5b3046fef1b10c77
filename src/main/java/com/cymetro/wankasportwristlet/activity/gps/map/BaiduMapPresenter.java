/*
 * Adapts the Baidu SDK's BaiduMap to the MapPresenter interface used by MapFragment and
 * TrackRenderer. The constructor takes the map from the given MapView and registers itself as the
 * load callback. onMapLoaded then sets the inherited mapLoaded flag, which
 * BaseMapPresenter.moveToPoints checks before it moves the camera. Both zoom methods go through
 * moveCamera, and the drawing methods return the overlays they create so the caller can keep them.
 * Of the lifecycle calls, only resume, pause and destroy reach the MapView.
 */
package com.cymetro.wankasportwristlet.activity.gps.map;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.DotOptions;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.cymetro.wankasportwristlet.activity.gps.TrackPoint;

import java.util.ArrayList;
import java.util.List;

public class BaiduMapPresenter extends MapPresenter.BaseMapPresenter implements BaiduMap.OnMapLoadedCallback {
    private BaiduMap baiduMap;
    private MapView mapView;

    public BaiduMapPresenter(MapView mapView) {
        this.mapView = mapView;
        // baiduMap is assigned once here, and every method below uses it without a null check.
        baiduMap = mapView.getMap();
        baiduMap.setOnMapLoadedCallback(this);
    }

    @Override
    public void takeSnapshot(final SnapshotCallback callback) {
        // The bitmap arrives through the SDK callback and is passed unchanged to the caller's
        // SnapshotCallback.
        baiduMap.snapshot(new BaiduMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap bitmap) {
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    @Override
    public void updateMyLocation(Location location) {
        // A null location is ignored, so the previous location marker stays where it is. The
        // bearing goes into direction so the marker can point along the heading.
        if (location != null) {
            MyLocationData myCurrentLocationData = new MyLocationData.Builder()
                    .latitude(location.getLatitude())
                    .longitude(location.getLongitude())
                    .accuracy(location.getAccuracy()).
                            direction(location.getBearing()).
                            build();
            baiduMap.setMyLocationData(myCurrentLocationData);
        }
    }

    @Override
    public void setLocationTracking(boolean enable, boolean follow) {
        // enable turns the location layer on or off. follow chooses FOLLOWING over NORMAL. The
        // true argument enables direction display, and null supplies no custom marker icon.
        baiduMap.setMyLocationEnabled(enable);
        MyLocationConfiguration.LocationMode locationMode =
                follow ? MyLocationConfiguration.LocationMode.FOLLOWING : MyLocationConfiguration.LocationMode.NORMAL;
        MyLocationConfiguration config = new MyLocationConfiguration(locationMode, true, null);
        baiduMap.setMyLocationConfigeration(config);
    }

    @Override
    public void clear() {
        baiduMap.clear();
    }

    private void moveCamera(MapStatusUpdate mapStatusUpdate, boolean animate) {
        // Animated updates use animateMapStatus; all others jump at once with setMapStatus.
        if (animate) {
            baiduMap.animateMapStatus(mapStatusUpdate);
        } else {
            baiduMap.setMapStatus(mapStatusUpdate);
        }
    }

    @Override
    public void zoomToPoint(TrackPoint initPoint, int zoom, boolean animated) {
        // Integer.MAX_VALUE is a sentinel for the map's maximum zoom level, and
        // BaseMapPresenter.moveToPoints passes it for a single-point list. Any other value is used
        // as the zoom level as given.
        float level = zoom == Integer.MAX_VALUE ? baiduMap.getMaxZoomLevel() : zoom;
        MapStatusUpdate update = MapStatusUpdateFactory.newLatLngZoom(initPoint.toLatLng(), level);
        moveCamera(update, animated);
    }

    @Override
    public void zoomToBounds(List<TrackPoint> points, boolean animated) {
        // 对地图进行缩放
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // The bounds include every point so the camera fits the whole list. moveToPoints calls
        // this only for lists of two or more points.
        for (TrackPoint point : points) {
            builder.include(point.toLatLng());
        }
        LatLngBounds bounds = builder.build();
        MapStatusUpdate update = MapStatusUpdateFactory.newLatLngBounds(bounds);
        moveCamera(update, animated);
    }

    @Override
    public List<Object> drawRoute(int color, List<TrackPoint> points) {
        List<Object> overlays = new ArrayList<>();
        // The points are copied into a new LatLng list, so TrackRenderer can clear and reuse its
        // segment list after this returns.
        List<LatLng> p = new ArrayList<>();
        for (TrackPoint point : points) {
            p.add(new LatLng(point.getLatitude(), point.getLongitude()));
        }

        // The coloured line is 6 wide at zIndex 5 and sits on a 12-wide white line at zIndex 4.
        // This leaves a white edge 3 wide on each side as an outline.
        overlays.add(baiduMap.addOverlay(new PolylineOptions()
                .color(color)
                .width(6)
                .points(p)
                .zIndex(5)));

        overlays.add(baiduMap.addOverlay(new PolylineOptions()
                .color(TrackRenderer.colorWhite)
                .width(12)
                .points(p)
                .zIndex(4)));
        return overlays;
    }

    @Override
    public List<Object> drawPointMarker(TrackPoint point, PointType pointType) {

        int colorRes = 0;
        int radius = 0;
        List<Object> overlays = new ArrayList<>();
        // START and END use the marker radius, and MIDDLE uses the line radius.
        switch (pointType) {
            case START:
                colorRes = TrackRenderer.colorGreen;
                radius = TrackRenderer.markerRadius;
                break;
            case MIDDLE:
                colorRes = TrackRenderer.colorBlue;
                radius = TrackRenderer.lineRadius;
                break;
            case END:
                colorRes = TrackRenderer.colorRed;
                radius = TrackRenderer.markerRadius;
                break;
        }
        overlays.add(baiduMap.addOverlay(new DotOptions()
                .center(point.toLatLng())
                .color(colorRes)
                .radius(radius)
                .zIndex(10)));
        // The white dot lies under the coloured one with 9/5 of its radius, which forms a ring.
        // The arithmetic is integer, so a radius of 10 gives 18 and a radius of 13 gives 23.
        overlays.add(baiduMap.addOverlay(new DotOptions()
                .center(point.toLatLng())
                .color(TrackRenderer.colorWhite)
                .radius(radius * 9 / 5)
                .zIndex(9)));
        return overlays;
    }

    /**
     * This presenter does not forward creation, low-memory or state-saving calls to the MapView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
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
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onMapLoaded() {
        // Sets the flag read by isMapLoaded and moveToPoints, then notifies the listener if one is
        // registered. A listener registered after this point is not called back.
        mapLoaded = true;
        if (mapLoadedListener != null) {
            mapLoadedListener.onLoaded();
        }
    }
}
