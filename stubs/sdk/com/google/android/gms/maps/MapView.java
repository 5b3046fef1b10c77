// Stand-in for Google Maps' com.google.android.gms.maps.MapView (Maven Central serves no Play
// services): a plain map-grey view, opaque as a map is, that draws no map of its own. getMapAsync
// hands over its GoogleMap on the main thread, and the map reports itself loaded once the view has
// been laid out.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF)); // a plain map-grey area; its snapshot shows it, never a transparent picture
        map = new GoogleMap(this, options != null ? options.camera : null);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        map.onViewLaidOut();
    }

    public final void onCreate(Bundle savedInstanceState) {
        map.restore(savedInstanceState);
    }

    public final void onResume() {
        map.resumed = true;
    }

    public final void onPause() {
        map.resumed = false;
    }

    public final void onDestroy() {
        map.clear();
    }

    public final void onLowMemory() {
        map.clear();
    }

    public final void onSaveInstanceState(Bundle outState) {
        map.save(outState);
    }
}
