// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.Overlay (no registry serves the SDK): an
// overlay added to the map; nothing is drawn.
package com.baidu.mapapi.map;

public class Overlay {
    final OverlayOptions options;
    boolean removed;

    Overlay(OverlayOptions options) {
        this.options = options;
    }
}
