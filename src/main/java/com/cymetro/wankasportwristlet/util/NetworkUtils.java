/*
 * Answers device capability questions through the application context: whether an active network
 * is connected, whether a package is installed, and whether BLE is usable.
 */
package com.cymetro.wankasportwristlet.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.cymetro.wankasportwristlet.App;

public class NetworkUtils {
	public static boolean isNetworkConnected() {
		Context context = App.getInstance();
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected()) {
			return true;
		}
		return false;
	}
	/**
	 * An unknown package name raises NameNotFoundException, which is printed and yields false.
	 */
	public static boolean isPackageInstalled(String packageName) {
		boolean result = false;
		try {
			PackageInfo info = App.getInstance().getPackageManager().getPackageInfo(packageName, 0);
			result = info != null;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Returns true only when the API level is 18 or later and the FEATURE_BLUETOOTH_LE system
	 * feature is present.
	 */
	public static boolean isBleSupported() {
		boolean platformTest = Build.VERSION.SDK_INT>=18;
		PackageManager pm = App.getInstance().getPackageManager();
		boolean featureTest = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

		return  featureTest && platformTest;
	}
}
