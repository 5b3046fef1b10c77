// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapView (no registry serves the SDK): a
// plain map-grey view, opaque as a map is, that draws no map of its own. Its BaiduMap keeps the map
// state the app sets, and it reports the map loaded once the view has been laid out.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

public final class MapView extends FrameLayout {
    private final BaiduMap map;

    public MapView(Context context, BaiduMapOptions options) {
        super(context);
        setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF)); // a plain map-grey area; its snapshot shows it, never a transparent picture
        map = new BaiduMap(this, options != null ? options.mapStatus : null);
    }

    public final BaiduMap getMap() {
        return map;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        map.onViewLaidOut();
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
}
