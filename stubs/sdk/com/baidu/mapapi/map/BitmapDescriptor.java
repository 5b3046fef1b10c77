// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.BitmapDescriptor (no registry serves the
// SDK): an icon for the map; the app passes none.
package com.baidu.mapapi.map;

public final class BitmapDescriptor {
}
