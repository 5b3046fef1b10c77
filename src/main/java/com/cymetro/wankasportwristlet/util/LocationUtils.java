/*
 * Stateless helpers that convert location fixes between the Baidu SDK, Android Location and the
 * app's TrackPoint, check whether Google Play services and the GPS provider are usable, and thin
 * or describe location data. The conversions return null for null input, so a BDLocation can pass
 * through fromBaiduLocation and then toGpsPoint without extra checks.
 */
package com.cymetro.wankasportwristlet.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.cymetro.wankasportwristlet.activity.gps.TrackPoint;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

public class LocationUtils {

    public static boolean isGooglePlayAvailable(Context paramContext)
    {
        // Only the SUCCESS status counts; every other result code falls through to false.
        switch (GooglePlayServicesUtil.isGooglePlayServicesAvailable(paramContext)) {
            case ConnectionResult.SUCCESS:
                return true;
        }
        return false;
    }
	
	public static <T> void trimList(List<T> list) {
		int MAX_SIZE = 10000;
		if (list.size() > MAX_SIZE) {
			// Keeps every scale-th element from index 0: 25,000 items give scale 3 and keep
			// indices 0, 3, …, 24,999, which is 8,334 items; lists of 10,000 or fewer are
			// untouched.
			final int scale = list.size() / MAX_SIZE + 1;
			List<T> ret = new ArrayList<T>();
			for (int i = 0; i < list.size(); i ++) {
				if (i % scale == 0) {
					ret.add(list.get(i));
				}
			}
			// Refills the caller's own list in place, so it must be mutable.
			list.clear();
			list.addAll(ret);
		}
	}
	
    public final static boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = false;
		// Any exception from the provider check is logged and reported as disabled.
		try {
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch(Exception ex) {
			gpsEnabled = false;
			Log.e("gps", "获取Gps权限错误："+ex.getMessage());
		}
        return gpsEnabled;
    }
	
	public static TrackPoint toGpsPoint(Location location) {
		TrackPoint result=null;
		if (location!= null) {
			// Only position, accuracy and speed are copied; the last argument is always 0.
			result = new TrackPoint(
				location.getLatitude(),
				location.getLongitude(),
				location.getAccuracy(),
				location.getSpeed(),
				0
			);
		}
		return result;
	}

	public static Location fromBaiduLocation(com.baidu.location.BDLocation bdlocation) {
		Location result = null;
		if (bdlocation != null) {
			// Starts as the fused provider and keeps it unless the Baidu type is GPS or network.
			result = new Location(android.location.LocationManager.FUSED_PROVIDER);
			switch(bdlocation.getLocType()) {
				case com.baidu.location.BDLocation.TypeGpsLocation:  /*gps定位*/{
					result.setProvider(LocationManager.GPS_PROVIDER);
					break;
				}
				case com.baidu.location.BDLocation.TypeNetWorkLocation: /*网络定位*/{
					result.setProvider(LocationManager.NETWORK_PROVIDER);
					break;
				}
			}
			
			result.setLatitude(bdlocation.getLatitude());
			result.setLongitude(bdlocation.getLongitude());
			// Baidu radius becomes accuracy and direction becomes bearing.
			result.setAccuracy(bdlocation.getRadius());
			result.setBearing(bdlocation.getDirection());			
			result.setSpeed(bdlocation.getSpeed());
		}
		return result;
	}
	
	public static String describeLocation(Location location){
		// Expects a non-null location; satellites read -1 and isGps reads true when extras or
		// those keys are missing.
		return 
			" 时间："+DateUtils.formatDateTime(location.getTime()) + 
			" 提供者："+location.getProvider()+ 
			" 精度："+location.getAccuracy()+
			" 速度："+location.getSpeed() + 
			" 卫星数："+(location.getExtras() != null ? location.getExtras().getInt("gpsNum", -1) : -1)+
			" 方位：" + location.getBearing() + 
			" 经度："+ location.getLongitude()+
			" 纬度："+ location.getLatitude() + 
			" isGps：" + (location.getExtras() == null || location.getExtras().getBoolean("isGps", true));
	}
}
