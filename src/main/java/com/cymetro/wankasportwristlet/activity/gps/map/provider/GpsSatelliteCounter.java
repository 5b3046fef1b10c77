/*
 * Keeps the number of satellites the platform reports as used in the current fix, which
 * GoogleLocator reads for each location. From Android 7 it registers a GnssStatus callback on the
 * main looper; below that it listens for GpsStatus satellite events and reads the status from
 * LocationManager. Both paths recount at most once per second. register resets the counts to zero,
 * so getUsedSatellites returns 0 until the first status arrives. register and unregister are
 * expected in pairs.
 */
package com.cymetro.wankasportwristlet.activity.gps.map.provider;

import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public class GpsSatelliteCounter implements GpsStatus.Listener {

	private final LocationManager locationManager;
	/**
	 * Starts at 0, so the first status always passes the one-second throttle; it is not reset by
	 * register.
	 */
	private long lastUpdateTime = 0;
	private int usedSatellites = 0;
	@SuppressWarnings("unused")
	private int satelliteCount = 0;

	public GpsSatelliteCounter(Context context) {
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * From Android 7 the same counts come from GnssStatus: an app targeting Android 11 or later may
	 * not add a GpsStatus listener (the system throws UnsupportedOperationException).
	 */
	private final GnssStatus.Callback gnssCallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
			? new GnssStatus.Callback() {
		@Override
		public void onSatelliteStatusChanged(GnssStatus status) {
			// Status reports closer than 1000 ms to the last counted one are ignored, keeping the
			// previous count.
			if (System.currentTimeMillis() - lastUpdateTime >= 1000) {
				lastUpdateTime = System.currentTimeMillis();
				int usedCnt = 0;
				// Walks every satellite index the status reports and counts those marked as used
				// in the fix.
				for (int i = 0; i < status.getSatelliteCount(); i++) {
					if (status.usedInFix(i)) {
						++usedCnt;
					}
				}
				usedSatellites = usedCnt;
				satelliteCount = status.getSatelliteCount();
			}
		}
	} : null;

	public void register() {
		// gnssCallback is null only below Android 7, which selects the older GpsStatus listener.
		if (gnssCallback != null) {
			locationManager.registerGnssStatusCallback(gnssCallback, new Handler(Looper.getMainLooper()));
		} else {
			locationManager.addGpsStatusListener(this);
		}
		// Counts are cleared after registering, so a stale value from an earlier session is not
		// returned.
		usedSatellites = 0;
		satelliteCount = 0;
	}

	public void unregister() {
		if (gnssCallback != null) {
			locationManager.unregisterGnssStatusCallback(gnssCallback);
		} else {
			locationManager.removeGpsStatusListener(this);
		}
	}

	/* GPS event listener */
	@Override
	public void onGpsStatusChanged(int event) {
		// Only satellite status events trigger a recount; start, stop and first-fix events are
		// ignored.
		switch (event) {
		case android.location.GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			updateSatellites();
			break;
		}
	}

	private void updateSatellites() {
		if (System.currentTimeMillis() - lastUpdateTime >= 1000) {
			lastUpdateTime = System.currentTimeMillis();

			// 计数
			int cnt = 0;
			int usedCnt = 0;
			// Passing null makes LocationManager return a fresh GpsStatus snapshot to iterate.
			for (GpsSatellite starlite : locationManager.getGpsStatus(null)
					.getSatellites()) {
				++cnt;
				if (starlite.usedInFix()) {
					++usedCnt;
				}
			}

			usedSatellites = usedCnt;
			satelliteCount = cnt;
		}
	}

	/**
	 * Returns the value from the last counted update, or 0 since the last register.
	 */
	public int getUsedSatellites() {
		return usedSatellites;
	}
}
