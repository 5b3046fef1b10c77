// Stand-in for the Baidu location SDK's com.baidu.location.LocationClientOption (no registry
// serves the SDK): how the LocationClient locates.
package com.baidu.location;

public final class LocationClientOption {
    LocationMode locationMode = LocationMode.Hight_Accuracy;
    int scanSpan;
    boolean needDeviceDirect;
    String coorType = "gcj02";

    public void setLocationMode(LocationMode mode) {
        this.locationMode = mode;
    }

    public void setNeedDeviceDirect(boolean need) {
        this.needDeviceDirect = need;
    }

    /** The interval between fixes in ms; below 1000 means one fix only. */
    public void setScanSpan(int span) {
        this.scanSpan = span;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public enum LocationMode {
        /** GPS and network. */
        Hight_Accuracy
    }
}
