// Stand-in for Google Play services' com.google.android.gms.location.LocationListener (Maven
// Central serves no Play services).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
