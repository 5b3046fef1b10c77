// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings (Maven Central serves no Play
// services): which map controls would be shown.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButtonEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
