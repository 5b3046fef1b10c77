// Stand-in for Google Maps' com.google.android.gms.maps.LocationSource (Maven Central serves no
// Play services): a source of positions for the map's my-location layer.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
