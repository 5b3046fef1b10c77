/*
 * Wraps the Baidu LocationClient as a LocationProvider. The constructor asks for high-accuracy
 * fixes every 5000 ms in bd09ll coordinates and registers this object as the listener, and start
 * and stop pass straight to the client. Each non-null fix is converted by LocationUtils and passed
 * to notifyLocation with its satellite count, flagged as GPS only when Baidu reports a GPS-type
 * fix. restart sets oneShot, so after the next fix the client is stopped.
 */
package com.cymetro.wankasportwristlet.activity.gps.map.provider;

import android.content.Context;
import android.location.Location;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.cymetro.wankasportwristlet.activity.gps.map.provider.LocationProvider.LocationCallback;
import com.cymetro.wankasportwristlet.activity.gps.map.provider.LocationProvider.LocationProviderBase;
import com.cymetro.wankasportwristlet.util.LocationUtils;

public class BaiduLocator extends LocationProviderBase implements
		BDLocationListener {

	private final LocationClient client;

	public BaiduLocator(Context app, LocationCallback callback) {
		super(callback);

		// 定位
		client = new LocationClient(app);
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); // 设置定位模式
		option.setNeedDeviceDirect(true); // 设置返回结果包含手机的方向
		// A scan span of 5000 ms makes the client report again every five seconds until stop is
		// called.
		option.setScanSpan(5000);
		option.setCoorType("bd09ll");
		client.setLocOption(option);
		client.registerLocationListener(this);
	}

	@Override
	public void onReceiveLocation(BDLocation bdLoc) {
		if (bdLoc != null) {
			// The client is stopped before notifying, but this fix is still delivered, so restart
			// yields exactly one callback.
			if(oneShot){
				oneShot = false;
				stop();
			}
			// 位置更新
			notifyLocation(
					LocationUtils.fromBaiduLocation(bdLoc),
					bdLoc.getSatelliteNumber(),
					bdLoc.getLocType() == BDLocation.TypeGpsLocation
					);
		}
	}

	@Override
	public double distanceBetween(Location start, Location end) {
		LatLng ll1 = new LatLng(start.getLatitude(), start.getLongitude());
		LatLng ll2 = new LatLng(end.getLatitude(), end.getLongitude());
		// Uses Baidu's distance utility instead of the base class's Location.distanceTo, so
		// results match Baidu's map coordinates.
		return DistanceUtil.getDistance(ll1, ll2);
	}

	@Override
	public void start() {
		client.start();
	}

	@Override
	public void stop() {
		client.stop();
	}
	
	@Override
	public void restart(){
		oneShot = true;
		start();
	}

}
