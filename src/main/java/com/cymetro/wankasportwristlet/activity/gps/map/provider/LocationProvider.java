/*
 * Defines the contract shared by the Baidu and Google locators: start, stop, restart and
 * distanceBetween, plus the callback that receives fixes. LocationProviderBase holds that callback
 * and the oneShot flag the subclasses check. Its notifyLocation attaches the "gpsNum" and "isGps"
 * extras to each Location before handing it on.
 */
package com.cymetro.wankasportwristlet.activity.gps.map.provider;

import android.location.Location;
import android.os.Bundle;

/**
 * 定位提供者
 */
public interface LocationProvider {
	
	void start();

	void stop();
	/** 
	 * 计算两个点之间的距离(米)
	 */
	double distanceBetween(Location start, Location end);

	public static interface LocationCallback {
		void onLocation(Location loc);
	}
	
	public void restart();

	public static abstract class LocationProviderBase implements
			LocationProvider {

		protected boolean oneShot = false;
		/**
		 * 位置回调
		 */
		protected LocationCallback callback;

		public LocationProviderBase(LocationCallback callback) {
			setCallback(callback);
		}

		public void setCallback(LocationCallback callback) {
			this.callback = callback;
		}

		/**
		 * 通知位置更新
		 */
		protected void notifyLocation(Location loc, int gpsNum, boolean isRealTime) {
			// With no callback set the fix is dropped and gets no extras.
			if (callback != null) {
				/* 信号情况放在extras中 */
				Bundle extras = new Bundle();
				extras.putInt("gpsNum", gpsNum);
				extras.putBoolean("isGps", isRealTime);
				// setExtras replaces any extras the Location already carried.
				loc.setExtras(extras);

				/* 位置更新 */
				callback.onLocation(loc);
			}
		}
		
		@Override
		public double distanceBetween(Location start, Location end) {
			// Default is the platform's straight-line distance in metres; BaiduLocator overrides
			// it.
			return start.distanceTo(end);
		}
	}
}
