// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.OverlayOptions (no registry serves the
// SDK): the description of an overlay given to BaiduMap.addOverlay.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    int zIndex;
}
