// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil (Maven
// Central serves no Play services): the stand-in services rest on Android's location service, so
// they are available when the system has one.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return context.getSystemService(Context.LOCATION_SERVICE) != null
                ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
