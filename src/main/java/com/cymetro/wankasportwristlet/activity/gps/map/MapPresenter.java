/*
 * Hides the map SDK behind one interface, so the fragment and TrackRenderer drive either map the
 * same way. BaseMapPresenter keeps the load flag and the listener, which each concrete presenter
 * sets from its own map-loaded callback. It also implements moveToPoints on top of each
 * presenter's zoomToPoint and zoomToBounds. The drawing methods return the overlays they create as
 * plain Objects.
 */
package com.cymetro.wankasportwristlet.activity.gps.map;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;

import com.cymetro.wankasportwristlet.activity.gps.TrackPoint;

import java.util.List;

public interface MapPresenter {
    void onCreate(Bundle savedInstanceState);

    void onResume();

    void onSaveInstanceState(Bundle outState);

    void onPause();

    void onDestroy();

    void onLowMemory();


    void takeSnapshot(SnapshotCallback callback);

    void updateMyLocation(Location location);

    /**
     * 设置是否绘制当前位置和是否跟随显示
     *
     * @param enable 是否绘制当前位置
     * @param follow 是否实时跟随
     */
    void setLocationTracking(boolean enable, boolean follow);

    void setMapLoadedListener(OnMapLoadedListener onMapLoadedListener);

    /**
     * 判断地图初始化是否完成
     *
     * @return 地图初始化是否完成
     */
    boolean isMapLoaded();


    /**
     * 定位到制定点
     *
     * @param initPoint 目的点
     * @param zoom      地图缩放比例
     */
    void zoomToPoint(TrackPoint initPoint, int zoom, boolean animated);


    /**
     * 定位到点列表的边界处
     *
     * @param points   点列表
     * @param animated 是否带移动动画
     */
    void zoomToBounds(List<TrackPoint> points, boolean animated);

    /**
     * 地图显示到点列表边界处，点列表为空时不做任何移动，点列表只有一个点时，地图以最大比例显示，非空列表时，会显示点列表的边界处
     *
     * @param points   点列表
     * @param animated 是否带动画
     */
    void moveToPoints(List<TrackPoint> points, boolean animated);

    List<Object> drawRoute(int color, List<TrackPoint> list);

    List<Object> drawPointMarker(TrackPoint point, PointType pointType);

    void clear();

    /**
     * 绘点的类别
     */
    enum PointType {
        START,
        END,
        MIDDLE
    }

    abstract class BaseMapPresenter implements MapPresenter {
        protected OnMapLoadedListener mapLoadedListener;
        /**
         * Starts false and is set true by the concrete presenter's load callback; nothing here
         * resets it.
         */
        protected boolean mapLoaded = false;

        @Override
        public void setMapLoadedListener(OnMapLoadedListener onMapLoadedListener) {
            mapLoadedListener = onMapLoadedListener;
        }

        @Override
        public boolean isMapLoaded() {
            return mapLoaded;
        }

        @Override
        public void moveToPoints(List<TrackPoint> points, boolean animated) {
            // Before the map has loaded, the request is dropped, not deferred. A single point goes
            // to zoomToPoint with Integer.MAX_VALUE, which the presenters read as maximum zoom.
            // Two or more points go to zoomToBounds.
            if (isMapLoaded()) {
                switch (points.size()) {
                    case 0:
                        break;
                    case 1:
                        zoomToPoint(points.get(0), Integer.MAX_VALUE, animated);
                        break;
                    default:
                        zoomToBounds(points, animated);
                        break;
                }
            }
        }

    }

    interface OnMapLoadedListener {
        void onLoaded();
    }

    interface SnapshotCallback {
        void onSnapshotReady(Bitmap snapshot);
    }
}
