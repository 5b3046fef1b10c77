/*
 * Hosts the map view chosen by MapFactory and forwards fragment lifecycle calls to its presenter.
 * onCreateView creates both the view and the presenter, centred on the last stored location when
 * there is one. getPresenter therefore returns null before onCreateView, and every forwarding
 * method relies on onCreateView having run.
 */
package com.cymetro.wankasportwristlet.activity.gps.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;
import com.cymetro.wankasportwristlet.R;
import com.cymetro.wankasportwristlet.sql.dao.GpsPointHelper;

public class MapFragment extends Fragment {

    public MapPresenter getPresenter() {
        return mapPresenter;
    }

    private MapPresenter mapPresenter;

    private View mapView;
    private boolean hasLocation = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        double lat = 0;
        double lng = 0;

        LatLng latLng = GpsPointHelper.getLastLocation();
        // Recorded for isLocated. With no stored location the coordinates stay 0, which
        // createMapView treats as having no initial centre.
        hasLocation = (latLng != null);
        if (hasLocation) {
            lat = latLng.latitude;
            lng = latLng.longitude;
        }

        mapView = MapFactory.createMapView(getActivity(), lat, lng);
        mapPresenter = MapFactory.createPresenter(mapView);
        // The presenter gets onCreate here because this is where it is created.
        mapPresenter.onCreate(savedInstanceState);

        mapView.setId(R.id.mapview);
        return mapView;
    }

    public boolean isLocated() {
        return hasLocation;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapPresenter.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapPresenter.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapPresenter.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The presenter is destroyed together with the view, matching where it was created.
        mapPresenter.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mapPresenter.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }
}
