/*
 * Chooses between the Google and Baidu map stacks. createMapView and createLocationProvider both
 * branch on isGoogleMapEnabled. createPresenter chooses from the runtime class of the view it is
 * given, so the presenter matches the view it wraps.
 */
package com.cymetro.wankasportwristlet.activity.gps.map;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.cymetro.wankasportwristlet.App;
import com.cymetro.wankasportwristlet.activity.gps.map.provider.BaiduLocator;
import com.cymetro.wankasportwristlet.activity.gps.map.provider.GoogleLocator;
import com.cymetro.wankasportwristlet.activity.gps.map.provider.LocationProvider;
import com.cymetro.wankasportwristlet.util.LocationUtils;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapFactory {

    /**
     * Returns App.hasDomesticFeature() unchanged. True selects the Google view and locator, and
     * false selects the Baidu ones.
     */
    public static boolean isGoogleMapEnabled() {
        return App.hasDomesticFeature();
    }

    public static MapPresenter createPresenter(View mapView) {
        // Returns null if the view is neither map type.
        MapPresenter mapPresenter = null;
        if (mapView instanceof com.google.android.gms.maps.MapView) {
            mapPresenter = new GoogleMapPresenter((com.google.android.gms.maps.MapView) mapView);
        } else if (mapView instanceof MapView) {
            mapPresenter = new BaiduMapPresenter((MapView) mapView);
        }
        return mapPresenter;
    }


    /**
     * 根据设置类型创建地图
     *
     * @param activity  创建地图的acitivty
     * @param latitude  地图初始中心点//如果是0，就是不想这么做
     * @param longitude 地图初始中心点//如果是0，就是不想这么做
     * @return 根据设置判断创建GoogleMapView或BaiduMapView
     */
    public static View createMapView(Activity activity, double latitude, double longitude) {
        View view;
        if (isGoogleMapEnabled()) {
            GoogleMapOptions mGoogleMapOption = new GoogleMapOptions();
            mGoogleMapOption.zoomControlsEnabled(false);
            // If either coordinate is exactly 0, no initial camera is set and the view opens at
            // the SDK default. Otherwise the view opens centred on the point at zoom 19, with no
            // tilt or bearing.
            if (latitude != 0 && longitude != 0) {
                mGoogleMapOption.camera(new CameraPosition(
                        new LatLng(latitude, longitude), 19, 0, 0));
            }
            com.google.android.gms.maps.MapView googleMapView =
                    new com.google.android.gms.maps.MapView(activity, mGoogleMapOption);

            // When Google Play is unavailable, the view is still created and returned but is made
            // invisible.
            int visibility = LocationUtils.isGooglePlayAvailable(activity) ? View.VISIBLE : View.INVISIBLE;
            googleMapView.setVisibility(visibility);

            view = googleMapView;
        } else {
            BaiduMapOptions baiduMapOption = new BaiduMapOptions();
            baiduMapOption.zoomControlsEnabled(false);
            // The Baidu view follows the same rule: when both coordinates are non-zero, it gets an
            // initial status at zoom 19.
            if (latitude != 0 && longitude != 0) {
                MapStatus mapStatus = new MapStatus.Builder()
                        .target(new com.baidu.mapapi.model.LatLng(latitude, longitude))
                        .zoom(19)
                        .build();
                baiduMapOption.mapStatus(mapStatus);
            }
            view = new MapView(activity, baiduMapOption);
        }
        return view;
    }

    public static LocationProvider createLocationProvider(
            Context context, LocationProvider.LocationCallback callback) {
        LocationProvider basicLocator;
        // Branches on the same flag as createMapView, so the locator comes from the same provider
        // as the map.
        if (isGoogleMapEnabled()) {
            basicLocator = new GoogleLocator(context, callback);
        } else {
            basicLocator = new BaiduLocator(context, callback);
        }
        return basicLocator;
    }
}
