// Stand-in for Google Maps' com.google.android.gms.maps.MapsInitializer (Maven Central serves no
// Play services): nothing to load; it reports whether the stand-in services are available.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesUtil;

public final class MapsInitializer {

    public static synchronized int initialize(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    }
}
