/*
 * Supplies locations from the Google fused location API. start connects the GoogleApiClient and
 * registers a GpsSatelliteCounter, but updates are only requested once onConnected runs. Updates
 * are high-accuracy, every 5000 ms. Each fix goes to notifyLocation with the satellite count the
 * counter last saw, marked as GPS by an accuracy-or-satellites rule. A suspended connection is
 * reconnected and a failed one is only logged. restart sets oneShot, so the first fix after it
 * stops both the client and the counter.
 */
package com.cymetro.wankasportwristlet.activity.gps.map.provider;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.cymetro.wankasportwristlet.activity.gps.map.provider.LocationProvider.LocationCallback;
import com.cymetro.wankasportwristlet.activity.gps.map.provider.LocationProvider.LocationProviderBase;
import com.cymetro.wankasportwristlet.util.LogHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class GoogleLocator extends LocationProviderBase implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	@SuppressWarnings("unused")
	private Context context;
	/**
	 * GPS卫星计数
	 */
	private final GpsSatelliteCounter gpsCounter;
	/**
	 * 定位请求
	 */
	private final LocationRequest request = LocationRequest.create().setInterval(5000L).setFastestInterval(5000L)
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	/**
	 * 客户端
	 */
	private final GoogleApiClient apiClient;

	/**
	 * This object serves as both the connection callback and the failure listener, so onConnected,
	 * onConnectionSuspended and onConnectionFailed all land here.
	 */
	public GoogleLocator(Context context, LocationCallback callback) {
		super(callback);

		this.context = context;
		this.gpsCounter = new GpsSatelliteCounter(context);

		apiClient = new GoogleApiClient.Builder(context, this,
				this).addApi(LocationServices.API).build();

	}

	@Override
	public void start() {
		// connect is asynchronous, so no location request exists when start returns; it is made in
		// onConnected.
		apiClient.connect();
		gpsCounter.register();
	}

	@Override
	public void stop() {
		apiClient.disconnect();
		gpsCounter.unregister();
	}

	/* Google Location Services */
	@Override
	public void onConnected(Bundle connectionHint) {
		LogHelper.life();

		// A new listener is registered on every connection, including each reconnect after a
		// suspension.
		LocationServices.FusedLocationApi.requestLocationUpdates( // 定位请求
				apiClient, request, new LocationListener() {
					@Override
					public void onLocationChanged(Location loc) {
						if (loc != null) {
							if(oneShot){
								oneShot = false;
								// stop disconnects the client and unregisters the satellite
								// counter before this fix is sent on.
								stop();
							}
							
							// 位置更新，发送出去；精度小于20m或有卫星参与定位时视为GPS定位
							boolean realtime = loc.getAccuracy() < 20 || gpsCounter.getUsedSatellites() > 0;
							// With 25 m accuracy and no used satellites, the fix is sent with
							// isGps false; with 15 m accuracy it is true even with zero
							// satellites.
							notifyLocation(loc,
									gpsCounter.getUsedSatellites(),
									realtime);
						}
					}
				});
	}

	/* Location service */
	@Override
	public void onConnectionSuspended(int cause) {
		LogHelper.life();
		// Reconnecting leads back to onConnected, which requests updates again.
		apiClient.connect();
	}

	/* Location service */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		LogHelper.life();
	}
	
	@Override
	public void restart(){
		oneShot = true;
		start();
	}
}
